package com.melnobex.nerobingo

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melnobex.nerobingo.statistics.Statistics
import com.melnobex.nerobingo.terms.TermSet
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Base class for other activities, handles saving and loading of files, and the application-specific themes.
 *
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Plain file names inside filesDir; the same names go to openFileOutput, which does not accept
     * path separators.
     */
    val fileNameTermSets = "termSets"
    val fileNameStats = "stats"
    val currentCard = "currentCard"

    /**
     * Name of activity presented in top left.
     */
    abstract val activityTitle: String

    val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Load style (dark, light) BEFORE calling super().onCreate(savedInstanceState)!
        applyThemeFromSession()

        super.onCreate(savedInstanceState)

        // Keep screen on during input
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setActivityTitle()
    }

    private fun setActivityTitle() {
        title = activityTitle
    }

    /**
     * With no stored theme this returns "light", so a first start uses the light style.
     */
    fun getSavedTheme(): String = getSharedPreferences("PREF", MODE_PRIVATE).getString("theme", "light")!!

    fun saveTheme(theme: String) {
        val pref = getSharedPreferences("PREF", MODE_PRIVATE).edit()
        pref.putString("theme", theme)
        pref.apply()
    }

    fun loadTermSets(): MutableList<TermSet> {
        // when no file yet, create default file when necessary
        val filesDir: File = baseContext.filesDir
        val termSetsFile = File(filesDir, fileNameTermSets)
        // A missing file is replaced by the default set, which is also written to disk and
        // announced with a toast.
        if (!termSetsFile.exists()) {
            return restoreBaseTermsAndGetDefaultTermSets()
        } else {
            val type = object : TypeToken<List<TermSet>>() {}.type
            // readText decodes as UTF-8, matching the UTF-8 bytes that the save methods write.
            return gson.fromJson(termSetsFile.readText(), type)
        }
    }

    /**
     * Makes sure every set has an id, a "<Neu>" placeholder set exists, sets without terms are
     * dropped and exactly one set is selected. The result is saved, and the activity recreated,
     * only if something changed.
     */
    fun validateTermSets(callerTermSets: MutableList<TermSet>) {

        // This is a copy: added sets do not reach the caller's list (but for the reset to the default
        // set below), while removals, id and selected changes do; the TermSet objects are shared.
        val termSets = callerTermSets.toMutableList()

        var changed = false

        termSets.forEach {
            if (it.id.isNullOrBlank()) {
                changed = true
                it.id = UUID.randomUUID().toString()
            }
        }

        // validate new entry
        if (termSets.none { it.name == "<Neu>" }) {
            // The placeholder carries one line, so the empty-set removal below keeps it.
            val newEntry = TermSet(UUID.randomUUID().toString(), "<Neu>", false, listOf("<Hier zeilenweise Begriffe eintragen>"))
            changed = true
            termSets.add(newEntry)
        }

        // remove empty entries, from the caller's list too, so that it shows no set gone from disk
        if (termSets.removeIf { it.terms.isEmpty() }) changed = true
        callerTermSets.removeIf { it.terms.isEmpty() }

        // reset to default, when all empty; the caller's sets are all gone from disk, so its list
        // gets the default set too
        if (termSets.isEmpty()) {
            callerTermSets.clear()
            callerTermSets.addAll(restoreBaseTermsAndGetDefaultTermSets())
            recreate()
            return
        }

        // Several selected sets are all cleared; the next step then selects the first one in list
        // order.
        if (termSets.filter { it.selected }.size > 1) {
            termSets.forEach { it.selected = false }
            changed = true
        }

        if (!termSets.any { it.selected }) {
            changed = true
            termSets.first().selected = true
        }

        // Recreating only on change keeps this from looping, since onCreate runs this check again.
        if (changed) {
            saveTermSets(termSets)
            recreate()
        }
    }

    fun saveTermSets(termSets: MutableList<TermSet>) {
        // MODE_PRIVATE truncates the file, so the whole list is rewritten each time.
        val outputStream: FileOutputStream = baseContext.openFileOutput(fileNameTermSets, Context.MODE_PRIVATE)

        val tojson = gson.toJson(termSets)
        outputStream.write(tojson.toByteArray())
        outputStream.close()
    }

    /**
     * Overwrites the stored sets with one selected set built from the raw resource, one term per
     * line.
     */
    fun restoreBaseTermsAndGetDefaultTermSets(): MutableList<TermSet> {

        val inputStream = resources.openRawResource(R.raw.nerobasicterms)

        // return list with only one new term set
        val termSets = listOf(
            TermSet(
                UUID.randomUUID().toString(),
                "Nero Bingo",
                true,
                inputStream.reader().readLines()
            )
        ).toMutableList()

        val outputStream: FileOutputStream = baseContext.openFileOutput(fileNameTermSets, Context.MODE_PRIVATE)

        val tojson = gson.toJson(termSets)
        outputStream.write(tojson.encodeToByteArray())
        outputStream.close()
        inputStream.close()

        Toast.makeText(applicationContext, "Keine Begriffe gefunden, Basisbegriffe geladen!", Toast.LENGTH_LONG).show()

        return termSets
    }

    private fun applyThemeFromSession() {
        // load saved theme
        val savedTheme = getSavedTheme()
        // Any stored value other than "dark" falls back to light and is saved back as "light".
        if (savedTheme == "dark") {
            // apply saved theme
            setTheme(R.style.AppThemeDark)
            this.saveTheme("dark")
        } else {
            setTheme(R.style.AppTheme)
            this.saveTheme("light")
        }
    }

    fun saveStats(stats: Statistics) {
        val outputStream: FileOutputStream = baseContext.openFileOutput(fileNameStats, Context.MODE_PRIVATE)
        val tojson = gson.toJson(stats)
        outputStream.write(tojson.toByteArray())
        outputStream.close()
    }

    fun loadStats(): Statistics {
        // when no file yet, create default file when necessary
        val filesDir: File = baseContext.filesDir
        val statsFile = File(filesDir, fileNameStats)
        // The defaults are written at once, so later loads read the file.
        if (!statsFile.exists()) {
            val stats = Statistics()
            saveStats(Statistics())
            return stats
        } else {
            val type = object : TypeToken<Statistics>() {}.type
            return gson.fromJson(statsFile.readText(), type)
        }
    }

}
