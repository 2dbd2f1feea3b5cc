/*
 * Base class for float sample filters, holding the input and output SampleQueue in public fields
 * that start null.
 */
package dsp.filter;

/**
 * Base of a sample filter: the queue of samples going in and the queue coming out, which the
 * filter sets up.
 */
public abstract class BaseFilter {
    public SampleQueue<Float> input;
    public SampleQueue<Float> output;

    /**
     * @param cutoff cut-off frequency
     * @param length window length in samples
     */
    protected BaseFilter(float cutoff, int length) {
    }
}
