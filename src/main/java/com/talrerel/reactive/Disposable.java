/*
 * A handle that releases whatever it holds when disposed.
 */
package com.talrerel.reactive;

public interface Disposable {
    void dispose();
}
