/*
 * Binds a list of posts to full-width image cells in a RecyclerView and passes taps on a cell to a
 * delegate. Callers fill the public mediaCampaigns list, and this class does not notify itself
 * when that list changes. Each cell loads its picture with Picasso.
 */
package com.zalrelin.ecofm

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.networkManager.Post
import com.squareup.picasso.Picasso

class MediaCampaignsAdapter(var mediaCampaignsAdapterDelegate: MediaCampaignsAdapterDelegate) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var mediaCampaigns = ArrayList<Post>()

    class MediaCampaignViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mediaCampaignImageView: ImageView = itemView.findViewById(R.id.mediaCampaignImageView)
    }

    interface MediaCampaignsAdapterDelegate {
        fun onItemClick(post: Post)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.media_campaign_cell, parent, false)

        // The cell takes the parent's width when it is created so it spans the list; a parent that
        // is not yet laid out has width 0.
        val params: ViewGroup.LayoutParams = view.layoutParams
        params.width = parent.width
        view.layoutParams = params

        return MediaCampaignViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as MediaCampaignViewHolder
        // For attachments [a, b] where b.images is set, b's medium URL is loaded. If the list is
        // empty or b.images is null, the post thumbnail is used.
        if (mediaCampaigns[position].attachments.isNotEmpty() && mediaCampaigns[position].attachments.last().images != null)
            Picasso.get().load(mediaCampaigns[position].attachments.last().images?.medium?.url).into(holder.mediaCampaignImageView)
        else
            Picasso.get().load(mediaCampaigns[position].thumbnail).into(holder.mediaCampaignImageView)
        holder.itemView.setOnClickListener {
            // The position is captured at bind time, and the tap reads mediaCampaigns at that
            // index.
            mediaCampaignsAdapterDelegate.onItemClick(mediaCampaigns[position])
        }
    }

    override fun getItemCount(): Int {
        return mediaCampaigns.size
    }
}
