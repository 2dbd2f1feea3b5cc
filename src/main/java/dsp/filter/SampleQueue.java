/*
 * As a LinkedList it adds at the tail, removes from the head and reads by index through get.
 */
package dsp.filter;

import java.util.LinkedList;

/**
 * First-in first-out queue of samples of one type, readable by position.
 */
public final class SampleQueue<T> extends LinkedList<T> {

    public SampleQueue(Class<T> type) {
    }

    /**
     * @param capacity expected number of samples
     */
    public SampleQueue(Class<T> type, int capacity) {
    }
}
