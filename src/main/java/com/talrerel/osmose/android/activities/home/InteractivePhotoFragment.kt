/*
 * Shows a trend's photo in an interactive image view with the trend's points of interest as
 * markers, and links that view to the home controller. onAttach gets the controller and refreshes
 * it, onCreate loads the trend's points into an adapter, and onCreateView gives the view its
 * photo, adapter and markers. The view is registered as a photo point callback there and removed
 * again in onDestroyView.
 */
package com.talrerel.osmose.android.activities.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talrerel.osmose.android.activities.fragments.BaseFragment
import com.talrerel.osmose.android.presentation.partchooser.ActivityType
import com.talrerel.osmose.android.presentation.partchooser.HomeView
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.ResourceUtils
import com.talrerel.osmose.android.util.views.InteractiveImageView
import com.talrerel.osmose.android.util.views.PhotoPointCallback
import com.talrerel.osmose.android.util.views.PhotoPointSelectionListener
import com.talrerel.osmose.core.model.objects.server.Trend

class InteractivePhotoFragment : BaseFragment() {
    private var trend: Trend? = null

    private var photoView: InteractiveImageView? = null

    private var adapter: InteractiveImageView.PointOfInterestAdapter? = null

    private var homeController: HomeView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        homeController = controller.getController(ActivityType.ControllerType.HOME) as HomeView

        if (homeController == null) {
            throw ClassCastException(activity!!.localClassName + " must implement HomeView")
        }

        homeController!!.refresh()
    }

    override fun onDetach() {
        homeController = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = InteractiveImageView.PointOfInterestAdapter()

        if (arguments != null) {
            // The cast is non-null, so when arguments are set they must hold a Trend under this
            // key.
            trend = arguments!!.getSerializable("INTERACTIVE_PHOTO_KEY") as Trend
            adapter!!.addPoints(trend!!.getPois())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_interactivephoto, container, false)
        photoView = view as InteractiveImageView

        // With no trend, no photo is set, but the empty adapter is still attached below.
        if (trend != null) {
            photoView!!.setPhoto(trend!!.photo().get().url())
        }

        photoView!!.setAdapter(adapter)
        // The controller is cast to a selection listener, so marker selections reach it.
        photoView!!.addSelectionListener(homeController as PhotoPointSelectionListener?)
        val context = context
        // The same drawable fills all three marker slots.
        photoView!!.setMarkerDrawables(ResourceUtils.getDrawableCompat(context, R.drawable.ic_action_add),
                ResourceUtils.getDrawableCompat(context, R.drawable.ic_action_add),
                ResourceUtils.getDrawableCompat(context, R.drawable.ic_action_add)
        )

        // Paired with the removal in onDestroyView, so the controller keeps no callback to a
        // destroyed view.
        homeController!!.addPhotoPointCallback(photoView as PhotoPointCallback?)

        return photoView
    }

    override fun onDestroyView() {
        if (homeController != null) {
            // Skips removal when no controller is held.
            homeController!!.removePhotoPointCallback(photoView as PhotoPointCallback?)
        }
        super.onDestroyView()
    }

    companion object
}
