/*
 * Keeps the local data cache filled by running one download chain: each initialization API
 * endpoint is refreshed in list order, a cleanup pass follows, and then files are downloaded.
 * Clients drive it through the binder stub, whose evict call starts the chain. State goes back
 * through a single registered remote callback and a progress notification. The fields record the
 * phase, the endpoint to resume from and the retry timers, and every asynchronous step hands
 * control back on the main thread. All failures go through handleError, which decides between an
 * immediate restart, a ten-second countdown retry, or reporting the error.
 */
package com.talrerel.osmose.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.CacheServiceCallback;
import com.talrerel.osmose.android.ICacheService;
import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.android.api.ApiClient;
import com.talrerel.osmose.android.api.ApiRequests;
import com.talrerel.osmose.android.api.CacheSyncService;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ErrorMessageResolver;
import com.talrerel.osmose.core.api.ApiCallBatch;
import com.talrerel.osmose.core.api.ApiManager;
import com.talrerel.osmose.core.exception.CodedException;
import com.talrerel.osmose.core.exception.ExceptionUnwrapper;
import com.talrerel.osmose.core.exception.IoException;
import com.talrerel.osmose.core.exception.NetworkException;
import com.talrerel.osmose.core.exception.SceneException;
import com.talrerel.osmose.core.exception.UnsupportedException;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.base.ReportListener;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.support.ParallelTaskRunner;
import com.talrerel.osmose.core.support.RetryObservable;
import com.talrerel.osmose.core.configuration.DataRequirement;
import com.talrerel.osmose.core.database2.DataCaches;
import com.talrerel.osmose.core.database2.DataProviderHolder;
import com.talrerel.osmose.core.cache.DownloadState;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.api.APIEndpoint;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.functions.Predicate;

import java.math.BigDecimal;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Implements ProgressListener and passes itself to ApiManager.downloadFiles, so byte progress can
 * reach onAdvance, and receives silent error reports through onReport.
 */
public class CacheService extends Service implements ReportListener, ParallelTaskRunner.ProgressListener {
    /**
     * True while a chain is running; updateProgress and onAdvance do nothing while it is false,
     * and setActive(false) also drops pendingMode.
     */
    private boolean active;
    /**
     * Set by updateProgress during the endpoint phase and cleared by onAdvance during the byte
     * phase and by resetProgress.
     */
    private boolean downloading;
    private boolean loggingOut;
    /**
     * progress comes from steps and downloadProgress from bytes; both are scaled to
     * SplashScreenActivity.getMaxProgress.
     */
    private int progress;
    private int downloadProgress;
    private String progressText;
    private String statusText;

    /**
     * currentStep counts steps done out of stepCount, which computeStepCount must set before
     * updateProgress divides by it.
     */
    private int currentStep;
    private int stepCount;

    /**
     * Boxed totals used by onAdvance; downloadFiles calls onAdvance only once totalBytes is above
     * zero.
     */
    private Long totalBytes = 0L;
    private Long downloadedBytes = 0L;

    /**
     * Mode of the running chain; handleError copies it before setActive(false) clears it so it can
     * restart that same mode.
     */
    private Optional<SplashScreenActivity.SplashscreenDownloadMode> pendingMode = Optional.absent();

    /**
     * Endpoint being refreshed or to resume from; when absent, refreshApis starts from the first
     * initialization API.
     */
    private Optional<APIEndpoint> currentEndpoint = Optional.absent();

    private boolean refreshing;
    private boolean refreshCompleted;
    private boolean postProcessing;
    private boolean postProcessPending;

    /**
     * refreshTimestamp holds the last failure time, and startDownload drops a resume point older
     * than one hour (3600000 ms). retryTimestamp holds the first failure of a retry series, and
     * countdown retries go on only within ten minutes (600000 ms) of it.
     */
    private Optional<Long> refreshTimestamp = Optional.absent();
    private Optional<Long> retryTimestamp = Optional.absent();
    /**
     * Counts immediate restarts; handleError allows three before falling back to the countdown
     * path.
     */
    private int retryCount;

