// Stands in for the Lorvevel SDK's single-bud settings (com.lorvevel.libfota, served by no registry). programInterval is
// the pause in ms before each further command of a stage, slidingWindow how many commands may await their answers.
package com.lorvevel.libfota.model;

import com.lorvevel.libfota.constant.FotaSingleActionEnum;

public class FotaSingleSettings {
    public int batteryThreshold = 30;
    public int programInterval = 0;
    public int slidingWindow = 4;
    public FotaSingleActionEnum actionEnum = FotaSingleActionEnum.UNKNOWN;
}
