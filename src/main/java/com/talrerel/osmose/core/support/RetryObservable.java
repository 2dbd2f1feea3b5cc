/*
 * Decides, for each error of a failing RxJava stream, whether to fail, swallow it, or emit a
 * delayed retry signal. apply maps the stream of errors through classifyError, which unwraps the
 * error and checks known fatal and interruption types before deferring to the configurator
 * options. A counter held by the instance caps the number of delayed signals.
 */
package com.talrerel.osmose.core.support;

import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.exception.ExceptionUnwrapper;
import com.talrerel.osmose.core.exception.NetworkException;
import com.talrerel.osmose.core.exception.UnsupportedException;
import com.talrerel.osmose.core.exception.ValidationException;
import com.talrerel.osmose.core.exception.WrappedException;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.io.InterruptedIOException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

public final class RetryObservable implements Function {
    private final int maxRetries = 3;
    private final int retryDelayMs = 10000;
    private final String tag;
    private final boolean verbose;
    /**
     * Counts every error this instance sees, including those classified ERROR or SILENCE, and is
     * never reset, so one instance belongs to one error stream.
     */
    private int attempts;

    public RetryObservable(String tag) {
        this.tag = tag;
        this.attempts = 0;
        this.verbose = false;
    }

    @Override
    public final Object apply(Object errors) {
        return ((Flowable) errors).flatMap((Function<Throwable, Publisher>) error -> {
                    ++attempts;
                    final Pair<RetryDecision, Throwable> decision = classifyError(error, verbose, attempts);
                    // Only ERROR and SILENCE end here; RETRY and both log-and-continue decisions
                    // fall through to the retry limit below.
                    switch (decision.first) {
                        case ERROR:
                            return Flowable.error(decision.second);
                        case SILENCE:
                            return Flowable.empty();
                    }
                    // Example: the first and second errors reaching this check return a 10000 ms
                    // timer; the third has attempts 3, not below 3, and is emitted as an error.
                    if (attempts < maxRetries) {
                        System.out.println(
                            "RetryObservable : Retry " + attempts + " in " + retryDelayMs + "ms (" + tag + ")"
                        );
                        System.err.println("RetryObservable : Will print stacktrace of retry cause :");
                        decision.second.printStackTrace();
                        return Flowable.timer((long) retryDelayMs, TimeUnit.MILLISECONDS);
                    }
                    return Flowable.error(decision.second);
                }
            );
    }

    public static Pair<RetryDecision, Throwable> classifyError(Throwable error, boolean shouldDisplayDebugLogs, int attempts) {
        final Throwable unwrapped = ExceptionUnwrapper.unwrap(error);
        if (BadVersionException.isBadVersionError(unwrapped)) {
            return new Pair<>(RetryDecision.ERROR, unwrapped);
        }
        if (NetworkException.isExactType(unwrapped)) {
            return new Pair<>(RetryDecision.ERROR, unwrapped);
        }
        if (UnsupportedException.isExactType(unwrapped)) {
            return new Pair<>(RetryDecision.ERROR, unwrapped);
        }
        if (WrappedException.isExactType(unwrapped)) {
            return new Pair<>(RetryDecision.ERROR, unwrapped);
        }
        if (ValidationException.isExactType(unwrapped)) {
            return new Pair<>(RetryDecision.ERROR, unwrapped);
        }
        // Matching uses exact class equality, so subclasses of these three types are not silenced
        // and go on to the options.
        final Class<?> errorClass = unwrapped.getClass();
        if (
            errorClass.equals(InterruptedIOException.class) ||
                errorClass.equals(InterruptedException.class) ||
                errorClass.equals(RejectedExecutionException.class)
        ) {
            System.err.println("Silenced error will print stacktrace");
            unwrapped.printStackTrace();
            return new Pair<>(RetryDecision.SILENCE, unwrapped);
        }
        // Every other error is decided by the configurator options; the last flag is true when
        // attempts is negative or exactly 3, which apply passes on the third error.
        final Pair<RetryDecision, Throwable> decision = ConfiguratorController.getOptions().buildErrorResult(
            errorClass,
            unwrapped,
            shouldDisplayDebugLogs,
            attempts < 0 || attempts == 3
        );
        return decision;
    }

    /**
     * Only ERROR and SILENCE get their own branch in apply; every other value is handled like a
     * retry request.
     */
    public enum RetryDecision {
        DEBUG_LOG_AND_CONTINUE,
        LOG_AND_CONTINUE,
        ERROR,
        RETRY,
        SILENCE;
    }
}
