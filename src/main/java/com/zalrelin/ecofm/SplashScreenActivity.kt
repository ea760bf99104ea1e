/*
 * Preloads the app's content while the splash layout is on screen, then opens the main screen.
 * `onCreate` starts a strict chain: news first, then six show slugs, eight rubrici slugs and three
 * local-show slugs. Each request is started only from the success callback of the one before it,
 * so requests never overlap and the lists fill in slug order. Every parsed response is appended to
 * a list held by `AppData`. Only the success of the last local-show request calls
 * `goToMainActivity`, so any single failure leaves the user on the splash with a toast.
 */
package com.zalrelin.ecofm

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrelin.ecofm.extensions.presentToast
import com.zalrelin.ecofm.networkManager.AppData
import com.zalrelin.ecofm.networkManager.NetworkManager
import com.zalrelin.ecofm.networkManager.NewsParser

class SplashScreenActivity : AppCompatActivity() {
    /**
     * Every request in the chain goes through this one instance, each call passing a URL, a
     * success callback that receives the response and a failure callback.
     */
    val networkManager = NetworkManager()
    /**
     * One parser serves news, shows, rubrici and local shows, since all four stages read the same
     * `get_category_posts` endpoint.
     */
    private val newsParser = NewsParser()

    // A failed request after the news: the preload stops there and says so.
    private val failed = { presentToast("Failed to load. Please check your internet connection") }

    /**
     * The layout is set before `fetchNews` so the splash is visible for the whole chain;
     * `fetchNews` is the only entry point into the preload.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        fetchNews()
    }

    /**
     * `finish` removes the splash from the back stack, so pressing back on the main screen does
     * not return here or rerun the preload.
     */
    private fun goToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    // Loads news, then shows, rubrici and local shows one after another before opening the main screen.
    private fun fetchNews() {
        // Unlike the later stages, this link passes no count, so the number of news posts is left
        // to the server.
        val newsLink = "http://ecofm.example/api/get_category_posts/?dev=1&slug=stiri&page=1"
        networkManager.run(
            newsLink,
            { response ->
                val posts = newsParser.parseNews(response)
                // The `AppData` lists are only appended to, never cleared here, so a second run of
                // the preload in the same process adds its posts after the earlier ones.
                AppData.newsList.addAll(posts)
                // Shows are requested only after the news posts are parsed and stored, which keeps
                // news ahead of every other stage.
                fetchShows()
            },
            {
                // The news failure has a message of its own. Nothing later in the chain runs, and
                // the main screen is not opened.
                presentToast("Failed to load news. Please check your internet connection")
            }
        )
    }

    private fun fetchShows() {
        // The order of this list is the order of requests and of posts in `showsList`. The nested
        // calls below use indexes 0 to 5 by hand, so adding a slug here also needs another nested
        // call.
        val shows: List<String> = listOf(
            "intre-da-si-nu",
            "ecofamily",
            "politosfera",
            "la-inaltime-cu-calm",
            "calatorii-cu-gust",
            "aprinde-becul-cu-jane-doe",
        )

        // The base link ends in `slug=`, so each request is base plus slug plus `&page=1&count=2`.
        // For example, `shows[0]` gives `...slug=intre-da-si-nu&page=1&count=2`, asking for two
        // posts per slug, or twelve across the six.
        val showsLink = "http://ecofm.example/api/get_category_posts/?dev=1&slug="
        networkManager.run(
            showsLink + shows[0] + "&page=1&count=2",
            { response ->
                val posts = newsParser.parseNews(response)
                // Posts from each slug are appended as a block, so `showsList` holds the first
                // slug's posts first, then the second's, and so on.
                AppData.showsList.addAll(posts)
                // Each failure ends the chain with a message: later slugs are not fetched, and the
                // splash stays open.
                networkManager.run(showsLink + shows[1] + "&page=1&count=2",
                    { response ->
                        val posts = newsParser.parseNews(response)
                        AppData.showsList.addAll(posts)
                        networkManager.run(showsLink + shows[2] + "&page=1&count=2",
                            { response ->
                                val posts = newsParser.parseNews(response)
                                AppData.showsList.addAll(posts)
                                networkManager.run(showsLink + shows[3] + "&page=1&count=2",
                                    { response ->
                                        val posts = newsParser.parseNews(response)
                                        AppData.showsList.addAll(posts)
                                        networkManager.run(showsLink + shows[4] + "&page=1&count=2",
                                            { response ->
                                                val posts = newsParser.parseNews(response)
                                                AppData.showsList.addAll(posts)
                                                networkManager.run(showsLink + shows[5] + "&page=1&count=2",
                                                    { response ->
                                                        val posts = newsParser.parseNews(response)
                                                        AppData.showsList.addAll(posts)
                                                        // Rubrici start only after the sixth show request
                                                        // succeeds; the stages never run in parallel.
                                                        fetchRubrici()
                                                    },
                                                    failed
                                                )
                                            },
                                            failed
                                        )
                                    },
                                    failed
                                )
                            },
                            failed
                        )
                    },
                    failed
                )
            },
            failed
        )
    }

