/*
 * Streams Trend objects row by row from a cursor opened by TrendsTable.queryTrends, building each
 * one with TrendsTable.readTrend.
 */
package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.model.objects.server.Trend
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * Emits every cached trend, then completes.
 */
class TrendObservable(private val trendsTable: TrendsTable) : FlowableOnSubscribe<Trend> {


    override fun subscribe(subscriber: FlowableEmitter<Trend>) {
        val cursor = TrendsTable.queryTrends(trendsTable)
        try {
            // Cancellation is checked before each row, so a cancelled subscriber stops the reads
            // and gets no onComplete.
            while (!subscriber.isCancelled && cursor.moveToNext()) {
                subscriber.onNext(
                TrendsTable.readTrend(trendsTable, cursor)
                )
            }
            if (!subscriber.isCancelled) {
                subscriber.onComplete()
            }
        } catch (e: Exception) {
            subscriber.onError(e)
        } finally {
            // Runs whether the loop finishes, is cancelled or throws, so the opened cursor is
            // closed on each path.
            cursor.close()
        }
    }
}
