/*
 * Statistics per term set, keyed by the term set's id.
 */
package com.melnobex.nerobingo.statistics

data class Statistics(var termSetStats: MutableMap<String, TermSetStats> = mutableMapOf())
