/*
 * Robolectric tests of the radio part of the main screen. They cover the host, artist and song
 * taken from the stub's clock-driven playlist, and the cover search. They also cover how the play
 * button, the Auto play and Play in background settings and the bound RadioService start and stop
 * the stream. AppRun takes a clock lambda, so the first test moves time by changing a variable
 * while idleFor on the main looper fires the app's polling.
 */
package com.zalrelin.ecofm

import android.os.Looper
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.zalrelin.ecofm.networkManager.RadioImageParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.ZonedDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class RadioTest {

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The resource id the play button's drawable was built from, or null when it has no drawable.
     */
    private fun MainActivity.playIcon() = findViewById<ImageButton>(R.id.play_button).drawableRes()

    @Test
    fun onAirShowsHostAndSongAndSearchesTheCoverOnlyWhenTheSongChanges() {
        // 8:00 at the station, at the start of the playlist's 800 s loop (first song).
        val eight = ZonedDateTime.of(2026, 12, 16, 8, 0, 0, 0, ZoneId.of("Europe/Chisinau")).toEpochSecond()
        // Rounding the time down to a multiple of 800 s puts it at the start of the loop, and the
        // result is turned into milliseconds.
        var now = (eight - eight % 800) * 1000
        val run = AppRun { now }
        val screen = run.launch()
        val main = screen.get()
        val cover = main.findViewById<ImageView>(R.id.radioImageView)
        // Waits for both the text and the cover, because the cover comes from a search that only
        // follows the song.
        assertTrue(run.phone.waitFor { main.text(R.id.artistNameTextView).isNotEmpty() && cover.drawable != null })
        assertEquals("Jane Doe", main.text(R.id.djNameTextView))
        // The trailing and leading spaces are part of the shown texts and are compared as they
        // are.
        assertEquals("Codrii Band ", main.text(R.id.artistNameTextView))
        assertEquals(" Frunza verde", main.text(R.id.songNameTextView))

        // The cover is cleared, then five seconds of polling run with the same song. A new search
        // would have set a drawable again.
        cover.setImageDrawable(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        run.phone.waitFor(2) { false }
        assertNull("an unchanged song searched its cover again", cover.drawable)

        // Four hours on (another host), 200 s into the loop (the second song).
        now += (4 * 3600 + 200) * 1000L
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(run.phone.waitFor { main.text(R.id.songNameTextView) == " Ploaia de vară" && cover.drawable != null })
        assertEquals("Lena Vânt ", main.text(R.id.artistNameTextView))
        assertTrue(run.phone.waitFor { main.text(R.id.djNameTextView) == "John Doe" })

        // Once the screen is gone, nothing polls for it any more.
        screen.pause().stop().destroy()
        now += 185 * 1000L
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        run.phone.waitFor(2) { false }
        assertEquals(" Ploaia de vară", main.text(R.id.songNameTextView))
        run.stub.stop()
    }

    @Test
    fun coverSearchWithNoResultsGivesNoCover() {
        // An empty body and an error object without results both give an empty cover URL.
        assertEquals("", RadioImageParser().parseRadioImage(""))
        assertEquals("", RadioImageParser().parseRadioImage("{\"errorMessage\":\"Invalid value(s) for key(s): [term]\"}"))
    }

    @Test
    fun playButtonStartsAndStopsTheStreamWhenAutoPlayIsOff() {
        val run = AppRun()
        // Auto play is turned off before launch, so the stream must wait for the button.
        run.setPreference("Auto play", false)
        val main = run.launch().get()
        run.phone.idle()
        assertFalse(run.phone.radio.isPlaying())
        assertEquals(R.drawable.play_icon, main.playIcon())

        main.findViewById<ImageButton>(R.id.play_button).performClick()
        run.phone.idle()
        assertTrue(run.phone.radio.isPlaying())
        assertEquals(R.drawable.pause_icon, main.playIcon())

        // A screen that binds to the playing service shows that it plays.
        val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run.phone.idle()
        assertEquals(R.drawable.pause_icon, other.playIcon())

        main.findViewById<ImageButton>(R.id.play_button).performClick()
        run.phone.idle()
        assertFalse(run.phone.radio.isPlaying())
        assertEquals(R.drawable.play_icon, main.playIcon())
        // Stopping with the button also unbinds the activity from the service.
        assertFalse(main.mIsBound)
        run.stub.stop()
    }

    @Test
    fun autoPlayStartsOnTheFirstConnectionOnly() {
        val run = AppRun()
        val screen = run.launch()
        val main = screen.get()
        run.phone.idle()
        assertTrue(run.phone.radio.isPlaying())
        assertEquals(R.drawable.pause_icon, main.playIcon())

        // The stream is stopped with the button, then the screen is left and resumed. The screen
        // binds again, but auto play does not restart the stream.
        main.findViewById<ImageButton>(R.id.play_button).performClick()
        screen.pause().stop()
        screen.restart().resume()
        run.phone.idle()
        assertTrue(main.mIsBound)
        assertFalse(run.phone.radio.isPlaying())
        assertEquals(R.drawable.play_icon, main.playIcon())
        run.stub.stop()
    }

    @Test
    fun leavingTheScreenStopsTheStreamOnlyWhenPlayInBackgroundIsOff() {
        val run = AppRun()
        val screen = run.launch()
        run.phone.idle()
        // Play in background is on when unset, so leaving the screen keeps the stream on.
        screen.pause().stop()
        run.phone.idle()
        assertTrue(run.phone.radio.isPlaying())

        screen.restart().resume()
        run.phone.idle()
        assertEquals(R.drawable.pause_icon, screen.get().playIcon())
        // Turning the setting off takes effect at the next stop of the screen.
        run.setPreference("Play in background", false)
        screen.pause().stop()
        run.phone.idle()
        assertFalse(run.phone.radio.isPlaying())
        assertEquals(R.drawable.play_icon, screen.get().playIcon())
        run.stub.stop()
    }
}
