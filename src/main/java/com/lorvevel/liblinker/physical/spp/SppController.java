/*
 * Drives a Bluetooth SPP link over an RFCOMM socket and reports its life cycle to registered SPP
 * listeners. Calls must go open, then init, then write, then close. open connects the socket, init
 * takes its streams and starts a reader thread that hands each received chunk to the listeners,
 * and close flags that thread to stop and shuts the streams and socket. A separate watch, started
 * with startCheckConnectable, polls the adapter's A2DP state on a timer and counts failed polls.
 * It signals ready-to-reconnect when A2DP connects, or an error once the count reaches its limit.
 * mFlowLock guards the socket, streams and timers across the caller, reader and timer threads.
 */
package com.lorvevel.liblinker.physical.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.libutils.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SppController  extends AbstractPhysical {
    
    private static final String TAG = "LorvevelSPP";

    private static final int MAX_CONNECTION_ERROR = 40;    // 40 * TIME_CHECK_PROFILE = 4min
    /**
     * Milliseconds, used both as the first delay and the repeat period of the A2DP poll.
     */
    private static final int TIME_CHECK_PROFILE = 6000;
    
    /**
     * These are the poll timer, plus the timer and task that clear the error counter once a
     * reconnect stays stable; all are created and cancelled under mFlowLock.
     */
    private Timer mTimerForCheckProfile;
    private Timer mTimerForConnectionError;
    private TimerTask mTimerTaskForConnectionError;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket mbsSocket = null;
    private InputStream mInStream = null;
    private OutputStream mOutStream = null;

    /**
     * Connect, init and disconnect callbacks are posted to the main looper. Data, waiting, ready
     * and error callbacks run on whichever caller, reader or timer thread raises them.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Object mFlowLock = new Object();
    
    private ConnectedThread mConnectedThread;
    
    /**
     * Raised by each failed poll and by each restart of the poll while the stability timer is
     * still pending; reset to 0 only when that timer fires.
     */
    private int mConnectionErrorCounter = 0;
    
    private SppListenerMgr mSppListenerMgr;
    Context mCtx ;
    
    /**
     * Volatile because isOpened reads it from other threads without taking a lock.
     */
    volatile boolean mIsConnected;

    SppLinkParam mSppLinkParam;
    
    public SppController(Context ctx) {
        mSppListenerMgr = new SppListenerMgr();
        mCtx = ctx;
    }
    
    public void addSppStateListener(String tag, SppListener listener) {
        mSppListenerMgr.addListener(tag, listener);
    }
    
    public void removeSppStateListener(String tag) {
        mSppListenerMgr.removeListener(tag);
    }
    
    /*
     * API
     */
    @Override
    public synchronized int open(LinkParam linkParam) {

        gLogger.d(TAG, "open: " + (linkParam == null ? null : linkParam.getLinkAddress()));

        if (linkParam == null) {
            gLogger.e(TAG, "address is invalid");
            return 2002;
        }

        mSppLinkParam = (SppLinkParam)linkParam;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        if (mBluetoothAdapter == null || linkParam.getLinkAddress() == null) {
        	gLogger.e(TAG, "BluetoothAdapter not initialized or invalid parameter.");
            return 2002;
        }
        
        if (!mBluetoothAdapter.isEnabled()) {
            gLogger.e(TAG, "mBluetoothAdapter is not enable.");
            return 2002;
        }
        
        BluetoothDevice target = mBluetoothAdapter.getRemoteDevice(linkParam.getLinkAddress());
        
        if (target == null) {
            gLogger.e(TAG, "Device not found.  Unable to connect.");
            return 2002;
        }

        return doConnect(target);
    }
    
    @Override
    public int init() {
        BluetoothDevice target = mBluetoothAdapter.getRemoteDevice(mSppLinkParam.getLinkAddress());
        
        if (target == null) {
            gLogger.e(TAG, "Device not found.  Unable to connect.");
            return 2003;
        }
        if (isOpened() == false) {
        	gLogger.e(TAG, "not connected.");
            return 2003;
        }

        return doInit(target);
    }

    @Override
    public synchronized int close() {
        gLogger.d(TAG, "close()");
        synchronized (mFlowLock) {
            stopConnectedThread();
            return doDisconnect();
        }
    }

    @Override
    public boolean isOpened() {
        return mIsConnected;
    }

    @Override
    public int write(byte[] data) {
        gLogger.d(TAG, "write()");
        
        synchronized (mFlowLock) {
            
            try {
                gLogger.d(TAG, "write: " + Converter.byte2HexStr(data));
                mOutStream.write(data);
            }
            catch (Exception e) {
                gLogger.e(TAG, "IOException" + e.getMessage());
                return 1;
            }
            
        }
        return 0;
    }
    
    @Override
    public void startCheckConnectable() {
        gLogger.d(TAG, "startCheckConnectable");
        
        synchronized (mFlowLock) {
            
            if (mTimerForCheckProfile != null) {
                mTimerForCheckProfile.cancel();
                mTimerForCheckProfile = null;
            }
            if (mTimerForConnectionError != null) {
                gLogger.d(TAG, "mConnectionErrorCounter = " + mConnectionErrorCounter);
                mConnectionErrorCounter++;
            }
            
            if (mConnectionErrorCounter < MAX_CONNECTION_ERROR) {
                
                mSppListenerMgr.onSppWaitingReady();
                                
                mTimerForCheckProfile = new Timer();
                mTimerForCheckProfile.schedule(new CheckProfileTask(), TIME_CHECK_PROFILE, TIME_CHECK_PROFILE);
            }
            else {
                mSppListenerMgr.onSppError(2002);
            }
        }
    }

    
    /*
     * Internal function
     */
    private int doConnect(BluetoothDevice device) {
        gLogger.d(TAG, "Trying to connect" + device.getAddress());
        
        synchronized (mFlowLock) {
            
            try {
                mbsSocket = createRfcomm(device);
                mbsSocket.connect();
                mIsConnected = true;
                mMainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mSppListenerMgr.onSppConnected();
                    }
                    
                }, 100);

            }
            catch (IOException eio) {
                gLogger.e(TAG, "IOException:" + eio.getMessage());
                mIsConnected = false;
                return 2004;
            }
            catch (Exception eio) {
                gLogger.e(TAG, "Exception:" + eio.getMessage());
                mIsConnected = false;
                return 2004;
            }
            
        }

        gLogger.d(TAG, "SUCCESS");

        return 0;
    }
    
    /**
     * Takes the streams of the socket doConnect connected and starts the reader before posting
     * onSppInitialized 100 ms later, so data can reach listeners before that callback. Any
     * failure, including a missing socket, clears mIsConnected and returns 2004.
     */
    private int doInit(BluetoothDevice device) {
        gLogger.d(TAG, "doInit()");
        
        synchronized (mFlowLock) {
            
            try {
                
                mOutStream = mbsSocket.getOutputStream();
                mInStream = mbsSocket.getInputStream();
                
                startConnectedThread(device.getAddress());
                mMainHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mSppListenerMgr.onSppInitialized();
                    }
                    
                }, 100);

            }
            catch (IOException eio) {
                gLogger.e(TAG, "IOException:" + eio.getMessage());
                mIsConnected = false;
                return 2004;
            }
            catch (Exception eio) {
                gLogger.e(TAG, "Exception:" + eio.getMessage());
                mIsConnected = false;
                return 2004;
            }
            
        }

        gLogger.d(TAG, "SUCCESS");

        return 0;
    }
    
    /**
     * Closes input, output and socket in that order. isOk is true only when a socket existed and
     * nothing threw. Only then, after 100 ms, is onSppDisconnected posted and 0 returned;
     * mIsConnected is cleared on every path.
     */
    private int doDisconnect() {
        gLogger.d(TAG, "doDisconnect");
        boolean isOk = false;
        
        synchronized (mFlowLock) {
            try
            {
                gLogger.d(TAG, "Trying to disconnect: " + mSppLinkParam.getLinkAddress());

                if (mInStream != null)
                {
                    mInStream.close();
                    mInStream = null;
                }

                if (mOutStream != null)
                {
                    mOutStream.close();
                    mOutStream = null;
                }

                if (mbsSocket != null) {
                    isOk = true;
                    gLogger.d(TAG, "BluetoothSocket closing");
                    mbsSocket.close();
                    boolean exit = false;
                    int cnt = 0;
                    // Waits up to three checks 500 ms apart, about 1.5 s at most, for the socket
                    // to report it is no longer connected; the socket is dropped either way.
                    while (exit == false && cnt < 3) {
                        if (mbsSocket.isConnected() == false) {
                            exit = true;
                            gLogger.d(TAG, "BluetoothSocket closed");
                            break;
                        }
                        SystemClock.sleep(500);
                        cnt++;
                    }

                    mbsSocket = null;
                }

            }
            catch (Exception e)
            {
                // clean up resources
                mInStream = null;
                mOutStream = null;
                mbsSocket = null;
                gLogger.e(TAG, "IOException" + e.getMessage());
                isOk = false;
            }

            mIsConnected = false;
            
            gLogger.d(TAG, "isOk = " + isOk);
            if (isOk) {
                SystemClock.sleep(100);
                mMainHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mSppListenerMgr.onSppDisconnected();
                    }
                });
            }
            
        }

        if (!isOk)
            return 2004;
        
        return 0;
    }

    /**
     * Builds an RFCOMM socket to the service UUID in the link parameters; any exception yields
     * null, which doConnect turns into 2004.
     */
    private BluetoothSocket createRfcomm(BluetoothDevice device) {
        BluetoothSocket result = null;
        
        gLogger.e(TAG, "createRfcomm: " + mSppLinkParam.getSppUUID().toString());
        try {
            result = device.createRfcommSocketToServiceRecord(mSppLinkParam.getSppUUID());
            return result;
        } catch (Exception e) {}

        return null;
    }
    
    /**
     * The previous reader is only flagged to stop, not joined, so it leaves its loop once its
     * current read returns.
     */
    public void startConnectedThread(String id) {
        stopConnectedThread();
        mConnectedThread = new ConnectedThread();
        mConnectedThread.bdAddr = id;
        mConnectedThread.start();
    }
    
    public void stopConnectedThread() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }
    
    // Handle data receiving
    private void handleInputStream() throws IOException {
        // Blocks until bytes arrive, then copies exactly the bytes read, at most 2000, into a new
        // array for listeners; a read returning 0 or -1 delivers nothing.
        gLogger.d(TAG, "handleInputStream()");
        byte[] buffer = new byte[2000];
        int length = 0;
        byte[] outBuf;

        length = mInStream.read(buffer);
        if (length > 0){
            outBuf = new byte[length];
            System.arraycopy(buffer, 0, outBuf, 0, length);
            gLogger.d(TAG, "read: " + Converter.byte2HexStr(outBuf));
            mSppListenerMgr.onSppDataReceived(outBuf);
        }
    }

    // Resets the connection error counter once the connection stays up for 12 s
    void startStableConnectionTimer() {
        gLogger.d(TAG, "startStableConnectionTimer");
        
        synchronized (mFlowLock) {
            
            stopStableConnectionTimer();
            // A daemon timer, so it never keeps the process alive; any earlier timer and task are
            // cancelled first so only one countdown runs.
            mTimerForConnectionError = new Timer(true);
            mTimerTaskForConnectionError = new TimerTaskForConnectionError();
            mTimerForConnectionError.schedule(mTimerTaskForConnectionError, 12000);
            
        }
    }
    
    void stopStableConnectionTimer() {
        gLogger.d(TAG, "stopStableConnectionTimer");
        
        synchronized (mFlowLock) {
            if (mTimerForConnectionError != null) {
                mTimerForConnectionError.cancel();
                mTimerForConnectionError = null;
            }
            if (mTimerTaskForConnectionError != null) {
                mTimerTaskForConnectionError.cancel();
                mTimerTaskForConnectionError = null;
            }
        }
    }
    
    @Override
    public void stopCheckConnectable() {
        gLogger.d(TAG, "stopCheckConnectable");
        
        synchronized (mFlowLock) {
            if (mTimerForCheckProfile != null) {
                mTimerForCheckProfile.cancel();
                mTimerForCheckProfile = null;
            }
        }
    }

    /**
     * Clearing the timer reference as well as the counter stops startCheckConnectable from
     * counting further restarts as errors.
     */
    class TimerTaskForConnectionError extends TimerTask {

        @Override
        public void run() {
            
            synchronized (mFlowLock) {
                mConnectionErrorCounter = 0;
                mTimerForConnectionError.cancel();
                mTimerForConnectionError = null;
            }
        }
        
    }
    
    /**
     * Skips a round while the adapter is absent or off, without counting it. With polls failing
     * from a count of 0, poll 40 raises the count to 40. Poll 41, about 246 s after start, then
     * stops polling and reports onSppError(2002).
     */
    class CheckProfileTask extends TimerTask {
        
        public void run() {
                        
            if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false)
                return;
            gLogger.d(TAG, "mConnectionErrorCounter = " + mConnectionErrorCounter);
            gLogger.d(TAG, "MAX_CONNECTION_ERROR = " + MAX_CONNECTION_ERROR);
            if (mConnectionErrorCounter >= MAX_CONNECTION_ERROR) {
                gLogger.d(TAG, "Connection Timeout!!");
                stopCheckConnectable();
                mSppListenerMgr.onSppError(2002);
            }
            else {
                
                gLogger.d(TAG, "checking profile");
                // Only the A2DP profile state decides readiness; the scan mode read next is just
                // logged.
                int profileState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                gLogger.d(TAG, "profile state: " + profileState);
                int scanEnabled = mBluetoothAdapter.getScanMode();
                String scanMode = "";
                switch (scanEnabled) {
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                    scanMode = "SCAN_MODE_CONNECTABLE";
                    break;
                
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                    scanMode = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
                    break;
                    
                case BluetoothAdapter.SCAN_MODE_NONE:
                    scanMode = "SCAN_MODE_NONE";
                    break;
                default:
                    break;
                }
                gLogger.d(TAG, "BluetoothAdapter scanMode: " + scanMode);
                if (profileState == BluetoothProfile.STATE_CONNECTED) {
                    // Polling stops before the 2 s sleep on this timer thread; then listeners get
                    // onSppReadyToReconnect and the 12 s stability countdown starts.
                    stopCheckConnectable();

                    SystemClock.sleep(2000);
                    mSppListenerMgr.onSppReadyToReconnect();
                    startStableConnectionTimer();
                }
                else {
                    ++mConnectionErrorCounter;
                }
            }
        }
    }
    
    /**
     * Reads while mmIsRunning is set and a socket exists. An IOException ends the thread after
     * calling close; other exceptions are logged and reading goes on.
     */
    private class ConnectedThread extends Thread {

        private volatile boolean mmIsRunning = true;
        public String bdAddr;

        public ConnectedThread() {
        }

        public void run() {
            gLogger.d(TAG, "ConnectedThread running");
            while (mmIsRunning) {

                try {
                    if (mbsSocket != null)
                        handleInputStream();
                }
                catch (IOException e) {
                    // The flag separates a failure after cancel from an unexpected one, for the
                    // log only; close runs in both cases.
                    if (mmIsRunning) {
                        gLogger.d(TAG, "Connected thread IO exec: " + e.getMessage());
                    } else {
                        gLogger.d(TAG, "Connected thread IO exec: " + e.getMessage() + "--by user");
                    }
                    close();
                    return;
                }
                catch (IndexOutOfBoundsException ioe) {
                    gLogger.d(TAG, "Connected thread ioobe");
                    ioe.printStackTrace();
                }
                catch (Exception e) {
                    gLogger.d(TAG, "Connected thread Except: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            gLogger.d(TAG, "ConnectedThread closed");
        }

        /**
         * Only clears the flag; a read already blocked keeps waiting until the stream closes or
         * data arrives.
         */
        public void cancel() {

            mmIsRunning = false;
            gLogger.d(TAG, "ConnectedThread cancel");
        }
    }
}
