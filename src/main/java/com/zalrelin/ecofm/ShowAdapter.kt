/*
 * Shows a list of Post items as cells with a title and an image, and passes each tapped post to
 * the onItemClick lambda given by the owner. Callers fill showList directly and must notify the
 * adapter themselves. Each bind loads, through Picasso, the full image of the post's last
 * attachment when it has images, and otherwise the post thumbnail.
 */
package com.zalrelin.ecofm

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.networkManager.Post
import com.zalrelin.ecofm.util.getScreenWidth
import com.squareup.picasso.Picasso

class ShowAdapter(var onItemClick: (post: Post) -> Unit): RecyclerView.Adapter <RecyclerView.ViewHolder>() {

    var showList = ArrayList<Post>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.show_cell, parent, false)
        val layoutParams = view.layoutParams
        // Each cell is set to the screen width, whatever the parent's width.
        layoutParams.width = getScreenWidth()
        view.layoutParams = layoutParams

        return ShowsViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return showList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ShowsViewHolder).showTitle.text = showList[position].title
        if(showList[position].attachments.isNotEmpty() && showList[position].attachments.last().images != null){
            Picasso.get().load(showList[position].attachments.last().images.full.url).into(holder.showImage)
        }else{
            Picasso.get().load(showList[position].thumbnail).into(holder.showImage)
        }

        // The listener is replaced on every bind, so a recycled view does not keep the handler of
        // the post it showed before.
        holder.itemView.setOnClickListener(View.OnClickListener { onItemClick(showList.get(position)) })
    }

    public class ShowsViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var showImage: ImageView = itemView.findViewById(R.id.showImageView)
        var showTitle: TextView = itemView.findViewById(R.id.showTextView)
    }
}
