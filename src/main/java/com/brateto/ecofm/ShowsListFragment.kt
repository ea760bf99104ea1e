/*
 * Shows a back button over a list of posts grouped under fixed section headers, with one set of
 * headers per list type. newInstance stores the posts and the type in the arguments, and onCreate
 * reads them back. onCreateView then finds the views, wires the back button and builds the
 * adapter, in that order, because the later steps use the lateinit views found first. The adapter
 * calls back into this fragment to open a tapped post through MainActivity and to redraw after its
 * own data changes.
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

import com.zalrelin.ecofm.ShowsFragment
import com.zalrelin.ecofm.extensions.presentToast
import com.zalrelin.ecofm.networkManager.Post

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The list and its type come in the arguments, so Android can rebuild this screen with them.
 */
class ShowsListFragment : Fragment(),
    ShowsListAdapter.ShowsListAdaptorDelegate {
    var showsList: ArrayList<Post> = ArrayList()
    var showListType: ShowListType = ShowListType.SHOW
    private lateinit var toolbarLeftButton         : ImageView
    private lateinit var showsListRecycleView      : RecyclerView
    private lateinit var showsListAdapter          : ShowsListAdapter
    private lateinit var showListLayoutManager     : LinearLayoutManager

    companion object {
        @JvmStatic fun newInstance(showsList: ArrayList<Post>, showListType: ShowListType) =
            ShowsListFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, showsList)
                    putSerializable(ARG_PARAM2, showListType)
                }
            }
    }

    /**
     * getSerializable returns a plain Serializable, so the casts back to the list and the enum
     * cannot be checked. That is why the warning is suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            showsList = it.getSerializable(ARG_PARAM1) as ArrayList<Post>
            showListType = it.getSerializable(ARG_PARAM2) as ShowListType
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_shows_list, container, false)
        initViews(view)
        setUpViews()
        setUpAdaptor()

        return view
    }

    private fun initViews(view: View) {
        toolbarLeftButton = view.findViewById(R.id.toolbarLeftButton)
        showsListRecycleView = view.findViewById(R.id.showsListRecycleView)
    }

    private fun setUpViews() {
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)

        toolbarLeftButton.setOnClickListener{
            activity!!.onBackPressed()
        }
    }

    private fun setUpAdaptor() {
        showsListAdapter = ShowsListAdapter(this)
        showListLayoutManager = LinearLayoutManager(context)
        showsListRecycleView.layoutManager = showListLayoutManager
        showsListRecycleView.adapter = showsListAdapter
        showsListRecycleView.setHasFixedSize(true)
        // The adapter gets the list with headers inserted, not showsList itself, so adapter
        // positions do not match positions in showsList.
        showsListAdapter.showsList = addHeaders(showsList)
    }

    /**
     * Works on a copy, so showsList keeps only the real posts. Each header is followed by two
     * posts, so the expected post count is always twice the number of headers.
     */
    private fun addHeaders(list: ArrayList<Post>): ArrayList<Post> {
        val postList = ArrayList<Post>()
        postList.addAll(list)

        // When adding shows here, check number of shows in the api
        var expectedCount = 0
        val showHeaders = ArrayList<String>()

        when(showListType) {
            ShowListType.SHOW -> {
                showHeaders.addAll(listOf("Între DA și NU",
                    "EcoFamily",
                    "Politosfera",
                    "La inaltime cu CALM",
                    "Calatorii cu Gust",
                    "APRINDE BECUL cu Ana Popescu"))
                expectedCount = 12
            }
            ShowListType.LOCAL_SHOW -> {
                showHeaders.addAll(listOf("EcoFM Fălești",
                    "EcoFM Anenii Noi"))
                expectedCount = 4
            }
            ShowListType.RUBRICI_ECO_FM -> {
                showHeaders.addAll(listOf("Atidudini și Acțiuni",
                    "Călătorie în timp",
                    "Chiropteromania",
                    "Cronicile cunoașterii",
                    "În pas cu sănătatea",
                    "Păsările – culorile naturii",
                    "Picătura de rouă",
                "Tainele Biodiversității"))
                expectedCount = 16
            }
        }

        // Any other count would misplace the headers. In that case the user sees a toast and the
        // list is left empty.
        if (expectedCount != postList.size) {
            activity!!.presentToast("Failed to load shows")
            return ArrayList()
        }

        // Inserting shifts the later posts down, so every header after the first lands two posts
        // further on. For SHOW, headers go in at 0, 3, 6, 9, 12 and 15, which gives 18 rows from
        // 12 posts.
        var item = 0
        for (header in showHeaders) {
            // The "HEADER" markers make getItemViewType in the adapter treat this row as a header
            // cell.
            val newItem = Post(header, "HEADER", "HEADER", "HEADER", ArrayList(), "HEADER", ArrayList())
            postList.add(item, newItem)
            item += 3 // Every 2 items add one header
        }

        return postList
    }

    override fun onItemClick(post: Post) {
        val showsFragment = ShowsFragment.newInstance(post)
        val ma = activity!! as MainActivity
        ma.showFragment(showsFragment, "SHOWS_FRAGMENT")
    }

    /**
     * The adapter calls this from inside a network callback, and the view must be changed on the
     * main thread. If no activity is attached, the refresh is skipped.
     */
    override fun refreshAdapter() {
        activity?.runOnUiThread {
            showsListAdapter.notifyDataSetChanged()
        }
    }
}
