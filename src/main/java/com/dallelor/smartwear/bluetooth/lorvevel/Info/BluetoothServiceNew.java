/*
 * Android bound service that holds the Bluetooth link for one target device and hands out
 * firmware-update managers that share that link. Clients bind, get the service through
 * LocalBinder, then call connect with an SPP or GATT parameter. connect records the address,
 * transport name and link parameter that the manager getters later compare against. Each getter
 * clears the other manager kind first, then reuses its own manager only while its link type and
 * address still match the last connect. The getters are synchronized on the service instance, but
 * connect, disconnect and the device-type accessors are not.
 */
package com.dallelor.smartwear.bluetooth.lorvevel.Info;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lorvevel.libfota.Lorvevel1562FotaMgr;
import com.lorvevel.libfota.LorvevelFotaMgrEx;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.HashMap;

/**
 * Bound service that owns one LorvevelLinker and at most one of the two FOTA manager kinds at a
 * time.
 */
public class BluetoothServiceNew extends Service {

    //static string
    private final static String TAG = "Lorvevel_" + BluetoothServiceNew.class.getSimpleName();
    public final static int notifyID = 21862; //Notification ID
    /**
     * Transport names that the matching connect overload stores in mTargetPhy and that
     * getTargetPhy returns.
     */
    public final static String PHY_GATT = "GATT";
    public final static String PHY_SPP = "SPP";

    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    //Notification
    Notification.Builder mNotificationBuilder;

    //link
    private LorvevelLinker mLorvevelLinker;
    /**
     * Parameter of the most recent connect call, null until then; the getters read it when
     * deciding whether to reuse a manager, so connect should run before them.
     */
    private LinkParam mLinkParam;

    //Fota
    private Lorvevel1562FotaMgr mLorvevelFotaMgr;
    private LorvevelFotaMgrEx mLorvevelFotaMgrEx;

    /**
     * Address and transport name of the last connect; both stay null until the first connect, and
     * disconnect does not clear them.
     */
    private String mTargetAddr;
    private String mTargetPhy;


    public enum DeviceType {
        UNKNOWN,
        TWS,
        HEADSET
    }

    /**
     * Starts as UNKNOWN and changes only through setDeviceType.
     */
    private DeviceType mDeviceType = DeviceType.UNKNOWN;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // The linker is created once per service instance and shared with every FOTA manager built
        // later.
        mLorvevelLinker = new LorvevelLinker(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Both manager kinds are checked here, and the linker reference is cleared only after the
        // managers that use it are destroyed.
        if (mLorvevelFotaMgr != null) {
            mLorvevelFotaMgr.destroy();
        }
        if (mLorvevelFotaMgrEx != null) {
            mLorvevelFotaMgrEx.destroy();
        }
        mLorvevelLinker = null;

        // Passing true also removes the foreground notification as the service stops.
        stopForeground(true);
        super.onDestroy();
    }

