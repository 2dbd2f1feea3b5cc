package com.talrerel.util.timing;

import java.util.Stack;

/**
 * TicToc is alike Matlab's tic-toc but utilizing System.currentTimeMillis().
 * Measurements can be nested.
 */
public final class TicToc {
  /**
   * Push the current time on the internal Stack
   */
  public static void start() {
    // Each start pushes one entry; nested measurements pair with stops in last-in, first-out
    // order.
    startTimes.add(Long.valueOf(System.currentTimeMillis()));
  }

  /**
   * toc equivalent in milliseconds
   * Ex:
   * TicToc.start();
   * ...
   * TicToc.stop("blah");
   * [OUT] # tictoc : blah - 2041 ms
   */
  public static long stop(String label) {
    // Pops the latest start, so a stop without a matching start throws from the empty Stack.
    final long pop = System.currentTimeMillis() - startTimes.pop().longValue();
    System.out.println(String.format("# tictoc : %s - %d ms", label, Long.valueOf(pop)));
    return pop;
  }

  /**
   * Start times of the running measurements
   */
  private static Stack<Long> startTimes = new Stack<Long>();
}
