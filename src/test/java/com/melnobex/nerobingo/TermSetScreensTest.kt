/*
 * Checks the term editor and the statistics screen, each reached from the card screen by clicking
 * its label and building the intent that click recorded. After each step the sets are read back
 * through loadTermSets, because the editor stores edits, selection and renames as they happen.
 * Sets written with writeTermSets are repaired when the editor loads them. Statistics come either
 * from playing a card with hold or from storing a Statistics object directly.
 */
package com.melnobex.nerobingo

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.melnobex.nerobingo.statistics.Statistics
import com.melnobex.nerobingo.statistics.TermSetStats
import com.melnobex.nerobingo.terms.TermSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TermSetScreensTest {

    /**
     * Zero-padding makes text order match number order (t09 before t10), so a sorted card equals
     * this list. 24 is exactly the number a card needs.
     */
    private val terms = (1..24).map { "t%02d".format(it) }

    /** Taps the button with this label on the card screen and builds the screen it starts. */
    private fun <T : BaseActivity> open(main: MainActivity, label: String, type: Class<T>): ActivityController<T> {
        clickText(main, label)
        // Robolectric only records the started intent, so building the activity with it brings up
        // the screen the click asked for.
        return Robolectric.buildActivity(type, shadowOf(main).nextStartedActivity).setup()
    }

    private fun openEditor(main: MainActivity = startMain().get()) = open(main, "Begriffe", EditFieldsActivity::class.java)

    private fun Spinner.items() = (0 until count).map { getItemAtPosition(it).toString() }

    private fun EditFieldsActivity.spinner() = findViewById<Spinner>(R.id.termSetsSpinner)

    private fun EditFieldsActivity.editor() = findViewById<EditText>(R.id.fieldValuesEditor)

    /**
     * A null name cancels the dialog, and any other value is typed in and confirmed. Idling lets
     * the button's work finish before the caller reads the sets.
     */
    private fun rename(controller: ActivityController<EditFieldsActivity>, name: String?) {
        clickText(controller.get(), "Umbenennen")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Neuer Name:", shadowOf(dialog).message.toString())
        if (name == null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        } else {
            (shadowOf(dialog).view as EditText).setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Turns each table row into "term=count" from its first two cells. Row 0 is present even with
     * no games, so callers drop it.
     */
    private fun rows(stats: StatsActivity) = stats.findViewById<TableLayout>(R.id.termStatsTable).let { table ->
        (0 until table.childCount).map { row ->
            (table.getChildAt(row) as TableRow).let { "${(it.getChildAt(0) as TextView).text}=${(it.getChildAt(1) as TextView).text}" }
        }
    }

    @Test
    fun editorShowsSetsAndSavesEditsAtOnce() {
        val editor = openEditor().get()
        val sets = editor.loadTermSets()

        assertEquals("Begriffe", editor.title)
        assertEquals(listOf("Nero Bingo", "<Neu>"), editor.spinner().items())
        assertEquals(sets[0].terms.sorted().joinToString("\n"), editor.editor().text.toString())

        // Setting the text stores it at once: lines are trimmed, blank ones dropped and the typed
        // order kept, so "b" stays before "a".
        editor.editor().setText("  b \n\na\n \n")
        assertEquals(listOf("b", "a"), editor.loadTermSets().first { it.selected }.terms)
    }

    @Test
    fun validationRepairsTheStoredSets() {
        writeTermSets(
            TermSet("", "B", true, terms),
            TermSet("c", "C", true, listOf("x")),
            TermSet("a", "A", true, listOf()) // once selected, then emptied
        )
        // Loading repairs the sets. B gets an id, and A is dropped for having no terms. Only the
        // first selected set stays selected, and a <Neu> entry is appended.
        val sets = openEditor().get().loadTermSets()

        assertEquals(listOf("B", "C", "<Neu>"), sets.map { it.name })
        assertTrue(sets.none { it.id.isBlank() })
        assertEquals(listOf(true, false, false), sets.map { it.selected })
    }

    @Test
    fun validationRestoresTheDefaultSetWhenAllAreEmpty() {
        val main = startMain().get()
        // These are written after the card screen is up, so only the editor sees them. With no set
        // holding terms, the default set is rebuilt from the raw list.
        writeTermSets(TermSet("a", "A", true, listOf()), TermSet("n", "<Neu>", false, listOf()))
        val sets = openEditor(main).get().loadTermSets()

        assertEquals(listOf("Nero Bingo", "<Neu>"), sets.map { it.name })
        assertEquals(main.resources.openRawResource(R.raw.nerobasicterms).reader().readLines().sorted(), sets[0].terms.sorted())
    }

    @Test
    fun choosingASetStoresItAndTheCardDrawsFromIt() {
        val editor = openEditor().get()
        // Position 1 is the <Neu> entry. Choosing it stores it as selected and shows its
        // placeholder line.
        editor.spinner().setSelection(1)

        assertEquals("<Hier zeilenweise Begriffe eintragen>", editor.editor().text.toString())
        assertEquals("<Neu>", editor.loadTermSets().single { it.selected }.name)

        // The 24 typed terms fill the selected set, so a new card screen uses all of them.
        editor.editor().setText(terms.joinToString("\n"))
        val main = startMain().get()
        assertEquals("24 Begriffe", main.findViewById<TextView>(R.id.amountOfValues).text.toString())
        assertEquals(terms, main.card().sorted())
    }

    @Test
    fun renamingStoresTheNameAndKeepsOtherSets() {
        val controller = openEditor()
        val defaultTerms = controller.get().loadTermSets()[0].terms
        controller.get().spinner().setSelection(1)

        // Cancelling keeps the name and the set list as they were.
        rename(controller, null)
        assertEquals("<Neu>", controller.get().spinner().selectedItem)
        assertEquals(listOf("Nero Bingo", "<Neu>"), controller.get().loadTermSets().map { it.name })

        rename(controller, "Meine Liste")
        val sets = controller.get().loadTermSets()
        // The spinner now lists the renamed, selected set first, then a new <Neu> entry, then the
        // default set with its terms untouched.
        assertEquals(listOf("Meine Liste", "<Neu>", "Nero Bingo"), controller.get().spinner().items())
        assertEquals(defaultTerms, sets.single { it.name == "Nero Bingo" }.terms)
        assertEquals("Meine Liste", sets.single { it.selected }.name)
        // The renamed set is still empty, so the placeholder stays.
        assertEquals("<Hier zeilenweise Begriffe eintragen>", controller.get().editor().text.toString())
    }

    @Test
    fun statisticsShowPlaceholderThenTheCountedCard() {
        val main = startMain().get()
        var stats = open(main, "Statistiken", StatsActivity::class.java).get()
        assertEquals("Statistiken", stats.title)
        // Before any counted card, the spinner holds only this placeholder and the table only its
        // first row.
        assertEquals(listOf("(Noch kein Spiel beendet)"), stats.findViewById<Spinner>(R.id.termSetsSpinnerStats).items())
        assertEquals(1, rows(stats).size)

        // The first five card terms sit in cells 0 to 4, the top row, so the hold counts one
        // bingo.
        val checked = main.card().take(5)
        main.tap(0, 1, 2, 3, 4)
        main.hold(2000)

        stats = open(main, "Statistiken", StatsActivity::class.java).get()
        assertEquals(listOf("Nero Bingo"), stats.findViewById<Spinner>(R.id.termSetsSpinnerStats).items())
        assertEquals("1", stats.findViewById<TextView>(R.id.bingoAmount).text.toString())
        val unplayed = main.loadTermSets()[0].terms.filter { it !in checked }.sorted()
        // Played terms come first with their count, then every other term of the set with 0, each
        // group sorted.
        assertEquals(checked.sorted().map { "$it=1" } + unplayed.map { "$it=0" }, rows(stats).drop(1))
    }

    @Test
    fun statisticsListHighestCountFirstAndTiesAlphabetically() {
        val main = startMain().get()
        val set = main.loadTermSets()[0]
        // Stored directly without play: Regen 5, Kaffee 2, Stau 2 and three bingos.
        main.saveStats(Statistics(mutableMapOf(set.id to TermSetStats(mutableMapOf("Stau" to 2, "Kaffee" to 2, "Regen" to 5), 3))))

        val rows = rows(open(main, "Statistiken", StatsActivity::class.java).get())
        // The highest count comes first, and the tie at 2 is broken alphabetically, Kaffee before
        // Stau.
        assertEquals(listOf("Regen=5", "Kaffee=2", "Stau=2"), rows.subList(1, 4))
        // There is one row per term of the set plus the first row, and every row after the counted
        // ones shows 0.
        assertEquals(set.terms.size + 1, rows.size)
        assertTrue(rows.drop(4).all { it.endsWith("=0") })
    }
}
