/*
 * Feeds a RecyclerView with a fixed menu of eight labels, giving each row its label and a
 * top-to-bottom red gradient with a thin grey border. onCreateViewHolder inflates a row, and
 * OptionsViewHolder looks up its text and background views. onBindViewHolder fills those views by
 * position and sets a click listener that passes the row's label to the delegate, which decides
 * what the choice does.
 */
package com.brateto.ecofm

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.GradientColor

class OptionsAdapter(var optionsAdapterDelegate: OptionsAdapterDelegate) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These labels are both shown and sent to the delegate, so the receiver must match these exact
     * strings, diacritics included.
     */
    private val optionsList: List<String> = listOf("ȘTIRI", "EMISIUNI", "EMISIUNI LOCALE", "RUBRICI ECO FM", "CAMPANII MEDIA", "DESPRE APLICAȚIE", "SETĂRI", "ÎNCHIDE APLICAȚIA")

    /**
     * Read at the same position as optionsList, so there must be one entry per label; the first
     * color is the top of the gradient and the second is the bottom.
     */
    private val colors = listOf(GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#B11C1C")),
        GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#B11C1C")),
        GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#B11C1C")),
        GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#8F0E0E")),
        GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#800303")),
        GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#800303")),
        GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#800303")),
        GradientColor(Color.parseColor("#FF0606"), Color.parseColor("#800303")))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.options_cell, parent, false)
        return OptionsViewHolder(v)
    }

    override fun getItemCount(): Int {
        return optionsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as OptionsViewHolder
        holder.optionsTextView.text = optionsList.get(position)
        // For example, position 3 yields a gradient from #FF0606 at the top to #8F0E0E at the
        // bottom, outlined by a 1-pixel #707070 stroke.
        val gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(colors.get(position).color1, colors.get(position).color2))
        gd.setStroke(1, Color.parseColor("#707070"))
        holder.background.setBackgroundDrawable(gd)
        holder.background.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                optionsAdapterDelegate.onPressOption(optionsList.get(position))
            }
        })
    }

    class OptionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var optionsTextView: TextView = itemView.findViewById(R.id.optionsTextView)
        var background: ConstraintLayout = itemView.findViewById(R.id.optionsBackground)
    }

    interface OptionsAdapterDelegate {
        fun onPressOption(option: String)
    }
}
