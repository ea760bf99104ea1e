/*
 * Shows a growing list of news posts, fetched page by page from a base url. onCreateView binds the
 * views, adds the back button and scroll listener, attaches the adapter, and then requests page 1.
 * fetchData asks NetworkManager for url followed by the page number, parses the reply with
 * NewsParser, and appends the posts on the UI thread. The scroll listener and the two callbacks
 * share page and isLoading, which keep to one request at a time and stop paging after an empty
 * page. Tapping an item asks the host MainActivity to open that post.
 */
package com.brateto.ecofm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrelin.ecofm.NewsAdapter
import com.zalrelin.ecofm.extensions.presentToast
import com.zalrelin.ecofm.networkManager.NetworkManager
import com.zalrelin.ecofm.networkManager.NewsParser
import com.zalrelin.ecofm.networkManager.Post

/**
 * The same key is written by newInstance and read back by onCreate.
 */
private const val ARG_PARAM1 = "param1"

class NewsListFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    lateinit var toolbarLeftButton: ImageView

    private lateinit var newsAdapter: NewsAdapter
    private lateinit var newsLayoutManager: RecyclerView.LayoutManager
    private var url : String? = null
    var newsList : ArrayList<Post> = ArrayList()
    private val networkManager = NetworkManager()
    val newsParser = NewsParser()
    /**
     * Starts at 1, goes up by one per scroll to the bottom, goes back down on failure, and is set
     * to 0 once a page comes back empty.
     */
    var page = 1
    /**
     * Set before each request and cleared on the UI thread by either callback.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(ARG_PARAM1)
        }
    }

    /**
     * The order matters: views must be bound before listeners are set, and the adapter must exist
     * before fetchData's callback notifies it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_newslistfragment, container, false).apply {
        initViews(this)
        setupViews()
        setUpAdaptor()
        fetchData()
    }


    private fun initViews(view: View) {
        toolbarLeftButton = view.findViewById(R.id.toolbarLeftButton)

        recyclerView = view.findViewById(R.id.recyclerView)
    }

    private fun setupViews() {
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)
        toolbarLeftButton.setOnClickListener {
            activity!!.onBackPressed()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int)
            {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) returning false means the list cannot scroll further
                // down, so it is at its end.
                if(!recyclerView.canScrollVertically(1)){
                    // page 0 means the last fetch returned no more news, and no page is asked
                    // for while one is still loading
                    if (page == 0 || isLoading) {
                        return
                    }
                    // page is raised before fetchData, so the request uses the next page number.
                    page++
                    fetchData()
                }
            }
        })

    }

    private fun setUpAdaptor(){
        newsAdapter = NewsAdapter {
            // The cast throws if the fragment is hosted by an activity other than MainActivity.
            val ma = activity!! as MainActivity
            ma.showNewsFragment(it)
        }
        newsLayoutManager = LinearLayoutManager(context)

        recyclerView.apply {
            layoutManager = newsLayoutManager
            adapter = newsAdapter
            setHasFixedSize(true)
        }
        // fetchData only appends to newsList and then notifies newsAdapter.
        newsAdapter.newsList = newsList
    }


    private fun fetchData() {
        isLoading = true
        // The page number is appended to the url as text; for example, page 3 adds "3" to the end
        // of url.
        networkManager.run(url + page, {
            val list = newsParser.parseNews(it)
            if (list.isEmpty()) {
                // Setting page to 0 makes the scroll listener stop asking for more pages.
                page = 0
            }
            // The list and the adapter are changed on the UI thread, because the callback's thread
            // is not the main one. A screen that was left meanwhile takes nothing.
            activity?.runOnUiThread {
                newsList.addAll(list)
                isLoading = false
                newsAdapter.notifyDataSetChanged()
            }
        },
        {
            // A later page that failed is asked for again by the next scroll.
            activity?.runOnUiThread {
                // For example, if page 3 fails, page goes back to 2, so the next scroll to the
                // bottom asks for 3 again.
                if (page > 1) page--
                isLoading = false
            }
            // The toast appears on every failure, whatever the page.
            activity?.presentToast("Failed to load news.")
        }
        )
    }



    companion object {

        @JvmStatic
        fun newInstance(url: String) =
            NewsListFragment().apply {
                arguments = Bundle().apply {
                    // The url is stored as a String, which onCreate reads back with getString.
                    putString(ARG_PARAM1, url)
                }
            }
    }
}
