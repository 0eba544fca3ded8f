/*
 * One card cell: a term's text and whether it is checked.
 */
package com.melnobex.nerobingo.terms

class BingoField(val text: String, var checked: Boolean = false)
