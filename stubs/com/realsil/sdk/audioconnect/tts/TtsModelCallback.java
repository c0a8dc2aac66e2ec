// Stands in for the Realsil SDK's TtsModelCallback: voice-prompt reports (indicator 1 = language info).
package com.realsil.sdk.audioconnect.tts;

import com.realsil.sdk.bbpro.internal.ModelClientCallback;

public class TtsModelCallback extends ModelClientCallback {
    public void onDeviceInfoChanged(int indicator, TtsInfo ttsInfo) {
    }

    public void onOperationComplete(int operation, byte status) {
    }
}
