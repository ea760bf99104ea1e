/*
 * Robolectric tests of the screens reached from the main screen's menu. They cover the menu's
 * rows, the news list that shares AppData with the main list, the three show lists with their
 * headers, media campaigns, the about page and closing the app. Screens are opened with
 * openFromMenu and closed with back, and both run the main looper until it is idle.
 * leaveBeforeTheAnswer opens a screen and leaves it while the stub holds its answers. The rest of
 * each such test then runs after a late answer has reached a screen that is gone.
 */
package com.zalrelin.ecofm

import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.networkManager.AppData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StationStub

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    @Test
    fun menuListsItsEightRowsAndItsBackRefreshesTheNews() {
        val run = AppRun()
        val main = run.launch().get()
        // The news list is opened first so that the system back below has something to pop.
        run.openFromMenu(main, "ȘTIRI", "NEWS_LIST_FRAGMENT")
        assertNotNull(main.supportFragmentManager.findFragmentByTag("NEWS_LIST_FRAGMENT"))
        // The system back pops the news list and returns to the menu, which must still be there
        // for the rows to be read.
        main.onBackPressed()
        run.phone.idle()
        val rows = main.screen("OPTIONS_FRAGMENT").findViewById<RecyclerView>(R.id.optionsRecyclerView)
        assertEquals(listOf("ȘTIRI", "EMISIUNI", "EMISIUNI LOCALE", "RUBRICI ECO FM", "CAMPANII MEDIA", "DESPRE APLICAȚIE", "SETĂRI", "ÎNCHIDE APLICAȚIA"),
            (0..7).map { run.row(rows, it).findViewById<TextView>(R.id.optionsTextView).text.toString() })

        // Posts that arrived while the menu was open show once it is left by its back button.
        val news = main.findViewById<RecyclerView>(R.id.newsRV)
        assertTrue(run.phone.waitFor { news.childCount > 0 })
        // Duplicates the last post at the front of the shared list without telling the adapter.
        // The main list can only show eleven rows if leaving the menu refreshes it.
        AppData.newsList.add(0, AppData.newsList.last())
        run.back(main, "OPTIONS_FRAGMENT")
        assertEquals(11, news.adapter!!.itemCount)
        run.stub.stop()
    }

    @Test
    fun newsListPagesSharingTheMainListAndOpensTheArticle() {
        val run = AppRun()
        val main = run.launch().get()
        // This list reads and pages the same AppData.newsList as the main screen, so it starts
        // with the ten posts already loaded.
        val list = run.openFromMenu(main, "ȘTIRI", "NEWS_LIST_FRAGMENT").findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(run.phone.waitFor { list.childCount > 0 })
        assertEquals(10, list.adapter!!.itemCount)
        run.stub.stop()
        run.scrollToBottom(list)
        assertTrue(run.phone.waitFor { ShadowToast.getTextOfLatestToast() != null })
        // This screen's failure toast differs from the main screen's "Failed to load news.".
        assertEquals("Failed to load. Please check your internet connection", ShadowToast.getTextOfLatestToast())

        // Back online: a drag at the bottom asks for the page that failed, and only for it.
        run.stub = StationStub().start()
        run.dragAtBottom(list)
        assertTrue(run.phone.waitFor { list.adapter!!.itemCount == 14 })
        run.phone.waitFor(1) { false }
        // AppData.page is shared with the main list, so it also counts the pages this screen
        // loads.
        assertEquals(2, AppData.page)
        run.scrollToBottom(list)
        // The empty third page then sets the shared page to 0.
        assertTrue(run.phone.waitFor { AppData.page == 0 })

        // Row 13 is the last of the fourteen posts, the one page two appended.
        run.row(list, 13).performClick()
        run.phone.idle()
        val article = main.screen("NEWS_FRAGMENT")
        assertEquals("Concurs de fotografie despre natura Moldovei", article.findViewById<TextView>(R.id.newsTitleTextView).text.toString())
        run.stub.stop()
    }

    @Test
    fun showListsPutAHeaderBeforeEachShowAndOpenTheShowPage() {
        val run = AppRun()
        val main = run.launch().get()
        fun open(label: String): RecyclerView {
            val list = run.openFromMenu(main, label, "SHOWS_LIST_FRAGMENT").findViewById<RecyclerView>(R.id.showsListRecycleView)
            run.phone.waitFor(1) { false }
            return list
        }
        val shows = open("EMISIUNI")
        // Twelve shows in six categories, as SplashScreenTest preloads them, plus one header per
        // category give 12 + 6 = 18 rows.
        assertEquals(18, shows.adapter!!.itemCount)
        // A header row is read through showHeaderTextView and a show row through articleTitle. The
        // first four rows are the first category's header, its two posts and then the next header.
        assertEquals(listOf("Între DA și NU", "Între DA și NU: transportul public electric", "Între DA și NU: ambalajele returnabile", "EcoFamily"),
            (0..3).map { run.row(shows, it).let { row -> row.findViewById<TextView>(R.id.showHeaderTextView) ?: row.findViewById(R.id.articleTitle) }.text.toString() })
        // Row 21 of the RUBRICI ECO FM list is the header of its last category.
        assertEquals("Tainele biodiversității", run.row(open("RUBRICI ECO FM"), 21).findViewById<TextView>(R.id.showHeaderTextView).text.toString())

        // The Făleşti post takes its picture from its category's description, fetched once.
        val local = open("EMISIUNI LOCALE")
        // Row 1 is the first post under the first local header.
        val falesti = (local.adapter as ShowsListAdapter).showsList[1]
        // This post's thumbnail is set only later, from its category's description.
        assertTrue(run.phone.waitFor { falesti.thumbnail.endsWith("ecofm-falesti-logo.png") })
        var refreshes = 0
        // From here on, this counts the refreshes of the whole list.
        local.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { refreshes++ }
        })
        run.phone.waitFor(2) { false }
        // Over two more seconds at most one refresh may come, so the description is not fetched
        // and applied again and again.
        assertTrue("refreshed $refreshes times", refreshes <= 1)

        run.row(local, 1).performClick()
        run.phone.idle()
        val page = main.screen("SHOWS_FRAGMENT")
        assertEquals("Radio EcoFM Făleşti: piața agricolă", page.findViewById<TextView>(R.id.showTitleTextview).text.toString())
        run.stub.stop()
    }

    @Test
    fun mediaCampaignsPageUntilAnEmptyPageAndOpenThePost() {
        val run = AppRun()
        val main = run.launch().get()
        // The screen is first opened and left before its answer comes. The open below must then
        // still load and page as usual.
        leaveBeforeTheAnswer(run, main, "CAMPANII MEDIA", "MEDIA_CAMPAIGNS_FRAGMENT")
        val screen = run.openFromMenu(main, "CAMPANII MEDIA", "MEDIA_CAMPAIGNS_FRAGMENT")
        val list = screen.findViewById<RecyclerView>(R.id.mediaCampaignsRecyclerView)
        assertTrue(run.phone.waitFor { list.childCount > 0 })
        assertEquals(10, list.adapter!!.itemCount)
        // Each campaign row spans the full width of the list.
        assertEquals(list.width, list.getChildAt(0).width)
        run.scrollToBottom(list)
        // Page two adds two campaigns, 10 + 2 = 12. The empty third page sets this fragment's own
        // page counter to 0, not AppData.page.
        assertTrue(run.phone.waitFor { list.adapter!!.itemCount == 12 })
        run.scrollToBottom(list)
        val fragment = main.supportFragmentManager.findFragmentByTag("MEDIA_CAMPAIGNS_FRAGMENT") as MediaCampaignsFragment
        assertTrue(run.phone.waitFor { fragment.page == 0 })
        run.scrollToBottom(list)
        run.phone.waitFor(1) { false }
        // A scroll after the end asks for nothing, so the page and the count stay as they were.
        assertEquals(0, fragment.page)
        assertEquals(12, list.adapter!!.itemCount)

        // Row 11 is the last campaign, and it opens in the same article screen that news uses.
        run.row(list, 11).performClick()
        run.phone.idle()
        val article = main.screen("NEWS_FRAGMENT")
        assertEquals("Campania „Aer curat”", article.findViewById<TextView>(R.id.newsTitleTextView).text.toString())
        run.stub.stop()
    }

    @Test
    fun aboutShowsThePostUpToItsImagesOrToastsWhenItCannotLoad() {
        val run = AppRun()
        val main = run.launch().get()
        leaveBeforeTheAnswer(run, main, "DESPRE APLICAȚIE", "ABOUT_FRAGMENT")
        val about = run.openFromMenu(main, "DESPRE APLICAȚIE", "ABOUT_FRAGMENT")
        val web = shadowOf(about.findViewById<WebView>(R.id.aboutAppWebView))
        assertTrue(run.phone.waitFor { web.lastLoadData != null })
        assertEquals("Despre aplicație", about.findViewById<TextView>(R.id.aboutTitleTextView).text.toString())
        // The post's title goes to its own TextView, and the WebView gets the post's body as HTML.
        assertEquals("<p>Aplicația Eco FM vă aduce radioul în direct, știrile și emisiunile postului.</p>\n" +
            "<p>Ascultați Eco FM oriunde vă aflați.</p>\n", web.lastLoadData.data)

        // The about screen is closed and the stub is stopped, so the second open fails and shows
        // its toast.
        main.onBackPressed()
        run.phone.idle()
        run.stub.stop()
        run.openFromMenu(main, "DESPRE APLICAȚIE", "ABOUT_FRAGMENT")
        assertTrue(run.phone.waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Failed to load page!", ShadowToast.getTextOfLatestToast())
    }

    /** Opens the screen and leaves it on a slow network, before its answer comes. */
    private fun leaveBeforeTheAnswer(run: AppRun, main: MainActivity, label: String, tag: String) {
        // Answers are held until slow.countDown(), which comes only after the screen has been
        // closed.
        val slow = run.stub.holdAnswers()
        run.openFromMenu(main, label, tag)
        run.back(main, tag)
        slow.countDown()
        // One second for the released answer to reach the app.
        run.phone.waitFor(1) { false }
    }

    @Test
    fun closeStopsTheRadioAndFinishesTheTaskAlsoAfterTheScreensWereRebuilt() {
        val run = AppRun()
        val screen = run.launch()
        run.phone.idle()
        // No preference is set, so launching starts the stream on its own.
        assertTrue(run.phone.radio.isPlaying())
        // Turning the phone rebuilds the main screen with the menu and the show list open on it.
        run.openFromMenu(screen.get(), "EMISIUNI", "SHOWS_LIST_FRAGMENT")
        // recreate rebuilds the activity, and the fragments come back from saved state. The
        // restored show list must have all 18 rows again.
        val main = screen.recreate().get()
        run.phone.idle()
        assertEquals(18, main.screen("SHOWS_LIST_FRAGMENT").findViewById<RecyclerView>(R.id.showsListRecycleView).adapter!!.itemCount)
        run.back(main, "SHOWS_LIST_FRAGMENT")
        val rows = main.screen("OPTIONS_FRAGMENT").findViewById<RecyclerView>(R.id.optionsRecyclerView)
        // Row 7 is ÎNCHIDE APLICAȚIA, the last of the eight menu rows.
        run.row(rows, 7).performClick()
        run.phone.idle()
        // Closing stops the stream, unbinds the activity from the service and finishes it, even
        // after the rebuild.
        assertFalse(run.phone.radio.isPlaying())
        assertFalse(main.mIsBound)
        assertTrue(main.isFinishing)
        run.stub.stop()
    }
}
