/*
 * Runs a 5×5 bingo card: its 24 outer cells hold terms from the selected term set, and its centre
 * cell counts as always checked. onCreate resolves the colours, binds the cell views and builds
 * the 12 winning lines, then either restores the card saved under currentCard or deals a new one.
 * A tap flips a cell's checked flag and repaints through setFieldColors, which also highlights
 * completed lines. onPause writes the card back as JSON. Holding the refresh button for two
 * seconds adds the old card's checked terms and completed lines to the statistics, then deals a
 * new card.
 */
package com.melnobex.nerobingo

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.melnobex.nerobingo.statistics.TermSetStats
import com.melnobex.nerobingo.terms.BingoField

import java.io.File

import org.json.JSONObject

class MainActivity : BaseActivity() {

    /**
     * Theme colours for cell backgrounds. They stay 0 until initializeColors runs, so it must come
     * before any painting.
     */
    private var colorUnchecked = 0
    private var colorChecked = 0
    private var colorWinning = 0

    /**
     * Terms of the selected term set. randomizeBingoFields shuffles this list in place on every
     * deal, so its order carries no meaning.
     */
    var availableBingoFieldValues: MutableList<String> = mutableListOf()
    var currentTermSetId = ""
    /**
     * Card state keyed by cell index 0 to 23. It stays empty when no card could be dealt, and
     * every painting and counting method skips a missing key or treats it as unchecked.
     */
    var currentBingoFields: MutableMap<Int, BingoField> = mutableMapOf()
    var bingoFieldViews: MutableMap<Int, TextView> = mutableMapOf()
    /**
     * The 12 lines (5 rows, 5 columns, 2 diagonals), each mapping a cell index to its view. Lines
     * through the centre carry it under key 99.
     */
    var winningFields = mutableListOf<MutableMap<Int, TextView>>()

    override val activityTitle: String
        get() = "Nero Bingo"

