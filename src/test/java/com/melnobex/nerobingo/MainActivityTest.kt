/*
 * Drives the card screen under Robolectric the way a user would: it taps cells by their tag, holds
 * the new-card button and clicks labels, then checks cell colours, toasts and what the activity
 * stored. The top-level helpers are also used by TermSetScreensTest. Cells carry tags "0" to "23"
 * around a separate centre view, cellAgonie. Row 0 is therefore 0–4 and the middle row is 10, 11,
 * centre, 12, 13. The diagonals are 0, 6, centre, 17, 23 and 4, 8, centre, 15, 19.
 */
package com.melnobex.nerobingo

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.melnobex.nerobingo.terms.TermSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Finds the view with this text below [root], as a user finds a button by its label. */
fun findByText(root: View, text: String): View? {
    // Walks the tree depth first and checks a view before its children, so if two views show the
    // same label, the first in that order wins. Only an exact match of the whole text counts.
    if (root is TextView && root.text.toString() == text) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findByText(root.getChildAt(i), text)?.let { return it }
    return null
}

/**
 * The !! makes a missing label fail the test at once, and performClick runs the click listener
 * straight away.
 */
fun clickText(activity: BaseActivity, text: String) = findByText(activity.window.decorView, text)!!.performClick()

/**
 * Replaces the whole termSets file in the app's files directory with a JSON array of the given
 * sets. Whichever screen next loads term sets reads this file.
 */
fun writeTermSets(vararg sets: TermSet) =
    File(RuntimeEnvironment.getApplication().filesDir, "termSets").writeText(Gson().toJson(sets))

fun startMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun MainActivity.cell(index: Int): TextView = window.decorView.findViewWithTag(index.toString())

fun MainActivity.card() = (0..23).map { cell(it).text.toString() }

/**
 * Clicks in the order given, so a line completes only with the last of its cells that is tapped.
 */
fun MainActivity.tap(vararg cells: Int) = cells.forEach { cell(it).performClick() }

