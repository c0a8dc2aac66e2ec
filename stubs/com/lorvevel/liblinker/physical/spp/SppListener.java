// Stands in for the Lorvevel SDK's SPP listener (com.lorvevel.liblinker, served by no registry).
package com.lorvevel.liblinker.physical.spp;

public interface SppListener {
    void onSppConnected();

    void onSppInitialized();

    void onSppDisconnected();

    void onSppDataReceived(byte[] data);

    void onSppError(int errorCode);

    void onSppWaitingReady();

    void onSppReadyToReconnect();
}
