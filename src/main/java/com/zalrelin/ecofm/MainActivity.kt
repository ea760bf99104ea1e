/*
 * Runs the main screen: a paged news list, a horizontal carousel of shows, a play button driving
 * RadioService, and a poll of the on-air DJ and song. onCreate builds the lists and views, then
 * starts two self-reposting runnables on one Handler, which onDestroy clears. Playback state lives
 * in isPlaying and mIsBound; starting the radio starts and then binds the service, and stopping it
 * stops the service and unbinds only when bound. AppData.page drives news paging: the scroll
 * listener raises it, a failure lowers it and an empty page sets it to 0. A changed song text
 * triggers an iTunes search whose artwork Picasso loads.
 */
package com.zalrelin.ecofm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.IBinder

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.zalrelin.ecofm.extensions.presentToast
import com.zalrelin.ecofm.networkManager.AppData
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
    private lateinit var recyclerView: RecyclerView
    lateinit var newsAdapter: NewsAdapter
    private lateinit var newsLayoutManager: RecyclerView.LayoutManager

    private lateinit var showsRecyclerView: RecyclerView
    private lateinit var showAdapter: ShowAdapter
    private lateinit var showsLayoutManager: RecyclerView.LayoutManager

    /**
     * Assigned when the binding connects; the !! uses below sit in the connection callbacks, after
     * this is set.
     */
    var mService: RadioService?= null
    /**
     * Becomes true only once a connection is reported, so unbindService is never called for a bind
     * that has not connected yet.
     */
    var mIsBound = false
    var isPlaying = false
    /**
     * Read once by the first service connection and then cleared there, so later reconnects do not
     * start playback again.
     */
    var isAutoPlay = false
    var didShowSongUpdateError = false

    val networkManager = NetworkManager()
    val newsParser = NewsParser()

    /**
     * The URL ends in "page=" so the page number is appended directly: page 2 gives "...&page=2".
     */
    private val newsLink = "http://station.example/api/get_category_posts/?dev=1&slug=stiri&page="
    private val songNameLink = "http://station.example/NowOnAir.txt"
    private val djNameLink = "http://station.example/wp-json/current/on-air"

    /**
     * Created while the activity is constructed on the main thread, so both repeating runnables
     * post to the UI thread.
     */
    var handler: Handler = Handler()
    /**
     * The last song text seen; cover art is fetched only when a poll returns a different text.
     */
    var lastSongName = ""


    override fun onCreate(savedInstanceState: Bundle?)   {
        super.onCreate(savedInstanceState)

        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_main)

        // setContentView must come first because the synthetic views are looked up in that layout,
        // and setupViews needs recyclerView, which setUpAdapters assigns.
        setUpAdapters()
        setupViews()

        // Calling run directly does the first poll at once; the runnable then reschedules itself.
        updateSongRunnable.run()

        // getSharedPreference defaults to true, so autoplay stays on unless it has been stored as
        // false.
        if (getSharedPreference(autoplay)) {
            isAutoPlay = true
        }
        // A menu that Android restored with this screen closes the app through this screen too.
        (supportFragmentManager.findFragmentByTag("OPTIONS_FRAGMENT") as? OptionsFragment)?.onCloseApp = { stopRadioService() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The carousel and the on-air poll repost themselves; they end with the screen.
        handler.removeCallbacksAndMessages(null)
    }

    // Advances the shows carousel every 5 seconds, wrapping around at the end
    private val autoScroll: Runnable = object : Runnable {
        override fun run() {
            if (canAutoScroll) {
                // currentScrollPosition starts at -1, so the first run goes to 0; with three shows
                // the positions then go 0, 1, 2, 0, 1 and so on.
                if (currentScrollPosition == AppData.showsList.size - 1) {
                    currentScrollPosition = 0
                }
                else {
                    currentScrollPosition++
                }
                showsRecyclerView.smoothScrollToPosition(currentScrollPosition)
            }
            // The repost happens even when canAutoScroll is false, so the loop lasts until
            // onDestroy clears the handler.
            handler.postDelayed(this, 5000)
        }
    }

    private fun fetchNews() {
        // Set before the request so the scroll listener asks for no second page while this one
        // loads.
        isLoadingNews = true
        networkManager.run(newsLink + AppData.page, success =  {
            val list = newsParser.parseNews(it)

            // An empty page means there is no more news to load
            if (list.isEmpty()) {
                AppData.page = 0
            }

            // The list is changed on the UI thread, where the news list reads it.
            runOnUiThread {
                AppData.newsList.addAll(list)
                isLoadingNews = false
                newsAdapter.notifyDataSetChanged()
            }
        }, fail = {
            // The page that failed is asked for again by the next scroll.
            runOnUiThread {
                // For example, a scroll that raised the page to 3 and then failed leaves it at 2,
                // so the next scroll that reaches the bottom raises it to 3 again.
                AppData.page -= 1
                isLoadingNews = false
            }
            presentToast("Failed to load news.")
        })
    }

    private fun setUpAdapters() {

        newsAdapter = NewsAdapter() {
            showNewsFragment(it)
        }

        newsLayoutManager = LinearLayoutManager(this)
        recyclerView = newsRV.apply {
            layoutManager = newsLayoutManager
            adapter = newsAdapter
        }
        recyclerView.setHasFixedSize(true)

        // fetchNews adds to AppData.newsList and then notifies this adapter, which is given that
        // same list here.
        newsAdapter.newsList = AppData.newsList


        showAdapter = ShowAdapter() {
            showShowsFragment(it)
        }
        showAdapter.showList = AppData.showsList

        showsLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        showsRecyclerView = showsRV.apply {
            layoutManager = showsLayoutManager
            adapter = showAdapter
        }

        // Makes the carousel settle on a single show after each swipe or scroll.
        with (PagerSnapHelper()) {
            attachToRecyclerView(showsRecyclerView)
        }

        // Starts the carousel loop on the shared handler.
        autoScroll.run()
    }

    private var canAutoScroll = true
    private var currentScrollPosition = -1
    private var isLoadingNews = false

    fun showNewsFragment(post: Post) {
        val fragment = NewsFragment.newInstance(post)
        showFragment(fragment, "NEWS_FRAGMENT")
    }

    private fun showShowsFragment(post: Post) {
        val fragment = ShowsFragment.newInstance(post)
        showFragment(fragment, "SHOWS_FRAGMENT")
    }

    /**
     * add (not replace) leaves the main screen under the new fragment; the back stack entry lets
     * Back remove it. The four animations are enter, exit, pop-enter and pop-exit, in that order.
     */
    fun showFragment(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_right,
            R.anim.enter_from_right,
            R.anim.exit_to_right
        )
        transaction.addToBackStack(null)
        transaction.add(R.id.frameLayout, fragment, tag).commit()
    }

    private fun setupViews() {

        // isPlaying is also set by the service connection and by onStop, so a tap toggles from the
        // real playback state.
        play_button.setOnClickListener { _ ->
            if (isPlaying) {
                stopRadioService()
                play_button.setImageResource(R.drawable.play_icon)
                isPlaying = false
            }
            else {
                startRadioService()
                play_button.setImageResource(R.drawable.pause_icon)
                isPlaying = true
            }
        }

        // Loads the next news page when the list reaches its bottom
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false only when the list cannot move further down, so
                // this fires when a scroll starts or stops at the bottom.
                if (!recyclerView.canScrollVertically(1)) {
                    // Page 0 marks that the last fetch returned an empty page, so no further pages
                    // are requested; nor is one while a page is still loading.
                    if (AppData.page == 0 || isLoadingNews) {
                        return
                    }

                    // Raised before fetchNews so that the request asks for the next page.
                    AppData.page += 1
                    fetchNews()
                }
            }
        })

        toolbarLeftButton.setOnClickListener {
            showOptionsFragment()
        }
    }

    private fun showOptionsFragment() {
        val fragment = OptionsFragment.newInstance() {
            // The close-app action stops playback; onCreate attaches the same action to a restored
            // menu.
            stopRadioService()
        }
        showFragment(fragment, "OPTIONS_FRAGMENT")
    }

    private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName,
                                            iBinder: IBinder) {
                val myBinder = iBinder as RadioService.MyBinder
                mService = myBinder.getService()
                mIsBound = true

                // Playback may have gone on while this screen was away, so the button is synced to
                // the service on every connect.
                if (mService!!.isPlaying()) {
                    play_button.setImageResource(R.drawable.pause_icon)
                    isPlaying = true
                }
                handleAutoPlay()

            }

            override fun onServiceDisconnected(arg0: ComponentName) {
                mIsBound = false
            }

            fun handleAutoPlay() {
                // Starts only when autoplay is pending and nothing is playing yet; the flag is
                // cleared in either case.
                if (isAutoPlay && !(mService!!.isPlaying())) {
                    startRadioService()
                    play_button.setImageResource(R.drawable.pause_icon)
                    isPlaying = true
                }
                isAutoPlay = false
            }
        }

    private fun startRadioService() {
        val intent = Intent(this, RadioService::class.java)
        // startService keeps the service running apart from the binding; the bind then delivers it
        // to serviceConnection.
        startService(intent)
        bindService()
    }

    private fun stopRadioService() {
        val intent = Intent(this, RadioService::class.java)
        stopService(intent)
        // Unbinding a connection that is not bound throws IllegalArgumentException, hence the
        // guard.
        if (mIsBound) {
            unbindService(serviceConnection)
            mIsBound = false
        }
    }

    private fun bindService() {
        val serviceBindIntent = Intent(this, RadioService::class.java)
        // BIND_AUTO_CREATE creates the service if needed, so binding in onStart alone brings it up
        // without starting playback.
        bindService(serviceBindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    // Polls the current DJ and song every 5 seconds
    private val updateSongRunnable: Runnable = object : Runnable {
        override fun run() {
            // The response has its surrounding quotes removed, is parsed as HTML with Jsoup, and
            // only the text before the first literal "<\/span>" is shown; without that marker the
            // whole text is shown.
            networkManager.run(djNameLink, success = {
                val html = it.removePrefix("\"").removeSuffix("\"")
                val doc = Jsoup.parse(html)
                val name = doc.text()

                runOnUiThread { djNameTextView.text =  name.split("<\\/span>").first() }
            }, fail = {})

            networkManager.run(songNameLink, success =   {
                runOnUiThread {
                    // Splits on every hyphen with no trimming: "A - B - C" shows artist "A " and
                    // song " C"; text without a hyphen fills both fields.
                    artistNameTextView.text = it.split("-").first()
                    songNameTextView.text = it.split("-").last()

                    if (it != lastSongName) {
                        lastSongName = it
                        fetchRadioImage(it)
                    }
                }
            }, fail = {
                if (!didShowSongUpdateError) {
                    didShowSongUpdateError = true
                }
            })

            // Reposted right after the requests are sent, not when they finish, so polling
            // continues every 5 seconds whatever the responses are.
            handler.postDelayed(this, 5000)
        }
    }

    fun fetchRadioImage(song: String) {

        // The prefix is removed so only the song text is used as the search term, encoded for the
        // query; limit=1 asks for a single result.
        val url = "https://itunes.apple.com/search?term=" + URLEncoder.encode(song.replace("ACUM IN DIRECT: ", "").trim(), "UTF-8") + "&media=music&limit=1"

        // For example, "ACUM IN DIRECT: Artist - Title" is searched as "Artist+-+Title". The
        // response is parsed on the callback thread, and an empty link leaves the current image in
        // place.
        networkManager.run(url, success =   {
            val parser = RadioImageParser()
            val link = parser.parseRadioImage(it)

            if (link.isNotEmpty()) {
                runOnUiThread {
                    Picasso.get().load(link).into(radioImageView)
                }
            }
        }, fail = {

        })
    }

    override fun onStart() {
        super.onStart()
        // Each time the screen is shown it binds again, and onServiceConnected resyncs the button.
        bindService()
    }

    override fun onStop() {
        super.onStop()

        if (mIsBound) {
            unbindService(serviceConnection)
            mIsBound = false
        }

        // The preference defaults to true, so playback stops with the screen only when it is
        // stored as false.
        if (!getSharedPreference(playInBackground)) {
            stopRadioService()
            isPlaying = false
            play_button.setImageResource(R.drawable.play_icon)
        }
    }

    /**
     * Both helpers use the private "ECO_FM_PREFS" file, and a missing key reads as true.
     */
    fun getSharedPreference(name: String): Boolean {
        val settings: SharedPreferences = getSharedPreferences("ECO_FM_PREFS", Context.MODE_PRIVATE)
        return settings.getBoolean(name, true)
    }

    fun setSharedPreference(name: String, value: Boolean) {
        val settings: SharedPreferences = getSharedPreferences("ECO_FM_PREFS", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = settings.edit()

        editor.putBoolean(name, value)
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply()
    }
}
