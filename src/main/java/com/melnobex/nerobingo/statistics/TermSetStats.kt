/*
 * Count per term text, plus the number of bingos in this set.
 */
package com.melnobex.nerobingo.statistics

data class TermSetStats(var termStats: MutableMap<String, Int> = mutableMapOf(), var bingoCount: Int = 0)
