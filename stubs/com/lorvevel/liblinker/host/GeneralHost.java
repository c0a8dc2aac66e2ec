// Stands in for the Lorvevel SDK's general host (com.lorvevel.liblinker, served by no registry): an SPP link
// (SppController) whose byte stream the transport cuts into packets for the packet listeners.
package com.lorvevel.liblinker.host;

import android.content.Context;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.liblinker.physical.spp.SppController;
import com.lorvevel.liblinker.physical.spp.SppListener;
import com.lorvevel.liblinker.transport.AbstractTransport;

public class GeneralHost extends AbstractHost implements SppListener {
    private static final String TAG = "GeneralHost";
    private final AbstractPhysical mPhysical;
    private volatile AbstractTransport mTransport = AbstractTransport.create(AbstractTransport.Type.H4);

    public GeneralHost(Context context, LinkParam linkParam) {
        super(linkParam);
        SppController spp = new SppController(context);
        spp.addSppStateListener(TAG, this);
        mPhysical = spp;
    }

    @Override
    public boolean isOpened() {
        return mPhysical.isOpened();
    }

    /** Connects on a thread of its own (a socket connect blocks); a failure is reported as onHostError. */
    @Override
    public boolean openBus() {
        new Thread(() -> {
            int result = mLinkParam instanceof SppLinkParam ? mPhysical.open(mLinkParam) : 2002;
            if (result != 0) notifyState(l -> l.onHostError(result));
        }).start();
        return true;
    }

    @Override
    public boolean closeBus() {
        return mPhysical.close() == 0;
    }

    @Override
    public boolean init() {
        return mPhysical.init() == 0;
    }

    @Override
    public boolean send(byte[] packet) {
        return mPhysical.write(mTransport.pack(packet)) == 0;
    }

    @Override
    public void reopen() {
        if (mIsReopen) mPhysical.startCheckConnectable();
    }

    @Override
    public void changeTransport(AbstractTransport.Type type) {
        mTransport = AbstractTransport.create(type);
    }

    @Override
    public void onSppConnected() {
        notifyState(HostStateListener::onHostConnected);
    }

    @Override
    public void onSppInitialized() {
        notifyState(HostStateListener::onHostInitialized);
    }

    @Override
    public void onSppDisconnected() {
        notifyState(HostStateListener::onHostDisconnected);
    }

    @Override
    public void onSppDataReceived(byte[] data) {
        for (byte[] packet : mTransport.unpack(data)) mHostDataListenerMgr.onHostPacketReceived(packet);
    }

    @Override
    public void onSppError(int errorCode) {
        notifyState(l -> l.onHostError(errorCode));
    }

    @Override
    public void onSppWaitingReady() {
        notifyState(HostStateListener::onHostWaitingConnectable);
    }

    @Override
    public void onSppReadyToReconnect() {
        if (mIsReopen) openBus();
    }
}