    private fun initializeColors() {
        // One TypedValue is reused for all three lookups. Resolving with references followed
        // yields the colour resource id, which getColor turns into a colour for the current theme.
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.colorCellBackgroundUnchecked, typedValue, true)
        colorUnchecked = ContextCompat.getColor(this, typedValue.resourceId)
        theme.resolveAttribute(R.attr.colorCellBackgroundChecked, typedValue, true)
        colorChecked = ContextCompat.getColor(this, typedValue.resourceId)
        theme.resolveAttribute(R.attr.colorCellBackgroundWinning, typedValue, true)
        colorWinning = ContextCompat.getColor(this, typedValue.resourceId)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeColors()
        setContentView(R.layout.activity_main)
        // Cell views must be bound before the card is loaded, because loading paints them and the
        // winning lines are built from them.
        validateBingoFieldValuesFile()
        loadBingoFieldTextViews()
        setUpRefreshButton()
        loadOldBingoCardOrCreateNewOne()
        title="Nero Bingo"
    }

    fun editFields(view: View) {
        val intent = Intent(this, EditFieldsActivity::class.java)
        startActivity(intent)
    }

    fun showStats(view: View){
        val intent = Intent(this, StatsActivity::class.java)
        startActivity(intent)
    }

    fun toggleTheme(view: View) {
        val newTheme = if (getSavedTheme() == "light") {
            "dark"
        } else {
            "light"
        }
        saveTheme(newTheme)
        // recreate rebuilds the activity under the new theme. onPause runs first and saves the
        // card, so onCreate restores the same terms and checks.
        recreate()
    }

    /**
     * loadSelectedTermSet runs first because randomizeBingoFields draws from availableBingoFieldValues.
     */
    private fun loadOldBingoCardOrCreateNewOne() {
        val sharedPref = getSharedPreferences("PREF", MODE_PRIVATE)
        // An empty result means no card was ever saved. A card with no cells is still stored as
        // "{}", which is not empty and so takes the parsing branch.
        val jsonCardAsString = sharedPref.getString(currentCard, "")
        loadSelectedTermSet()
        if (jsonCardAsString.isNullOrEmpty()) {
            randomizeBingoFields()
        } else {
            // Expects the layout written by onPause: keys "0" to "23", each holding "text" and
            // "checked", or no keys when no card could be dealt.
            val jsonObject = JSONObject(jsonCardAsString)
            for (i in 0..23) {
                // A missing index is skipped, which leaves that cell out of currentBingoFields.
                val bingoFieldJsonObject: JSONObject = jsonObject.optJSONObject(i.toString()) ?: continue
                val fieldValue = bingoFieldJsonObject.getString("text")
                val fieldChecked = bingoFieldJsonObject.getBoolean("checked")
                currentBingoFields[i] = BingoField(fieldValue, fieldChecked)
                if (currentBingoFields[i]?.checked== true) {
                    bingoFieldViews[i]?.setBackgroundColor(colorChecked)
                } else {
                    bingoFieldViews[i]?.setBackgroundColor(colorUnchecked)
                }
            }
        }
        // The counter shows the size of the whole term set, not the 24 terms on the card.
        val amountOfValues: TextView = findViewById(R.id.amountOfValues)
        amountOfValues.text = "${availableBingoFieldValues.size} Begriffe"
        // Texts go in first; setFieldColors then repaints every cell and highlights completed
        // lines.
        putValuesInBingoTable()
        setFieldColors()
    }

    private fun loadSelectedTermSet() {
        validateBingoFieldValuesFile()
        val termSets = loadTermSets()
        // Falls back to the first set when none is marked selected. first() throws on an empty
        // list, so at least one term set must exist.
        val selectedTermSet = termSets.find { it.selected } ?: termSets.first()
        availableBingoFieldValues = selectedTermSet.terms.toMutableList()
        currentTermSetId = selectedTermSet.id
    }

    override fun onPause() {
        val sharedPref = getSharedPreferences("PREF", MODE_PRIVATE)
        val editor = sharedPref.edit()
        val jsonObject = JSONObject()
        currentBingoFields.forEach { (key,value) ->
            val fieldText = value.text
            val fieldChecked = value.checked
            val fieldJsonObject = JSONObject()
            fieldJsonObject.put("text",fieldText)
            fieldJsonObject.put("checked",fieldChecked)
            jsonObject.put(key.toString(),fieldJsonObject)
        }
        // Each cell becomes an entry keyed by its index as a string; for example, cell 3 checked
        // with text X becomes "3":{"text":"X","checked":true}.
        editor.putString(currentCard, jsonObject.toString())
        editor.putString("currentTermSetId",currentTermSetId)
        editor.apply()
        super.onPause()
    }

    private fun refreshBingoCard() {
        // Must come before randomizeBingoFields, which replaces the checked card being counted; a
        // card that stays (fewer than 24 terms) is not counted yet.
        if (availableBingoFieldValues.size >= 24) putCurrentCardIntoStats()
        randomizeBingoFields()
        // All cells are reset to unchecked here. If no new card was dealt, setFieldColors below
        // repaints the kept card's checks from currentBingoFields.
        for (b in bingoFieldViews.values) {
            b.setBackgroundColor(colorUnchecked)
        }
        // The centre cell is not in bingoFieldViews, so it is painted as checked separately.
        findViewById<TextView>(R.id.cellAgonie).setBackgroundColor(colorChecked)
        putValuesInBingoTable()
        setFieldColors()
    }

    private fun putCurrentCardIntoStats() {
        val statistics = loadStats()
        val termSetStats = statistics.termSetStats[currentTermSetId] ?: TermSetStats() // Get or create stats for the term set.
        currentBingoFields.values.filter{it.checked}.forEach{
            termSetStats.termStats[it.text] = (termSetStats.termStats[it.text]?:0) + 1 // Increase value by 1 for each term.
        }
        // checkForCompleteRows also repaints the winning lines. For example, a card whose top row
        // and first column are both fully checked adds 2 here, while each checked term's own
        // counter rises by only 1, however many lines it lies on.
        termSetStats.bingoCount += checkForCompleteRows()
        statistics.termSetStats[currentTermSetId] = termSetStats
        saveStats(statistics)
    }

    private fun putValuesInBingoTable() {
        for (index in 0..23) {
            bingoFieldViews[index]?.text = currentBingoFields[index]?.text
        }
    }

    fun toggleCell(view: View) {
        // The view's tag must hold the cell index as a numeric string, or toInt throws. A tap
        // before any card was dealt finds no field and changes nothing.
        val tag = view.tag.toString().toInt()
        val field = currentBingoFields[tag]
        if (field != null) {
            field.checked = !field.checked
            setFieldColors()
        }
    }

    private fun setFieldColors() {
        // Base colours are painted before checkForCompleteRows so that winning lines overwrite
        // them. The count it returns is discarded here.
        currentBingoFields.forEach { (fieldId, field) ->
            bingoFieldViews[fieldId]!!.setBackgroundColor(if (field.checked) colorChecked else colorUnchecked)
        }
        findViewById<TextView>(R.id.cellAgonie).setBackgroundColor(colorChecked)
        checkForCompleteRows()
    }

    /**
     * Returns how many of the 12 lines are fully checked and paints each such line, centre
     * included. A cell missing from currentBingoFields (no card dealt yet) counts as unchecked.
     */
    private fun checkForCompleteRows():Int {
        var completedRows = 0
        var fullRow: Boolean

        // Example: with 0, 6, 17 and 23 checked, the first diagonal passes, since its centre entry
        // is filtered out, and it adds 1 to the count.
        winningFields.forEach {
            // Key 99 is the always checked center cell
            val fieldsWithoutCellAgonie = it.filter{ field -> field.key != 99 }
            fullRow = true
            if (fieldsWithoutCellAgonie.isNotEmpty()) {
                for (field in fieldsWithoutCellAgonie) {
                    if (currentBingoFields[field.key]?.checked != true) {
                        fullRow = false
                        break
                    }
                }
            }
            // A complete line is painted in the winning colour, including its centre view, which
            // overrides the checked colour set just before.
            if (fullRow) {
                completedRows++
                it.forEach{ field ->
                    field.value.setBackgroundColor(colorWinning)
                }
            }
        }
        return completedRows
    }

    private fun setUpRefreshButton() {
        val action = Runnable { refreshBingoCard() }
        // Handler() binds to the current thread's looper, here the main thread, so the delayed
        // refresh runs on the UI thread.
        val handler = Handler()
        val button = findViewById<ImageButton>(R.id.newCard)
        button.setOnTouchListener { v, motionEvent ->
            when (motionEvent?.action) {
                MotionEvent.ACTION_DOWN -> {
                Toast.makeText(applicationContext, "Für neue Karte 2 Sekunden halten", Toast.LENGTH_LONG).show()
                    // A press held for 2000 ms lets the refresh run; releasing earlier removes it
                    // before it fires.
                    handler.postDelayed(action, 2000)
                }
                MotionEvent.ACTION_UP -> {
                    handler.removeCallbacks(action)
                }
            }
            // Passing the event on to the view keeps its normal touch handling. true is returned
            // only when the view is null.
            return@setOnTouchListener v?.onTouchEvent(motionEvent) ?: true
        }
    }

    private fun validateBingoFieldValuesFile() {
        val path = baseContext.filesDir
        val file = File(path, fileNameTermSets)
        // restoreBaseTermsAndGetDefaultTermSets is called only when the term set file is missing;
        // the contents of an existing file are not checked here.
        if (!file.exists()) {
            restoreBaseTermsAndGetDefaultTermSets()
        }
    }

    private fun randomizeBingoFields() {
        // With fewer than 24 terms, the current card, or the empty map, is kept unchanged.
        if (availableBingoFieldValues.size < 24) {
            Toast.makeText(baseContext, "Mindestens 24 Begriffe benötigt!", Toast.LENGTH_SHORT).show()
            return
        }
        availableBingoFieldValues.shuffle()
        // take(24) after the shuffle picks 24 distinct list positions. The terms themselves are
        // distinct only if the set holds no duplicates.
        val randomFieldNames = availableBingoFieldValues.take(24)
        val newBingoFields = mutableMapOf<Int,BingoField>()
        for (i in 0..23) {
            newBingoFields[i] = BingoField(randomFieldNames[i],false)
        }
        findViewById<TextView>(R.id.amountOfValues).text ="${availableBingoFieldValues.size} Begriffe"
        // The new map replaces the old one whole, so all checks start cleared.
        currentBingoFields = newBingoFields
    }

    private fun loadBingoFieldTextViews() {
        // Index i is bound to view celli. The centre view is left out here and joins the lines
        // under key 99.
        bingoFieldViews[0] = findViewById(R.id.cell0)
        bingoFieldViews[1] = findViewById(R.id.cell1)
        bingoFieldViews[2] = findViewById(R.id.cell2)
        bingoFieldViews[3] = findViewById(R.id.cell3)
        bingoFieldViews[4] = findViewById(R.id.cell4)
        bingoFieldViews[5] = findViewById(R.id.cell5)
        bingoFieldViews[6] = findViewById(R.id.cell6)
        bingoFieldViews[7] = findViewById(R.id.cell7)
        bingoFieldViews[8] = findViewById(R.id.cell8)
        bingoFieldViews[9] = findViewById(R.id.cell9)
        bingoFieldViews[10] = findViewById(R.id.cell10)
        bingoFieldViews[11] = findViewById(R.id.cell11)
        bingoFieldViews[12] = findViewById(R.id.cell12)
        bingoFieldViews[13] = findViewById(R.id.cell13)
        bingoFieldViews[14] = findViewById(R.id.cell14)
        bingoFieldViews[15] = findViewById(R.id.cell15)
        bingoFieldViews[16] = findViewById(R.id.cell16)
        bingoFieldViews[17] = findViewById(R.id.cell17)
        bingoFieldViews[18] = findViewById(R.id.cell18)
        bingoFieldViews[19] = findViewById(R.id.cell19)
        bingoFieldViews[20] = findViewById(R.id.cell20)
        bingoFieldViews[21] = findViewById(R.id.cell21)
        bingoFieldViews[22] = findViewById(R.id.cell22)
        bingoFieldViews[23] = findViewById(R.id.cell23)

        val cells0to4=listOf(0,1,2,3,4)
        val cells5to9=listOf(5,6,7,8,9)
        // The middle row, the N column and both diagonals have only four numbered cells, because
        // each passes through the centre.
        val cells10to13=listOf(10,11,12,13)
        val cells14to18=listOf(14,15,16,17,18)
        val cells19to23=listOf(19,20,21,22,23)
        val verticalB=listOf(0,5,10,14,19)
        val verticalI=listOf(1,6,11,15,20)
        val verticalN=listOf(2,7,16,21)
        val verticalG=listOf(3,8,12,17,22)
        val verticalO=listOf(4,9,13,18,23)
        // On the 5×5 grid, 0, 6, 17, 23 run from top left to bottom right, and 4, 8, 15, 19 from
        // top right to bottom left, both through the centre.
        val diagonal1=listOf(0,6,17,23)
        val diagonal2=listOf(4,8,15,19)

        // Lines are appended, so this method must run once per activity instance. A second call
        // would list each line twice and double every count.
        winningFields.add(cells0to4.associateWith{bingoFieldViews[it]!!}.toMutableMap())
        winningFields.add(cells5to9.associateWith{bingoFieldViews[it]!!}.toMutableMap())
        val cells10to13WithAgonie = cells10to13.associateWith{bingoFieldViews[it]!!}.toMutableMap()
        cells10to13WithAgonie[99]=findViewById(R.id.cellAgonie)
        winningFields.add(cells10to13WithAgonie)
        winningFields.add(cells14to18.associateWith{bingoFieldViews[it]!!}.toMutableMap())
        winningFields.add(cells19to23.associateWith{bingoFieldViews[it]!!}.toMutableMap())
        winningFields.add(verticalB.associateWith{bingoFieldViews[it]!!}.toMutableMap())
        winningFields.add(verticalI.associateWith{bingoFieldViews[it]!!}.toMutableMap())
        val verticalNWithAgonie = verticalN.associateWith{bingoFieldViews[it]!!}.toMutableMap()
        verticalNWithAgonie[99]=findViewById(R.id.cellAgonie)
        winningFields.add(verticalNWithAgonie)
        winningFields.add(verticalG.associateWith{bingoFieldViews[it]!!}.toMutableMap())
        winningFields.add(verticalO.associateWith{bingoFieldViews[it]!!}.toMutableMap())
        val diagonal1WithAgonie = diagonal1.associateWith{bingoFieldViews[it]!!}.toMutableMap()
        diagonal1WithAgonie[99]=findViewById(R.id.cellAgonie)
        winningFields.add(diagonal1WithAgonie)
        val diagonal2WithAgonie = diagonal2.associateWith{bingoFieldViews[it]!!}.toMutableMap()
        diagonal2WithAgonie[99]=findViewById(R.id.cellAgonie)
        winningFields.add(diagonal2WithAgonie)
    }
}
