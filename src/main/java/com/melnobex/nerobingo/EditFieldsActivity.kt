/*
 * Lets the user pick a term set from a spinner and edit its terms in a text field, one term per
 * line. On each pick, the sets are reloaded from storage, only that name is marked selected and
 * saved, and the editor is refilled. Every text change reloads the sets, replaces the terms of the
 * set whose name matches the spinner item, and saves again. Renaming goes through a dialog, saves,
 * then recreates the activity. Sets are matched by name throughout, so with duplicate names the
 * first match wins.
 */
package com.melnobex.nerobingo

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.os.Bundle
import com.melnobex.nerobingo.terms.TermSet

class EditFieldsActivity : BaseActivity(), AdapterView.OnItemSelectedListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Resize the layout when the soft keyboard is shown
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_edit_fields)

        val termSets: MutableList<TermSet> = loadTermSets()
        // Validation may rewrite the stored file and recreate the activity, but this pass still
        // builds the spinner from the local list.
        validateTermSets(termSets)

        // order by name, then put selected to first position
        val termSetsSorted = termSets
            .sortedBy { it.name }
            .sortedByDescending { it.selected }

        // drop down menu for name value pairs
        val spinner: Spinner = getSpinner()
        spinner.onItemSelectedListener = this

        val adapter = ArrayAdapter(
            this,
            R.layout.spinner_item,
            termSetsSorted.map { it.name }
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.setSelection(0)
        spinner.adapter = adapter

        // show initial selected (selected == true at position 0)
        listAllBingoFieldValues(termSetsSorted.first())
        // The watcher is attached after the first fill so that this fill does not trigger a save;
        // later fills from onItemSelected do save.
        setupTermAutoSaveFeature()

    }

    fun showRenameDialog(view: View) {

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Title")
        builder.setMessage("Neuer Name:")
        val input = EditText(this)
        builder.setView(input)
        builder.setPositiveButton("Ok") { dialog, which ->
            renameTermSet(input.text.toString())
        }
        builder.setNegativeButton("Abbrechen") { dialog, which ->
        }

        builder.show()
    }


    private fun setupTermAutoSaveFeature() {
        val termsSetEditor: EditText = findViewById(R.id.fieldValuesEditor)

        termsSetEditor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                //noop
            }

            override fun afterTextChanged(editable: Editable?) {
                saveEditedTerms()
            }

            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                //noop
            }
        })
    }

    private fun saveEditedTerms() {
        val termsSetEditor: EditText = findViewById(R.id.fieldValuesEditor)
        val fieldValuesRaw: Editable = termsSetEditor.text
        val spinner: Spinner = findViewById(R.id.termSetsSpinner)

        // For example "a\n  \n b " gives ["a", "b"]: blank lines are dropped and the rest are
        // trimmed.
        val newTerms = fieldValuesRaw.split("\n").filter { it.isNotBlank() }.map { it.trim() }

        val termSets = loadTermSets()
        // The lookup uses the spinner's label, and !! throws if no stored set has that name.
        val filterTermSet = termSets.find { it.name == spinner.selectedItem.toString() }!!
        filterTermSet.terms = newTerms
        saveTermSets(termSets)
    }

    private fun renameTermSet(newName: String) {
        val spinner: Spinner = findViewById(R.id.termSetsSpinner)
        val termSets = loadTermSets()
        val filterTermSet = termSets.find { it.name == spinner.selectedItem.toString() }!!
        filterTermSet.name = newName
        saveTermSets(termSets)
        // Recreating rebuilds the spinner with the new name; otherwise the label would still hold
        // the old name and later lookups by it would find nothing.
        recreate()
    }

    private fun listAllBingoFieldValues(termSet: TermSet) {
        // The terms are shown sorted, and saveEditedTerms splits on the same newline, so editing
        // stores them in this order.
        val fieldValuesString = termSet.terms.sorted().joinToString("\n")
        val bingoFieldsEditText = findViewById<EditText>(R.id.fieldValuesEditor)
        bingoFieldsEditText.setText(fieldValuesString, TextView.BufferType.EDITABLE)
    }


    /**
     * If no set has the name, all sets end up deselected and are saved that way. The saved list is
     * returned so the caller does not load it again.
     */
    private fun selectTermSetByName(name: String): MutableList<TermSet> {
        val termSets = loadTermSets()
        // select current
        termSets.firstOrNull { it.name == name }?.let {
            it.selected = true
        }
        // deselect others
        termSets.filter { it.name != name }.forEach {
            it.selected = false
        }
        // save
        saveTermSets(termSets)
        return termSets
    }

    private fun getSpinner(): Spinner = findViewById(R.id.termSetsSpinner)

    override fun onNothingSelected(parent: AdapterView<*>?) {
        Toast.makeText(applicationContext, "Bitte Begriff-Set wählen!", Toast.LENGTH_LONG).show()
    }

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // The choice is saved before it is shown, so the stored selection follows the spinner.
        val termSets = selectTermSetByName(parent?.selectedItem.toString())

        listAllBingoFieldValues(termSets.find { it.name == parent?.selectedItem }!!)
    }

    override val activityTitle: String
        get() = "Begriffe"

}
