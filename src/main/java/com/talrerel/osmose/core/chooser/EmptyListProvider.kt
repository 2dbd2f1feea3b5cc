package com.talrerel.osmose.core.chooser

/**
 * Ignores its input and always returns a new, empty, mutable list.
 */
internal object EmptyListProvider : (List<*>) -> MutableList<*> {
    override fun invoke(it: List<*>): ArrayList<*> {
        return ArrayList<Any?>()
    }
}
