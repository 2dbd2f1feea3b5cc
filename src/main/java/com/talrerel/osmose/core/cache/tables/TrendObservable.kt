package com.talrerel.osmose.core.cache.tables

import com.talrerel.osmose.core.model.objects.server.Trend
import io.b.g_2
import io.b.h_2

/**
 * Emits every cached trend, then completes.
 */
class TrendObservable(private val trendsTable: TrendsTable) : h_2<Trend> {


    /**
     * Stops reading as soon as the subscriber reports disposed and sends completion only if still
     * subscribed; the cursor is closed on every path.
     */
    override fun a(subscriber: g_2<Trend>) {
        val cursor = TrendsTable.queryTrends(trendsTable)
        try {
            while (!subscriber.b() && cursor.moveToNext()) {
                subscriber.a(
                TrendsTable.readTrend(trendsTable, cursor)
                )
            }
            if (!subscriber.b()) {
                subscriber.a()
            }
        } catch (e: Exception) {
            // An error from reading a row ends the stream with onError, and no completion is sent.
            subscriber.a(e)
        } finally {
            cursor.close()
        }
    }
}
