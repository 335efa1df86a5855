/*
 * Shows one interstitial image loaded with Glide at its full size into a SpreadRecyclingImageView.
 * A tap on the image sends a statistics event tagged with the publication key from the fragment
 * arguments, then navigates to a web viewer. onDestroy clears the image drawable.
 */
package com.velrotor.hybrid.ads

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.velrotor.core.Core
import com.velrotor.core.NavigationHelper
import com.velrotor.core.publication.PublicationKey
import com.velrotor.hybrid.R
import com.velrotor.hybrid.spread.SpreadRecyclingImageView

open class InterstitialDetailFragment : Fragment() {

    // From the arguments, so the fragment manager can create the fragment again after a restart.
    val publicationKey by lazy { PublicationKey.fromUrlValue(requireArguments().getString("publicationKey")!!) }

    /**
     * Assigned in onCreateView; onDestroy reads it, so it relies on the view having been created.
     */
    private lateinit var imageView: SpreadRecyclingImageView
    private lateinit var progressBar: ProgressBar

    @SuppressLint("CheckResult")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.interstitial_detail_fragment, container, false)

        imageView = v.findViewById(R.id.interstitial_image_view)!!
        progressBar = v.findViewById(R.id.progressBar)!!
        val url = "https://cdn.example/publication/assets/347040.jpg"

        // SIZE_ORIGINAL decodes the image at its own pixel size rather than the view's size, and
        // HIGH priority puts this request ahead of lower-priority Glide work.
        val interstitialImageLoad: RequestBuilder<Drawable> = Glide.with(inflater.context)
                .load(url)
                .apply(RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).priority(Priority.HIGH))


        interstitialImageLoad.into(imageView)

        // The tap coordinates are ignored; each tap logs the event first and then navigates.
        imageView.setOnPhotoTapListener { view, x, y ->
            val params = mapOf(
                    "vl_event" to "vl_event_interstitial_click",
                    "vl_param_publication_key" to publicationKey,
                    "vl_value_interstitial_id" to "dummy_interstitial_id"
            )

            Core.statisticsCore.event(params)
            Core.applicationCore.navigateTo(NavigationHelper.buildViewerWWW("https://www.google.com", "false"))
        }

        return v
    }

    public override fun onDestroy() {

        super.onDestroy()

        // Prevent memleak
        imageView.setImageDrawable(null)
    }

    companion object {


        /**
         * Only the publication key is stored, matching what the lazy publicationKey reads back.
         */
        fun newInstance(id: Int, publicationKey: PublicationKey): InterstitialDetailFragment {
            return InterstitialDetailFragment().apply {
                arguments = bundleOf("publicationKey" to publicationKey.urlValue())
            }
        }
    }
}
