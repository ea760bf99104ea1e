package com.brateto.ecofm

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrelin.ecofm.networkManager.NetworkManager
import com.zalrelin.ecofm.networkManager.CategoryParser
import com.zalrelin.ecofm.networkManager.Post
import com.squareup.picasso.Picasso

import org.jsoup.Jsoup

/**
 * Items whose content is "HEADER" render as section headers, and all other items render as show
 * cells. The delegate handles item clicks and refresh requests.
 */
class ShowsListAdapter(var showsListAdaptorDelegate: ShowsListAdaptorDelegate): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var showsList      : ArrayList<Post> = ArrayList()
    private val headerCell                = 0
    private val showCell                  = 1

    interface ShowsListAdaptorDelegate {
        fun onItemClick(post: Post)
        fun refreshAdapter()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == headerCell) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.shows_item_header, parent, false)
            return ShowItemHeader(view)

        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.article_cell, parent, false)
            return ShowsListViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == headerCell) {
            (holder as ShowItemHeader).showHeaderTextView.text = showsList[position].title
        } else {
            // Title and excerpt may contain HTML. Parsing them with Jsoup and calling text() shows
            // them as plain text with entities decoded.
            val docTitle = Jsoup.parse(showsList[position].title)
            val docExcerpt = Jsoup.parse(showsList[position].excerpt)
            (holder as ShowsListViewHolder).articleDetail.text = docExcerpt.text()
            holder.articleTitle.text = docTitle.text()

            // The last attachment's medium image takes priority. The post thumbnail is used when
            // there are no attachments or the last one has no images.
            if (showsList[position].attachments.isNotEmpty() && showsList[position].attachments.last().images != null) {
                Picasso.get().load(showsList[position].attachments.last().images.medium.url).into(holder.articleImage)
            } else {
                Picasso.get().load(showsList[position].thumbnail).into(holder.articleImage)
            }

            // EcoFM Făleşti
            // Get dynamic thumbnail
            if (showsList[position].title.contains("Radio EcoFM Făleşti:")) {
                // This fetch runs every time a matching row is bound. The inequality check ends
                // the cycle: refreshAdapter rebinds the row and fetches again, but an unchanged
                // URL triggers no further refresh. An empty one, from a description without the
                // image, is not a picture and is not taken.
                getEcoFmFalestiImage { imageUrl: String ->
                    if (imageUrl.isNotEmpty() && showsList[position].thumbnail != imageUrl) {
                        showsList[position].thumbnail = imageUrl
                        showsListAdaptorDelegate.refreshAdapter()
                    }
                }
            }

            // clipToOutline exists only from API 21, so older devices show the image unclipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.articleImage.clipToOutline = true
            }
            // The listener captures the position at bind time.
            holder.itemView.setOnClickListener{
                showsListAdaptorDelegate.onItemClick(showsList[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return showsList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (showsList[position].content == "HEADER") {
            headerCell
        } else {
            showCell
        }
    }

    /**
     * Network errors are ignored, so the row keeps its current thumbnail.
     */
    private fun getEcoFmFalestiImage(imageUrl: (imageUrl: String) -> Unit) {
        NetworkManager().run("http://radio-station.example/api/get_category_index/?dev=1",
            { showsJson ->
                val categories = CategoryParser().getCategories(showsJson)
                // Only the first category with the slug "ecofm-falesti" is read, and with none
                // imageUrl is not called. Its image src comes from the element in the description
                // HTML that carries exactly these class names.
                val falestiCategory = categories.filter { category ->
                    category.slug == "ecofm-falesti"
                }
                val html = Jsoup.parse(falestiCategory.firstOrNull()?.description ?: return@run)
                val htmlImage = html.getElementsByClass("size-full wp-image-4330 aligncenter")
                val image = htmlImage.attr("src")
                imageUrl(image)
            }, {
                // error
            }
        )
    }


    class ShowsListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var articleTitle  : TextView  = itemView.findViewById(R.id.articleTitle)
        var articleDetail : TextView  = itemView.findViewById(R.id.articleDetails)
        var articleImage  : ImageView = itemView.findViewById(R.id.articleImage)
    }


    class ShowItemHeader(itemView: View): RecyclerView.ViewHolder(itemView) {
        var showHeaderTextView: TextView = itemView.findViewById(R.id.showHeaderTextView)
    }
}
