/*
 * Runs the radio app's main screen: a play button that drives RadioService, a now-playing panel
 * polled every five seconds, a snapping shows carousel that advances itself, and a news list that
 * loads further pages on scroll. Every request goes through NetworkManager.run with a success and
 * a failure callback, and NewsParser turns responses into Post lists. The lists are handed to
 * their adapters by reference, so appending and notifying is enough to refresh a view. In onCreate
 * the adapters must be set up before the views and the fetches, because those use the
 * RecyclerViews and adapters assigned there. The carousel and the song poll share one Handler and
 * keep reposting until onDestroy clears it.
 */
package com.brateto.ecofm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.NewsAdapter
import com.zalrelin.ecofm.ShowAdapter
import com.zalrelin.ecofm.ShowsFragment
import com.zalrelin.ecofm.autoplay
import com.zalrelin.ecofm.playInBackground
import com.zalrelin.ecofm.extensions.presentToast
import com.zalrelin.ecofm.networkManager.NetworkManager
import com.zalrelin.ecofm.networkManager.NewsParser
import com.zalrelin.ecofm.networkManager.Post
import com.zalrelin.ecofm.networkManager.RadioImageParser
import com.zalrelin.ecofm.services.RadioService
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_main.*
import org.jsoup.Jsoup
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in setUpAdapters; the news callbacks notify it, so it must exist before fetchData
     * runs.
     */
    private lateinit var newsAdapter: NewsAdapter
    private lateinit var showAdapter: ShowAdapter
    private lateinit var newsLayoutManager: RecyclerView.LayoutManager
    private lateinit var showsLayoutManager: RecyclerView.LayoutManager
    /**
     * The news list, captured inside newsRV.apply so setupViews can attach the paging scroll
     * listener.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var showsRecyclerView: RecyclerView

    /**
     * The same instance is given to newsAdapter.newsList, so addAll followed by
     * notifyDataSetChanged shows new posts without reassigning.
     */
    private var newsList = ArrayList<Post>()
    /**
     * Shared with showAdapter and read by autoScroll to find the last index to wrap from.
     */
    var showsList = ArrayList<Post>()
    /**
     * Filled by the chained local-show fetches; nothing in this screen reads it.
     */
    var localShowsList = ArrayList<Post>()
    var rubriciList = ArrayList<Post>()

    val networkManager = NetworkManager()
    val newsParser = NewsParser()

    /**
     * The page number is appended at the end, so page 2 requests "...&page=2".
     */
    private val newsLink = "http://radio.example/api/get_category_posts/?dev=1&slug=stiri&page="
    private val songNameLink = "http://radio.example/NowOnAir.txt"
    private val djNameLink = "http://radio.example/wp-json/current/on-air"

    /**
     * Raw now-playing text from the last poll; the artwork search runs only when this changes.
     */
    var lastSongName = ""

    /**
     * Set from the stored preference in onCreate and cleared by handleAutoPlay, so autoplay fires
     * once per screen instance.
     */
    var isAutoPlay = false
    /**
     * Mirrors the play button icon and decides whether a tap starts or stops the service.
     */
    var isPlaying = false

    private var canAutoScroll = true
    /**
     * Starts at -1 so the first tick lands on item 0.
     */
    private var currentScrollPosition = -1

    // Cycles the shows carousel every five seconds, wrapping back to the first item
    private val autoScroll = object : Runnable {
        override fun run() {
            if(canAutoScroll) {
                // With three shows the positions run 0, 1, 2, 0, 1 and so on.
                if(currentScrollPosition == showsList.size - 1){
                    currentScrollPosition = 0
                }
                else {
                    currentScrollPosition += 1
                }
                showsRecyclerView.smoothScrollToPosition(currentScrollPosition)
            }
            // Reposted even when canAutoScroll is false, so the loop only ends when onDestroy
            // clears the handler.
            handler.postDelayed(this, 5000L)
        }
    }
    /**
     * Set on the first failed song poll and never reset.
     */
    var didShowSongUpdateError = false
    /**
     * Missing keys read as true, so autoplay and background play stay on until the user turns them
     * off.
     */
    fun getSharedPreference(name : String) : Boolean {
        return getSharedPreferences("ECO_FM_PREFS", Context.MODE_PRIVATE).getBoolean(name, true)
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following getSharedPreference already sees the value.
     */
    fun setSharedPreference(name : String, value : Boolean) {
        val settings = getSharedPreferences("ECO_FM_PREFS", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean(name, value)
        editor.apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_main)
        setUpAdapters()
        setupViews()
        fetchData()
        // Calling run directly does the first poll now; the runnable then reschedules itself.
        updateSongRunnable.run()

        // Only records the wish; playback starts in handleAutoPlay once onStart's binding
        // connects.
        if (getSharedPreference(autoplay)) {
            isAutoPlay = true
        }
        // A menu that Android restored with this screen closes the app through this screen too.
        (supportFragmentManager.findFragmentByTag("OPTIONS_FRAGMENT") as? OptionsFragment)?.onCloseApp = { stopRadioService() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The carousel and the song poll repost themselves; they end with the screen.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The four loads run independently, and their results can arrive in any order.
     */
    private fun fetchData() {
        fetchShows()
        fetchNews()
        fetchLocalShows()
        fetchRubrici()
    }

    /**
     * Each slug is requested inside the success callback of the one before, so the requests run
     * one after another and any failure silently ends the rest. With up to 2 posts for each of the
     * eight slugs, the list holds at most 16 posts.
     */
    private fun fetchRubrici() {
        val rubrici = listOf(
                "atidudini-si-actiuni",
                "calatorie-in-timp",
                "chiropteromania",
                "cronicile-cunoasterii",
                "in-pas-cu-sanatatea-cu-jane-doe",
                "pasarile-culorile-naturii",
                "picatura-de-roua",
                "tainele-biodiversitatii"
        )

        val rubriciLink = "http://radio.example/api/get_category_posts/?dev=1&slug="

        // For the first slug the URL ends in "slug=atidudini-si-actiuni&page=1&count=2".
        networkManager.run("$rubriciLink${rubrici[0]}&page=1&count=2", { response ->
            val posts = newsParser.parseNews(response)
            rubriciList.addAll(posts)

            networkManager.run("$rubriciLink${rubrici[1]}&page=1&count=2", { response ->
                val posts = newsParser.parseNews(response)
                rubriciList.addAll(posts)

                networkManager.run("$rubriciLink${rubrici[2]}&page=1&count=2", { response ->
                    val posts = newsParser.parseNews(response)
                    rubriciList.addAll(posts)

                    networkManager.run("$rubriciLink${rubrici[3]}&page=1&count=2", { response ->
                        val posts = newsParser.parseNews(response)
                        rubriciList.addAll(posts)

                        networkManager.run("$rubriciLink${rubrici[4]}&page=1&count=2", { response ->
                            val posts = newsParser.parseNews(response)
                            rubriciList.addAll(posts)

                            networkManager.run("$rubriciLink${rubrici[5]}&page=1&count=2", { response ->
                                val posts = newsParser.parseNews(response)
                                rubriciList.addAll(posts)

                                networkManager.run("$rubriciLink${rubrici[6]}&page=1&count=2", { response ->
                                    val posts = newsParser.parseNews(response)
                                    rubriciList.addAll(posts)

                                    networkManager.run("$rubriciLink${rubrici[7]}&page=1&count=2", { response ->
                                        val posts = newsParser.parseNews(response)
                                        rubriciList.addAll(posts)
                                    }, { })

                                }, { })

                            }, { })

                        }, { })

                    }, { })

                }, { })

            }, { })

        }, { })
    }

    /**
     * Same chaining for two slugs, up to 4 posts; the second request is sent only if the first
     * succeeds.
     */
    private fun fetchLocalShows() {
        val localShows = listOf(
            "ecofm-falesti",
        "ecofm-anenii-noi"
        )

        val localShowsLink = "http://radio.example/api/get_category_posts/?dev=1&slug="

        networkManager.run("$localShowsLink${localShows[0]}&page=1&count=2", { response ->
            val posts = newsParser.parseNews(response)
            localShowsList.addAll(posts)

            networkManager.run("$localShowsLink${localShows[1]}&page=1&count=2", { response ->
                val posts = newsParser.parseNews(response)
                localShowsList.addAll(posts)
            }, { })

        }, { })


    }

    /**
     * Reads the shared page field; isLoadingNews stays true until the response or failure is
     * handled, which keeps the scroll listener from asking twice.
     */
    private fun fetchNews() {
        isLoadingNews = true
        networkManager.run(newsLink + page.toString(), { response ->
            val posts = newsParser.parseNews(response)
            // page 0 marks that there are no more news to load
            if (posts.isEmpty()) {
                page = 0
            }
            // The list is changed on the UI thread, where the news list reads it.
            runOnUiThread {
                newsList.addAll(posts)
                isLoadingNews = false
                newsAdapter.notifyDataSetChanged()
            }
        }, {
            // A later page that failed is asked for again by the next scroll.
            runOnUiThread {
                // Page 1 is never lowered; a failed page 3 drops back to 2, so the next bottom
                // scroll requests 3 again.
                if (page > 1) page -= 1
                isLoadingNews = false
            }
            presentToast("Failed to load news.")
        })
    }

    /**
     * Each tick sends two independent requests, one for the DJ name and one for the song text, and
     * schedules the next tick without waiting for either.
     */
    private val updateSongRunnable = object : Runnable {
        override fun run() {
            networkManager.run(djNameLink, { response ->
                val doc = Jsoup.parse(response.removePrefix("\"").removeSuffix("\""))
                val djText = doc.text()
                // Keeps the text before the first literal "<\/span>"; if the marker is absent, the
                // whole text is shown.
                runOnUiThread { findViewById<TextView>(R.id.djNameTextView).text = djText.split("<\\/span>").first() }
            }, { })

            networkManager.run(songNameLink, { response ->
                runOnUiThread {
                    // "Artist - Title" gives "Artist " and " Title", untrimmed. With no dash both
                    // fields show the whole text, and with several dashes the middle parts are
                    // dropped.
                    findViewById<TextView>(R.id.artistNameTextView).text = response.split("-").first()
                    findViewById<TextView>(R.id.songNameTextView).text = response.split("-").last()
                    if (response != lastSongName) {
                        lastSongName = response
                        // Called only on a change, so polling the same song every five seconds
                        // does not repeat the artwork search.
                        fetchRadioImage(response)
                    }
                }
            }, {
                if (!didShowSongUpdateError) {
                    didShowSongUpdateError = true
                }
            })
            handler.postDelayed(this, 5000L)
        }
    }

    /**
     * Builds both lists and assigns recyclerView and showsRecyclerView, which setupViews and
     * autoScroll depend on. It then starts the carousel timer.
     */
    private fun setUpAdapters() {
        newsAdapter = NewsAdapter { newsItem -> showNewsFragment(newsItem) }
        newsLayoutManager = LinearLayoutManager(this)
        newsRV.apply {
            layoutManager = newsLayoutManager
            adapter = newsAdapter
            recyclerView = this
            setHasFixedSize(true)
        }
        // Shares the activity's list instance with the adapter instead of copying it.
        newsAdapter.newsList = newsList

        showAdapter = ShowAdapter { showsItem -> showShowsFragment(showsItem) }
        showsLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        showsRV.apply {
            layoutManager = showsLayoutManager
            adapter = showAdapter
            showsRecyclerView = this
            setHasFixedSize(true)
        }
        showAdapter.showList = showsList

        // Makes the horizontal list settle on one whole item, matching autoScroll's one-step
        // moves.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(showsRecyclerView)
        autoScroll.run()
    }

    private fun setupViews() {
        // The icon and isPlaying switch right away, without waiting for the service to confirm.
        play_button.setOnClickListener {
            if (isPlaying) {
                stopRadioService()
                play_button.setImageResource(R.drawable.play_icon)
                isPlaying = false
            } else {
                startRadioService()
                play_button.setImageResource(R.drawable.pause_icon)
                isPlaying = true
            }
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // canScrollVertically(1) is false once the list cannot move further down, which
                // means the bottom has been reached.
                if (!recyclerView.canScrollVertically(1)) {
                    // A page of 0 means the last fetch came back empty, so no further pages are
                    // requested; nor is one while a page is still loading.
                    if (page == 0 || isLoadingNews) return
                    // Incremented before fetchNews because fetchNews reads page to build the URL.
                    page += 1
                    fetchNews()
                }
            }
        })

        toolbarLeftButton.setOnClickListener {
            showOptionsFragment()
        }
    }

    /**
     * Set when the binding connects; mIsBound guards unbindService, which throws if the connection
     * is not bound.
     */
    var mService: RadioService? = null
    var mIsBound = false

    private fun showOptionsFragment() {
        // Closing the app from the menu stops the stream, as the restored menu in onCreate does.
        val optionsFragment = OptionsFragment.newInstance { stopRadioService() }

        showFragment(optionsFragment, "OPTIONS_FRAGMENT")
    }

    /**
     * Starting the service keeps it alive apart from the binding; binding then provides mService
     * and triggers the play-state sync.
     */
    private fun startRadioService() {
        val startServiceIntent = Intent(this, RadioService::class.java)
        startService(startServiceIntent)
        bindService()
    }

    private fun stopRadioService() {
        val stopServiceIntent = Intent(this, RadioService::class.java)
        stopService(stopServiceIntent)

        if (mIsBound) {
            unbindService(serviceConnection)
            mIsBound = false
        }
    }

    private fun bindService() {
        val serviceBindIntent = Intent(this, RadioService::class.java)
        bindService(serviceBindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Adds the fragment over frameLayout instead of replacing it and puts it on the back stack, so
     * Back removes it with the pop animations. The four animations are enter, exit, pop enter and
     * pop exit.
     */
    fun showFragment(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction
                .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_right,
                        R.anim.enter_from_right,
                        R.anim.exit_to_right
                )
                .addToBackStack(null)

        transaction.add(R.id.frameLayout, fragment, tag).commit()
    }

    /**
     * Created during construction on the main thread, so its callbacks run on the main Looper and
     * can touch views.
     */
    var handler = Handler()
    /**
     * The next news page to request; 0 means an empty page came back and paging has stopped.
     */
    private var page = 1
    private var isLoadingNews = false

    fun showNewsFragment(newsItem: Post) {
        val newsFragment = NewsFragment.newInstance(newsItem)
        showFragment(newsFragment, "NEWS_FRAGMENT")
    }

    private fun showShowsFragment(showsItem: Post) {
        val showsFragment = ShowsFragment.newInstance(showsItem)
        showFragment(showsFragment, "SHOWS_FRAGMENT")
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            val binder = iBinder as RadioService.MyBinder
            mService = binder.getService()
            mIsBound = true

            // Syncs the button when the service is already playing from an earlier visit.
            if (mService!!.isPlaying()) {
                play_button.setImageResource(R.drawable.pause_icon)
                isPlaying = true
            }
            handleAutoPlay()
        }

        // Runs on every connection, but isAutoPlay is cleared at the end, so only the first
        // connection can start playback.
        fun handleAutoPlay() {
            if (isAutoPlay && !mService!!.isPlaying()) {
                startRadioService()
                play_button.setImageResource(R.drawable.pause_icon)
                isPlaying = true
            }
            isAutoPlay = false
        }

        // Android calls this only when the service goes away unexpectedly; mService keeps its old
        // reference.
        override fun onServiceDisconnected(name: ComponentName) {
            mIsBound = false
        }
    }

    /**
     * Strips the "ACUM IN DIRECT: " prefix, trims the rest and URL-encodes it, so "ACUM IN DIRECT:
     * A - B" becomes "A+-+B". It then asks the iTunes search for one music result, and an empty
     * image URL leaves the current artwork unchanged.
     */
    fun fetchRadioImage(song: String) {
        val radioImageParser = RadioImageParser()

        networkManager.run(
            "https://itunes.apple.com/search?term=" +
                    URLEncoder.encode(song.replace("ACUM IN DIRECT: ", "").trim(), "UTF-8") +
                    "&media=music" + "&limit=1",
            { response ->

                val imageUrl = radioImageParser.parseRadioImage(response)

                if (imageUrl.isNotEmpty()) {

                    runOnUiThread {
                        val image = findViewById<ImageView>(R.id.radioImageView)
                        Picasso.get().load(imageUrl).into(image)
                    }
                }
            }, { })
    }

    /**
     * Binds each time the screen becomes visible, so the button state and autoplay are settled
     * against the running service.
     */
    override fun onStart() {
        super.onStart()
        bindService()
    }

    /**
     * Always releases the binding. Unless background play is enabled, which it is by default, it
     * also stops the stream and resets the button.
     */
    override fun onStop() {
        super.onStop()
        if (mIsBound) {
            unbindService(serviceConnection)
            mIsBound = false
        }

        if (!getSharedPreference(playInBackground)) {
            stopRadioService()
            isPlaying = false
            play_button.setImageResource(R.drawable.play_icon)
        }
    }

    /**
     * Chains six show slugs the way fetchRubrici does, so at most 12 posts appear in the carousel,
     * and a failure ends the remaining requests.
     */
    private fun fetchShows() {
        val shows = listOf(
            "intre-da-si-nu",
            "ecofamily",
            "politosfera",
            "la-inaltime-cu-calm",
            "calatorii-cu-gust",
            "aprinde-becul-cu-john-doe"
        )

        val showsLink =
            "http://radio.example/api/get_category_posts/?dev=1&slug="

        // Same chaining as the rubrici fetch, with up to 2 posts for each of the six slugs. Each
        // response goes into the carousel's list on the UI thread, where the carousel reads it.
        networkManager.run("$showsLink${shows[0]}&page=1&count=2", { response ->
            val posts = newsParser.parseNews(response)
            runOnUiThread { showsList.addAll(posts); showAdapter.notifyDataSetChanged() }

            networkManager.run("$showsLink${shows[1]}&page=1&count=2", { response ->
                val posts = newsParser.parseNews(response)
                runOnUiThread { showsList.addAll(posts); showAdapter.notifyDataSetChanged() }

                    networkManager.run("$showsLink${shows[2]}&page=1&count=2", { response ->
                    val posts = newsParser.parseNews(response)
                    runOnUiThread { showsList.addAll(posts); showAdapter.notifyDataSetChanged() }

                    networkManager.run("$showsLink${shows[3]}&page=1&count=2", { response ->
                        val posts = newsParser.parseNews(response)
                        runOnUiThread { showsList.addAll(posts); showAdapter.notifyDataSetChanged() }

                        networkManager.run("$showsLink${shows[4]}&page=1&count=2", { response ->
                            val posts = newsParser.parseNews(response)
                            runOnUiThread { showsList.addAll(posts); showAdapter.notifyDataSetChanged() }

                            networkManager.run("$showsLink${shows[5]}&page=1&count=2", { response ->
                                val posts = newsParser.parseNews(response)
                                runOnUiThread { showsList.addAll(posts); showAdapter.notifyDataSetChanged() }
                            }, { })

                        }, { })

                    }, { })

                }, { })
            }, { })
        }, { })
    }
}
