/*
 * Keeps one process-wide store of device upgrade state and turns library publications into
 * LiveData that screens observe. prepare creates the instance and subscribes its listener.
 * Progress, end and error events become a single Result, and chunk-size reports fill three size
 * fields. startUpgrade, abortUpgrade and confirmUpgrade post their requests to the Handler, which
 * runs them through the RequestManager. getInstance returns null before prepare and after release,
 * so callers must pair those calls.
 */
package com.dallelor.smartwear.viewmodel;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.dallelor.smartwear.utils.Result;
import com.qualcomm.qti.gaiaclient.core.publications.PublicationManager;
import com.qualcomm.qti.gaiaclient.core.publications.qtil.subscribers.UpgradeSubscriber;
import com.qualcomm.qti.gaiaclient.core.requests.RequestManager;
import com.qualcomm.qti.gaiaclient.core.requests.core.RequestListener;
import com.qualcomm.qti.gaiaclient.core.requests.qtil.AbortUpgradeRequest;
import com.qualcomm.qti.gaiaclient.core.requests.qtil.ConfirmUpgradeRequest;
import com.qualcomm.qti.gaiaclient.core.requests.qtil.StartUpgradeRequest;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.ChunkSizeType;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpdateOptions;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeConfirmation;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeErrorStatus;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeFail;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeInfoType;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeProgress;
import com.qualcomm.qti.gaiaclient.core.upgrade.data.UpgradeState;
import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions;

public final class UpgradeRepository {

    /**
     * Stored in mExpectedSize when default options are used, meaning no chunk size was requested.
     */
    public static final int NO_EXPECTED_VALUE = -1;
    /**
     * Starting value of the three chunk-size fields and the fallback the getters use when a value
     * is null.
     */
    private static final int DEFAULT_CHUNK_SIZE = 250;

    private static UpgradeRepository sInstance;

    /**
     * Holds the latest upgrade Result, or null after reset().
     */
    private final MutableLiveData<Result<UpgradeProgress, UpgradeFail>> mUpgradeData = new MutableLiveData<>();
    private final MutableLiveData<Integer> mAvailableSize = new MutableLiveData<>(DEFAULT_CHUNK_SIZE);
    private final MutableLiveData<Integer> mDefaultSize = new MutableLiveData<>(DEFAULT_CHUNK_SIZE);
    private final MutableLiveData<Integer> mSetSize = new MutableLiveData<>(DEFAULT_CHUNK_SIZE);
    /**
     * Stays -1 until executeUpgrade runs with non-default options.
     */
    private final MutableLiveData<Integer> mExpectedSize = new MutableLiveData<>(NO_EXPECTED_VALUE);
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so prepare must run
     * on a Looper thread, and posted requests run there. LiveData.setValue also requires the main
     * thread, which executeUpgrade relies on.
     */
    private final Handler mHandler;
    private final UpgradeSubscriber mUpgradeSubscriber;
    private final RequestManager mRequestManager;

    private UpgradeRepository(RequestManager requestManager) {
        mHandler = new Handler();
        mUpgradeSubscriber = new UpgradeSubscriber() {
            @Override
            public void onProgress(UpgradeProgress upgradeProgress) {
                // An END event becomes a success Result. Every other progress type becomes an
                // in-progress Result that replaces the previous one.
                if (upgradeProgress.getType() == UpgradeInfoType.END) {
                    onUpgradeEnd(upgradeProgress);
                } else {
                    onUpgradeProgress(upgradeProgress);
                }
            }

            @Override
            public void onError(UpgradeFail upgradeFail) {
                onUpgradeError(upgradeFail);
            }

            @Override
            public void onChunkSize(ChunkSizeType chunkSizeType, int i) {
                // Each reported size updates only the field for its type. Types not listed are
                // ignored.
                switch (chunkSizeType) {
                    case SET:
                        mSetSize.setValue(i);
                        break;
                    case AVAILABLE:
                        mAvailableSize.setValue(i);
                        break;
                    case DEFAULT:
                        mDefaultSize.setValue(i);
                        break;
                }
            }
        };
        mRequestManager = requestManager;
    }

    /**
     * Does nothing if an instance already exists. A second call neither subscribes again nor
     * replaces the existing RequestManager.
     */
    public static void prepare(PublicationManager publicationManager, RequestManager requestManager) {
        if (sInstance == null) {
            UpgradeRepository repository = new UpgradeRepository(requestManager);
            sInstance = repository;
            publicationManager.subscribe(repository.mUpgradeSubscriber);
        }
    }

    /**
     * After this, getInstance returns null until prepare is called again.
     */
    public static void release(PublicationManager publicationManager) {
        if (sInstance != null) {
            publicationManager.unsubscribe(sInstance.mUpgradeSubscriber);
            sInstance = null;
        }
    }

    public static UpgradeRepository getInstance() {
        return sInstance;
    }

    public void observeUpgrade(@NonNull LifecycleOwner owner,
                               @NonNull Observer<Result<UpgradeProgress, UpgradeFail>> observer) {
        mUpgradeData.observe(owner, observer);
    }

