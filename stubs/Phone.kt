/*
 * Stand-in for the phone that hosts the app. Robolectric is the Android host here, but it neither
 * runs a service that the app starts nor plays audio: this does what the phone would do for the
 * app's radio. It gives bindService the RadioService's binder, hands the app's startService and
 * stopService calls to that service, and tells Robolectric's MediaPlayer shadow (the device's
 * player) that the live stream can be played.
 */
package stubs

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.zalrelin.ecofm.services.RadioService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class Phone {
    private val app = RuntimeEnvironment.getApplication()
    val radio: RadioService = Robolectric.buildService(RadioService::class.java).create().get()

    init {
        // A live stream has no end: a day of audio, ready as soon as it is asked for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioService.STREAM_URL),
            ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioService::class.java), radio.onBind(Intent()))
    }

    /** Runs what the main thread has due, handing each startService and stopService to the radio. */
    fun idle() {
        val shadowApp = shadowOf(app)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var handed = false
            shadowApp.nextStartedService?.let { radio.onStartCommand(it, 0, 1); handed = true }
            shadowApp.nextStoppedService?.let { radio.onDestroy(); handed = true }
        } while (handed)
    }
}
