// Stands in for the Lorvevel 1562 SDK's update manager over an app's own link (com.lorvevel.libfota1562, served by no
// registry), written from LorvevelUpdateMgr's calls. It hands all the work on to the present engine, LorvevelFotaMgrEx:
// its host is a pipe whose frames go out through the SendDataListener, and the link's packets and state come in through
// the onHost* calls. The link is the app's, up whenever the app starts an update.
package com.lorvevel.libfota1562;

import android.content.Context;

import com.lorvevel.libfota.LorvevelFotaMgrEx;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.LinkParam;

public class LorvevelFotaMgrEx1562 extends LorvevelFotaMgrEx {
    private final PipeHost mPipe;

    public LorvevelFotaMgrEx1562(Context context, String address, LinkParam linkParam) {
        this(context, address, linkParam, new PipeHost(linkParam));
    }

    private LorvevelFotaMgrEx1562(Context context, String address, LinkParam linkParam, PipeHost pipe) {
        super(address, new LorvevelLinker(context) {
            @Override
            public AbstractHost getHost(String bdAddr) {
                return pipe;
            }

            @Override
            public boolean isConnected(String bdAddr) {
                return true;
            }
        }, linkParam);
        mPipe = pipe;
    }

    public void setSendDataListener(SendDataListener listener) {
        mPipe.mListener = listener;
    }

    public void onHostPacketReceived(byte[] packet) {
        mHostDataListener.onHostPacketReceived(packet);
    }

    public void onHostInitialized() {
        mHostStateListener.onHostInitialized();
    }

    public void onHostDisconnected() {
        mHostStateListener.onHostDisconnected();
    }

    private static class PipeHost extends AbstractHost {
        SendDataListener mListener;

        PipeHost(LinkParam linkParam) {
            super(linkParam);
        }

        @Override
        public boolean isOpened() {
            return true;
        }

        @Override
        public boolean openBus() {
            return true;
        }

        @Override
        public boolean closeBus() {
            return true;
        }

        @Override
        public boolean init() {
            return true;
        }

        @Override
        public boolean send(byte[] packet) {
            mListener.sendData(packet);
            return true;
        }

        /** The app reconnects its own link. */
        @Override
        public void reopen() {
        }
    }
}
