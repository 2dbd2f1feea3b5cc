/*
 * Client side of the bound ICacheService. serviceConnection wraps the binder, registers the
 * serviceCallback stub and then calls callback.onStart, so callback must be set before binding.
 * Events from the service arrive on binder threads and are reposted through handler, so
 * ServiceCallback methods run on the handler's thread. Each query method acts only while service
 * is non-null and bound is true; it passes any RemoteException to the given ReportListener as a
 * silent report and returns a default. bound is public and is cleared only by unbind.
 */
package com.talrerel.osmose.android.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.talrerel.osmose.android.ICacheService;
import com.talrerel.osmose.android.CacheServiceCallback;
import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.base.ReportListener;
import com.talrerel.osmose.core.util.Pair;

public final class RemoteServiceConnector {

    public ICacheService service;
    public boolean bound;
    public ServiceCallback callback;
    /**
     * The no-argument Handler attaches to the Looper of the thread that constructs this object,
     * which is where every ServiceCallback method runs.
     */
    private final Handler handler = new Handler();
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            service = ICacheService.Stub.asInterface(binder);

            // A failed registration is ignored, so onStart still fires but no progress events will
            // follow.
            try {
                service.registerCallback(serviceCallback);
            } catch (RemoteException ignored) { }

            callback.onStart();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };
    /**
     * Maps service events onto ServiceCallback: onCleared to onComplete, onStarted to onCancel,
     * onProgress to onItemDownloaded, onFinished to onDisconnected, onError to
     * onItemDownloadedWithType, and onResult to onError.
     */
    private final CacheServiceCallback serviceCallback = new CacheServiceCallback.Stub() {
        @Override
        public final void onCleared() {
            // The runnable classes capture the callback when the event is posted, while the
            // lambdas below read the callback field when they run.
            handler.post(ListenerStartRunnable.create(callback));
        }

        @Override
        public final void onResult(Bundle bundle) {
            if(bundle != null) {
                // The error travels as a Serializable under "THROWABLE_KEY"; a null bundle
                // produces no callback at all.
                final Throwable error = (Throwable)bundle.getSerializable("THROWABLE_KEY");
                handler.post(() -> {
                    callback.onError(error);
                });
            }
        }

        @Override
        public final void onStarted() {
            handler.post(ListenerDoneRunnable.create(callback));
        }

        @Override
        public final void onProgress(String id, int percent) {
            handler.post(() -> {
                callback.onItemDownloaded(id, percent);
            });
        }

        @Override
        public final void onFinished() {
            handler.post(() -> {
                callback.onDisconnected();
            });
        }

        @Override
        public final void onError(String id, String buildUrl, int maxSize) {
            handler.post(() -> {
                callback.onItemDownloadedWithType(id, buildUrl, maxSize);
            });
        }
    };

    /**
     * clear is attempted first; a null service or a remote failure is swallowed, so unbinding
     * still goes ahead. unbindService runs only while bound is set, which prevents a second unbind
     * of the same connection.
     */
    public final void unbind(Context context) {
        Context applicationContext = context.getApplicationContext();

        try {
            service.clear();
        } catch (RemoteException | NullPointerException ignored) { }

        service = null;
        if(bound) {
            bound = false;
            applicationContext.unbindService(serviceConnection);
        }
    }

    public final boolean isServiceReady(ReportListener onCallFailure) {
        if(service != null && bound) {
            try {
                return service.isReady();
            } catch (RemoteException exp) {
                onCallFailure.onReport(ErrorReport.silent(exp).report);
            }
        }

        return false;
    }

    /**
     * An empty or null version string, a remote failure or an unbound service all give errorValue;
     * any other string goes to Enum.valueOf, which throws when it names no constant.
     */
    public final SplashScreenActivity.SplashscreenDownloadMode getDownloadMode(ReportListener onCallFailure, SplashScreenActivity.SplashscreenDownloadMode errorValue) {
        if(service != null && bound) {
            String mode;
            try {
                mode = service.getVersion();
            } catch (RemoteException exp) {
                onCallFailure.onReport(ErrorReport.silent(exp).report);
                return errorValue;
            }

            if (mode != null && !mode.isEmpty()) {
                return SplashScreenActivity.SplashscreenDownloadMode.valueOf(mode);
            }

            return errorValue;
        } else {
            return errorValue;
        }
    }

    public final boolean setDownloadMode(SplashScreenActivity.SplashscreenDownloadMode mode, ReportListener onCallFailure) {
        if(service != null && bound) {
            try {
                return service.isCached(mode.name());
            } catch (RemoteException exp) {
                onCallFailure.onReport(ErrorReport.silent(exp).report);
            }
        }

        return false;
    }

    public final void cancelDownload(ReportListener onCallFailure) {
        if(service != null && bound) {
            try {
                service.trim();
            } catch (RemoteException exp) {
                onCallFailure.onReport(ErrorReport.silent(exp).report);
            }
        }

    }

    public final boolean isDownloading(ReportListener onCallFailure) {
        if(service != null && bound) {
            try {
                return service.isFull();
            } catch (RemoteException exp) {
                onCallFailure.onReport(ErrorReport.silent(exp).report);
            }
        }

        return false;
    }

    public final boolean isPaused(ReportListener onCallFailure) {
        if(service != null && bound) {
            try {
                return service.isEmpty();
            } catch (RemoteException exp) {
                onCallFailure.onReport(ErrorReport.silent(exp).report);
            }
        }

        return false;
    }

    public final boolean isComplete(ReportListener onCallFailure) {
        if(service != null && bound) {
            try {
                return service.isEnabled();
            } catch (RemoteException exp) {
                onCallFailure.onReport(ErrorReport.silent(exp).report);
            }
        }

        return false;
    }

    public final int getProgress(ReportListener onCallFailure) {
        if(service != null && bound) {
            try {
                return service.getSize();
            } catch (RemoteException exp) {
                onCallFailure.onReport(ErrorReport.silent(exp).report);
            }
        }

        return 0;
    }

    /**
     * Two remote calls are made here; if either fails, the fallback pair (0, "") is returned
     * instead of a partial result.
     */
    public final Pair<Integer, String> getProgressPair(ReportListener onCallFailure) {
        if(service != null && bound) {
            try {
                return new Pair<>(service.getMaxSize(), service.getStatus());
            } catch (RemoteException exp) {
                onCallFailure.onReport(ErrorReport.silent(exp).report);
            }
        }

        return new Pair<>(0, "");
    }

    public final String getStatus(ReportListener onCallFailure) {
        if(service != null && bound) {
            try {
                return service.getLastError();
            } catch (RemoteException exp) {
                onCallFailure.onReport(ErrorReport.silent(exp).report);
            }
        }

        return null;
    }

    public interface ServiceCallback {
        void onItemDownloadedWithType(String id, String message, int progress);

        void onItemDownloaded(String id, int progress);

        void onError(Throwable error);

        void onDisconnected();

        void onCancel();

        void onComplete();

        void onStart();
    }
}
