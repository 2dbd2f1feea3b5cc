/*
 * Maps one theme to a chooser item with section index 0, and input that is not a Theme fails the
 * cast.
 */
package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem
import com.talrerel.osmose.core.model.objects.server.Theme
import io.reactivex.functions.Function

internal object ThemeToChooserItem : Function<Any, PartChooserItem> {
    override fun apply(theme: Any): PartChooserItem {
        return PartChooserItem(0, theme as Theme)
    }
}
