/*
 * Comparator that orders pairs by their first value alone using compareValues, so the map parts
 * never affect order and pairs with equal keys compare as 0.
 */
package com.velrotor.core

import kotlin.comparisons.compareValues

class PairFirstComparator<T : Comparable<T>> : Comparator<Pair<T, Map<String, Any?>>> {

    override fun compare(o1: Pair<T, Map<String, Any?>>, o2: Pair<T, Map<String, Any?>>): Int {
        return compareValues(o1.first, o2.first)
    }

}
