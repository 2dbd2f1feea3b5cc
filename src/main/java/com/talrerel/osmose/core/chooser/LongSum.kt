/*
 * Adds two Long values as a reducer, and overflow wraps without error.
 */
package com.talrerel.osmose.core.chooser

import io.reactivex.functions.BiFunction

internal object LongSum : BiFunction<Long, Long, Long> {
    override fun apply(first: Long, second: Long): Long = first + second
}
