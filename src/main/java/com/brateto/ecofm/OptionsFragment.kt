/*
 * Shows the app's main menu as a list and turns each chosen entry into a screen change or an app
 * exit. onCreateView inflates the layout, looks up the views, wires the back button and attaches
 * an OptionsAdapter that reports taps back here through onPressOption. Every entry except the exit
 * is handed to the host MainActivity's showFragment under a string tag, and the three show lists
 * are read from lists held by that activity.
 */
package com.brateto.ecofm

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.AboutFragment
import com.zalrelin.ecofm.MediaCampaignsFragment
import com.zalrelin.ecofm.SettingsFragment

/**
 * A simple [Fragment] subclass.
 * Use the [OptionsFragment.newInstance] factory method to
 * create an instance of this fragment. Android rebuilds it without onCloseApp, which its host
 * then gives again.
 */
class OptionsFragment(var onCloseApp: () -> Unit = {}) : Fragment(), OptionsAdapter.OptionsAdapterDelegate {
    // Passed unchanged to NewsListFragment when the news entry is chosen.
    private val newsListUrl = "http://radio.example/api/get_category_posts/?dev=1&slug=stiri&page="

    // These lateinit fields are only set inside onCreateView, so reading any of them earlier
    // throws.
    lateinit var optionsAdapter: OptionsAdapter
    lateinit var optionsLayoutManager: RecyclerView.LayoutManager

    lateinit var toolbarLeftButton: ImageButton
    lateinit var optionsRecyclerView: RecyclerView

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment OptionsFragment.
         */
        @JvmStatic
        fun newInstance(onCloseApp: () -> Unit) =
            OptionsFragment(onCloseApp)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_options, container, false)
        // The order matters: initViews fills the view fields that setupViews and setUpAdaptor
        // read, so calling either of those first would throw UninitializedPropertyAccessException.
        initViews(view)
        setupViews()
        setUpAdaptor()
        return view
    }

    private fun initViews(view: View) {
        toolbarLeftButton = view.findViewById(R.id.toolbarLeftButton)
        optionsRecyclerView = view.findViewById(R.id.optionsRecyclerView)
    }

    private fun setupViews() {
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)
        toolbarLeftButton.setOnClickListener(object :View.OnClickListener {
            override fun onClick(it: View) {
                // Hands the press to the host activity's back handling; the !! throws if the
                // fragment is no longer attached.
                activity!!.onBackPressed()
            }
        })
    }

    private fun setUpAdaptor() {
        optionsAdapter = OptionsAdapter(this)
        optionsLayoutManager = LinearLayoutManager(context)
        optionsRecyclerView.layoutManager = optionsLayoutManager
        optionsRecyclerView.adapter = optionsAdapter

        // The menu always has the adapter's fixed eight rows, so changes to the adapter's contents
        // do not alter the list's own size.
        optionsRecyclerView.setHasFixedSize(true)
    }

    override fun onPressOption(option: String) {
        activity.let {
            // Labels are matched exactly against the text in OptionsAdapter's optionsList, and a
            // label with no branch does nothing. For example, tapping the second row sends
            // "EMISIUNI", which opens ShowsListFragment with MainActivity's showsList and
            // ShowListType.SHOW.
            when(option) {
                "ȘTIRI" -> {
                    val newsListFragment = NewsListFragment.newInstance(newsListUrl)
                    showFragment(newsListFragment, "NEWS_LIST_FRAGMENT")
                }
                "EMISIUNI" -> {
                    // The three show entries reuse the tag SHOWS_LIST_FRAGMENT and differ only in
                    // the list and ShowListType passed.
                    val ma = activity as MainActivity
                    val showsListFragment = ShowsListFragment.newInstance(ma.showsList, ShowListType.SHOW)
                    showFragment(showsListFragment, "SHOWS_LIST_FRAGMENT")
                }
                "EMISIUNI LOCALE" -> {
                    val ma = activity as MainActivity
                    val showsListFragment = ShowsListFragment.newInstance(ma.localShowsList, ShowListType.LOCAL_SHOW)
                    showFragment(showsListFragment, "SHOWS_LIST_FRAGMENT")
                }
                "RUBRICI ECO FM" -> {
                    val ma = activity as MainActivity
                    val showsListFragment = ShowsListFragment.newInstance(ma.rubriciList, ShowListType.RUBRICI_ECO_FM)
                    showFragment(showsListFragment, "SHOWS_LIST_FRAGMENT")
                }
                "CAMPANII MEDIA" -> {
                    val mediaCampaignsFragment = MediaCampaignsFragment.newInstance()
                    showFragment(mediaCampaignsFragment, "MEDIA_CAMPAIGNS_FRAGMENT")
                }
                "DESPRE APLICAȚIE" -> {
                    val aboutFragment = AboutFragment.newInstance()
                    showFragment(aboutFragment, "ABOUT_FRAGMENT")
                }
                "SETĂRI" -> {
                    val settingsFragment = SettingsFragment.newInstance()
                    showFragment(settingsFragment, "SETTINGS_FRAGMENT")
                }
                "ÎNCHIDE APLICAȚIA" -> {
                    // onCloseApp runs before the activity finishes. On API 21 and later,
                    // finishAndRemoveTask also removes the task from recent apps; older versions
                    // use finishAffinity, which finishes this activity and those below it in the
                    // task that share its affinity.
                    onCloseApp()
                    val act = activity!!
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        act.finishAndRemoveTask();
                    } else {
                        act.finishAffinity();
                    }
                }
            }
        }
    }

    private fun showFragment(fragment: Fragment, tag: String) {
        // The host must be an attached MainActivity, or else the !! or the cast throws.
        val ma = activity!! as MainActivity
        ma.showFragment(fragment, tag)
    }
}
