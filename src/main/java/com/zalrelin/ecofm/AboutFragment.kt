/*
 * Shows an about page: when its view is created, it binds the toolbar button, the title and the
 * web view, and makes the button go back. It then asks the activity's network manager for one
 * category's posts. On success the posts are parsed with the activity's news parser, and the first
 * post's HTML is loaded into the web view. If no posts come back, or the request fails,
 * presentToast is called. The host activity must be a MainActivity, because fetchData casts to it.
 */
package com.zalrelin.ecofm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalrelin.ecofm.extensions.presentToast

class AboutFragment : Fragment() {

	companion object {
		@JvmStatic
		fun newInstance() = AboutFragment()
	}

	private var aboutDescriptionTextView: TextView? = null
	private lateinit var aboutTitleTextView: TextView
	private lateinit var toolbarLeftButton: ImageButton

	lateinit var aboutAppWebView : WebView

	override fun onCreateView(
			inflater: LayoutInflater, container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_about, container, false)
		// initViews has to run before setUpViews and fetchData, because both read the lateinit
		// views, and reading one that is unset throws.
		initViews(view)
		setUpViews()
		fetchData()
		return view
	}

	private fun initViews(view: View) {
		toolbarLeftButton = view.findViewById(com.brateto.ecofm.R.id.toolbarLeftButton)
		aboutTitleTextView = view.findViewById(R.id.aboutTitleTextView)
		aboutAppWebView = view.findViewById(R.id.aboutAppWebView)
	}

	private fun setUpViews() {
		toolbarLeftButton.setImageResource(R.drawable.arrow_back)
		toolbarLeftButton.setOnClickListener {
			activity!!.onBackPressed()
		}
	}

	private fun fetchData() {
		val ma = activity as MainActivity
		ma.networkManager.run("https://radio.example/api/get_category_posts/?dev=1&slug=despre-aplicatie", success = {
			val returnedPosts = ma.newsParser.parseNews(it)
			// Views may only be changed on the UI thread, so the title and the load are posted
			// there, through the activity, which outlives this screen if it was left meanwhile.
			ma.runOnUiThread { aboutTitleTextView.text = "Despre aplicație" }
			if (returnedPosts.isNotEmpty()) {
				ma.runOnUiThread{
					// Only the text before the first "<!-- wp:image" marker is loaded, so content
					// from that block onward is dropped. With no marker, split returns the whole
					// string as its only element.
					aboutAppWebView.loadData(returnedPosts.get(0).content.split("<!-- wp:image").first(), "text/html", "utf-8")
				}
			} else {
				ma.presentToast("Failed to load page!")
			}
		}, fail = {
			ma.presentToast("Failed to load page!")
		})
	}

}
