// Stands in for the Lorvevel SDK's single-bud FOTA info (com.lorvevel.libfota, served by no registry).
package com.lorvevel.libfota.constant;

public class FotaSingleInfo {
    public String agentFotaState;
    public String agentVersion;
    public String agentCompanyName;
    public String agentModelName;
    public String agentReleaseDate;
}
