// Stands in for the Realsil SDK's TtsInfo: the voice-prompt languages (bit 0 English, 1 Chinese, 2 French, 3 Portuguese) and the current one.
package com.realsil.sdk.audioconnect.tts;

public final class TtsInfo {
    private final int dspSupportedLanguage, appCurrentLanguage;

    public TtsInfo(int dspSupportedLanguage, int appCurrentLanguage) {
        this.dspSupportedLanguage = dspSupportedLanguage;
        this.appCurrentLanguage = appCurrentLanguage;
    }

    public int getDspSupportedLanguage() { return dspSupportedLanguage; }
    public int getAppCurrentLanguage() { return appCurrentLanguage; }
}
