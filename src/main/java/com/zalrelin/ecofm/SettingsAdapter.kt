/*
 * Shows settingsList as rows with a label, a switch and a red gradient background, and writes each
 * switch change back into the matching Setting before passing that object to the delegate.
 * settingsList starts empty and is public, so the rows come from whatever its owner puts in it.
 */
package com.zalrelin.ecofm

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class SettingsAdapter(var delegate: SettingsAdapterDelegate) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var settingsList = arrayListOf<Setting>()

    /**
     * Read by row position, so it needs one entry per setting row; two are defined here.
     */
    private val colors = listOf(
            GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#B11C1C")),
            GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#B11C1C"))
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.settings_cell, parent, false)
        return SettingsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return settingsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as SettingsViewHolder
        h.settingsTextView.text = settingsList[position].name
        h.settingsSwitch.isChecked = settingsList[position].value
        // Same gradient and grey one-pixel border as the menu rows in OptionsAdapter.
        val gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(colors[position].color1, colors[position].color2))
        gd.setStroke(1, Color.parseColor("#707070"))
        h.settingsBackground.setBackgroundDrawable(gd)
        h.settingsSwitch.setOnCheckedChangeListener { _, isChecked ->
            settingsList[position].value = isChecked
            delegate.onOptionChanged(settingsList[position])
        }
    }

    class SettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var settingsTextView: TextView = itemView.findViewById(R.id.settingsTextView)
        var settingsSwitch: SwitchCompat = itemView.findViewById(R.id.settingsSwitch)
        var settingsBackground: ConstraintLayout = itemView.findViewById(R.id.settingsBackground)
    }

    interface SettingsAdapterDelegate {
        fun onOptionChanged(setting: Setting)
    }
}
