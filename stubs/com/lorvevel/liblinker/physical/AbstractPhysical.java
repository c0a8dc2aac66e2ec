// Stands in for the Lorvevel SDK's physical-link base (com.lorvevel.liblinker, served by no registry). The int results
// are 0 for success and an error code otherwise.
package com.lorvevel.liblinker.physical;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

public abstract class AbstractPhysical {
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    public abstract int open(LinkParam linkParam);

    public abstract int init();

    public abstract int close();

    public abstract boolean isOpened();

    public abstract int write(byte[] data);

    /** Waits until the device can be connected again, then reports it ready to reconnect. */
    public abstract void startCheckConnectable();

    public abstract void stopCheckConnectable();
}
