/*
 * Stand-in for the phone that hosts the app. Robolectric is the Android host here, but it neither
 * runs a service that the app starts nor plays audio: this does what the phone would do for the
 * app's radio. It creates the app's content providers as its process starts, gives bindService the RadioService's binder, hands the app's startService and
 * stopService calls to that service, and tells Robolectric's MediaPlayer shadow (the device's
 * player) that the live stream can be played.
 */
package stubs

import android.content.ComponentName
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.os.Looper
import com.zalrelin.ecofm.services.RadioService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

class Phone {
    private val app = RuntimeEnvironment.getApplication()
    val radio: RadioService = Robolectric.buildService(RadioService::class.java).create().get()

    init {
        // The app's content providers (Picasso's) are created when its process starts.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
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

    /**
     * Keeps the main thread running, as the phone would, until done() holds or seconds pass; the
     * app's clock moves on with the real one, so its timers and animations run meanwhile.
     */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        return false
    }
}
