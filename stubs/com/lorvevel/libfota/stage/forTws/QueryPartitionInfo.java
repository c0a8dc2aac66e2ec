// Stands in for the Lorvevel SDK's partition query (com.lorvevel.libfota, served by no registry): whose partition
// (0xFF: the bud asked) and which one (0 the firmware image, 1 the file system).
package com.lorvevel.libfota.stage.forTws;

public class QueryPartitionInfo {
    public final byte Recipient;
    public final byte PartitionID;

    public QueryPartitionInfo(byte recipient, byte partitionId) {
        Recipient = recipient;
        PartitionID = partitionId;
    }
}
