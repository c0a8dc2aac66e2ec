/*
 * Standalone holder of firmware-update managers for one device address, fixed when the object is
 * constructed. The constructor builds the link parameter and a private linker from the given
 * context. Each getter then destroys and clears the other manager kind, then returns its own,
 * reusing it while the link type and address match. A newly created manager gets the listener
 * below under the key "DeviceInfoMgr". Both getters are synchronized on the instance.
 */
package com.dallelor.smartwear.bluetooth.lorvevel.Info;

import android.content.Context;

import com.lorvevel.libfota.Lorvevel1562FotaListener;
import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.LorvevelFotaMgrEx;
import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaDualInfo;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.constant.FotaSingleInfo;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;

/**
 * Each instance creates its own LorvevelLinker and always uses an SPP link to the given address.
 */
public class DeviceInfoMgr {
    private String mTargetAddr;
    private LorvevelLinker mLorvevelLinker;
    private Lorvevel1562FotaMgr mLorvevelFotaMgr;
    private LorvevelFotaMgrEx mLorvevelFotaMgrEx;
    private LinkParam mLinkParam;

    /**
     * The parameter name shadows the field, hence this.mTargetAddr; the same address goes into
     * both the stored address and the link parameter.
     */
    public DeviceInfoMgr(String mTargetAddr, Context context) {
        this.mTargetAddr = mTargetAddr;
        mLinkParam = new SppLinkParam(mTargetAddr);
        mLorvevelLinker = new LorvevelLinker(context);
    }

    /**
     * This function is used to get instance of Lorvevel1562FotaMgr.<br/>
     *
     * @return Lorvevel1562FotaMgr: Lorvevel1562FotaMgr.
     */
    public synchronized Lorvevel1562FotaMgr getLorvevelFotaMgr() {
        // The Ex manager is destroyed and cleared before the plain one is considered, so only one
        // kind exists after the call.
        if (mLorvevelFotaMgrEx != null) {
            mLorvevelFotaMgrEx.destroy();
            mLorvevelFotaMgrEx = null;
        }

        if (mLorvevelFotaMgr == null) {
            mLorvevelFotaMgr = new Lorvevel1562FotaMgr(mTargetAddr, mLorvevelLinker);
            // The listener is added only on this create path; the re-create branch below does not
            // call addListener.
            mLorvevelFotaMgr.addListener("DeviceInfoMgr", mLorvevelFotaListener);
        } else {
            // mLinkParam never changes after construction, so this compares a fixed type and
            // address against those the manager reports.
            if (mLinkParam.getLinkType() != mLorvevelFotaMgr.getLinkParam().getLinkType() ||
                    !mLinkParam.getLinkAddress().equals(mLorvevelFotaMgr.getLinkParam().getLinkAddress())) {
                mLorvevelFotaMgr.destroy();
                mLorvevelFotaMgr = new Lorvevel1562FotaMgr(mTargetAddr, mLorvevelLinker);
            } else {
                // re-use mLorvevelFotaMgr
            }
        }

        return mLorvevelFotaMgr;
    }

    /**
     * This function is used to get instance of LorvevelFotaMgrEx.<br/>
     *
     * @return LorvevelFotaMgrEx: LorvevelFotaMgrEx.
     */
    public synchronized LorvevelFotaMgrEx getLorvevelFotaMgrEx() {
        // As in the plain getter, the other kind, here the plain manager, is destroyed and cleared
        // first.
        if (mLorvevelFotaMgr != null) {
            mLorvevelFotaMgr.destroy();
            mLorvevelFotaMgr = null;
        }

        if (mLorvevelFotaMgrEx == null) {
            // The Ex manager receives mLinkParam directly, while the plain manager is built from
            // the address and the linker alone.
            mLorvevelFotaMgrEx = new LorvevelFotaMgrEx(mTargetAddr, mLorvevelLinker, mLinkParam);
            // The same listener object and key as for the plain manager are used; as there,
            // re-creation below adds no listener.
            mLorvevelFotaMgrEx.addListener("DeviceInfoMgr", mLorvevelFotaListener);
        } else {
            if (mLinkParam.getLinkType() != mLorvevelFotaMgrEx.getLinkParam().getLinkType() ||
                    !mLinkParam.getLinkAddress().equals(mLorvevelFotaMgrEx.getLinkParam().getLinkAddress())) {
                mLorvevelFotaMgrEx.destroy();
                mLorvevelFotaMgrEx = new LorvevelFotaMgrEx(mTargetAddr, mLorvevelLinker, mLinkParam);
            } else {
                // re-use mLorvevelFotaMgrEx
            }
        }

        return mLorvevelFotaMgrEx;
    }

    /**
     * Every callback is empty, so events from either manager kind are received and dropped.
     */
    private Lorvevel1562FotaListener mLorvevelFotaListener = new Lorvevel1562FotaListener() {
        @Override
        public void onBatteryStatusReceived(byte role, int battery) {

        }

        @Override
        public void onFileSystemTypeReceived(boolean isOta) {


        }

        @Override
        public void notifyCompleted(String msg) {


        }

        @Override
        public void notifyError(int stageEnum, int errorEnum, String msg) {


        }

        @Override
        public void notifyInterrupted(String msg) {

        }

        @Override
        public void notifyStatus(String msg) {

        }

        @Override
        public void onProgressUpdated(String stage, int completedStageCount, int totalStageCount, int completedTaskCount, int totalTaskCount) {

        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo fotaInfo) {
        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo fotaInfo) {
        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum fotaAction) {
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum fotaAction) {
        }
    };
}
