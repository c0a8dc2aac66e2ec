// Stands in for the Realsil SDK's VendorModelCallback: operation results and device-info indicators.
package com.realsil.sdk.bbpro.vendor;

import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.bbpro.model.KeyMmiSettings;

import java.util.List;

public class VendorModelCallback {
    public void onOperationComplete(int operation, byte status) {
    }

    public void onDeviceInfoChanged(int indicator, DeviceInfo deviceInfo) {
    }

    public void onKeyMapSettingsReported(List<KeyMmiSettings> settings) {
    }
}
