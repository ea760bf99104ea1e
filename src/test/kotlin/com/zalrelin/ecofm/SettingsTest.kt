/*
 * Checks that the main screen's views exist. Then it checks that the settings screen shows both
 * switches on when nothing is stored, and that tapping them writes false into ECO_FM_PREFS. The
 * main screen then follows both values: it stops the stream when left, and a fresh launch does not
 * start it.
 */
package com.zalrelin.ecofm

import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun settingsShowStoredValuesWriteTogglesAndTheMainScreenFollows() {
        val run = AppRun()
        val screen = run.launch()
        val main = screen.get()
        for (id in listOf(R.id.newsRV, R.id.showsRV, R.id.play_button, R.id.toolbarLeftButton, R.id.djNameTextView,
                R.id.artistNameTextView, R.id.songNameTextView, R.id.radioImageView, R.id.frameLayout)) {
            assertNotNull(main.findViewById(id))
        }
        run.phone.idle()
        assertTrue(run.phone.radio.isPlaying())

        val list = run.openFromMenu(main, "SETĂRI", "SETTINGS_FRAGMENT").findViewById<RecyclerView>(R.id.settingsRecyclerView)
        // The rows are read from the list's laid-out children, so only rows on screen are seen.
        // Both settings rows are there.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Auto play", "Play in background"),
            rows.map { it.findViewById<TextView>(R.id.settingsTextView).text.toString() })
        val switches = rows.map { it.findViewById<SwitchCompat>(R.id.settingsSwitch) }
        assertTrue(switches.all { it.isChecked })

        switches.forEach { it.performClick() }
        val prefs = main.getSharedPreferences("ECO_FM_PREFS", 0)
        // The default of true means a missing key would fail the assertion, so only a written
        // false passes.
        assertFalse(prefs.getBoolean("Auto play", true))
        assertFalse(prefs.getBoolean("Play in background", true))

        // Leaving the screen now stops the stream, and a screen opened afresh does not start it.
        screen.pause().stop()
        run.phone.idle()
        assertFalse(run.phone.radio.isPlaying())
        // A fresh MainActivity with Auto play off leaves the stream stopped and shows the play
        // icon.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run.phone.idle()
        assertFalse(run.phone.radio.isPlaying())
        assertEquals(R.drawable.play_icon, again.findViewById<ImageButton>(R.id.play_button).drawableRes())
        run.stub.stop()
    }
}
