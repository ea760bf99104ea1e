/*
 * Shows a list of posts passed in through the fragment arguments, with a header row placed before
 * each run of posts that share a last category. onCreate reads the list, and onCreateView then
 * finds the views, sets up the toolbar and builds the adapter in that order, since each step uses
 * fields set by the one before. The fragment is also the adapter's delegate: it opens a post's
 * screen on a tap and redraws the list when asked.
 */
package com.zalrelin.ecofm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrelin.ecofm.networkManager.Post

private const val ARG_PARAM1 = "param1"

/**
 * The list comes in the arguments, so Android can rebuild this screen with it.
 */
class ShowsListFragment : Fragment(), ShowsListAdapter.ShowsListAdaptorDelegate {

    var showsList = ArrayList<Post>()

    // Views
    private lateinit var toolbarLeftButton: ImageView
    private lateinit var showsListRecycleView: RecyclerView

    private lateinit var showsListAdapter: ShowsListAdapter
    private lateinit var showListLayoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The bundle gives back a plain Serializable, so the cast to a list of posts cannot be
            // checked.
            @Suppress("UNCHECKED_CAST")
            showsList = it.getSerializable(ARG_PARAM1) as ArrayList<Post>
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shows_list, container, false).also {
            initViews(it)
            setUpViews()
            setUpAdaptor()
        }
    }

    private fun initViews(view: View){
        toolbarLeftButton = view.findViewById(com.brateto.ecofm.R.id.toolbarLeftButton)
        showsListRecycleView = view.findViewById(R.id.showsListRecycleView)
    }

    private fun setUpViews(){
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)

        toolbarLeftButton.setOnClickListener {
            activity!!.onBackPressed()
        }
    }

    private fun setUpAdaptor(){
        showsListAdapter = ShowsListAdapter(this)
        showListLayoutManager = LinearLayoutManager(context)

        showsListRecycleView.layoutManager = showListLayoutManager
        showsListRecycleView.adapter = showsListAdapter
        showsListRecycleView.setHasFixedSize(true)

        // The adapter keeps this new list with headers, while the fragment's own showsList stays
        // without them.
        showsListAdapter.showsList = addHeaders(showsList)
    }

    private fun addHeaders(showsList: List<Post>): ArrayList<Post>{
        val newList = ArrayList<Post>()
        newList.addAll(showsList)

        // Walks from the end so that inserting at i leaves the lower positions still to be
        // compared unchanged. For last categories A, A, B, a header goes in at 2, giving A, A,
        // H(B), B, and then H(A) is added at the front.
        for (i in showsList.size-1 downTo 1 ){
            if (newList[i].categories.last() != newList[i-1].categories.last()){
                // The adapter treats a post whose content is "HEADER" as a header row and shows
                // its title, which here is the category title.
                newList.add(i,Post(newList[i].categories.last().title,"HEADER","HEADER",
                    "HEADER", arrayListOf(),"HEADER", arrayListOf()) )
            }
        }
        newList.add(0,Post(newList[0].categories.last().title,
            "HEADER","HEADER","HEADER", arrayListOf(),"HEADER", arrayListOf()))
        return  newList

    }

    companion object {

        @JvmStatic
        fun newInstance(showsList: ArrayList<Post>) =
            ShowsListFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, showsList)
                }
            }
    }

    override fun onItemClick(post: Post) {
        val showsFragment = ShowsFragment.newInstance(post)
        (activity!! as MainActivity).showFragment(showsFragment, "SHOWS_FRAGMENT")
    }

    /**
     * The adapter calls this from its network callback, so the notify is posted to the UI thread.
     */
    override fun refreshAdapter() {
        activity?.runOnUiThread { showsListAdapter.notifyDataSetChanged() }
    }
}
