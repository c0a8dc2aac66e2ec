/*
 * Holds a host's data listeners by unique name and passes received packets and scheduler timeouts
 * on to them. Packets are offered to listeners one by one until one returns true, while a timeout
 * goes to every listener. In both cases the order follows ConcurrentHashMap iteration, not the
 * order of registration.
 */
package com.lorvevel.liblinker.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HostDataListenerMgr {

    static final String TAG = "HostDataListenerMgr";

    private LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private ConcurrentHashMap<String, HostDataListener> mNameListenerMap;

    public HostDataListenerMgr(){
        mNameListenerMap = new ConcurrentHashMap<>();
    }

    public boolean addListener(String name, HostDataListener listener){

        gLogger.d(TAG, "addListener:" + name);

        // The lock makes the containsKey check and the put one step, so two adds of the same name
        // cannot both succeed. Null names or listeners and duplicate names return false.
        synchronized(this){

            if(name == null || listener == null)
                return false;

            if(mNameListenerMap.containsKey(name))
                return false;

            mNameListenerMap.put(name, listener);
            return true;
        }
    }

    public boolean removeListener(String name){

        gLogger.d(TAG, "removeListener:" + name);

        synchronized(this){

            if(name == null)
                return false;

            if(!mNameListenerMap.containsKey(name)){

                return false;
            }

            mNameListenerMap.remove(name);
            return true;
        }
    }

    /**
     * Runs without the lock. ConcurrentHashMap iteration tolerates listeners being added or
     * removed meanwhile, and such changes may or may not be seen in this pass.
     */
    public void onHostPacketReceived(byte[] packet){

        gLogger.d(TAG, "onHostPacketReceived");

        gLogger.d(TAG, packet);

        // stop at the first listener that consumes the packet
        for(Map.Entry<String, HostDataListener> entry : mNameListenerMap.entrySet()) {

            HostDataListener listener = entry.getValue();
            if (listener.onHostPacketReceived(packet))
                break;
        }
    }

    /**
     * Unlike packets, every listener is called for a timeout. The loop holds the same lock as add
     * and remove, so the set cannot change mid-loop.
     */
    public void onHostScheduleTimeout(TxScheduler.ITxScheduledData item) {

        gLogger.d(TAG, "onHostScheduleTimeout");

        synchronized(this){
            for(Map.Entry<String, HostDataListener> entry : mNameListenerMap.entrySet()) {

                HostDataListener listener = entry.getValue();
                listener.onHostScheduleTimeout(item);
            }
        }
    }
}
