package com.talrerel.osmose.core.chooser

import com.talrerel.osmose.core.util.CommonUtils
import com.talrerel.osmose.core.util.Pair
import java.util.Comparator

/**
 * Orders pairs by their second element, compared as a string.
 */
internal object PairNameComparator : Comparator<Pair<*, *>> {
    /**
     * Both seconds are cast to String, so a pair whose second element is not a String throws
     * ClassCastException here.
     */
    override fun compare(left: Pair<*, *>, right: Pair<*, *>): Int {
        return CommonUtils.compareStrings<Any>(left.second as String, right.second as String)
    }
}