    private DownloadNotifier notificationHelper;

    /**
     * Keys for KeyedSubscriptions; replacing under an existing key swaps out the earlier
     * subscription.
     */
    private enum TaskKey {
        FILES, JSONS, LOGOUT, VERSION
    }

    /**
     * Kept apart so that cancelling the download, which disposes refreshTasks, leaves a running
     * logout task alone.
     */
    private final KeyedSubscriptions refreshTasks = new KeyedSubscriptions();
    private final KeyedSubscriptions logoutTasks = new KeyedSubscriptions();

    private CacheServiceCallback callback;
    /**
     * Created with no argument, so it is bound to the looper of the constructing thread; it
     * carries the retry countdown that cancelPendingCallbacks removes.
     */
    private final Handler handler = new Handler();

    /**
     * Remote interface returned by onBind; most of its getters expose the fields above.
     */
    private final ICacheService.Stub binder = new ICacheService.Stub() {

        @Override
        public final void registerCallback(CacheServiceCallback callback) {
            // Only one callback is kept, so a new registration replaces the previous one.
            CacheService.this.callback = callback;
        }

        @Override
        public final void clear() {
            callback = null;
        }

        @Override
        public final void evict(String mode) {
            // Pending countdown posts are removed first, so an old retry cannot start a second
            // chain. The mode string must name an enum constant, or valueOf throws.
            cancelPendingCallbacks();
            startDownload(SplashScreenActivity.SplashscreenDownloadMode.valueOf(mode));
        }

        @Override
        public final boolean isReady() {
            return active;
        }

        @Override
        public final boolean isFull() {
            return downloading;
        }

        @Override
        public final boolean isEmpty() {
            return loggingOut;
        }

        @Override
        public final boolean isEnabled() {
            return needsFullDownload();
        }

        @Override
        public final int getSize() {
            return progress;
        }

        @Override
        public final int getMaxSize() {
            return downloadProgress;
        }

        @Override
        public final String getVersion() {
            // Empty whenever no chain is active, because setActive(false) clears pendingMode.
            if (pendingMode.isPresent()) {
                return pendingMode.get().name();
            } else {
                return "";
            }
        }

        @Override
        public final String getStatus() {
            return progressText;
        }

        @Override
        public final String getLastError() {
            return statusText;
        }

        @Override
        public final boolean isCached(String mode) {
            // While a resume endpoint is recorded the answer is true without reading the cache.
            // Otherwise it is true only for FILES_TO_DOWNLOAD or NEEDS_POST_PROCESS in the given
            // mode's cache state.
            if (currentEndpoint.isPresent()) {
                return true;
            } else {
                DownloadState state = DataCaches.getDatabaseCaches().getState(SplashScreenActivity.SplashscreenDownloadMode.valueOf(mode).downloadMode, false);
                return state.equals(DownloadState.FILES_TO_DOWNLOAD) || state.equals(DownloadState.NEEDS_POST_PROCESS);
            }
        }

        @Override
        public final void setEnabled(boolean enabled) {
            // true wipes the whole cache together with the stored credentials, while false keeps
            // the cache apart from a partly refreshed endpoint.
            cancelDownload(enabled);
        }

        @Override
        public final void trim() {
            // Cancels on the computation scheduler and keeps loggingOut true for at least 700 ms,
            // then reports onFinished on the main thread; for example, a cancel taking 200 ms
            // sleeps 500 ms.
            final long startTime = System.currentTimeMillis();
            loggingOut = true;
            logoutTasks.replaceSubscription(TaskKey.LOGOUT, Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    // Full reset: the resume point, the database and the stored credentials are
                    // all cleared.
                    cancelDownload(true);
                    // Waits until at least 700 ms have passed since the start
                    long took = System.currentTimeMillis() - startTime;
                    if (took < 700) {
                        try {
                            Thread.sleep(700 - took);
                        } catch (InterruptedException e) {
                        }
                    }
                    loggingOut = false;
                }
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
                // The callback is read again after the wait, since it may have been cleared
                // meanwhile; a RemoteException is dropped.
                if (callback != null) {
                    try {
                        callback.onFinished();
                    } catch (RemoteException e) {
                    }
                }
            }, throwable -> notifyError(throwable)));
        }

    };

    @Override
    public void onCreate() {
        // Created before any binder call can reach a method that uses the notifier.
        notificationHelper = new DownloadNotifier(this);
        super.onCreate();
        Log.d("CacheService", "Service created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to restart the service after it is killed and to deliver the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("CacheService", "Service task removed");
        // A full reset happens only when a chain was active and the REQUIRED cache is still EMPTY.
        // Otherwise partial data stays, and only the endpoint being refreshed is cleared.
        cancelDownload(active && DataCaches.getDatabaseCaches().getState(DataRequirement.REQUIRED, true).equals(DownloadState.EMPTY));
        logoutTasks.disposeAll();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d("CacheService", "Service destroyed");
        cancelDownload(active && DataCaches.getDatabaseCaches().getState(DataRequirement.REQUIRED, true).equals(DownloadState.EMPTY));
        logoutTasks.disposeAll();
        super.onDestroy();
    }

    /**
     * While refreshing, a full download is needed if the FULL_DOWNLOAD preference is set or the
     * info provider asks for one. Otherwise it is needed while post-processing or while a chain is
     * active. handleError uses this to decide whether to keep the resume point and retry.
     */
    private boolean needsFullDownload() {
        return refreshing
            ?
                Preferences.getBoolean(this, "FULL_DOWNLOAD") || DataProviderHolder.getInfoProviderAccess().requiresFullDownload()
            :
                postProcessing || active
        ;
    }

    /**
     * Stops every refresh task and resets the shared executor before deciding how to recover, so
     * no old step can go on running alongside a restart.
     */
    private void handleError(Throwable throwable) {
        long retryTime = System.currentTimeMillis();
        refreshTimestamp = Optional.of(retryTime);
        refreshTasks.disposeAll();
        ParallelTaskRunner.resetExecutor();
        Optional<SplashScreenActivity.SplashscreenDownloadMode> rollbackMode = pendingMode;

        // Unwrapped first so the exact-type checks below see the underlying exception.
        throwable = ExceptionUnwrapper.unwrap(throwable);
        // An UnsupportedException wipes the whole cache and the user below, and it is also never
        // retried.
        boolean hasFailed = UnsupportedException.isExactType(throwable);
        boolean fullDownload = needsFullDownload();

        resetProgress();
        boolean wasActive = active;
        setActive(false);
        boolean hasEndpointSwitched = false;

        // For a partial download the resume point is dropped, and hasEndpointSwitched records
        // whether there was one.
        if (!fullDownload) {
            hasEndpointSwitched = currentEndpoint.isPresent();
            currentEndpoint = Optional.absent();
            postProcessPending = false;
        }

        // While refreshing, the current endpoint's data is cleared. If the resume point was just
        // dropped, this clear gets an absent endpoint and so wipes the whole database, and the
        // resume point is then reset to the first initialization API.
        if (hasFailed) {
            clearCache(Optional.absent(), true);
        } else if (refreshing) {
            clearCache(currentEndpoint, false);
            if (hasEndpointSwitched) {
                currentEndpoint = Optional.of(ApiManager.listInitializationApis().get(0));
            }
        }
        refreshing = false;
        postProcessing = false;
        // Only a failure during an active chain is retried or reported; a late error after a
        // cancel just resets state.
        if (wasActive) {
            retryCount++;

            // Unsupported, network and IO errors, and a CodedException with code 404, are never
            // retried.
            boolean retryable = !(UnsupportedException.isExactType(throwable)
                || NetworkException.isExactType(throwable)
                || IoException.isExactType(throwable)
                || (CodedException.isExactType(throwable) && ((CodedException) throwable).code == 404)
            );

            // An immediate restart needs a resume endpoint, so it applies only to failures during
            // the endpoint refresh, because downloadFiles clears that endpoint. retryCount runs 1,
            // 2, 3 with restarts, and the fourth failure resets it to 0 and falls through.
            if (fullDownload && retryable && rollbackMode.isPresent() && currentEndpoint.isPresent() && retryCount <= 3) {
                startDownload(rollbackMode.get());
                ErrorMessageResolver.getErrorMessage(throwable, getApplicationContext()).handle();
                Log.d("CacheService", "Retrying for : " + currentEndpoint.get().name() + " (retry no" + retryCount + ")");
                return;
            }
            retryCount = 0;
            
            if (fullDownload) {
                // The first failure of a series sets retryTimestamp; only cancelPendingCallbacks
                // clears it, so later failures measure their ten minutes from there.
                if (!retryTimestamp.isPresent()) {
                    retryTimestamp = refreshTimestamp;
                }

                if (retryable) {
                    boolean canRetry = retryTimestamp.isPresent() && retryTime - retryTimestamp.get() < 600000L;
                    if (canRetry) {
                        retryDownload(rollbackMode.get(), 0);
                        throwable.printStackTrace();
                        return;
                    } else {
                        // Past ten minutes the error is wrapped and marked retryable, which leaves
                        // the decision to retry with the client.
                        SceneException error = new SceneException("Automatic retry timeout", throwable);
                        error.retryable = true;
                        notifyError(error);
                        return;
                    }
                } else {
                    notifyError(throwable);
                }
            } else {
                notifyError(throwable);
            }
        }
    }

    /**
     * Counts down from 10 at one-second intervals: step 0 reports errorCode 10, step 9 reports 1,
     * and step 10 reaches zero and restarts, about ten seconds after the first call.
     */
    private void retryDownload(final SplashScreenActivity.SplashscreenDownloadMode mode, final int step) {
        final int countdown = 10 - step;

        StringBuilder message = new StringBuilder("Automatic retry for : ");

        // Label for the log line written when the countdown reaches zero.
        if (refreshing && currentEndpoint.isPresent()) {
            message.append(currentEndpoint.get().name());
        } else if (postProcessing) {
            message.append("Post process");
        } else {
            message.append("File download" + new String(Character.toChars(0x00B2)));
        }
        final String text = message.toString();

        if (countdown == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("CacheService", text);
                    // The client is told onStarted before the chain restarts; a RemoteException is
                    // reported silently.
                    if (callback != null) {
                        try {
                            callback.onStarted();
                        } catch (RemoteException e) {
                            ErrorReport.silent(e).report.handle();
                        }
                    }
                    startDownload(mode);
                }
            });
        } else {
            // Each tick goes out as an error whose errorCode holds the seconds left.
            SceneException toHandle = new SceneException("Retrying error, step " + step);
            toHandle.errorCode = countdown;
            notifyError(toHandle);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryDownload(mode, step + 1);
                }
            }, 1000L);
        }
    }

    @Override
    public final void onReport(ErrorReport.Report report) {
        report.handle();
        // downloading is set before locking, so an update from another thread sees it. The
        // builder is only touched under the notifier's lock.
        notificationHelper.downloading = true;
        synchronized (notificationHelper) {
            if (notificationHelper.builder != null) {
                notificationHelper.builder.setContentTitle(getString(R.string.download_failed)).setContentText("").setProgress(0, 0, false).setAutoCancel(true).setOngoing(false);
                DownloadNotifier.getNotificationManager(this).notify(1, notificationHelper.builder.build());
            }
        }
    }

    /**
     * Sends the throwable to the client's onResult under THROWABLE_KEY and hides the progress
     * notification. With no callback, or if the remote call fails, it falls back to onReport,
     * which shows the failure notification instead.
     */
    private void notifyError(Throwable throwable) {
        boolean success = false;
        if (callback != null) {
            try {
                Bundle args = new Bundle();
                args.putSerializable("THROWABLE_KEY", throwable);
                callback.onResult(args);
                notificationHelper.hideProgress(this, true);
                success = true;
            } catch (RemoteException e) {
            }
        }
        if (!success) {
            onReport(ErrorMessageResolver.getErrorMessage(throwable, this));
        }
    }

    /**
     * A forced step sets currentStep directly, an indeterminate update resets it to 0, and
     * otherwise val is added. For example, if getMaxProgress returned 100, stepCount 8 and
     * currentStep 2 give a progress of 25.
     */
    private void updateProgress(boolean indeterminate, Optional<Integer> forcedStep, int val) {
        if (active) {
            String text = getString(R.string.loading_data);

            downloading = true;
            statusText = text;

            if (forcedStep.isPresent()) {
                currentStep = forcedStep.get();
            } else {
                if (indeterminate) {
                    currentStep = 0;
                } else {
                    currentStep = currentStep + val;
                }
            }

            progress = (int) ((SplashScreenActivity.getMaxProgress(this) * currentStep) / ((float) stepCount));
            if (callback != null) {
                try {
                    callback.onProgress(text, progress);
                } catch (RemoteException e) {
                }
            }
            // An indeterminate update puts the service in the foreground with a plain
            // notification; otherwise the notification shows the step progress.
            if (indeterminate) {
                notificationHelper.startForegroundNotification(this, text);
                notificationHelper.downloading = true;
            } else {
                notificationHelper.showProgress(this, text, null, progress);
            }
        }
    }

    @Override
    public final void onAdvance(final long bytes) {
        if (active) {
            long downloadSize = this.totalBytes;
            this.downloadedBytes = Math.min(this.downloadedBytes + bytes, downloadSize);
            downloadSize = this.downloadedBytes;
            int downloadProgress = (int) ((float) downloadSize * SplashScreenActivity.getMaxProgress(this) / this.totalBytes);
            String statusText = getString(R.string.downloading);
            String scale = getString(R.string.megabyte);
            String size = new BigDecimal(this.totalBytes.doubleValue() / 1048576).setScale(1, 4).toPlainString();
            String downloaded = new BigDecimal(this.downloadedBytes.doubleValue() / 1048576).setScale(1, 4).toPlainString();

            // Presizes the builder for the two numbers, two unit labels and the separators.
            int capacity = downloaded.length() + scale.length() + size.length() + 10;

            size = new StringBuilder(capacity).append(downloaded).append(" ").append(scale).append(" / ").append(size).append(" ").append(scale).toString();

            // Clears downloading to mark the byte phase. The byte progress reaches the client
            // through its onError with the status, the size text and the progress.
            this.downloading = false;
            this.statusText = statusText;
            this.downloadProgress = downloadProgress;
            this.progressText = size;

            if (callback != null) {
                try {
                    callback.onError(statusText, size, downloadProgress);
                } catch (RemoteException e) {
                }
            }

            notificationHelper.showProgress(this, statusText, size, downloadProgress);
        }
    }

    /**
     * Leaves progress and currentStep unchanged; only the text fields, the byte progress and the
     * downloading flag are reset.
     */
    private void resetProgress() {
        downloading = false;
        progressText = statusText = null;
        downloadProgress = 0;
    }

    /**
     * Also clears the stored download size, so the next downloadFiles starts its total from the
     * required size alone.
     */
    private void resetDownloadCounters() {
        totalBytes = downloadedBytes = 0L;
        Preferences.setDownloadSize(0L);
    }

    /**
     * Picks the phase from the cache state. NEEDS_POST_PROCESS jumps to cleanup through
     * refreshApis, FILES_TO_DOWNLOAD or OK goes straight to files, and any other state refreshes
     * the endpoints from the resume point.
     */
    private void startDownload(final SplashScreenActivity.SplashscreenDownloadMode mode) {
        setActive(true);
        pendingMode = Optional.of(mode);
        DownloadState state = DataCaches.getDatabaseCaches().getState(mode.downloadMode, false);
        // FORCE_UPDATE ignores cached state until one refresh of this download has completed.
        boolean canUseCache = refreshCompleted || !mode.equals(SplashScreenActivity.SplashscreenDownloadMode.FORCE_UPDATE);

        if (canUseCache && state.equals(DownloadState.NEEDS_POST_PROCESS)) {
            postProcessPending = true;
            currentEndpoint = Optional.absent();
            refreshApis(mode);
        } else {
            if (canUseCache && (state.equals(DownloadState.FILES_TO_DOWNLOAD) || state.equals(DownloadState.OK))) {
                downloadFiles(mode);
            } else {
                resetDownloadCounters();
                updateProgress(true, Optional.absent(), 0);
                refreshing = true;

                // A resume point whose last failure is more than an hour old is dropped, and the
                // database is wiped while the user is kept.
                if (currentEndpoint.isPresent() && refreshTimestamp.isPresent() && System.currentTimeMillis() - refreshTimestamp.get() > 3600000L) {
                    currentEndpoint = Optional.absent();
                    clearCache(Optional.absent(), false);
                }

                // Cleared so that the next failure records a fresh time.
                refreshTimestamp = Optional.absent();
                refreshApis(mode);
            }
        }
    }

    private void refreshApis(final SplashScreenActivity.SplashscreenDownloadMode mode) {
        APIEndpoint target;

        // postProcess is true when resuming partway, and it is passed on as ignoreCacheIfAvailable
        // to the first refreshed endpoint only.
        Date.clearCache();
        boolean postProcess = currentEndpoint.isPresent() || postProcessPending;

        // With cleanup pending, the target is null, so countStepsUntil gets an absent value, the
        // same one computeStepCount counts with.
        if (postProcessPending) {
            target = null;
        } else {
            target = currentEndpoint.isPresent() ? currentEndpoint.get() : ApiManager.listInitializationApis().get(0);
        }

        int step = ApiManager.countStepsUntil(Optional.fromNullable(target));
        computeStepCount();

        if (postProcessPending) {
            runPostProcess(mode);
            updateProgress(false, Optional.of(step), 0);
        } else {
            updateProgress(false, Optional.of(step), 0);
            ApiCallBatch batch = ApiManager.getApiInfo(target);
            refreshEndpoint(mode, batch, postProcess);
        }
    }

    /**
     * One more than the steps counted to the end, so a forced step of countStepsUntil(absent)
     * shows n/(n+1) of the maximum and never reaches it.
     */
    private void computeStepCount() {
        this.stepCount = ApiManager.countStepsUntil(Optional.absent()) + 1;
    }

    /**
     * Records the endpoint as the resume point and keys its subscription by endpoint. Each emitted
     * count advances the steps, and completion either chains to the next initialization API with
     * the cache not ignored or, after the last one, stores the update date and starts cleanup.
     */
    private void refreshEndpoint(final SplashScreenActivity.SplashscreenDownloadMode mode, final ApiCallBatch batch, boolean ignoreCacheIfAvailable) {
        Log.d("CacheService", "Refreshing : " + batch.url);
        currentEndpoint = Optional.of(batch.endpoint);
        refreshCompleted = false;
        refreshTasks.replaceSubscription(batch.endpoint,
                CacheSyncService.syncObjects(this, batch, ignoreCacheIfAvailable)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(integer -> {
                            // The total step count is recomputed after each JSONS emission.
                            if (batch.endpoint == APIEndpoint.JSONS) {
                                computeStepCount();
                            }
                            Log.d("CacheService", "Refreshed : " + batch.url);
                            updateProgress(false, Optional.absent(), integer);
                        }, throwable -> handleError(throwable), () -> {
                            retryCount = 0;
                            // An endpoint missing from the list gives index -1, so the chain would
                            // go on from the first API.
                            int index = ApiManager.listInitializationApis().indexOf(batch.endpoint);
                            if (index >= ApiManager.listInitializationApis().size() - 1) {
                                refreshing = false;
                                currentEndpoint = Optional.absent();
                                refreshCompleted = true;
                                Preferences.setLastCacheUpdate(new java.util.Date());
                                runPostProcess(mode);
                            } else {
                                refreshEndpoint(mode, ApiManager.getApiInfo(ApiManager.listInitializationApis().get(index + 1)), false);
                            }
                        })
        );
    }

    /**
     * postProcessPending stays true until cleanup completes, so refreshApis can go straight back
     * to cleanup on a retry. refreshing is already false here, so needsFullDownload returns true
     * while this runs.
     */
    private void runPostProcess(final SplashScreenActivity.SplashscreenDownloadMode mode) {
        postProcessing = true;
        postProcessPending = true;
        Log.d("CacheService", "Starting post process...");
        refreshTasks.replaceSubscription("PostProcessingDB", ApiManager.runCleanup()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    postProcessPending = false;
                    refreshing = false;
                    Log.d("CacheService", "Post process finished");
                    downloadFiles(mode);
                }, throwable -> handleError(throwable))
        );
    }

    /**
     * Compares free space in the cache directory with the required size. If it does not fit, a
     * NetworkException goes to handleError, and that type is never retried automatically.
     */
    private void downloadFiles(SplashScreenActivity.SplashscreenDownloadMode mode) {
        currentEndpoint = Optional.absent();
        refreshTimestamp = Optional.absent();
        Model.files().clearFileCache();
        Pair<Long, Single<Boolean>> result = ApiManager.downloadFiles(mode.downloadMode, this);

        long requiredSize = result.first;

        StatFs stats = new StatFs(Model.files().directoryFor(DirectoryType.CACHE));

        boolean fit;

        // The long getters need API 18; the older path casts to long before multiplying so the int
        // product cannot overflow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            fit = stats.getBlockSizeLong() * stats.getAvailableBlocksLong() >= requiredSize;
        } else {
            fit = (long) stats.getBlockSize() * stats.getAvailableBlocks() >= requiredSize;
        }

        if (!fit) {
            handleError(new NetworkException("Needed " + requiredSize + " bytes"));
            return;
        }

        // Keeping the larger of the required and the stored size preserves the original total on a
        // resume. For example, a stored 100 MB with 40 MB still required gives a total of 100 and
        // 60 already downloaded.
        totalBytes = Math.max(requiredSize, Preferences.getDownloadSize());
        downloadedBytes = Math.max(0L, totalBytes - result.first);

        // Nothing downloaded yet means a fresh start, so the total is stored and the retried ids
        // are cleared.
        if (downloadedBytes <= 0L) {
            Preferences.setDownloadSize(totalBytes);
            ParallelTaskRunner.retriedIds.clear();
        }

        // Shows the initial byte progress; skipped at zero total because onAdvance divides by it.
        if (totalBytes > 0L) {
            onAdvance(0L);
        }

        // Runs on the IO scheduler. After a completed full download the FULL_DOWNLOAD flag is
        // cleared and a completion event is sent, and the result is still true if that event
        // fails.
        refreshTasks.replaceSubscription(TaskKey.FILES, result.second
                .subscribeOn(Schedulers.io()).flatMap(downloaded -> {
                    if (downloaded) {
                        return Single.just(Preferences.getBoolean(this, "FULL_DOWNLOAD")).flatMap(fullDownload -> {
                            if (fullDownload) {
                                Preferences.setBoolean(this, "FULL_DOWNLOAD", false);
                                Completable completeEvent = ApiRequests.sendDownloadCompleteEvent();
                                // Errors of the completion event are reported and then ignored
                                Predicate<Throwable> errorFilter = throwable -> {
                                    ErrorReport.silent(throwable).report.handle();
                                    return true;
                                };
                                return completeEvent.onErrorComplete(errorFilter).toSingleDefault(true);
                            } else {
                                return Single.just(true);
                            }
                        });
                    } else {
                        return Single.just(false);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(downloaded -> {
                    // A false result changes nothing. On success every phase flag and counter is
                    // reset and the stored download mode is cleared. If the client took onCleared,
                    // the notification is just hidden; otherwise a completion notification is
                    // shown, the service leaves the foreground and stops itself.
                    if (downloaded) {
                        setActive(false);
                        refreshing = false;
                        refreshCompleted = false;
                        postProcessing = false;
                        postProcessPending = false;
                        resetProgress();
                        resetDownloadCounters();
                        Preferences.setDownloadMode(Optional.absent());
                        boolean success = false;
                        if (callback != null) {
                            try {
                                callback.onCleared();
                                success = true;
                            } catch (RemoteException e) {
                            }
                        }
                        if (success) {
                            notificationHelper.hideProgress(CacheService.this, true);
                        } else {
                            notificationHelper.downloading = false;
                            synchronized (notificationHelper) {
                                if (notificationHelper.builder != null) {
                                    notificationHelper.builder.setContentTitle(getString(R.string.download_complete)).setContentText("")
                                            .setProgress(SplashScreenActivity.getMaxProgress(this), SplashScreenActivity.getMaxProgress(this), false).setAutoCancel(true).setOngoing(false);
                                    DownloadNotifier.getNotificationManager(this).notify(1, notificationHelper.builder.build());
                                }
                            }
                            DownloadNotifier.stopForegroundCompat(CacheService.this, false);
                            stopSelf();
                        }
                    }
                }, throwable -> {
                    // Errors classified as SILENCE are dropped; all others go to handleError.
                    RetryObservable.RetryDecision decision = RetryObservable.classifyError(throwable, true, -1).first;
                    if (!decision.equals(RetryObservable.RetryDecision.SILENCE)) {
                        handleError(throwable);
                    }
                })
        );
    }

    /**
     * Disposes every refresh task and countdown post. With resetAll the resume point is dropped
     * and then the whole cache and user are wiped; without it, only a partly refreshed endpoint's
     * data is cleared, and the user is kept because an endpoint is given.
     */
    private void cancelDownload(boolean resetAll) {
        setActive(false);
        refreshTasks.disposeAll();
        cancelPendingCallbacks();
        ParallelTaskRunner.resetExecutor();
        retryCount = 0;

        if (resetAll) {
            currentEndpoint = Optional.absent();
            postProcessPending = false;
        } else {
            if (refreshing && currentEndpoint.isPresent()) {
                clearCache(currentEndpoint, true);
            }
        }

        notificationHelper.hideProgress(this, false);

        resetProgress();

        if (resetAll) {
            clearCache(Optional.absent(), true);
        }
    }

    private void cancelPendingCallbacks() {
        // A null token removes every runnable and message posted to this handler, which includes
        // the retry countdown.
        handler.removeCallbacksAndMessages(null);
        retryTimestamp = Optional.absent();
    }

    /**
     * setActive(false) drops pendingMode, so callers that need the mode must read it first, as
     * handleError does.
     */
    private void setActive(boolean active) {
        this.active = active;
        if (!active) {
            pendingMode = Optional.absent();
        }
    }

    /**
     * An absent endpoint means the whole database and sets FULL_DOWNLOAD, so the next refresh
     * counts as a full download. eraseUser acts only together with an absent endpoint, and
     * clearing errors go silently through onReport.
     */
    private void clearCache(Optional<APIEndpoint> endpoint, boolean eraseUser) {
        Log.d("CacheService", endpoint.isPresent() ? "Delete current api (" + endpoint.get().name() + ")" : "Deleting full database");

        if (!endpoint.isPresent()) {
            Preferences.setBoolean(this, "FULL_DOWNLOAD", true);
        }

        ApiManager.clearCache(endpoint, throwable -> onReport(ErrorReport.silent(throwable).report));
        if (!endpoint.isPresent() && eraseUser) {
            Log.d("CacheService", "Reseting connected user");
            Preferences.clearCredentials();
            Preferences.setDownloadMode(Optional.absent());
            ApiClient.getTokenManager().token = null;
        }
    }
}
