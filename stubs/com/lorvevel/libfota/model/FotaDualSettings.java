// Stands in for the Lorvevel SDK's two-bud settings (com.lorvevel.libfota, served by no registry); as FotaSingleSettings.
package com.lorvevel.libfota.model;

import com.lorvevel.libfota.constant.FotaDualActionEnum;

public class FotaDualSettings {
    public int batteryThreshold = 30;
    public int programInterval = 0;
    public int slidingWindow = 4;
    public FotaDualActionEnum actionEnum = FotaDualActionEnum.UNKNOWN;
}
