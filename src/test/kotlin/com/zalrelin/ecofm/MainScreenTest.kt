/*
 * Robolectric tests of the main screen against the StationStub that AppRun starts. They cover news
 * paging at the bottom of the list, the retry after a failed page, opening an article and a show,
 * and the carousel's timing. Each test builds a fresh AppRun, which clears AppData. It waits on
 * the phone for the asynchronous answers and stops the stub once it needs no more of them.
 */
package com.zalrelin.ecofm

import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.networkManager.AppData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StationStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Reads a TextView's text as a String, so assertions compare plain literals rather than
     * spanned text.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Article screens use newsRedirectTextView and show screens use redirectTextView, and
     * whichever is found is read. Its text must carry exactly one URLSpan, because single() throws
     * otherwise. The result pairs the visible label with the link's target.
     */
    private fun View.link() = (findViewById<TextView>(R.id.newsRedirectTextView) ?: findViewById(R.id.redirectTextView)).let {
        it.text.toString() to (it.text as Spanned).getSpans(0, it.text.length, URLSpan::class.java).single().url
    }

    @Test
    fun newsPagesAtTheBottomUntilAnEmptyPage() {
        val run = AppRun()
        val news = run.launch().get().findViewById<RecyclerView>(R.id.newsRV)
        assertTrue(run.phone.waitFor { news.childCount > 0 })
        // The first page holds ten posts.
        assertEquals(10, news.adapter!!.itemCount)

        run.scrollToBottom(news)
        // Page two adds four posts, 10 + 4 = 14, and they are appended to the end of the shared
        // AppData.newsList.
        assertTrue(run.phone.waitFor { news.adapter!!.itemCount == 14 })
        assertEquals("Concurs de fotografie despre natura Moldovei", AppData.newsList.last().title)
        run.scrollToBottom(news)
        // The third page is empty, and the app marks the end by setting AppData.page to 0.
        assertTrue(run.phone.waitFor { AppData.page == 0 })
        // The end is reached: a further scroll asks for nothing.
        run.scrollToBottom(news)
        // A predicate that is never true just lets one second pass, enough for any stray request
        // to answer. Page and count must be unchanged afterwards.
        run.phone.waitFor(1) { false }
        assertEquals(0, AppData.page)
        assertEquals(14, news.adapter!!.itemCount)
        run.stub.stop()
    }

    @Test
    fun failedNewsPageToastsAndComesOnceWithTheNextDrag() {
        val run = AppRun()
        val news = run.launch().get().findViewById<RecyclerView>(R.id.newsRV)
        assertTrue(run.phone.waitFor { news.childCount > 0 })
        // With the stub stopped, the page request from the scroll fails and the list keeps its
        // first ten rows.
        run.stub.stop()
        run.scrollToBottom(news)
        assertTrue(run.phone.waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Failed to load news.", ShadowToast.getTextOfLatestToast())
        assertEquals(10, news.adapter!!.itemCount)

        // Back online: a drag at the bottom asks for the page that failed, and only for it.
        run.stub = StationStub().start()
        run.dragAtBottom(news)
        // The extra second afterwards checks that the drag fetched page two once: the count stays
        // at 14 and the page at 2.
        assertTrue(run.phone.waitFor { news.adapter!!.itemCount == 14 })
        run.phone.waitFor(1) { false }
        assertEquals(2, AppData.page)
        run.stub.stop()
    }

    @Test
    fun tapOnNewsOpensTheArticle() {
        val run = AppRun()
        val screen = run.launch()
        val main = screen.get()
        val news = main.findViewById<RecyclerView>(R.id.newsRV)
        assertTrue(run.phone.waitFor { news.childCount > 0 })
        // Row 2 is the third post of the first page.
        run.row(news, 2).performClick()
        run.phone.idle()

        val article = main.screen("NEWS_FRAGMENT")
        assertEquals("Râul Prut – nivelul apei a scăzut sub media multianuală", article.text(R.id.newsTitleTextView))
        assertEquals("Hidrologii avertizează că seceta prelungită afectează debitul râului.", article.text(R.id.newsDescriptionTextView))
        assertEquals("Citeşte mai mult pe site" to "http://station.example/raul-prut-nivelul-apei-a-scazut-sub-media-multianuala/", article.link())
        assertTrue(run.phone.waitFor { article.findViewById<android.widget.ImageView>(R.id.newsImageView).drawable != null })
        // Leaving the app with the article open: Android parcels the screen's state, the post with it.
        val state = android.os.Bundle()
        screen.pause().stop().saveInstanceState(state)
        // writeBundle throws if any value the article screen saved cannot be written to a Parcel,
        // and that is the failure this step watches for.
        android.os.Parcel.obtain().writeBundle(state)
        // The same activity comes back after the save, and its article screen must still close by
        // its own back button.
        screen.restart().resume()
        run.back(main, "NEWS_FRAGMENT")
        run.stub.stop()
    }

    @Test
    fun carouselShowsOneShowPerScreenWidthAndWrapsEveryFiveSeconds() {
        val run = AppRun()
        val shows = run.launch().get().findViewById<RecyclerView>(R.id.showsRV)
        assertTrue(run.phone.waitFor { shows.childCount > 0 })
        // The carousel is checked with no network, so only the shows already loaded and the main
        // looper's clock matter.
        run.stub.stop()
        val screenWidth = android.content.res.Resources.getSystem().displayMetrics.widthPixels
        // Each carousel item is exactly as wide as the screen, so one item fills the view at a
        // time.
        assertEquals(screenWidth, shows.getChildAt(0).width)
        val looper = shadowOf(Looper.getMainLooper())
        val layout = shows.layoutManager as LinearLayoutManager
        // After one second the first item is still the first one fully visible.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition())
        // Each five seconds of looper time moves the carousel on by one item, through positions 1
        // to 11.
        for (position in 1..11) {
            looper.idleFor(Duration.ofSeconds(5))
            assertEquals(position, layout.findFirstCompletelyVisibleItemPosition())
        }
        // After position 11 the next tick goes back to the first item instead of stopping.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition())
    }

    @Test
    fun tapOnShowOpensItsPageWithTheIframeFittedIn() {
        val run = AppRun()
        val main = run.launch().get()
        val shows = main.findViewById<RecyclerView>(R.id.showsRV)
        assertTrue(run.phone.waitFor { shows.childCount > 0 })
        run.stub.stop()
        fun open(position: Int): View {
            run.row(shows, position).performClick()
            run.phone.idle()
            return main.screen("SHOWS_FRAGMENT")
        }
        // The HTML last handed to the show's WebView through loadDataWithBaseURL.
        fun page(view: View) = shadowOf(view.findViewById<WebView>(R.id.showsWebView)).lastLoadDataWithBaseURL.data
        // The height in pixels set on the box around the WebView.
        fun boxHeight(view: View) = view.findViewById<View>(R.id.webViewCL).layoutParams.height
        val density = main.resources.displayMetrics.density

        val youtube = open(0)
        assertEquals("Între DA și NU: transportul public electric", youtube.text(R.id.showTitleTextview))
        assertEquals("Invitații discută despre troleibuze și autobuze electrice. […]", youtube.text(R.id.showDetailsTextView))
        assertEquals("Citeşte mai mult pe site" to "http://station.example/intre-da-si-nu-transportul-public-electric/", youtube.link())
        assertTrue(page(youtube).contains("src=\"https://www.youtube.com/embed/ecofm001\""))
        assertTrue(page(youtube).contains("width=\"100%\" height=\"100%\""))
        // A YouTube embed gets a 230dp box. 230 times the display density, truncated to Int, must
        // equal the pixel height.
        assertEquals((230 * density).toInt(), boxHeight(youtube))
        run.back(main, "SHOWS_FRAGMENT")

        // Neither YouTube nor Facebook: a 120dp box, and the player's own size asked for in its URL is rewritten.
        val player = open(2)
        assertEquals((120 * density).toInt(), boxHeight(player))
        // The page is passed as the assertion message, so a failure prints the HTML.
        assertTrue(page(player), page(player).contains("width=auto") && page(player).contains("height=230"))
        assertTrue(page(player).contains("width=\"100%\" height=\"100%\""))
        run.back(main, "SHOWS_FRAGMENT")

        val facebook = open(4)
        // Row 4 holds a Facebook player: it also gets the 230dp box, and no "=500" size is left in
        // its page.
        assertEquals((230 * density).toInt(), boxHeight(facebook))
        assertTrue(page(facebook), page(facebook).contains("width=auto") && !page(facebook).contains("=500"))
    }
}
