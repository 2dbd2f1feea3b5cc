/*
 * Runs a count query for themes matching a shade search in the configuration's dressing and
 * delivers the result once to an RxJava Single subscriber. The query runs when the Single is
 * subscribed, and its cursor is closed whether emission succeeds or fails.
 */
package com.talrerel.osmose.core.loaders

import com.google.common.base.Optional
import com.talrerel.osmose.core.datalayer.cached.ShadeSearchQueries.ShadeOutputMode
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

class CountSource<T>(private val loader: ThemeLoader, private val target: Configuration, private val output: ShadeSearch.ShadeSearchOutput) : SingleOnSubscribe<Long> {

    override fun subscribe(emitter: SingleEmitter<Long>) {
        val result = loader.themeQueries.search(
                Optional.absent(),
                target.furniture().dressingId.get(),
                output, false,
                ShadeOutputMode.FOR_COUNT,
                target.furniture().catalog().sorting().dressingThemes
        )
        try {
            if (!emitter.isDisposed) {
                // Reads the count from the first column of the first row; an empty result gives 0.
                emitter.onSuccess(if (result.moveToNext()) result.getLong(0) else 0L)
            }
        } catch (e: Exception) {
            emitter.onError(e)
        } finally {
            result.close()
        }
    }
}
