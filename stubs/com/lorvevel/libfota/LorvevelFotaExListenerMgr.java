// Stands in for the Lorvevel SDK's list of whole-update listeners (com.lorvevel.libfota, served by no registry): one for
// the process; each event goes to every listener, each held under a tag (a new one replaces the old under the same tag).
package com.lorvevel.libfota;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota.constant.FotaErrorEnum;
import com.lorvevel.libfota.constant.FotaStageEnum;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class LorvevelFotaExListenerMgr {
    private static final LorvevelFotaExListenerMgr INSTANCE = new LorvevelFotaExListenerMgr();
    private final ConcurrentHashMap<String, LorvevelFotaExListener> mListeners = new ConcurrentHashMap<>();

    public static LorvevelFotaExListenerMgr getInstance() {
        return INSTANCE;
    }

    public void addListener(String tag, LorvevelFotaExListener listener) {
        mListeners.put(tag, listener);
    }

    public void removeListener(String tag) {
        mListeners.remove(tag);
    }

    private void each(Consumer<LorvevelFotaExListener> event) {
        for (LorvevelFotaExListener listener : mListeners.values()) event.accept(listener);
    }

    public void notifyError(int stageEnum, int errorEnum) {
        each(l -> l.onFailed(stageEnum, errorEnum));
    }

    public void notifyError(FotaErrorEnum error) {
        notifyError(FotaStageEnum.None.ordinal(), error.ordinal());
    }

    public void notifyCompleted() {
        each(LorvevelFotaExListener::onCompleted);
    }

    public void notifyTransferCompleted() {
        each(LorvevelFotaExListener::onTransferCompleted);
    }

    public void notifyAppListenerRebooted() {
        each(LorvevelFotaExListener::onDeviceRebooted);
    }

    public void notifyProgressChanged(AgentPartnerEnum role, int percentage) {
        each(l -> l.onProgressChanged(role.getId(), percentage));
    }
}
