/*
 * Builds a settings screen: two Setting rows in a RecyclerView, each filled from MainActivity's
 * stored preferences and written back through setSharedPreference when the SettingsAdapterDelegate
 * callback fires. onCreateView runs its setup steps in a fixed order. Views are looked up first,
 * then the back button and adapter are configured, and settings are added last, because
 * addSettings uses the adapter that setUpAdaptor creates. Both reading and writing cast the host
 * activity to MainActivity.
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

/**
 * Each string is both the first Setting argument and the key passed to getSharedPreference, so
 * changing the text changes which stored value is looked up.
 */
const val autoplay = "Auto play"
const val playInBackground = "Play in background"

class SettingsFragment : Fragment(), SettingsAdapter.SettingsAdapterDelegate {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view  = inflater.inflate(R.layout.fragment_settings, container, false)
        initViews(view)
        setupViews()
        setUpAdaptor()
        // Must follow setUpAdaptor; before it the lateinit settingsAdapter is unassigned and
        // reading it throws UninitializedPropertyAccessException.
        addSettings()
        return view
    }

    lateinit var settingsAdapter: SettingsAdapter
    lateinit var settingsLayoutManager: RecyclerView.LayoutManager

    lateinit var toolbarLeftButton: ImageButton
    lateinit var settingsRecyclerView: RecyclerView

    private fun initViews(view: View) {
        toolbarLeftButton = view.findViewById(com.brateto.ecofm.R.id.toolbarLeftButton)
        settingsRecyclerView = view.findViewById(R.id.settingsRecyclerView)
    }

    private fun setupViews() {
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)
        // The toolbar button runs the host activity's back action.
        toolbarLeftButton.setOnClickListener { activity!!.onBackPressed() }

    }

    private fun setUpAdaptor(){
        settingsAdapter = SettingsAdapter(this)
        settingsLayoutManager = LinearLayoutManager(context)
        settingsRecyclerView.layoutManager = settingsLayoutManager
        settingsRecyclerView.adapter = settingsAdapter
        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
        // resizing itself.
        settingsRecyclerView.setHasFixedSize(true)
    }

    private fun addSettings(){

        val ma = activity as MainActivity

        val autoPlay = Setting(
            autoplay,
            ma.getSharedPreference(autoplay)
        )

        val backgroundPlay = Setting(
            playInBackground,
            ma.getSharedPreference(playInBackground)
        )

        // setUpAdaptor makes a new adapter on each onCreateView, so these two rows are not added
        // twice when the view is recreated.
        settingsAdapter.settingsList.add(autoPlay)
        settingsAdapter.settingsList.add(backgroundPlay)
        // Needed because the list was changed directly rather than through the adapter's notify
        // methods.
        settingsAdapter.notifyDataSetChanged()
    }

    /**
     * Delegate callback: saves the changed value under the setting's name, which is what
     * addSettings reads back next time.
     */
    override fun onOptionChanged(setting: Setting) {
        val ma = activity as MainActivity
        ma.setSharedPreference(setting.name, setting.value)
    }

    companion object {
        @JvmStatic
        fun newInstance() = SettingsFragment()
    }
}
