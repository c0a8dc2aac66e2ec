// Stands in for the Realsil SDK's EqIndex: one EQ entry (index, sample rate, parameter bytes) with a display name.
package com.realsil.sdk.bbpro.equalizer;

public final class EqIndex {
    private final int index, sampleRate;
    private final byte[] eqData;
    private String nickName;

    public EqIndex(int index, int sampleRate, byte[] eqData) {
        this.index = index;
        this.sampleRate = sampleRate;
        this.eqData = eqData;
    }

    public int getIndex() { return index; }
    public int getSampleRate() { return sampleRate; }
    public byte[] getEqData() { return eqData; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }

    @Override
    public String toString() { return "EqIndex{index=" + index + ", sampleRate=" + sampleRate + ", nickName=" + nickName + "}"; }
}
