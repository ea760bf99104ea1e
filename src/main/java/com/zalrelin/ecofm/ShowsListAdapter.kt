package com.zalrelin.ecofm

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrelin.ecofm.networkManager.CategoryParser
import com.zalrelin.ecofm.networkManager.NetworkManager
import com.zalrelin.ecofm.networkManager.Post
import com.squareup.picasso.Picasso

import org.jsoup.Jsoup

/**
 * Rows come from showsList; a Post whose content is "HEADER" renders as a section title, any other
 * Post renders as an article cell.
 */
class ShowsListAdapter(var showsListAdaptorDelegate: ShowsListAdaptorDelegate): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val headerCell = 0
    private val showCell = 1

    var showsList = ArrayList<Post>()

    class ShowItemHeader(itemView: View): RecyclerView.ViewHolder(itemView) {
        var showHeaderTextView: TextView = itemView.findViewById(R.id.showHeaderTextView)
    }

    class ShowsListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var articleTitle: TextView = itemView.findViewById(R.id.articleTitle)
        var articleDetail: TextView = itemView.findViewById(R.id.articleDetails)
        var articleImage: ImageView = itemView.findViewById(R.id.articleImage)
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
            holder as ShowItemHeader
            holder.showHeaderTextView.text = showsList[position].title
        } else {
            holder as ShowsListViewHolder
            // Title and excerpt may hold HTML, so they are parsed with Jsoup and only their text
            // is shown.
            val docTitle = Jsoup.parse(showsList[position].title)
            val docExcerpt = Jsoup.parse(showsList[position].excerpt)
            holder.articleDetail.text = docExcerpt.text()
            holder.articleTitle.text = docTitle.text()

            // Uses the medium image of the last attachment, and the thumbnail when there are no
            // attachments or the last one has no images.
            if(showsList[position].attachments.any() && showsList[position].attachments.last().images != null){
                Picasso.get().load(showsList[position].attachments.last().images.medium.url).into(holder.articleImage)
            } else {
                Picasso.get().load(showsList[position].thumbnail).into(holder.articleImage)
            }

            // For posts with this title prefix, the thumbnail is replaced by an image read from
            // the category description, then the delegate is asked to refresh the list. The
            // refresh binds the row and fetches again, so an unchanged URL ends there. An empty
            // one, from a description without the image, is not a picture and is not taken.
            if (showsList[position].title.contains("Radio EcoFM F\u0103le\u015fti:")){
                getEcoFmFalestiImage { imgUrl ->
                    if (imgUrl.isNotEmpty() && showsList[position].thumbnail != imgUrl) {
                        showsList[position].thumbnail = imgUrl
                        showsListAdaptorDelegate.refreshAdapter()
                    }
                }
            }

            // clipToOutline exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                holder.articleImage.clipToOutline = true
            }

            holder.itemView.setOnClickListener {
                showsListAdaptorDelegate.onItemClick(showsList[position])
            }


        }
    }

    override fun getItemCount() = showsList.size

    /**
     * Only the "HEADER" content marker set by ShowsListFragment.addHeaders makes a row a header.
     */
    override fun getItemViewType(position: Int): Int {
        return  if (showsList[position].content == "HEADER") headerCell else showCell
    }

    // Reads the image URL from the description of the "ecofm-falesti" category
    private fun getEcoFmFalestiImage(imageUrl: (String) -> Unit){
        val networkManager = NetworkManager()
        networkManager.run("http://radio-station.example/api/get_category_index/?dev=1" , { response ->
            val categories = CategoryParser().getCategories(response)
            // Takes the first category with this slug; with none, or on a network failure,
            // imageUrl is not called.
            val description = Jsoup.parse(categories.firstOrNull { it.slug == "ecofm-falesti" }?.description ?: return@run)
            val image = description.getElementsByClass("size-full wp-image-4330 aligncenter")
            imageUrl(image.attr("src"))
        },{ })
    }

    /**
     * refreshAdapter may be called from a network callback, so implementations must move to the UI
     * thread.
     */
    interface ShowsListAdaptorDelegate{
        fun onItemClick(post: Post)
        fun refreshAdapter()
    }


}
