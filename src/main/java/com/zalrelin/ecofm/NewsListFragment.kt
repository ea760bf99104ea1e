package com.zalrelin.ecofm

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.extensions.presentToast
import com.zalrelin.ecofm.networkManager.AppData
import com.zalrelin.ecofm.networkManager.NetworkManager
import com.zalrelin.ecofm.networkManager.NewsParser

private const val ARG_PARAM1 = "param1"

/**
 * A simple [Fragment] subclass.
 * Use the [NewsListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NewsListFragment : Fragment() {
    private var url: String? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var newsAdapter: NewsAdapter
    private lateinit var newsLayoutManager: RecyclerView.LayoutManager
    lateinit var toolbarLeftButton: ImageView
    private val networkManager = NetworkManager()
    private val newsParser = NewsParser()
    private val mainThread = Handler(Looper.getMainLooper())
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_newslistfragment, container, false)
        initViews(view)
        setupViews()
        setUpAdaptor()
        return view
    }

    private fun initViews(view: View){
        toolbarLeftButton = view.findViewById(com.brateto.ecofm.R.id.toolbarLeftButton)
        recyclerView = view.findViewById(R.id.recyclerView)
    }

    private fun setupViews(){
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)
        toolbarLeftButton.setOnClickListener {
            activity!!.onBackPressed()
        }
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener(){

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false once the list cannot scroll further down, so the
                // bottom has been reached.
                if (!recyclerView.canScrollVertically(1)){
                    // Page 0 marks the end of the feed, set when a fetch returns no posts, so no
                    // further loads start; nor does one while a page is still loading.
                    if (AppData.page == 0 || isLoading){
                        return
                    }
                    // The page is bumped before fetching because the request URL ends with it,
                    // e.g. page 1 requests "${url}2".
                    AppData.page += 1
                    fetchData()
                }
            }

        })
    }

    private fun setUpAdaptor(){
        newsAdapter = NewsAdapter{
            // Item clicks assume the host activity is MainActivity.
            val mainActivity = activity!! as MainActivity
            mainActivity.showNewsFragment(it)
        }

        newsLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = newsLayoutManager
        recyclerView.adapter = newsAdapter
        recyclerView.setHasFixedSize(true)

        // fetchData appends to AppData.newsList and then notifies this adapter.
        newsAdapter.newsList = AppData.newsList
    }

    private fun fetchData(){
        isLoading = true
        networkManager.run("$url${AppData.page}", {
            val posts = newsParser.parseNews(it)
            // An empty page resets the counter to 0, which stops further scroll-triggered loads.
            if (posts.isEmpty()){
                //we reached the end
                AppData.page = 0
            }
            // The shared list is changed on the UI thread, where the lists that show it read it,
            // and also when this screen was left meanwhile, as the page counter has moved on.
            mainThread.post {
                AppData.newsList.addAll(posts)
                isLoading = false
                newsAdapter.notifyDataSetChanged()
            }
        },{
            // The page that failed is asked for again by the next scroll.
            mainThread.post {
                AppData.page -= 1
                isLoading = false
            }
            activity?.let {
                it.presentToast("Failed to load. Please check your internet connection")
            }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String) =
            NewsListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, url)
                }
            }
    }
}
