package com.zalrelin.ecofm

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun settingsShowStoredValuesAndWriteToggles() {
        val phone = Phone()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in listOf(R.id.newsRV, R.id.showsRV, R.id.play_button, R.id.toolbarLeftButton, R.id.djNameTextView,
                R.id.artistNameTextView, R.id.songNameTextView, R.id.radioImageView, R.id.frameLayout)) {
            assertNotNull(activity.findViewById(id))
        }
        activity.setSharedPreference("Auto play", false)

        activity.showFragment(SettingsFragment.newInstance(), "SETTINGS_FRAGMENT")
        phone.idle()

        val list = activity.findViewById<RecyclerView>(R.id.settingsRecyclerView)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Auto play", "Play in background"),
            rows.map { it.findViewById<TextView>(R.id.settingsTextView).text.toString() })
        val switches = rows.map { it.findViewById<SwitchCompat>(R.id.settingsSwitch) }
        assertFalse(switches[0].isChecked)
        assertTrue(switches[1].isChecked)

        switches[1].performClick()
        switches[0].performClick()
        val prefs = activity.getSharedPreferences("ECO_FM_PREFS", 0)
        assertFalse(prefs.getBoolean("Play in background", true))
        assertTrue(prefs.getBoolean("Auto play", false))
    }
}
