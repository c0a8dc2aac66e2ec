// Stands in for the Lorvevel SDK's link-state listener (com.lorvevel.liblinker, served by no registry).
package com.lorvevel.liblinker.host;

public interface HostStateListener {
    void onHostConnected();

    void onHostInitialized();

    void onHostWaitingConnectable();

    void onHostError(int errorCode);

    void onHostDisconnected();
}
