package com.zalrelin.ecofm

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.networkManager.AppData
import org.junit.Assert.assertNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Phone
import stubs.StationStub
import java.time.Duration

/** A fresh start of the app's process on the phone, against the station's stand-in. */
class AppRun(clock: () -> Long = System::currentTimeMillis) {
    var stub = StationStub(clock).start()
    val phone = Phone()

    init {
        listOf(AppData.newsList, AppData.showsList, AppData.rubriciList, AppData.localShowsList).forEach { it.clear() }
        AppData.page = 1
    }

    @Suppress("UNCHECKED_CAST")
    fun launch() = phone.launch() as ActivityController<MainActivity>

    fun setPreference(name: String, value: Boolean) =
        RuntimeEnvironment.getApplication().getSharedPreferences("ECO_FM_PREFS", 0).edit().putBoolean(name, value).commit()

    /** Scrolls the list to its last row as a finger would, and lets the app answer. */
    fun scrollToBottom(list: RecyclerView) {
        list.scrollToPosition(0)
        phone.idle()
        list.smoothScrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** At the list's last row, drags it up slowly with a finger and lets go: its scroll state changes twice. */
    fun dragAtBottom(list: RecyclerView) {
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        phone.idle()
        val (x, y, time) = Triple(list.width / 2f, list.height / 2f, SystemClock.uptimeMillis())
        for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 200, MotionEvent.ACTION_UP to 200)) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + dy * 25L, action, x, y - dy, 0))
        }
        phone.idle()
    }

    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        phone.idle()
        return list.layoutManager!!.findViewByPosition(position)!!
    }
}

/** Opens the main screen's menu and taps the row with this label; gives the screen it opened. */
fun AppRun.openFromMenu(main: MainActivity, label: String, tag: String): View {
    main.findViewById<View>(R.id.toolbarLeftButton).performClick()
    phone.idle()
    val options = main.screen("OPTIONS_FRAGMENT")
    val rows = options.findViewById<RecyclerView>(R.id.optionsRecyclerView)
    row(rows, (0 until rows.adapter!!.itemCount).first { row(rows, it).findViewById<TextView>(R.id.optionsTextView).text == label }).performClick()
    phone.idle()
    return main.supportFragmentManager.findFragmentByTag(tag)?.view ?: options
}

/** The view of the screen that the main screen shows under this tag. */
fun MainActivity.screen(tag: String) = supportFragmentManager.findFragmentByTag(tag)!!.requireView()

/** Presses the back button of the screen under this tag, which closes it. */
fun AppRun.back(main: MainActivity, tag: String) {
    main.screen(tag).findViewById<ImageButton>(R.id.toolbarLeftButton).performClick()
    phone.idle()
    assertNull(main.supportFragmentManager.findFragmentByTag(tag))
}

fun ImageView.drawableRes() = drawable?.let { shadowOf(it).createdFromResId }
