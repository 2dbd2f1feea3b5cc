/*
 * Downloads each DownloadRequest of a data requirement or download queue as a task on a shared
 * fixed thread pool. The caller gets a Single that blocks on an io thread until every task's
 * Future finishes. Each task caches the file when the request has a URL, marks the document as
 * downloaded and reports the request's size to a progress listener. On failure, a task either
 * retries, drops the document or fails, based on RetryObservable.classifyError. The pool is static
 * and shared by every caller. resetExecutor interrupts its running tasks and builds a new pool
 * from the current threadCount.
 */
package com.talrerel.osmose.core.support;

import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache2.CacheFiles;
import com.talrerel.osmose.core.cache2.DownloadRequest;
import com.talrerel.osmose.core.configuration.DataRequirement;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.exception.ExportException;
import com.talrerel.osmose.core.exception.NetworkException;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.app.project.actions.DownloadQueue;
import com.talrerel.osmose.core.support.RetryObservable.RetryDecision;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs data requirement downloads in parallel on a fixed pool of
 * {@link #threadCount} threads (the pool is rebuilt with the current count by
 * {@link #resetExecutor()}).
 */
public final class ParallelTaskRunner {
  /**
   * Read only when a pool is created, so a new value takes effect at the next resetExecutor.
   */
  public static int threadCount = 6;
  private static ExecutorService executor = Executors.newFixedThreadPool(
      threadCount
  );
  /**
   * Ids of requests whose documents were removed after a DEBUG_LOG_AND_CONTINUE decision. The set
   * is concurrent because pool threads add to it.
   */
  public static final Set<Long> retriedIds = Sets.newConcurrentHashSet();
  private final DownloadRequest request;

  private static final class RetryTask implements Runnable {
    private final boolean failOnError;
    private int retryCount;
    private ParallelTaskRunner owner;
    private ProgressListener listener;

    public RetryTask(
        ParallelTaskRunner owner,
        ProgressListener listener,
        boolean failOnError
    ) {
      this.owner = owner;
      this.listener = listener;
      this.failOnError = failOnError;
    }

    @Override
    public final void run() {
      // Loops until the download succeeds, is skipped or the error is rethrown. retryCount
      // survives between passes.
      boolean loop = true;
      try {
        while (loop) {
          try {
            if (owner.request.getUrl().isPresent()) {
              CacheFiles.cacheFileForRequest(owner.request, true);
            }
            DataLayer.documents().markDownloaded(owner.request.getDbId());
            listener.onAdvance(owner.request.getSize());
            loop = false;
          } catch (final Exception error) {
            final Pair<RetryDecision, Throwable> decision =
                RetryObservable.classifyError(error, true, retryCount);
            // In fail-on-error mode, the two continue decisions are raised to ERROR, so a queue
            // download fails rather than skipping a document.
            if (failOnError &&
                (decision.first == RetryDecision.DEBUG_LOG_AND_CONTINUE
                    || decision.first == RetryDecision.LOG_AND_CONTINUE)
            ) {
              decision.first = RetryDecision.ERROR;
            }
            switch (decision.first) {
              case SILENCE:
              case ERROR:
                throw Exceptions.propagate(decision.second);
              case LOG_AND_CONTINUE:
                // A skipped document is removed, but its size is still reported so progress can
                // reach the expected total.
                DataLayer.documents().removeDocument(owner.request.getDbId());
                listener.onAdvance(owner.request.getSize());
                loop = false;
                break;
              case DEBUG_LOG_AND_CONTINUE:
                DataLayer.documents().removeDocument(owner.request.getDbId());
                listener.onAdvance(owner.request.getSize());
                retriedIds.add(owner.request.getDbId());
                loop = false;
                break;
              default:
                // Retry after a pause, at most 3 times.
                if (retryCount < 3) {
                  retryCount++;
                  try {
                    Thread.sleep(10000L);
                  } catch (final InterruptedException interrupted) {
                    // An interrupt, for example from resetExecutor's shutdownNow, ends the task
                    // quietly without reporting progress.
                    return;
                  }
                } else {
                  throw Exceptions.propagate(decision.second);
                }
                break;
            }
          }
        }
      } finally {
        // The references are dropped once the task ends, so a finished task does not keep the
        // runner or listener alive.
        owner = null;
        listener = null;
      }
    }
  }

  /**
   * Adds up advanced sizes and reports them against the expected total. Nothing is reported until
   * chainLoad or resetAndChainLoad sets expected to a positive value.
   */
  public static final class ProgressCounter implements ProgressListener {
    private final ProgressCallback listener;
    private long expected;
    private long done;


    public ProgressCounter(ProgressCallback listener) {
      this.listener = listener;
    }

    @Override
    public final void onAdvance(long delta) {
      done += delta;
      if (expected > 0) {
        listener.onProgress(expected, done);
      }
    }

    public interface ProgressCallback {
      void onProgress(long total, long done);
    }
  }

  public interface ProgressListener {
    void onAdvance(long delta);
  }

  /**
   * Starts the downloads of a {@link DataRequirement}; returns the pair's
   * first value and a {@link Single} completing once all downloads are done.
   */
  public static Pair<Long, Single<Boolean>> loadAndPrepare(
      DataRequirement dataRequirement, ProgressListener listener
  ) {
    final Pair<Long, Flowable<DownloadRequest>> pair =
        DataLayer.documents().observeDocuments(
            dataRequirement);
    // All requests are collected into a list and then flattened again, so no task is submitted
    // until the document stream completes.
    final Pair<Long, Flowable<ParallelTaskRunner>> pair2 = new Pair<>(pair.first,
        pair
            .second
            .toList()
            .toFlowable()
            .compose(new ObservableBridge.FlattenListTransformer<>())
            .map(ParallelTaskRunner::new)
    );
    // One task is submitted per request; with failOnError false, skip decisions do not fail the
    // whole load.
    final Flowable<Future> futures =
        pair2
            .second
            .share()
            .map(r -> executor.submit(r.newTask(listener, false)));
    return new Pair<>(
        pair2.first,
        awaitFutures(futures, false)
    );
  }

  public static Single<DownloadQueue> chainLoad(
      ProgressCounter counter,
      Single<DownloadQueue> downloads
  ) {
    return downloads.subscribeOn(io.reactivex.schedulers.Schedulers.computation()).<DownloadQueue>flatMap((DownloadQueue queue) -> {
      counter.expected = queue.totalSize();
      if (counter.expected > 0) {
        counter.listener.onProgress(counter.expected, counter.done);
      }
      // Queue downloads use fail-on-error tasks and wrapped errors, and the Single yields the
      // queue itself once every task is done.
      return awaitFutures(Flowable
              .fromIterable(queue.toDownload)
              .map(ParallelTaskRunner::new)
              .map(r -> (Future) executor.
                  submit(((ParallelTaskRunner) r).newTask(counter, true))),
          true
      ).<DownloadQueue>map(ignored -> queue);
    }).observeOn(io.reactivex.schedulers.Schedulers.computation());
  }

  /**
   * Resets the executor, then downloads the pair's {@link DownloadQueue}.
   */
  public static Single<Pair<List<FurniturePart>, DownloadQueue>> resetAndChainLoad(
      ProgressCounter counter,
      Single<Pair<List<FurniturePart>, DownloadQueue>> downloads
  ) {
    return downloads.flatMap(pair -> {
      // Replaces the pool before counting, so tasks from an earlier load are interrupted and
      // cannot advance this counter.
      resetExecutor();
      counter.expected = pair.second.totalSize();
      if (counter.expected > 0) {
        counter.listener.onProgress(counter.expected, counter.done);
      }
      return chainLoad(
          counter,
          Single.just(pair.second)
      ).map(ignored -> pair);
    });
  }

  /**
   * Waits on each future in submission order on an io thread. At the first failure, every future
   * is cancelled and the error is classified with a retry count of -1. A SILENCE decision yields
   * false instead of an error. With wrapErrors, anything that is not exactly a NetworkException is
   * rethrown as an ExportException.
   */
  private static Single<Boolean> awaitFutures(
      Flowable<Future> futures,
      boolean wrapErrors
  ) {
    return futures
        .toList()
        .map(listFuture -> {
          try {
            for (final Future future : listFuture) {
              future.get();
            }
            return true;
          } catch (final Exception error) {
            for (final Future future : listFuture) {
              future.cancel(true);
            }
            final Pair<RetryDecision, Throwable> decision =
                RetryObservable.classifyError(error, true, -1);
            final Throwable exception = decision.second;
            if (decision.first.equals(RetryDecision.SILENCE)) {
              return false;
            }
            if (wrapErrors && !NetworkException.isExactType(exception)) {
              throw new ExportException(exception);
            } else {
              throw Exceptions.propagate(exception);
            }
          }
        })
        .subscribeOn(io.reactivex.schedulers.Schedulers.io());
  }

  public static void resetExecutor() {
    // shutdownNow interrupts running tasks, and the new pool uses the current threadCount.
    executor.shutdownNow();
    executor = Executors.newFixedThreadPool(threadCount);
  }

  public ParallelTaskRunner(DownloadRequest request) {
    this.request = request;
  }

  private Runnable newTask(ProgressListener progressListener, boolean failOnError) {
    return new RetryTask(this, progressListener, failOnError);
  }
}
