// Stands in for the Lorvevel SDK's two-bud FOTA info (com.lorvevel.libfota, served by no registry).
package com.lorvevel.libfota.constant;

public class FotaDualInfo {
    public String agentFotaState;
    public String partnerFotaState;
    public String agentVersion;
    public String partnerVersion;
    public byte agentAudioChannelSetting;
    public byte partnerAudioChannelSetting;
    public String agentCompanyName;
    public String agentModelName;
    public String agentReleaseDate;
    public String partnerCompanyName;
    public String partnerModelName;
    public String partnerReleaseDate;
}
