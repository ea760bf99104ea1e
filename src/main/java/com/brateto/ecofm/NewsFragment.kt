/*
 * Shows one news post in detail. newInstance stores the Post in the arguments, onCreate reads it
 * back, and onCreateView inflates the layout, binds the views in initViews and fills them in
 * setUpViews. The image is loaded with Picasso, the title and first paragraph are pulled out of
 * the post's HTML with Jsoup, and the post's url becomes a clickable link. setUpViews needs
 * initViews to have run first, and it needs post to be set, which only happens when arguments were
 * supplied.
 */
package com.brateto.ecofm

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.zalrelin.ecofm.networkManager.Post
import com.squareup.picasso.Picasso

import org.jsoup.Jsoup

/**
 * The same key is written by newInstance and read back by onCreate.
 */
private const val ARG_PARAM1 = "param1"

class NewsFragment : Fragment() {

    private lateinit var newsImageView: ImageView
    private lateinit var newsTitleTextView: TextView
    private lateinit var newsDescriptionTextView: TextView
    private lateinit var newsRedirectTextView: TextView

    private lateinit var toolbarLeftButton: ImageButton
    private var post: Post? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing value makes getSerializable return null, and casting null to the non-null
            // Post type throws.
            post = it.getSerializable(ARG_PARAM1) as Post
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_news, container, false)
        initViews(view)
        setUpViews()
        return view
    }

    private fun initViews(view: View) {
        toolbarLeftButton = view.findViewById(R.id.toolbarLeftButton)
        newsImageView = view.findViewById(R.id.newsImageView)
        newsTitleTextView = view.findViewById(R.id.newsTitleTextView)
        newsDescriptionTextView = view.findViewById(R.id.newsDescriptionTextView)
        newsRedirectTextView = view.findViewById(R.id.newsRedirectTextView)
    }

    private fun setUpViews() {
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)
        toolbarLeftButton.setOnClickListener {
            // activity!! throws if the fragment is no longer attached when the button is tapped.
            activity!!.onBackPressed()
        }


        // A post whose last attachment has images shows the full-size one. Otherwise it falls back
        // to the thumbnail.
        if (post!!.attachments.isEmpty() || post!!.attachments.last().images == null) {
            Picasso.get().load(post!!.thumbnail).into(newsImageView)
        } else {
            // The branch condition has already checked that the last attachment's images are
            // non-null.
            Picasso.get().load(post!!.attachments.last().images.full.url).into(newsImageView)
        }

        val docTitle = Jsoup.parse(post!!.title)
        // text() drops the tags and decodes entities, so the title is shown as plain text.
        newsTitleTextView.text = docTitle.text()

        val doc = Jsoup.parse(post!!.content)
        val docParagraphs = doc.select("p")
        if (docParagraphs.size > 0) {
            // Only the first <p> is shown, and wholeText() keeps that paragraph's whitespace as
            // written.
            newsDescriptionTextView.text = docParagraphs[0].wholeText()
        } else {
            // With no <p> in the content, the description is cleared explicitly.
            newsDescriptionTextView.text = ""
        }

        newsRedirectTextView.text = Html.fromHtml("Citeşte mai mult pe <a href=\"" + post!!.url + "\">site</a>")
        // Without LinkMovementMethod, the anchor made by fromHtml would be styled but not
        // clickable.
        newsRedirectTextView.movementMethod = LinkMovementMethod.getInstance()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clipToOutline is only available from API 21, so older devices show the image
            // unclipped.
            newsImageView.clipToOutline = true
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(post: Post) =
            NewsFragment().apply {
                arguments = Bundle().apply {
                    // The post is passed as Serializable, so Post must implement Serializable to
                    // be stored here.
                    putSerializable(ARG_PARAM1, post)
                }
            }
    }
}
