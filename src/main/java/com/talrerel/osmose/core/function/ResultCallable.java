package com.talrerel.osmose.core.function;

import java.util.concurrent.Callable;

/** {@link Callable} that does return a result. */
public interface ResultCallable<R> extends Callable<R> {

  /** * Execute something that returns a result. */
  @Override
  R call();
}
