// Stands in for the Lorvevel SDK's send scheduler (com.lorvevel.liblinker, served by no registry). The hosts here send
// each packet at once, so only the type of a scheduled item is left, which the data listeners name.
package com.lorvevel.liblinker.host;

public class TxScheduler {
    public interface ITxScheduledData {
    }
}
