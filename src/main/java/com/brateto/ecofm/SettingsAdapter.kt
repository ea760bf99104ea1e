/*
 * Shows a caller-supplied list of named on/off settings, each row with a label, a switch and a red
 * top-to-bottom gradient. onBindViewHolder copies a Setting into its row and attaches a switch
 * listener. That listener writes the new state back into the same Setting before passing it to the
 * delegate, so the list and the delegate see one object.
 */
package com.brateto.ecofm

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.GradientColor

class SettingsAdapter(var delegate: SettingsAdapterDelegate) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The caller fills this list; getItemCount reads its size directly, so the adapter must be
     * notified after the list changes.
     */
    var settingsList: ArrayList<Setting> = ArrayList<Setting>()

    /**
     * Indexed by the same position as settingsList, so each shown setting needs an entry here.
     */
    private val colors = listOf(GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#B11C1C")),
        GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#B11C1C")))


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.settings_cell, parent, false)
        return SettingsViewHolder(v)
    }

    override fun getItemCount(): Int {
        return settingsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as SettingsViewHolder
        holder.settingsTextView.text = settingsList.get(position).name
        holder.settingsSwitch.isChecked = settingsList.get(position).value
        val gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(colors.get(position).color1, colors.get(position).color2))
        gd.setStroke(1, Color.parseColor("#707070"))
        holder.settingsBackground.setBackgroundDrawable(gd)
        holder.settingsSwitch.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Mutates the shared Setting in place before calling the delegate, so the delegate
                // receives the already-updated value.
                settingsList.get(position).value = isChecked
                delegate.onOptionChanged(settingsList.get(position))
            }
        })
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
