/*
 * Shows saved game statistics for each term set. onCreate matches stored stats to term sets by id,
 * keys them by set name in sorted order and fills the spinner. The first entry is shown at once,
 * and every later spinner choice goes through onItemSelected to setStatValuesBySetName, which sets
 * the bingo count and rebuilds the term table.
 */
package com.melnobex.nerobingo

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import com.melnobex.nerobingo.statistics.TermSetStats

class StatsActivity: BaseActivity(), AdapterView.OnItemSelectedListener {

    /**
     * Stats whose id matches no loaded set all share one blank key, so only the last of them is
     * kept.
     */
    var statsByTermSetName = mutableMapOf<String, TermSetStats>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.activity_stats)

        val termSets = loadTermSets()
        // Map the stats of already evaluated Term Sets to their names
        loadStats().termSetStats.map { (termSetId, stats) ->
            statsByTermSetName[termSets.find { it.id == termSetId }?.name ?: ""] = stats
        }

        statsByTermSetName = statsByTermSetName.toSortedMap()

        spinner.onItemSelectedListener = this

        // With no stats, a placeholder entry is listed; it matches no key, so
        // setStatValuesBySetName leaves the views unchanged.
        val spinnerItems =
            if (statsByTermSetName.isEmpty()) listOf("(Noch kein Spiel beendet)")
            else statsByTermSetName.keys.toList()

        val spinnerAdapter = ArrayAdapter(this, R.layout.spinner_item, spinnerItems)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerAdapter

        spinner.setSelection(0)
        spinner.adapter = spinnerAdapter

        // Fills the views directly for the first entry, since the listener may only fire after
        // layout.
        setStatValuesBySetName(spinner.selectedItem?.toString() ?: "")
    }

    private fun setStatValuesBySetName(setName: String) {
        val stats = statsByTermSetName[setName]
        if (stats != null) {
            // Update BINGO amount
            findViewById<TextView>(R.id.bingoAmount).text =
                stats.bingoCount.toString()

            // Update TermStats table
            val termStatsTable = findViewById<TableLayout>(R.id.termStatsTable)
            // Keeps the header row at index 0 and drops all other rows, so choosing a set again
            // doesn't duplicate its rows.
            termStatsTable.removeViews(
                1,
                termStatsTable.childCount - 1
            )   // First child is row with headers

            val termStats = stats.termStats
            // Adds unused terms of the set with count 0 so they still appear; this changes the
            // loaded stats map.
            loadTermSets().find { it.name == setName }?.terms?.map { term ->
                termStats.putIfAbsent(term, 0)
            }

            // An alphabetical sort followed by a stable descending sort gives count order with
            // name ties alphabetical: {b=2, a=2, c=5} becomes c 5, a 2, b 2.
            termStats.toSortedMap().toList().sortedByDescending { termStat -> termStat.second }.toMap().map { (text, amount) ->
                val tableRow = TableRow(this)
                val textView1 = View.inflate(this, R.layout.stats_cell_w2, null) as TextView
                val textView2 = View.inflate(this, R.layout.stats_cell_w1, null) as TextView

                textView1.text = text
                textView2.text = amount.toString()
                tableRow.addView(textView1)
                tableRow.addView(textView2)

                termStatsTable.addView(tableRow)
            }
        }
    }

    override val activityTitle: String
        get() = "Statistiken"

    /**
     * Looked up again on each access.
     */
    private val spinner: Spinner
        get() = findViewById<Spinner>(R.id.termSetsSpinnerStats)

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A null parent yields the text "null", which matches no key.
        setStatValuesBySetName(parent?.selectedItem.toString())
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        Toast.makeText(
            applicationContext,
            "Bitte Begriff-Set wählen!",
            Toast.LENGTH_LONG
        ).show()
    }
}
