/*
 * Keeps one host per Bluetooth address and routes connect, init, disconnect, listener, transport
 * and send requests to it. The public connect overloads accept SPP or GATT parameters and share
 * one private path. That path validates the address, obtains the adapter and device, creates or
 * reuses the host, attaches listeners, opens its bus and sets its reopen flag. Disconnect clears
 * that flag and closes the bus but leaves the host mapped, so a later connect reuses it; only
 * releaseResource removes it. connect, disconnect and releaseResource serialize on
 * mConnectionLock, while send and releaseResource also lock on the map itself.
 */
package com.lorvevel.liblinker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.GeneralHost;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.HashMap;
import java.util.Map;

public class LorvevelLinker {

    static final String TAG = "LorvevelLinker";

    private final Context mCtx;

    /**
     * Serializes connect, disconnect and releaseResource, so one address cannot get two hosts or
     * be closed while it is being opened.
     */
    private final Object mConnectionLock = new Object();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;

    /**
     * Keyed by the address string exactly as passed in. checkBluetoothAddress accepts only
     * upper-case hex, so a lower-case address fails validation in the checked methods and simply
     * misses in the unchecked lookups.
     */
    private HashMap<String, AbstractHost> mNameHostMap;

    private LorvevelLogger gLogger = LorvevelLogger.getInstance();


    public LorvevelLinker(Context context) {
        gLogger.i(TAG, "Ver:1.2.2.2020071618");
        mCtx = context;
        mNameHostMap = new HashMap<>();
    }

    public GeneralHost connect(SppLinkParam param, HashMap<String, HostStateListener> hostListener) {
        return connect((LinkParam)param, hostListener);
    }

    public GeneralHost connect(GattLinkParam param, HashMap<String, HostStateListener> hostListener) {
        return connect((LinkParam)param, hostListener);
    }

