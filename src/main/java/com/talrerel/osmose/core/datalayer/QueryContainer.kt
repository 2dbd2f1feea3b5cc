/*
 * Pairs a QueryRoot with a QueryProvider as two read-only properties.
 */
package com.talrerel.osmose.core.datalayer

interface QueryContainer {
    val root: QueryRoot

    val queries: QueryProvider
}
