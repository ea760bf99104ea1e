/*
 * Tests the splash screen's preload. With the stub up, it fills AppData's four lists and starts
 * MainActivity. When the network is down from the first request, or drops after the first one, it
 * shows a toast and opens nothing. The news already loaded stays in AppData.
 */
package com.zalrelin.ecofm

import android.content.Intent
import com.zalrelin.ecofm.networkManager.AppData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StationStub

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    @Test
    fun preloadFillsAppDataThenOpensMain() {
        val run = AppRun()
        val phone = run.phone
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        var next: Intent? = null
        // Polls until the splash has started an activity and keeps that Intent for the checks
        // below.
        assertTrue(phone.waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null })
        run.stub.stop()

        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)
        assertEquals(10, AppData.newsList.size)
        // The slugs of the posts' last categories, in the order they first appear.
        fun slugs(list: List<com.zalrelin.ecofm.networkManager.Post>) = list.map { it.categories.last().slug }.distinct()
        assertEquals(12, AppData.showsList.size)
        // Twelve shows fall into these six categories, in this order.
        assertEquals(listOf("intre-da-si-nu", "ecofamily", "politosfera", "la-inaltime-cu-calm", "calatorii-cu-gust",
            "aprinde-becul-cu-jane-doe"), slugs(AppData.showsList))
        assertEquals(16, AppData.rubriciList.size)
        assertEquals("atidudini-si-actiuni", slugs(AppData.rubriciList).first())
        assertEquals("tainele-biodiversitatii", slugs(AppData.rubriciList).last())
        assertEquals(listOf("ecofm-falesti", "ecofm-anenii-noi", "ecofm-ungheni"), slugs(AppData.localShowsList))
    }

    @Test
    fun failedRequestToastsAndOpensNothing() {
        val run = AppRun()
        run.stub.stop()
        val phone = run.phone
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        assertTrue(phone.waitFor { ShadowToast.getTextOfLatestToast() != null })

        assertEquals("Failed to load news. Please check your internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(AppData.newsList.isEmpty())

        // The network drops after the news: a show's request fails.
        run.stub = StationStub().start()
        // stopAfter(1) lets one request answer and then stops the stub, so the news loads and the
        // request after it fails.
        run.stub.stopAfter(1)
        val again = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // Two toasts in this test: the first start's and this one's.
        assertTrue(phone.waitFor { ShadowToast.shownToastCount() == 2 })
        assertEquals("Failed to load. Please check your internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(again).nextStartedActivity)
        // The news from the answered request stays in AppData even though the preload as a whole
        // failed.
        assertEquals(10, AppData.newsList.size)
    }
}
