/*
 * The start command's launcher, standing in for the phone's home screen (see README): it starts
 * the station's stand-in, launches SplashScreenActivity in Robolectric as a tap on the app's icon
 * would, starts the MainActivity that the splash opens, and once the main screen has filled,
 * prints what it shows and saves a PNG of it as target/main-screen.png. Not a test: its name keeps
 * it out of the plain test run.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.MainActivity
import com.zalrelin.ecofm.R
import com.zalrelin.ecofm.ShowAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        StationStub().start()
        val phone = Phone()
        val main = phone.launch().get() as MainActivity
        val news = main.findViewById<RecyclerView>(R.id.newsRV)
        val shows = main.findViewById<RecyclerView>(R.id.showsRV)
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        check(phone.waitFor(30) {
            news.childCount > 0 && shows.childCount > 0 && text(R.id.djNameTextView).isNotEmpty() && text(R.id.artistNameTextView).isNotEmpty()
        }) { "the main screen did not fill" }
        // Lets the cover and the pictures arrive.
        phone.waitFor(3) { false }

        println("== Eco FM, main screen")
        println("On air: ${text(R.id.djNameTextView)} | artist: ${text(R.id.artistNameTextView).trim()} | title: ${text(R.id.songNameTextView).trim()}")
        println("Radio: ${if (phone.radio.isPlaying()) "playing the live stream (auto play)" else "stopped"}")
        println("News:")
        for (i in 0 until news.childCount) println("  - " + news.getChildAt(i).findViewById<TextView>(R.id.articleTitle).text)
        println("Shows carousel:")
        (shows.adapter as ShowAdapter).showList.forEach { println("  - " + it.title) }

        val screen: View = main.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
