// Stands in for the Realsil SDK's BumblebeeCallback: connection states (263 connected, 264 data prepared, 260 disconnected).
package com.realsil.sdk.bbpro;

public class BumblebeeCallback {
    public void onStateChanged(int state) {
    }
}
