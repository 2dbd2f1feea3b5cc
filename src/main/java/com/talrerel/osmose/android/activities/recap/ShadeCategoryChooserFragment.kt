/*
 * Shows two shade categories taken from the ConfigurationViewCategoryChooser stored in the
 * arguments, each with its cached photo or a placeholder and its name. Tapping either one makes it
 * the toolbox's shade category. The fragment registers with the price service in onAttach and
 * unregisters in onDetach, while the views holder is bound in onCreateView and released in
 * onDestroyView. It must be created through newInstance, because onCreate requires that argument.
 */
package com.talrerel.osmose.android.activities.recap

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.talrerel.osmose.android.activities.VisualizationActivity
import com.talrerel.osmose.android.activities.fragments.BaseFragment
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.views.TalrerelImageView
import com.talrerel.osmose.android.util.views.TalrerelTextView
import com.talrerel.osmose.android.util.views.ViewComponent
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewCategoryChooser
import com.talrerel.osmose.core.model.objects.server.ShadeCategory

class ShadeCategoryChooserFragment : BaseFragment() {
    /**
     * Read from the arguments in onCreate; null before that.
     */
    private var categoryChooser: ConfigurationViewCategoryChooser? = null
    /**
     * Lives as long as the fragment, but its fields are only set between attach in onCreateView
     * and detach in onDestroyView.
     */
    private val views = ShadeCategoryChooserViews()

    private class ShadeCategoryChooserViews : ViewComponent() {
        var buttons: View? = null
        var firstLayout: View? = null
        var firstText: TalrerelTextView? = null
        var firstImage: TalrerelImageView? = null
        var secondLayout: View? = null
        var secondText: TalrerelTextView? = null
        var secondImage: TalrerelImageView? = null
        // Every view is looked up once here; each field must also be cleared in onDetach so the
        // destroyed layout is not kept alive.
        public override fun onAttach(parent: View, savedInstanceState: Bundle?) {
            this.buttons =
                parent.findViewById<View>(R.id.shade_category_chooser_buttons)
            this.firstLayout =
                parent.findViewById<View>(R.id.shade_category_chooser_first_layout)
            this.firstImage =
                parent.findViewById<TalrerelImageView>(R.id.shade_category_chooser_first_image)
            this.firstText =
                parent.findViewById<TalrerelTextView>(R.id.shade_category_chooser_first_text)
            this.secondLayout =
                parent.findViewById<View>(R.id.shade_category_chooser_second_layout)
            this.secondImage =
                parent.findViewById<TalrerelImageView>(R.id.shade_category_chooser_second_image)
            this.secondText =
                parent.findViewById<TalrerelTextView>(R.id.shade_category_chooser_second_text)
        }

        public override fun onDetach() {
            this.buttons = null
            this.firstLayout = null
            this.firstImage = null
            this.firstText = null
            this.secondLayout = null
            this.secondImage = null
            this.secondText = null
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers the fragment itself; the matching removal is in onDetach.
        ConfiguratorController.getPriceService().addListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was not built through newInstance or if the argument is not a
        // ConfigurationViewCategoryChooser.
        categoryChooser = arguments!!.getSerializable(KEY_CATEGORY_CHOSER) as ConfigurationViewCategoryChooser
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.stressless_shade_category_chooser, container, false)
        // Attach must come before any view field is read, since the fields stay null until onAttach
        // runs on the inflated root.
        views.attach(view, savedInstanceState)
        // Each category is bound once here, while the click handlers fetch their category again
        // from categoryChooser at click time.
        bindCategory(views.firstImage!!, views.firstText!!, categoryChooser!!.firstCategory())
        views.firstLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (categoryChooser != null) {
                    ConfiguratorController.getPriceService().getToolbox()
                        .setShadeCategory(categoryChooser!!.firstCategory())
                }
            }
        })
        bindCategory(views.secondImage!!, views.secondText!!, categoryChooser!!.secondCategory())
        views.secondLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (categoryChooser != null) {
                    ConfiguratorController.getPriceService().getToolbox()
                        .setShadeCategory(categoryChooser!!.secondCategory())
                }
            }
        })
        VisualizationActivity.configureBackToToolbox(view, views.buttons!!, true)
        return view
    }

    private fun bindCategory(
        image: TalrerelImageView,
        text: TalrerelTextView,
        category: ShadeCategory
    ) {
        // With a photo, Glide loads the local cache path derived from its URL, without
        // transformation, and the request follows this fragment's lifecycle. Without a photo, the
        // placeholder drawable is shown.
        if (category.photo().isPresent()) {
            Glide.with(this).load(CacheFiles.cachePathForUrl(category.photo().get().url()))
                .apply(RequestOptions().dontTransform()).into(image)
        } else {
            image.setImageResource(R.drawable.placeholder_no_photo)
        }
        text.setText(category.name())
    }

    override fun onDestroyView() {
        // The views are released before the superclass tears down the view, so no field still
        // points at the destroyed layout.
        views.detach()
        super.onDestroyView()
    }

    override fun onDetach() {
        ConfiguratorController.getPriceService().removeListener(this)
        super.onDetach()
    }

    companion object {
        /**
         * Argument key shared by newInstance, which writes it, and onCreate, which reads it.
         */
        private const val KEY_CATEGORY_CHOSER = "tool_shade_category_chooser_item_key"
        @JvmStatic
        fun newInstance(toDisplay: ConfigurationViewCategoryChooser): ShadeCategoryChooserFragment {
            val fragment = ShadeCategoryChooserFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_CATEGORY_CHOSER, toDisplay)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
