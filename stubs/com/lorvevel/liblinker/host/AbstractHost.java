// Stands in for the Lorvevel SDK's host base (com.lorvevel.liblinker, served by no registry): one link to one device, its
// state listeners and packet listeners, each under a tag. Sends go out at once (no queue to lock or unlock).
package com.lorvevel.liblinker.host;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public abstract class AbstractHost {
    protected final LorvevelLogger gLogger = LorvevelLogger.getInstance();
    protected final LinkParam mLinkParam;
    protected final HostDataListenerMgr mHostDataListenerMgr = new HostDataListenerMgr();
    private final ConcurrentHashMap<String, HostStateListener> mStateListeners = new ConcurrentHashMap<>();
    protected volatile boolean mIsReopen;

    protected AbstractHost(LinkParam linkParam) {
        mLinkParam = linkParam;
    }

    public abstract boolean isOpened();

    public abstract boolean openBus();

    public abstract boolean closeBus();

    public abstract boolean init();

    public abstract boolean send(byte[] packet);

    /** Opens the link again once the device can take it, if the reopen flag is set. */
    public abstract void reopen();

    public void changeTransport(AbstractTransport.Type type) {
    }

    public void unlockScheduler(String tag) {
        gLogger.d("AbstractHost", "unlockScheduler: " + tag);
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    public void setReopenFlag(boolean isReopen) {
        mIsReopen = isReopen;
    }

    public void releaseResource() {
        closeBus();
        mStateListeners.clear();
    }

    /** False for a null tag or listener, or a tag already held. */
    public boolean addHostStateListener(String tag, HostStateListener listener) {
        return tag != null && listener != null && mStateListeners.putIfAbsent(tag, listener) == null;
    }

    public boolean removeHostStateListener(String tag) {
        return tag != null && mStateListeners.remove(tag) != null;
    }

    public boolean addHostDataListener(String tag, HostDataListener listener) {
        return mHostDataListenerMgr.addListener(tag, listener);
    }

    public boolean removeHostDataListener(String tag) {
        return mHostDataListenerMgr.removeListener(tag);
    }

    protected void notifyState(Consumer<HostStateListener> event) {
        for (HostStateListener listener : mStateListeners.values()) event.accept(listener);
    }
}