    /**
     * Returns null for an invalid address, a missing manager or adapter, an unknown device, or a
     * host that is already open. Otherwise it returns the host after asking it to open, without
     * waiting for the bus to come up.
     */
    private GeneralHost connect(LinkParam linkParam, HashMap<String, HostStateListener> hostListener) {
        gLogger.d(TAG, "connect(), bdAddr= " + linkParam.getLinkAddress() + ", linkType= " + linkParam.getLinkType());
        synchronized (mConnectionLock) {
            String bdAddr = linkParam.getLinkAddress();
            if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                gLogger.d(TAG, bdAddr + " is not a valid Bluetooth address");
                return null;
            }

            // The manager is fetched once and cached, but the adapter is read again on every call.
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager == null) {
                    gLogger.e(TAG, "Unable to obtain BluetoothManager.");
                    return null;
                }
            }

            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                gLogger.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return null;
            }

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bdAddr);
            if (device == null) {
                gLogger.e(TAG, "Device not found.  Unable to connect.");
                return null;
            }

            // A closed host left from an earlier connect is reused as is, so its original link
            // parameters stay in force and the linkParam passed now is not applied to it.
            AbstractHost host = mNameHostMap.get(bdAddr);
            if (host == null) {
                host = new GeneralHost(mCtx, linkParam);
                mNameHostMap.put(bdAddr, host);
            } else if(host != null && host.isOpened()){
                gLogger.d(TAG, bdAddr + " is already connected");
                return null;
            }

            // hostListener must not be null; an empty map adds no listeners. Tags already
            // registered on a reused host are handled by its addHostStateListener.
            for(Map.Entry<String, HostStateListener> entry : hostListener.entrySet()) {
                host.addHostStateListener(entry.getKey(), entry.getValue());
            }

            host.openBus();
            setReopenFlag(bdAddr, true);

            // The cast holds because the map is only ever filled with GeneralHost instances
            // created above.
            return (GeneralHost) host;
        }
    }

    /**
     * Works only after connect has mapped the address; returns false otherwise, else the host's
     * own init result.
     */
    public boolean init(String bdAddr) {
        if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            gLogger.d(TAG, bdAddr + " is not a valid Bluetooth address");
            return false;
        }

        if(!mNameHostMap.containsKey(bdAddr)) {
            gLogger.d(TAG, bdAddr + " doesn't exist in connected device list.");
            return false;
        }

        return mNameHostMap.get(bdAddr).init();
    }

    public boolean disconnect(String bdAddr) {

        synchronized (mConnectionLock) {
            if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                gLogger.d(TAG, bdAddr + " is not a valid Bluetooth address");
                return false;
            }

            if(!mNameHostMap.containsKey(bdAddr)) {
                gLogger.d(TAG, bdAddr + " doesn't exist in connected device list.");
                return false;
            }
            // The reopen flag is cleared before closing, and the host stays in the map so
            // isConnected and a later connect still find it.
            setReopenFlag(bdAddr, false);

            return mNameHostMap.get(bdAddr).closeBus();
        }
    }

    /**
     * False for an invalid or unmapped address; otherwise reflects whether the mapped host reports
     * its bus opened.
     */
    public boolean isConnected(String bdAddr) {
        boolean isConnected = false;

        if (!BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            gLogger.d(TAG, bdAddr + " is not a valid Bluetooth address");
            return isConnected;
        }

        if(!mNameHostMap.containsKey(bdAddr)) {
            gLogger.d(TAG, bdAddr + " doesn't exist in connected device list.");
            return isConnected;
        }

        isConnected = mNameHostMap.get(bdAddr).isOpened();

        return isConnected;
    }

    /**
     * Works for any host still in the map, open or closed; false when the address was never
     * connected or has been released.
     */
    public boolean addHostListener(String bdAddr, String tag, HostStateListener listener){

        AbstractHost host = mNameHostMap.get(bdAddr);
        if (host != null)
            return host.addHostStateListener(tag, listener);

        gLogger.d(TAG, bdAddr + " is not connected");
        return false;
    }

    public boolean removeHostListener(String bdAddr, String tag){

        AbstractHost host = mNameHostMap.get(bdAddr);
        if (host != null)
            return host.removeHostStateListener(tag);

        gLogger.d(TAG, bdAddr + " is not connected");
        return false;
    }

    public AbstractHost getHost(String bdAddr){

        return mNameHostMap.get(bdAddr);
    }

    /**
     * UNKNOWN when no host is mapped, otherwise the link type from the parameters the host was
     * created with.
     */
    public LinkTypeEnum getLinkType(String bdAddr){
        AbstractHost host = mNameHostMap.get(bdAddr);

        if(host == null)
            return LinkTypeEnum.UNKNOWN;

        return host.getLinkParam().getLinkType();
    }

    public Context getContext() {
        return mCtx;
    }

    public void changeTransport(String bdAddr, AbstractTransport.Type type) {

        AbstractHost host = mNameHostMap.get(bdAddr);

        if (host == null) return;

        host.changeTransport(type);
    }

    /**
     * Locking the map stops releaseResource from removing the host between the isConnected check
     * and host.send; returns false when the host is absent or not open.
     */
    public boolean send(String bdAddr, byte[] pkt) {
        gLogger.d(TAG, "send()");
        synchronized (mNameHostMap) {
            if (!isConnected(bdAddr))
                return false;

            AbstractHost host = getHost(bdAddr);
            gLogger.d(TAG, "Send: " + Converter.byte2HexStr(pkt));
            return host.send(pkt);
        }
    }

    public void releaseResource(String bdAddr){

        gLogger.d(TAG, "releaseResource(): " + bdAddr);

        // Holds the locks of connect and send, so neither sees the host go mid-call.
        synchronized (mConnectionLock) {
            synchronized (mNameHostMap) {
                AbstractHost host = mNameHostMap.get(bdAddr);

                if(host == null) {
                    gLogger.d(TAG, "host == null");
                }
                else {
                    host.releaseResource();
                    mNameHostMap.remove(bdAddr);
                }
            }
        }
    }

    /**
     * Requires a mapped address, since a missing one makes get return null; both callers reach it
     * only after the address is in the map.
     */
    private void setReopenFlag(String bdAddr, boolean isReopen) {
        mNameHostMap.get(bdAddr).setReopenFlag(isReopen);
    }
}
