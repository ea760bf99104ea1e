/*
 * Shows one news post: newInstance stores the Post in the arguments bundle, onCreate reads it
 * back, and onCreateView finds the views and then fills them. The title and body arrive as HTML
 * and are parsed with Jsoup so that only their text is shown. The post is read with non-null
 * assertions, so the fragment must be built through newInstance before its view is created.
 */
package com.zalrelin.ecofm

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
 * Key that both newInstance and onCreate use for the serialized post.
 */
private const val ARG_PARAM1 = "param1"

/**
 * A simple [Fragment] subclass.
 * Use the [NewsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NewsFragment : Fragment() {
    /**
     * Null until onCreate reads the arguments; setUpViews asserts it is present.
     */
    private var post: Post? = null
    private lateinit var toolbarLeftButton: ImageButton
    private lateinit var newsImageView: ImageView
    private lateinit var newsTitleTextView: TextView
    private lateinit var newsDescriptionTextView: TextView
    private lateinit var newsRedirectTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Expects the bundle built by newInstance, which puts the post under this key.
            post = it.getSerializable(ARG_PARAM1) as Post
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_news, container, false)
        // initViews must run first: setUpViews reads lateinit fields, which throw if they are not
        // yet assigned.
        initViews(view)
        setUpViews()
        return view
    }

    private fun initViews(view: View){
        toolbarLeftButton = view.findViewById(com.brateto.ecofm.R.id.toolbarLeftButton)
        newsImageView = view.findViewById(R.id.newsImageView)
        newsTitleTextView = view.findViewById(R.id.newsTitleTextView)
        newsDescriptionTextView = view.findViewById(R.id.newsDescriptionTextView)
        newsRedirectTextView = view.findViewById(R.id.newsRedirectTextView)
    }

    private fun setUpViews(){
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)
        toolbarLeftButton.setOnClickListener {
            // Back navigation is left to the host activity.
            activity!!.onBackPressed()
        }
        // With no attachments, or a last one without images, the thumbnail is shown; otherwise the
        // last attachment's full-size image is.
        if (post!!.attachments.isEmpty() || post!!.attachments.last().images == null){
            Picasso.get().load(post!!.thumbnail).into(newsImageView)
        } else{
            Picasso.get().load(post!!.attachments.last().images.full.url).into(newsImageView)
        }
        val docTitle = Jsoup.parse(post!!.title)
        newsTitleTextView.text = docTitle.text()
        val doc = Jsoup.parse(post!!.content)
        // Only the first paragraph becomes the description: for content "<p>A</p><p>B</p>" the
        // text is "A". With no paragraph, the text is empty.
        val docParagraphs = doc.select("p")
        if (docParagraphs.size > 0) {
            newsDescriptionTextView.text = docParagraphs[0].wholeText()
        } else{
            newsDescriptionTextView.text = ""
        }
        // The link points to the post's url, and LinkMovementMethod makes it respond to taps.
        newsRedirectTextView.text = Html.fromHtml("Citeşte mai mult pe <a href=\"" + post!!.url + "\">site</a>")
        newsRedirectTextView.movementMethod = LinkMovementMethod.getInstance()
        // clipToOutline exists from API 21 on, so older devices show the image unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newsImageView.clipToOutline = true
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment for the given post.
         *
         * @return A new instance of fragment NewsFragment.
         */
        @JvmStatic
        fun newInstance(post: Post) =
            NewsFragment().apply {
                // Arguments are kept when the system recreates the fragment, so the post is
                // available again in onCreate.
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, post)
                }
            }
    }
}
