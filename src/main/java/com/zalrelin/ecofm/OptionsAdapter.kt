/*
 * Shows the fixed main menu as a list of labelled rows, each filled with a top-to-bottom red
 * gradient, and reports a tapped row's label to the delegate. optionsList and colors are parallel
 * lists read by the same row position. The label string sent on tap is what
 * OptionsFragment.onPressOption matches against, so renaming a label means changing that match
 * too.
 */
package com.zalrelin.ecofm

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class OptionsAdapter(var optionsAdapterDelegate: OptionsAdapterDelegate) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both lists hold eight entries and getItemCount follows optionsList, so an added item needs a
     * matching GradientColor in colors for its position to index.
     */
    private val optionsList = listOf("ȘTIRI", "EMISIUNI", "EMISIUNI LOCALE", "RUBRICI ECO FM", "CAMPANII MEDIA", "DESPRE APLICAȚIE", "SETĂRI", "ÎNCHIDE APLICAȚIA")

    private val colors = listOf(
            GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#B11C1C")),
            GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#B11C1C")),
            GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#B11C1C")),
            GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#8F0E0E")),
            GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#800303")),
            GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#800303")),
            GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#800303")),
            GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#800303"))
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.options_cell, parent, false)
        return OptionsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return optionsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as OptionsViewHolder
        h.optionsTextView.text = optionsList[position]
        // Built fresh on each bind: the row's two colors become the top and bottom stops of the
        // gradient, and the stroke adds a one-pixel grey border.
        val gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(colors[position].color1, colors[position].color2))
        gd.setStroke(1, Color.parseColor("#707070"))
        h.background.setBackgroundDrawable(gd)
        h.background.setOnClickListener {
            // The label, not the index, is passed on, so the delegate chooses its action by text.
            optionsAdapterDelegate.onPressOption(optionsList[position])
        }
    }

    class OptionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var optionsTextView: TextView = itemView.findViewById(R.id.optionsTextView)
        var background: ConstraintLayout = itemView.findViewById(R.id.optionsBackground)
    }

    interface OptionsAdapterDelegate {
        fun onPressOption(option : String)
    }
}
