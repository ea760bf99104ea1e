/*
 * Stand-in for the phone that hosts the app. Robolectric is the Android host here, but it neither
 * runs a service that the app starts nor plays audio: this does what the phone would do for the
 * app's radio. It creates the app's content providers as its process starts, gives bindService the RadioService's binder, hands the app's startService and
 * stopService calls to that service, and tells Robolectric's MediaPlayer shadow (the device's
 * player) that the live stream can be played. As a phone ends an app when one of its threads
 * throws and nothing catches it, such an exception on the app's other threads fails the run.
 */
package stubs

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.os.Looper
import com.zalrelin.ecofm.services.RadioService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

class Phone {
    private val app = RuntimeEnvironment.getApplication()
    val radio: RadioService = Robolectric.buildService(RadioService::class.java).create().get()
    @Volatile private var crash: Throwable? = null

    init {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        AppContext.started.clear()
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

    /** Taps the app's icon: launches its launcher activity and starts the activity that it opens. */
    fun launch(): ActivityController<out Activity> {
        val icon = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(activityClass(icon), icon).setup().get()
        var next: Intent? = null
        check(waitFor(30) { shadowOf(launcher).nextStartedActivity?.also { next = it } != null }) { "the launcher opened nothing" }
        return Robolectric.buildActivity(activityClass(next!!), next).setup()
    }

    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)

    /**
     * Runs what the main thread has due, handing each startService and stopService to the radio
     * first, in the order that Android would.
     */
    fun idle() {
        crash?.let { throw AssertionError("the app crashed", it) }
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            val started = AppContext.started.removeFirstOrNull()
            val stopped = if (started == null) shadowOf(app).nextStoppedService else null
            when {
                started != null -> radio.onStartCommand(started, 0, 1)
                stopped != null -> radio.onDestroy()
                looper.isIdle -> return
            }
            looper.idle()
        }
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

/**
 * The phone's record of the app's startService calls: Robolectric lists each bindService among
 * the started services too, so Phone reads the calls from here. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class AppContext : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): ComponentName? {
        started.add(service)
        return super.startService(service)
    }

    companion object {
        val started = ArrayList<Intent>()
    }
}
