// Stands in for the Realsil SDK's TtsModelClient: the voice-prompt language of the stand-in Earbud,
// answered through TtsModelCallback (indicator 1 = language info) on the main looper.
package com.realsil.sdk.audioconnect.tts;

import android.content.Context;

import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.internal.BaseBeeProManager;
import com.realsil.sdk.bbpro.internal.Earbud;
import com.realsil.sdk.bbpro.internal.ModelClientCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TtsModelClient {
    private static TtsModelClient instance;
    private final List<TtsModelCallback> callbacks = new CopyOnWriteArrayList<>();
    private BaseBeeProManager manager;

    public static synchronized void initialize(Context context) {
        if (instance == null) instance = new TtsModelClient();
    }

    public static TtsModelClient getInstance() { return instance; }

    public void setup(BaseBeeProManager manager) { this.manager = manager; }

    public void registerCallback(ModelClientCallback cb) {
        if (cb instanceof TtsModelCallback && !callbacks.contains(cb)) callbacks.add((TtsModelCallback) cb);
    }

    public void unregisterCallback(ModelClientCallback cb) { callbacks.remove(cb); }

    private Earbud bud() { return manager == null ? null : manager.connectedEarbud(); }

    public int getCmdSetVersion() {
        Earbud b = bud();
        return b == null ? 0 : b.ttsCmdSetVersion;
    }

    public BeeError getLanguage() {
        Earbud b = bud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        // In this stub the language info comes from fields of the Earbud object and is posted to
        // the callbacks on the main looper, with no request reaching a device, unlike the Realsil
        // SDK, which asks the earbuds over Bluetooth and reports when they answer.
        TtsInfo info = new TtsInfo(b.ttsSupportedLanguages, b.ttsLanguage);
        manager.post(() -> { for (TtsModelCallback cb : callbacks) cb.onDeviceInfoChanged(1, info); });
        return new BeeError(BeeError.SUCCESS);
    }

    /** 0 = system (command set 0x0100/0x0101 only), 1 English, 2 Chinese, 3 French, 4 Portuguese, as the earbuds support. */
    public BeeError setLanguage(byte language) {
        Earbud b = bud();
        if (b == null) return new BeeError(BeeError.NOT_CONNECTED);
        boolean ok = language == 0 ? b.ttsCmdSetVersion == 0x0100 || b.ttsCmdSetVersion == 0x0101
                : language > 0 && language <= 4 && (b.ttsSupportedLanguages & (1 << (language - 1))) != 0;
        if (!ok) return new BeeError(BeeError.INVALID_PARAMETER);
        b.ttsLanguage = language;
        return getLanguage();
    }
}