    /**
     * Only the SET size is observable here; the available and default sizes are read through their
     * getters.
     */
    public void observeChunkSizes(@NonNull LifecycleOwner owner, @NonNull Observer<Integer> observer) {
        mSetSize.observe(owner, observer);
    }

    public int getAvailableSize() {
        Integer value = mAvailableSize.getValue();
        return value != null ? value : DEFAULT_CHUNK_SIZE;
    }

    public int getDefaultSize() {
        Integer value = mDefaultSize.getValue();
        return value != null ? value : DEFAULT_CHUNK_SIZE;
    }

    /**
     * Returns -1 after a default-option start; the 250 fallback applies only if the value was set
     * to null.
     */
    public int getExpectedSize() {
        Integer value = mExpectedSize.getValue();
        return value != null ? value : DEFAULT_CHUNK_SIZE;
    }

    /**
     * resetData runs at once, so observers see INITIALISATION before the request is queued. The
     * request itself runs later, when the Handler processes it.
     */
    public void startUpgrade(@NonNull Context context, @NonNull Uri uri,
                             boolean useDefault, boolean withReconnectionPhase,
                             boolean resume, boolean useAvailable, int chunkSize) {
        resetData();
        mHandler.post(() -> executeUpgrade(context, uri, useDefault, withReconnectionPhase,
                resume, useAvailable, chunkSize));
    }

    public void abortUpgrade(@NonNull Context context) {
        mHandler.post(() -> executeAbort(context));
    }

    public void confirmUpgrade(@NonNull Context context, UpgradeConfirmation type,
                               ConfirmationOptions options) {
        mHandler.post(() -> executeConfirmation(context, type, options));
    }

    /**
     * Clearing the Result also makes a later error carry no previous progress.
     */
    public void reset() {
        mUpgradeData.setValue(null);
    }

    private void executeUpgrade(@NonNull Context context, @NonNull Uri uri,
                                boolean useDefault, boolean withReconnectionPhase,
                                boolean resume, boolean useAvailable, int chunkSize) {
        UpdateOptions options;
        // With useDefault, the resume, useAvailable and chunkSize arguments are ignored.
        if (useDefault) {
            options = new UpdateOptions(withReconnectionPhase);
        } else {
            options = new UpdateOptions(withReconnectionPhase, resume, useAvailable, chunkSize);
        }

        mExpectedSize.setValue(useDefault ? NO_EXPECTED_VALUE : options.getExpectedChunkSize());
        StartUpgradeRequest startUpgradeRequest =
                new StartUpgradeRequest(uri, options, buildUpgradeProgressListener(UpgradeErrorStatus.GAIA_INITIALISATION_ERROR));
        // Passes the application context to the request manager, not the context given by the
        // caller.
        mRequestManager.execute(context.getApplicationContext(), startUpgradeRequest);
    }

    private void executeAbort(@NonNull Context context) {
        AbortUpgradeRequest abortUpgradeRequest = new AbortUpgradeRequest();
        mRequestManager.execute(context.getApplicationContext(), abortUpgradeRequest);
    }

    private void executeConfirmation(@NonNull Context context, UpgradeConfirmation type,
                                     ConfirmationOptions options) {
        ConfirmUpgradeRequest confirmUpgradeRequest =
                new ConfirmUpgradeRequest(type, options, buildUpgradeProgressListener(UpgradeErrorStatus.UPGRADE_PROCESS_ERROR));
        mRequestManager.execute(context.getApplicationContext(), confirmUpgradeRequest);
    }

    private void onUpgradeEnd(@NonNull UpgradeProgress upgradeProgress) {
        mUpgradeData.setValue(Result.success(upgradeProgress));
    }

    private void onUpgradeError(@NonNull UpgradeFail upgradeFail) {
        // The error Result keeps the last recorded data. For example, if the last value was in
        // progress at INITIALISATION, that progress is attached to the failure.
        mUpgradeData.setValue(Result.error(getPreviousUpgradeInfo(), upgradeFail));
    }

    private void onUpgradeProgress(@NonNull UpgradeProgress upgradeProgress) {
        // setValue, like the end and error calls, so a queued progress never lands after them.
        mUpgradeData.setValue(Result.inProgress(upgradeProgress));
    }


    @Nullable
    private UpgradeProgress getPreviousUpgradeInfo() {
        Result<UpgradeProgress, UpgradeFail> result = mUpgradeData.getValue();
        // Null if nothing has been posted yet or reset() cleared the value.
        return result == null ? null : result.getData();
    }

    private void resetData() {
        // Seeds an in-progress INITIALISATION state, so a failure reported before any publication
        // still has progress data to attach.
        mUpgradeData.setValue(Result.inProgress(UpgradeProgress.state(UpgradeState.INITIALISATION)));
    }


    @NonNull
    private RequestListener<Void, Void, Void> buildUpgradeProgressListener(UpgradeErrorStatus status) {
        return new RequestListener<Void, Void, Void>() {
            @Override
            public void onProgress(Void progress) {
                //Nothing to do
            }

            @Override
            public void onComplete(Void data) {
                //Nothing to do
            }

            @Override
            public void onError(Void data) {
                onUpgradeError(new UpgradeFail(status));
            }
        };
    }


}
