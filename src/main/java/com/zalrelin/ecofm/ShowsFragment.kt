/*
 * Shows one Post in detail: its title and excerpt as plain text, a link to the full article, and
 * the last iframe embedded in its content inside a WebView. The post arrives serialized in the
 * arguments bundle that newInstance builds and is read in onCreate, and every later step assumes
 * it is present. onCreateView looks up the views, fills in the text and then loads the web view.
 * Loading can shrink the web view's container through adjustWebViewSize. The WebView is destroyed
 * together with the fragment.
 */
package com.zalrelin.ecofm

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.zalrelin.ecofm.networkManager.Post
import com.zalrelin.ecofm.util.convertDpToPixel
import org.jsoup.Jsoup
import org.jsoup.select.Elements

/**
 * Bundle key under which newInstance stores the post and onCreate reads it back.
 */
private const val ARG_PARAM1 = "param1"

/**
 * A simple [Fragment] subclass.
 * Use the [ShowsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ShowsFragment : Fragment() {
    private var post: Post? = null

    private lateinit var showTitleTextview: TextView
    private lateinit var showDetailsTextView: TextView
    private lateinit var toolbarLeftButton: ImageButton
    private lateinit var showsWebView: WebView
    private lateinit var webViewCL: ConstraintLayout
    private lateinit var redirectTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the arguments lack the post, the value is null and this cast throws.
            post = it.getSerializable(ARG_PARAM1) as Post
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_shows, container, false)
        initializeViews(view)
        setUpViews()
        setUpWebView()
        return view
    }

    private fun initializeViews(view: View){
        toolbarLeftButton = view.findViewById(com.brateto.ecofm.R.id.toolbarLeftButton)
        showDetailsTextView = view.findViewById(R.id.showDetailsTextView)
        showTitleTextview = view.findViewById(R.id.showTitleTextview)
        redirectTextView = view.findViewById(R.id.redirectTextView)
        showsWebView = view.findViewById(R.id.showsWebView)
        webViewCL = view.findViewById(R.id.webViewCL)
    }

    private fun setUpViews(){
        // Parsing and then calling text() drops the tags and decodes entities, so HTML in the
        // excerpt and title shows as plain text.
        showDetailsTextView.text = Jsoup.parse(post!!.excerpt).text()
        showTitleTextview.text = Jsoup.parse(post!!.title).text()
        toolbarLeftButton.setImageResource(R.drawable.arrow_back)
        toolbarLeftButton.setOnClickListener { activity!!.onBackPressed() }
        // fromHtml turns the anchor into a link span, and the LinkMovementMethod set on the next
        // line makes that link respond to taps and open the post url.
        redirectTextView.text = Html.fromHtml("Cite\u015fte mai mult pe <a href=\"" + post!!.url + "\">site</a>")
            redirectTextView.movementMethod = LinkMovementMethod.getInstance()

    }

    private fun setUpWebView(){
        val webSettings: WebSettings = showsWebView.settings
        webSettings.javaScriptEnabled = true
        // loadData would read the markup as URL-encoded, where the "100%" sizes are broken escapes.
        showsWebView.loadDataWithBaseURL(null, getIFrame(post!!.content), "text/html", "UTF-8", null)
    }

    /**
     * Takes the last iframe in the content and rewrites its size hints so it fills the WebView. In
     * the query string, width becomes auto and height becomes 230. Width and height attributes,
     * plain or in px, become 100%, so width="560" height="315" turns into width="100%"
     * height="100%". With no iframe it returns an empty string, and the WebView loads a blank
     * page.
     */
    private fun getIFrame(html: String): String{

        val iframe: Elements = Jsoup.parse(html).getElementsByTag("iframe")
        if(iframe.isNotEmpty()) {
            // Embeds other than YouTube or Facebook get a container 120dp tall. The check looks at
            // all iframes together, not only the last one that is returned.
            if(!iframe.toString().contains("/www.youtube.com") && !iframe.toString().contains("/www.facebook.com") ) adjustWebViewSize()
            // Jsoup writes the & of an attribute as &amp;, so both forms are matched.
            val regexSize = "&(amp;)?width=[0-9]*".toRegex()
            val regexHeight = "&(amp;)?height=[0-9]*".toRegex()
            // These patterns need the digits to be followed directly by a quote, so px values such
            // as width="560px" are left for the px patterns below. Because the digit count may be
            // zero, an empty width="" is also matched.
            val regexWidth = "width=\"[0-9]*\"".toRegex()
            val regexheightP = "height=\"[0-9]*\"".toRegex()
            val regexPx = "width=\"[0-9]*px\"".toRegex()
            val regexPxH = "height=\"[0-9]*px\"".toRegex()

            return iframe.last().toString().
                replace(regexSize, "&width=auto").
                replace(regexHeight,"&height=230" ).
                replace(regexWidth,"width=\"100%\"").
                replace(regexheightP, "height=\"100%\"").
                replace(regexPx,"width=\"100%\"").
                replace(regexPxH, "height=\"100%\"")
        }
        return ""
    }

    private fun adjustWebViewSize(){
        val webViewLP: ViewGroup.LayoutParams = webViewCL.layoutParams
        // Changes the params object in place. This runs from onCreateView before the view is first
        // laid out, so the new height is used in that layout.
        webViewLP.height = convertDpToPixel(120f, context!!).toInt()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView's internal resources when the fragment is finished.
        showsWebView.destroy()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ShowsFragment.
         */
        @JvmStatic
        fun newInstance(post: Post) =
            ShowsFragment().apply {
                // Fragment arguments are kept when the system recreates the fragment, so onCreate
                // can still read the post after recreation.
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, post)
                }
            }
    }
}
