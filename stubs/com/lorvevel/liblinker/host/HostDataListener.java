// Stands in for the Lorvevel SDK's packet listener (com.lorvevel.liblinker, served by no registry). A listener returns
// true for a packet it takes, which ends the delivery.
package com.lorvevel.liblinker.host;

public interface HostDataListener {
    boolean onHostPacketReceived(byte[] packet);

    void onHostScheduleTimeout(TxScheduler.ITxScheduledData txScheduledData);
}