    private fun fetchRubrici() {
        // The nested calls below index this list from 0 to 7 by hand. The list must keep at least
        // eight entries, or the deepest call throws `IndexOutOfBoundsException`, and any entry
        // past 7 is never fetched.
        val rubrici = listOf(
                "atidudini-si-actiuni",
                "calatorie-in-timp",
                "chiropteromania",
                "cronicile-cunoasterii",
                "in-pas-cu-sanatatea-cu-mary-roe",
                "pasarile-culorile-naturii",
                "picatura-de-roua",
                "tainele-biodiversitatii"
        )

        // Same endpoint and suffix as the shows, so a rubric request differs from a show request
        // only in its slug.
        val rubriciLink = "http://ecofm.example/api/get_category_posts/?dev=1&slug="
        networkManager.run(
            rubriciLink + rubrici[0] + "&page=1&count=2",
            { response ->
                val posts = newsParser.parseNews(response)
                // Each success appends to `rubriciList` and only then starts the next slug, so a
                // failure partway leaves the earlier slugs' posts in the list.
                AppData.rubriciList.addAll(posts)
                networkManager.run(rubriciLink + rubrici[1] + "&page=1&count=2",
                    { response ->
                        val posts = newsParser.parseNews(response)
                        AppData.rubriciList.addAll(posts)
                        networkManager.run(rubriciLink + rubrici[2] + "&page=1&count=2",
                            { response ->
                                val posts = newsParser.parseNews(response)
                                AppData.rubriciList.addAll(posts)
                                networkManager.run(rubriciLink + rubrici[3] + "&page=1&count=2",
                                    { response ->
                                        val posts = newsParser.parseNews(response)
                                        AppData.rubriciList.addAll(posts)
                                        networkManager.run(rubriciLink + rubrici[4] + "&page=1&count=2",
                                            { response ->
                                                val posts = newsParser.parseNews(response)
                                                AppData.rubriciList.addAll(posts)
                                                networkManager.run(rubriciLink + rubrici[5] + "&page=1&count=2",
                                                    { response ->
                                                        val posts = newsParser.parseNews(response)
                                                        AppData.rubriciList.addAll(posts)
                                                        networkManager.run(rubriciLink + rubrici[6] + "&page=1&count=2",
                                                            { response ->
                                                                val posts = newsParser.parseNews(response)
                                                                AppData.rubriciList.addAll(posts)
                                                                networkManager.run(rubriciLink + rubrici[7] + "&page=1&count=2",
                                                                    { response ->
                                                                        val posts = newsParser.parseNews(response)
                                                                        AppData.rubriciList.addAll(posts)
                                                                        // Local shows begin only after all eight rubrici
                                                                        // have loaded.
                                                                        fetchLocalShows()
                                                                    },
                                                                    failed
                                                                )
                                                            },
                                                            failed
                                                        )
                                                    },
                                                    failed
                                                )
                                            },
                                            failed
                                        )
                                    },
                                    failed
                                )
                            },
                            failed
                        )
                    },
                    failed
                )
            },
            failed
        )
    }

    private fun fetchLocalShows() {
        // Three slugs, fetched in this order with indexes 0 to 2 in the nested calls below.
        val localShows = listOf(
            "ecofm-falesti",
            "ecofm-anenii-noi",
            "ecofm-ungheni"
        )

        val localShowsLink = "http://ecofm.example/api/get_category_posts/?dev=1&slug="
        networkManager.run(
            localShowsLink + localShows[0] + "&page=1&count=2",
            { response ->
                val posts = newsParser.parseNews(response)
                // Posts go to `localShowsList`, kept apart from `showsList` even though both come
                // from the same endpoint and parser.
                AppData.localShowsList.addAll(posts)
                networkManager.run(localShowsLink + localShows[1] + "&page=1&count=2",
                    { response ->
                        val posts = newsParser.parseNews(response)
                        AppData.localShowsList.addAll(posts)
                        networkManager.run(localShowsLink + localShows[2] + "&page=1&count=2",
                            { response ->
                                val posts = newsParser.parseNews(response)
                                AppData.localShowsList.addAll(posts)
                                // This is the only call that opens the main screen, reached only
                                // after the news and all seventeen slug requests have succeeded.
                                goToMainActivity()
                            },
                            failed
                        )
                    },
                    failed
                )
            },
            failed
        )
    }
}
