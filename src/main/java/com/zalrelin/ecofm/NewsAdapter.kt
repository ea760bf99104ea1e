/*
 * Binds Post items to article cells, showing the title and excerpt as plain text taken from their
 * HTML and loading an image with Picasso. The owner supplies newsList and the click callback, and
 * a tap hands the Post at that row back to the callback.
 */
package com.zalrelin.ecofm

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrelin.ecofm.networkManager.Post
import com.squareup.picasso.Picasso
import org.jsoup.Jsoup

class NewsAdapter (var onItemClick: (Post) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row count follows this list's size, so the owner must notify the adapter after changing it.
     */
    var newsList: ArrayList<Post> = ArrayList()

    class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var articleTitle: TextView = itemView.findViewById(R.id.articleTitle)
        var articleDetail: TextView = itemView.findViewById(R.id.articleDetails)
        var articleImage: ImageView = itemView.findViewById(R.id.articleImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.article_cell, parent, false)
        return NewsViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return newsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as NewsViewHolder

        // Jsoup.parse followed by text() drops the tags and decodes the entities, so "<p>A &amp;
        // B</p>" is shown as "A & B".
        val doc = Jsoup.parse(newsList[position].excerpt)
        val docTitle = Jsoup.parse(newsList[position].title)

        holder.articleDetail.text = doc.text()
        holder.articleTitle.text = docTitle.text()

        // The last attachment's medium image is used when it has images; for a post with no
        // attachments, the thumbnail is loaded instead.
        if (newsList[position].attachments.isEmpty() || newsList[position].attachments.last().images == null)
            Picasso.get().load(newsList[position].thumbnail).into(holder.articleImage)
        else Picasso.get()
            .load(newsList[position].attachments.last().images!!.medium.url).into(holder.articleImage)

        // The listener is set again on every bind because holders are reused for other rows.
        holder.itemView.setOnClickListener {
            val post = newsList[position]
            onItemClick(post)
        }

        // clipToOutline exists only from API 21; it clips the image to the view's outline shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.articleImage.clipToOutline = true
        }
    }

}
