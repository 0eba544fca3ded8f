/*
 * A named list of terms, found by id, with a selection flag.
 */
package com.melnobex.nerobingo.terms

class TermSet(var id: String, var name: String, var selected: Boolean, var terms: List<String>)
