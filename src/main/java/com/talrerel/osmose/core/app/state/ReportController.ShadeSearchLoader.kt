package com.talrerel.osmose.core.app.state

import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.objects.server.Furniture
import io.reactivex.functions.Function

internal object ShadeSearchLoader : Function<Furniture, Any> {
    /**
     * Same load as ReportGenerator, but with the flag true.
     */
    override fun apply(furniture: Furniture): Any =
        DataLayer.configurations()
            .loadPossibilities(furniture.id(), true)
}