    /* LocalBinder */
    public final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public BluetoothServiceNew getService() {
            return BluetoothServiceNew.this;
        }
    }

    public String getTargetAddr() {
        return mTargetAddr;
    }

    public String getTargetPhy() {
        return mTargetPhy;
    }

    /**
     *  This function is used to get instance of LorvevelLinker.<br/>
     * @return LorvevelLinker: LorvevelLinker.
     */
    public synchronized LorvevelLinker getLorvevelLinker() {
        return mLorvevelLinker;
    }

    /**
     *  This function is used to get instance of Lorvevel1562FotaMgr.<br/>
     * @return Lorvevel1562FotaMgr: Lorvevel1562FotaMgr.
     */
    public synchronized Lorvevel1562FotaMgr getLorvevelFotaMgr() {
        // When switching kinds, an existing Ex manager is destroyed and its reference cleared
        // before the plain manager is considered.
        if (mLorvevelFotaMgrEx != null) {
            gLogger.d(TAG, "destroy LorvevelFotaMgrEx");
            mLorvevelFotaMgrEx.destroy();
            mLorvevelFotaMgrEx = null;
        }

        if (mLorvevelFotaMgr == null) {
            gLogger.d(TAG, "create Lorvevel1562FotaMgr");
            // The plain manager gets only the address and the linker, not mLinkParam; the reuse
            // check below reads the link parameter back from the manager itself.
            mLorvevelFotaMgr = new Lorvevel1562FotaMgr(mTargetAddr, mLorvevelLinker);
        } else {
            // The manager is reused only if both its link type and its address equal those of the
            // last connect. For example, if the manager was built for SPP and the last connect was
            // GATT to the same device, the types differ and a new manager replaces it.
            if (    mLinkParam.getLinkType() != mLorvevelFotaMgr.getLinkParam().getLinkType() ||
                    !mLinkParam.getLinkAddress().equals(mLorvevelFotaMgr.getLinkParam().getLinkAddress()) ) {
                mLorvevelFotaMgr.destroy();
                gLogger.d(TAG, "re-create Lorvevel1562FotaMgr");
                mLorvevelFotaMgr = new Lorvevel1562FotaMgr(mTargetAddr, mLorvevelLinker);
            } else {
                // re-use mLorvevelFotaMgr
            }
        }

        return mLorvevelFotaMgr;
    }

    /**
     *  This function is used to get instance of LorvevelFotaMgrEx.<br/>
     * @return LorvevelFotaMgrEx: LorvevelFotaMgrEx.
     */
    public synchronized LorvevelFotaMgrEx getLorvevelFotaMgrEx() {
        // Mirror of getLorvevelFotaMgr: the plain manager is destroyed before an Ex manager is built
        // or reused.
        if (mLorvevelFotaMgr != null) {
            gLogger.d(TAG, "destroy Lorvevel1562FotaMgr");
            mLorvevelFotaMgr.destroy();
            mLorvevelFotaMgr = null;
        }

        if (mLorvevelFotaMgrEx == null) {
            gLogger.d(TAG, "create LorvevelFotaMgrEx");
            // Unlike the plain manager, the Ex manager also receives mLinkParam from the last
            // connect.
            mLorvevelFotaMgrEx = new LorvevelFotaMgrEx(mTargetAddr, mLorvevelLinker, mLinkParam);
        } else {
            if (    mLinkParam.getLinkType() != mLorvevelFotaMgrEx.getLinkParam().getLinkType() ||
                    !mLinkParam.getLinkAddress().equals(mLorvevelFotaMgrEx.getLinkParam().getLinkAddress()) ) {
                mLorvevelFotaMgrEx.destroy();
                gLogger.d(TAG, "re-create LorvevelFotaMgrEx");
                mLorvevelFotaMgrEx = new LorvevelFotaMgrEx(mTargetAddr, mLorvevelLinker, mLinkParam);
            } else {
                // re-use mLorvevelFotaMgrEx
            }
        }

        return mLorvevelFotaMgrEx;
    }

    public void setDeviceType(DeviceType deviceType) {
        mDeviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * The address, transport name and parameter are recorded before the linker call, so FOTA
     * getters called afterwards compare against this device; the listener map is handed to the
     * linker as given.
     */
    public void connect(SppLinkParam linkParam, HashMap<String, HostStateListener> listHostStateListener) {
        gLogger.d(TAG, "connect SPP");
        mTargetAddr = linkParam.getLinkAddress();
        mTargetPhy = PHY_SPP;
        mLinkParam = linkParam;
        mLorvevelLinker.connect(linkParam, listHostStateListener);
    }

    public void connect(GattLinkParam linkParam, HashMap<String, HostStateListener> listHostStateListener) {
        gLogger.d(TAG, "connect GATT");
        mTargetAddr = linkParam.getLinkAddress();
        mTargetPhy = PHY_GATT;
        mLinkParam = linkParam;
        mLorvevelLinker.connect(linkParam, listHostStateListener);
    }

    /**
     * The address goes straight to the linker; the stored target address, transport and parameter
     * are left as they were.
     */
    public void disconnect(String address) {
        gLogger.d(TAG, "disconnect: " + address);
        mLorvevelLinker.disconnect(address);
    }

}
