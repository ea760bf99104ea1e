/*
 * Hosts the menu list, turns each tapped label into a screen handed to MainActivity, and closes
 * the app for the close item. onCreateView finds the views, wires the back button and then
 * attaches an OptionsAdapter that calls back into onPressOption. Both the back button and
 * showFragment cast the host activity to MainActivity.
 */
package com.zalrelin.ecofm

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.networkManager.AppData

/**
 * Main menu screen. onCloseApp runs before the activity is finished when the user picks the close
 * item. Android rebuilds this screen without it, so its host gives it again.
 */
class OptionsFragment(var onCloseApp: ()-> Unit = {}) : Fragment() , OptionsAdapter.OptionsAdapterDelegate {

    private lateinit var optionsAdapter: OptionsAdapter
    private lateinit var optionsLayoutManager: RecyclerView.LayoutManager
    private lateinit var optionsRecyclerView: RecyclerView

    lateinit var toolbarLeftButton : ImageButton
    // Passed as-is to NewsListFragment.newInstance for the news item; it ends at the page query
    // parameter with no value after it.
    private val newsListUrl = "http://radio.example/api/get_category_posts/?dev=1&slug=stiri&page="

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_options, container, false)

        // Order matters: setupViews and setUpAdaptor read the lateinit views that initViews
        // assigns, and would throw on uninitialized access if run first.
        initViews(v)
        setupViews()
        setUpAdaptor()

        return v
    }

    private fun initViews(v: View) {
        toolbarLeftButton = v.findViewById(R.id.toolbarLeftButton)
        optionsRecyclerView = v.findViewById(R.id.optionsRecyclerView)
    }

    private fun setupViews() {
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)
        toolbarLeftButton.setOnClickListener {
            (activity as MainActivity).newsAdapter.notifyDataSetChanged()
            activity?.onBackPressed()
        }
    }

    private fun setUpAdaptor() {
        optionsAdapter = OptionsAdapter(this)
        // Link the LayoutManager to the RecyclerView
        optionsLayoutManager = LinearLayoutManager(context)
        optionsRecyclerView.layoutManager = optionsLayoutManager
        optionsRecyclerView.adapter = optionsAdapter
        // The menu always has the same number of rows, so item changes never alter the list's
        // size.
        optionsRecyclerView.setHasFixedSize(true)
    }

    override fun onPressOption(option: String) {
        // Each branch sets a tag and a fragment; the close branch and any unmatched label leave
        // the tag empty and the fragment null, so the check after the when skips navigation.
        var fragmentToOpen : Fragment? = null
        var fragmentTag = ""

        when(option) {
            "ȘTIRI" -> {
                fragmentTag = "NEWS_LIST_FRAGMENT"
                fragmentToOpen = NewsListFragment.newInstance(newsListUrl)
            }
            "EMISIUNI" -> {
                // The three show-list items share one tag and differ only in which AppData list
                // they pass.
                fragmentTag = "SHOWS_LIST_FRAGMENT"
                fragmentToOpen = ShowsListFragment.newInstance(AppData.showsList)
            }
            "RUBRICI ECO FM" -> {
                fragmentTag = "SHOWS_LIST_FRAGMENT"
                fragmentToOpen = ShowsListFragment.newInstance(AppData.rubriciList)
            }
            "EMISIUNI LOCALE" -> {
                fragmentTag = "SHOWS_LIST_FRAGMENT"
                fragmentToOpen = ShowsListFragment.newInstance(AppData.localShowsList)
            }
            "CAMPANII MEDIA" -> {
                fragmentTag = "MEDIA_CAMPAIGNS_FRAGMENT"
                fragmentToOpen = MediaCampaignsFragment.newInstance()
            }
            "SETĂRI" -> {
                fragmentTag = "SETTINGS_FRAGMENT"
                fragmentToOpen = SettingsFragment.newInstance()
            }
            "DESPRE APLICAȚIE" -> {
                fragmentTag = "ABOUT_FRAGMENT"
                fragmentToOpen = AboutFragment.newInstance()
            }
            "ÎNCHIDE APLICAȚIA" -> {
                onCloseApp()
                // finishAndRemoveTask needs API 21 (Lollipop); older versions finish every
                // activity in the task's affinity instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity!!.finishAndRemoveTask()
                } else {
                    activity!!.finishAffinity()
                }
            }
        }
        if (fragmentTag.isNotEmpty() && fragmentToOpen != null) { showFragment(fragmentToOpen, fragmentTag) }

    }

    private fun showFragment(fragment: Fragment, fragmentTag: String){
        val ma = activity!! as MainActivity
        ma.showFragment(fragment, fragmentTag)
    }

    companion object {
        @JvmStatic
        fun newInstance(onCloseApp: ()-> Unit) =
            OptionsFragment(onCloseApp)
    }
}
