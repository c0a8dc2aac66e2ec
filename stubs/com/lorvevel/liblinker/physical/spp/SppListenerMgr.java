// Stands in for the Lorvevel SDK's SPP listener list (com.lorvevel.liblinker, served by no registry): each event goes to
// every listener, each held under a tag.
package com.lorvevel.liblinker.physical.spp;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

class SppListenerMgr {
    private final ConcurrentHashMap<String, SppListener> mListeners = new ConcurrentHashMap<>();

    void addListener(String tag, SppListener listener) {
        mListeners.put(tag, listener);
    }

    void removeListener(String tag) {
        mListeners.remove(tag);
    }

    private void each(Consumer<SppListener> event) {
        for (SppListener listener : mListeners.values()) event.accept(listener);
    }

    void onSppConnected() {
        each(SppListener::onSppConnected);
    }

    void onSppInitialized() {
        each(SppListener::onSppInitialized);
    }

    void onSppDisconnected() {
        each(SppListener::onSppDisconnected);
    }

    void onSppDataReceived(byte[] data) {
        each(l -> l.onSppDataReceived(data));
    }

    void onSppError(int errorCode) {
        each(l -> l.onSppError(errorCode));
    }

    void onSppWaitingReady() {
        each(SppListener::onSppWaitingReady);
    }

    void onSppReadyToReconnect() {
        each(SppListener::onSppReadyToReconnect);
    }
}