/** Presses the newCard button for [millis], releases it and lets the pending new card come due. */
fun MainActivity.hold(millis: Long) {
    val button = findViewById<View>(R.id.newCard)
    // The press starts at event time 0 and ends at millis, and the main looper is advanced by the
    // same span in between. Callbacks delayed from the press therefore run as if the button were
    // held that long. These tests treat 2000 ms as a hold and 1500 ms as too short.
    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0f, 0f, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun colorOf(view: View) = (view.background as ColorDrawable).color

    private fun MainActivity.color(id: Int) = ContextCompat.getColor(this, id)

    @Test
    fun firstStartBuildsDefaultSetAndDealsCard() {
        val main = startMain().get()
        val terms = main.resources.openRawResource(R.raw.nerobasicterms).reader().readLines()

        // No sets are stored at the start, so the activity falls back to the raw list and says so
        // in this toast.
        assertEquals("Keine Begriffe gefunden, Basisbegriffe geladen!", ShadowToast.getTextOfLatestToast())
        assertEquals("Nero Bingo", main.title)
        val sets = main.loadTermSets()
        assertEquals(listOf("Nero Bingo"), sets.map { it.name })
        assertEquals(terms, sets[0].terms)
        assertEquals(24, main.card().toSet().size)
        assertTrue(terms.containsAll(main.card()))
        assertEquals("${terms.size} Begriffe", main.findViewById<TextView>(R.id.amountOfValues).text.toString())
        // The centre starts checked without a tap, so it counts toward every line through it.
        assertEquals(main.color(R.color.cellCheckedLight), colorOf(main.findViewById(R.id.cellAgonie)))
    }

    @Test
    fun tappingCellTogglesItsColour() {
        val main = startMain().get()
        main.tap(0)
        assertEquals(main.color(R.color.cellCheckedLight), colorOf(main.cell(0)))
        main.tap(0)
        assertEquals(main.color(R.color.cellUncheckedLight), colorOf(main.cell(0)))
    }

    @Test
    fun completeLinesArePaintedInTheWinningColour() {
        val main = startMain().get()
        val winning = main.color(R.color.cellWinningLight)
        val centre = main.findViewById<View>(R.id.cellAgonie)

        main.tap(0, 1, 2, 3)
        assertEquals(main.color(R.color.cellCheckedLight), colorOf(main.cell(0)))
        // Cell 4 completes row 0, so all five cells turn the winning colour. The centre is not in
        // that row and stays only checked.
        main.tap(4)
        (0..4).forEach { assertEquals(winning, colorOf(main.cell(it))) }
        assertEquals(main.color(R.color.cellCheckedLight), colorOf(centre))

        // column through the centre: 2, 7, centre, 16, 21
        main.tap(7, 16, 21)
        listOf(7, 16, 21).forEach { assertEquals(winning, colorOf(main.cell(it))) }
        assertEquals(winning, colorOf(centre))

        // diagonal through the centre: 4, 8, centre, 15, 19
        main.tap(8, 15)
        // Cell 4 was tapped earlier, so after 8 and 15 only cell 19 is missing from this diagonal,
        // and nothing wins yet.
        assertEquals(main.color(R.color.cellCheckedLight), colorOf(main.cell(15)))
        main.tap(19)
        listOf(8, 15, 19).forEach { assertEquals(winning, colorOf(main.cell(it))) }
    }

    @Test
    fun holdingNewCardCountsTheCardAndDealsANewOne() {
        val main = startMain().get()
        val old = main.card()
        main.tap(10, 11, 12, 13, 0, 6, 17, 23) // the centre row and a diagonal
        main.hold(2000)

        assertNotEquals(old, main.card())
        (0..23).forEach { assertEquals(main.color(R.color.cellUncheckedLight), colorOf(main.cell(it))) }
        val stats = main.loadStats().termSetStats[main.loadTermSets()[0].id]!!
        // Two lines were complete, the middle row and the diagonal 0, 6, centre, 17, 23, so the
        // card counts as two bingos.
        assertEquals(2, stats.bingoCount)
        // Each tapped term is counted once under the set's id. The centre has no term, so the map
        // holds exactly the eight tapped terms.
        assertEquals(listOf(10, 11, 12, 13, 0, 6, 17, 23).associate { old[it] to 1 }, stats.termStats)
    }

    @Test
    fun shortPressDealsNothing() {
        val main = startMain().get()
        val old = main.card()
        main.hold(1500)
        assertEquals(old, main.card())
        assertTrue(main.loadStats().termSetStats.isEmpty())
    }

    @Test
    fun fewerThan24TermsKeepTheCard() {
        val first = startMain()
        val set = first.get().loadTermSets()[0]
        first.get().saveTermSets(mutableListOf(TermSet(set.id, set.name, true, set.terms.take(23))))
        val old = first.get().card()
        // The first activity is torn down so the next one loads the 23-term set. The card dealt
        // before still comes back and is not replaced.
        first.pause().stop().destroy()

        val main = startMain().get()
        assertEquals("23 Begriffe", main.findViewById<TextView>(R.id.amountOfValues).text.toString())
        main.tap(0)
        main.hold(2000)
        assertEquals("Mindestens 24 Begriffe benötigt!", ShadowToast.getTextOfLatestToast())
        assertEquals(old, main.card())
        assertTrue(main.loadStats().termSetStats.isEmpty()) // the kept card is not counted yet
    }

    @Test
    fun startsWithNoSelectedSetAndTooFewTermsForACard() {
        // The only set is unselected and has 23 terms, so no card is dealt. The 24 cells stay
        // empty, also after a rebuild.
        writeTermSets(TermSet("a", "A", false, (1..23).map { "t$it" }))
        val first = startMain()
        assertEquals("Mindestens 24 Begriffe benötigt!", ShadowToast.getTextOfLatestToast())
        assertEquals(List(24) { "" }, first.get().card())
        first.pause().stop().destroy()
        assertEquals(List(24) { "" }, startMain().get().card())
    }

    @Test
    fun cardSurvivesTheScreenBeingRebuilt() {
        val first = startMain()
        first.get().tap(3, 8)
        val old = first.get().card()
        first.pause().stop().destroy()

        val main = startMain().get()
        assertEquals(old, main.card())
        (0..23).forEach {
            val expected = if (it == 3 || it == 8) R.color.cellCheckedLight else R.color.cellUncheckedLight
            assertEquals(main.color(expected), colorOf(main.cell(it)))
        }
    }

    @Test
    fun toggleThemeSwitchesAndStoresTheTheme() {
        val controller = startMain()
        controller.get().tap(5)
        val old = controller.get().card()
        clickText(controller.get(), "Hell/Dunkel")
        // Idling the main looper lets the theme switch finish before the screen is read again.
        shadowOf(Looper.getMainLooper()).idle()

        val dark = controller.get()
        // The choice is stored as "dark", and the card with its marked cell 5 carries over,
        // painted with the Dark colour resources.
        assertEquals("dark", dark.getSavedTheme())
        assertEquals(old, dark.card())
        assertEquals(dark.color(R.color.cellCheckedDark), colorOf(dark.cell(5)))
        assertEquals(dark.color(R.color.cellUncheckedDark), colorOf(dark.cell(6)))

        clickText(dark, "Hell/Dunkel")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("light", controller.get().getSavedTheme())
        assertEquals(dark.color(R.color.cellCheckedLight), colorOf(controller.get().cell(5)))
    }
}
