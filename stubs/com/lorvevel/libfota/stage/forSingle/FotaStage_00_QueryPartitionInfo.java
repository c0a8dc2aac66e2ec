// Stands in for the Lorvevel SDK's FOTA stage FotaStage_00_QueryPartitionInfo (com.lorvevel.libfota, served by no registry): one command a partition (payload: recipient,
// partition id); answer: partition id, storage type, start address (u32), length (u32).
package com.lorvevel.libfota.stage.forSingle;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.constant.FotaStageEnum;
import com.lorvevel.libfota.stage.FotaStage;
import com.lorvevel.libfota.stage.forTws.QueryPartitionInfo;

public class FotaStage_00_QueryPartitionInfo extends FotaStage {
    private final QueryPartitionInfo[] mInfos;

    public FotaStage_00_QueryPartitionInfo(Lorvevel1562FotaMgr mgr, QueryPartitionInfo[] infos) {
        super(mgr, QUERY_PARTITION, null);
        mInfos = infos;
        mStageEnum = FotaStageEnum.Query;
    }

    @Override
    protected void genCmds() {
        for (QueryPartitionInfo info : mInfos) addCmd(info.PartitionID, new byte[]{info.Recipient, info.PartitionID});
    }

    @Override
    protected int keyOf(byte[] data) {
        return data[0];
    }

    @Override
    protected void parse(byte[] data) {
        int address = leInt(data, 2, 4), length = leInt(data, 6, 4);
        if (!mIsRelay) mOtaMgr.setFotaStorageType(data[1]);
        mOtaMgr.setFotaPartitionStartAddress(address);
        mOtaMgr.setFotaPartitionLength(length);
        gPartitionAddr[role()] = address;
        gPartitionLen[role()] = length;
    }
}
