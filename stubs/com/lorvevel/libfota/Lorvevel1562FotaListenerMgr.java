// Stands in for the Lorvevel SDK's FOTA listener list (com.lorvevel.libfota, served by no registry): one for the process;
// each event goes to every listener, each held under a tag (a new one replaces the old under the same tag).
package com.lorvevel.libfota;

import com.lorvevel.libfota.constant.FotaDualActionEnum;
import com.lorvevel.libfota.constant.FotaDualInfo;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaErrorMsg;
import com.lorvevel.libfota.constant.FotaSingleActionEnum;
import com.lorvevel.libfota.constant.FotaSingleInfo;
import com.lorvevel.libfota.constant.FotaStageEnum;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class Lorvevel1562FotaListenerMgr {
    private static final Lorvevel1562FotaListenerMgr INSTANCE = new Lorvevel1562FotaListenerMgr();
    private final ConcurrentHashMap<String, Lorvevel1562FotaListener> mListeners = new ConcurrentHashMap<>();

    public static Lorvevel1562FotaListenerMgr getInstance() {
        return INSTANCE;
    }

    public void addListener(String tag, Lorvevel1562FotaListener listener) {
        mListeners.put(tag, listener);
    }

    public void removeListener(String tag) {
        mListeners.remove(tag);
    }

    public void clear() {
        mListeners.clear();
    }

    private void each(Consumer<Lorvevel1562FotaListener> event) {
        for (Lorvevel1562FotaListener listener : mListeners.values()) event.accept(listener);
    }

    public void notifyAppListenerError(FotaStageEnum stage, FotaErrorEnum error) {
        notifyAppListenerError(stage, error, FotaErrorMsg.findErrorMsg(error));
    }

    public void notifyAppListenerError(FotaStageEnum stage, FotaErrorEnum error, String msg) {
        each(l -> l.notifyError(stage.ordinal(), error.ordinal(), msg));
    }

    public void notifyAppListenerUnexpectedlyDisconnected() {
        notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.CONNECTION_ERROR, "Unexpectedly disconnected");
    }

    public void notifyAppListenerInterrupted(String msg) {
        each(l -> l.notifyInterrupted(msg));
    }

    public void notifyAppListnerStatus(String msg) {
        each(l -> l.notifyStatus(msg));
    }

    public void notifyAppListenerCompleted(String msg) {
        each(l -> l.notifyCompleted(msg));
    }

    public void notifySingleAction(FotaSingleActionEnum action) {
        each(l -> l.onAvailableSingleActionUpdated(action));
    }

    public void notifyDualAction(FotaDualActionEnum action) {
        each(l -> l.onAvailableDualActionUpdated(action));
    }

    public void onProgressUpdated(String stage, int completedStages, int totalStages, int completedTasks, int totalTasks) {
        each(l -> l.onProgressUpdated(stage, completedStages, totalStages, completedTasks, totalTasks));
    }

    public void onSingleFotaInfoUpdated(FotaSingleInfo info) {
        each(l -> l.onSingleFotaInfoUpdated(info));
    }

    public void onDualFotaInfoUpdated(FotaDualInfo info) {
        each(l -> l.onDualFotaInfoUpdated(info));
    }

    public void onFileSystemTypeReceived(boolean isNeedToUpdate) {
        each(l -> l.onFileSystemTypeReceived(isNeedToUpdate));
    }

    public void onBatteryStatusReceived(byte role, int battery) {
        each(l -> l.onBatteryStatusReceived(role, battery));
    }
}
