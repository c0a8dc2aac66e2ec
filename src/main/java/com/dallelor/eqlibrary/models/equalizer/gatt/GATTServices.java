package com.dallelor.eqlibrary.models.equalizer.gatt;

/** The GATT services a BLE device offers; message 2 of the link service carries it. */
public class GATTServices {
    public final Service gattServiceGaia;

    public GATTServices(boolean gaiaSupported) {
        gattServiceGaia = new Service(gaiaSupported);
    }

    public static class Service {
        private final boolean mSupported;

        Service(boolean supported) {
            mSupported = supported;
        }

        public boolean isSupported() {
            return mSupported;
        }
    }
}
