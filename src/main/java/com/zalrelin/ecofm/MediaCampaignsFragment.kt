/*
 * Shows a vertically scrolling list of media campaign posts that is fetched from the network one
 * page at a time and appended as pages arrive. onCreateView finds the views, wires the adapter and
 * then starts the page-1 request, so the adapter exists before any callback can notify it. A
 * scroll listener asks for the next page once the list cannot scroll further down. The page and
 * isLoading fields are shared by the listener and the network callbacks so that only one request
 * runs at a time and paging stops after an empty page. Tapping a post opens it in a news screen
 * through the hosting MainActivity.
 */
package com.zalrelin.ecofm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.networkManager.Post

class MediaCampaignsFragment : Fragment(), MediaCampaignsAdapter.MediaCampaignsAdapterDelegate {

    private lateinit var mediaCampaignsRecyclerView: RecyclerView
    private lateinit var mediaCampaignsAdapter: MediaCampaignsAdapter
    private lateinit var mediaCampaignsLayoutManager: LinearLayoutManager
    /**
     * The adapter is given this same list instance, so adding to it and then notifying the adapter
     * is what updates the display.
     */
    var mediaCampaigns: ArrayList<Post> = ArrayList()

    /**
     * Page number sent with each request; it is set to 0 after an empty page.
     */
    var page = 1
    /**
     * Set before each request starts and cleared on the main thread whether the request succeeds
     * or fails.
     */
    private var isLoading = false
    private lateinit var toolbarLeftButton: ImageButton

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_media_campaigns, container, false)

        initViews(view)
        setUpViews()
        setUpAdaptor()
        // The first request uses page 1; this and onItemClick require the host activity to be
        // MainActivity.
        fetchMediaCampaigns()

        return view
    }

    private fun initViews(view: View) {
        toolbarLeftButton = view.findViewById(com.brateto.ecofm.R.id.toolbarLeftButton)

        mediaCampaignsRecyclerView = view.findViewById(R.id.mediaCampaignsRecyclerView)
    }

    private fun setUpViews() {
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)
        toolbarLeftButton.setOnClickListener { activity!!.onBackPressed() }

        mediaCampaignsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A false result for direction 1 means the bottom is reached; for example, with
                // page 2 loaded, the next scroll there sets page to 3 and fetches it.
                if (!recyclerView.canScrollVertically(1)) {
                    // page 0 marks that no further pages are available, and no page is asked for
                    // while one is still loading
                    if (page == 0 || isLoading) return
                    page += 1
                    fetchMediaCampaigns()
                }
            }
        })
    }

    private fun setUpAdaptor() {
        mediaCampaignsAdapter = MediaCampaignsAdapter(this)
        mediaCampaignsLayoutManager = LinearLayoutManager(context)

        mediaCampaignsRecyclerView.layoutManager = mediaCampaignsLayoutManager
        mediaCampaignsRecyclerView.adapter = mediaCampaignsAdapter
        mediaCampaignsRecyclerView.setHasFixedSize(true)

        mediaCampaignsAdapter.mediaCampaigns = mediaCampaigns
    }

    override fun onItemClick(post: Post) {
        val newsFragment = NewsFragment.newInstance(post)
        // The cast throws if the fragment is hosted by any other activity.
        with(activity!! as MainActivity) { showFragment(newsFragment, "NEWS_FRAGMENT") }
    }

    private fun fetchMediaCampaigns() {
        isLoading = true
        val ma = activity as MainActivity
        ma.networkManager.run(
            "http://radio.example/api/get_category_posts/?dev=1&slug=campanii-media&page=$page",
            { response ->
                val posts = ma.newsParser.parseNews(response)
                // This runs on the callback thread before the main-thread post; for example, if
                // page 4 comes back empty, page becomes 0 and every later bottom scroll returns
                // early.
                if (posts.isEmpty()) page = 0
                // The list and the adapter may only be changed on the main thread, so the callback
                // posts both there; a screen that was left meanwhile takes nothing.
                activity?.runOnUiThread {
                    mediaCampaigns.addAll(posts)
                    isLoading = false
                    mediaCampaignsAdapter.notifyDataSetChanged()
                }
            }, {
                // A later page that failed is asked for again by the next scroll.
                activity?.runOnUiThread {
                    // For example, a failed page 3 sets page back to 2, so the next bottom scroll
                    // requests 3 again; page 1 is left unchanged.
                    if (page > 1) page -= 1
                    isLoading = false
                }
            })
    }

    companion object {
        @JvmStatic
        fun newInstance(): MediaCampaignsFragment {
            return MediaCampaignsFragment()
        }
    }


}
