/*
 * Turns each date emitted upstream into a one-row insert for refresh_dates, holding the table name
 * given at construction and the date's timestamp; nothing is written here, the TableInsert is only
 * passed downstream.
 */
package com.talrerel.osmose.core.database

import com.google.common.collect.Lists
import com.talrerel.osmose.core.model.objects.server.Date
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import org.reactivestreams.Publisher

class RefreshDatesTransformer(private val tableName: String) : FlowableTransformer<Date, TableInsert> {
    override fun apply(lastUpdateDate: Flowable<Date>): Publisher<TableInsert> {
        return lastUpdateDate.map { date ->
            val contentValues = TypedContentValues()
            contentValues.putString("table_name", tableName)
            contentValues.putLong("timestamp", date.date)
            val retainModelsGroups = Lists.newArrayList(contentValues)
            TableInsert("refresh_dates", retainModelsGroups)
        }
    }
}
