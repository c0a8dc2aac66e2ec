// Stands in for the Realsil SDK's EqModelCallback: the EQ and gaming-mode reports of the earbuds.
package com.realsil.sdk.bbpro.equalizer;

import com.realsil.sdk.bbpro.internal.ModelClientCallback;

public class EqModelCallback extends ModelClientCallback {
    public void onGamingModeStatusChanged(boolean status) {
    }

    public void onAudioEqEntryNumberReport(byte status, int normalEntryNum, int gamingEntryNum) {
    }

    public void onAudioEqIndexParamsReport(byte status, EqIndex eqIndex) {
    }

    public void onSetAudioEqIndexParamsResponse(byte status, int mode, int rateIndex, int eqIndex) {
    }

    public void onAudioEqEntryIndexReport(byte status, EqEntryIndex eqEntryIndex) {
    }
}
