/*
 * Base of the parametric forms: it inflates a shared frame with a title, a scroll view and a
 * validate button, and inserts the subclass's content layout into the scroll view. The lifecycle
 * order matters. onAttach resolves the catalog controller. onCreate uses that controller to mark
 * the parametric state as modified when the serialized NavigationRequest already has a
 * configuration. onCreateView builds the views and pads them for the header and the bottom inset.
 * On each click the subclass prepares first, then the parametric state computes the missing
 * dimensions and counts, and the subclass is told of them. Only when both sets are empty is the
 * keyboard hidden and afterValidate run.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.navigation.content.NavigationRequest;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView;
import com.talrerel.osmose.android.presentation.partchooser.catalog.ParametricEditor.ParametricState.ParametricCount;
import com.talrerel.osmose.android.presentation.partchooser.catalog.ParametricEditor.ParametricState.Dimension;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.ViewComponent;

import java.util.Set;

/**
 * Base form shown for a parametric catalog product: the user fills it out and validates it,
 * missing dimensions and counts being reported to the subclass.
 */
public abstract class ParametricFragment extends BaseFragment {
    // Keys
    private static final String CATALOG_ITEM_KEY = "CATALOG_ITEM_KEY";

    // Components
    protected CatalogView catalogController;

    // Args
    protected NavigationRequest catalogItem;

    public ParametricFragment() {
        super();
    }

    /** Creates arguments to display a ParametricFragment. */
    public static Bundle createArguments(NavigationRequest catalogItem,
            ActivityType.ControllerType type) {
        Bundle args = new Bundle();
        // Drawer controller types open in DRAWER mode and all others in NORMAL. The mode and type
        // go into the bundle through BaseFragment.putFragmentArguments.
        final OpeningMode openingMode = (type.isInDrawer())
                ? OpeningMode.DRAWER
                : OpeningMode.NORMAL;
        BaseFragment.putFragmentArguments(args, openingMode, type);
        // Stored as a Serializable under the key that onCreate reads back.
        args.putSerializable(CATALOG_ITEM_KEY, catalogItem);
        return args;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // controller and targetedController are inherited fields. A null lookup is reported as a
        // ClassCastException that names the activity.
        catalogController = (CatalogView) controller.getController(targetedController);
        if (catalogController == null) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement " +
                    "CatalogController");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.catalogItem = (NavigationRequest) getArguments().getSerializable
                    (CATALOG_ITEM_KEY);
            // This depends on catalogController from onAttach having run first. modified becomes
            // true exactly when the request carries a configuration.
            catalogController.getParametricEditor().getParametricState().modified = this.catalogItem.getConfiguration()
                    .isPresent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_parametric__base, container, false);
        final ViewGroup scrollView = fragmentView.findViewById(R.id.fragment_parametric_scrollview);
        // The content is inflated with the scroll view's layout params but is not attached there.
        // It is added explicitly on the next line.
        final View contentView = inflater.inflate(getContentLayoutId(), scrollView, false);
        scrollView.addView(contentView);
        // Bind view holder.
        getViewHolder().attach(fragmentView, savedInstanceState);

        // The bottom inset is added to the scroll view's bottom padding so the last content can
        // scroll clear of it. The header height is added on top only in FULLSCREEN. For example, a
        // top padding of 16 with a 56 header becomes 72.
        int fullscreenOffset = catalogController.getInsets().bottom;
        int headerOffset = (catalogController.getDisplayMode() == CatalogView.DisplayMode.FULLSCREEN)
                ? controller.getHeaderHeight()
                : 0;

        // The offsets are added to the existing padding. This is safe because each onCreateView
        // inflates a fresh view.
        fragmentView.setPadding(
                fragmentView.getPaddingLeft(),
                fragmentView.getPaddingTop() + headerOffset,
                fragmentView.getPaddingRight(),
                fragmentView.getPaddingBottom()
        );
        scrollView.setPadding(
                scrollView.getPaddingLeft(),
                scrollView.getPaddingTop(),
                scrollView.getPaddingRight(),
                scrollView.getPaddingBottom() + fullscreenOffset
        );

        getViewHolder().titleView.setText(getTitleLabel());
        // The button shows getTitleText, while the title view shows getTitleLabel.
        getViewHolder().validateButton.setText(getTitleText());
        getViewHolder().validateButton.setOnClickListener(v -> {
            // Clicks are ignored while the catalog controller is not active.
            if (!catalogController.isActive()) {
                return;
            }
            // beforeValidate runs before the missing sets are computed, so any state it writes is
            // seen by them.
            beforeValidate();
            final Set<Dimension> missingDimensions = catalogController.getParametricEditor()
                    .getParametricState()
                    .missingDimensions(getSelectedCriteria());
            final Set<ParametricCount> missingCounts = catalogController.getParametricEditor()
                    .getParametricState()
                    .missingCounts(getSelectedValues());
            // onValidate always receives both sets, even when they are empty, so the subclass can
            // clear earlier error marks.
            onValidate(missingDimensions, missingCounts);
            final boolean InputIsValid = missingDimensions.isEmpty() && missingCounts.isEmpty();
            if (InputIsValid) {
                ViewUtils.hideKeyboard(getActivity().getCurrentFocus());
                afterValidate();
            }
        });

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Views are released before the superclass tears the view down.
        getViewHolder().detach();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // The controller is dropped on detach, so it is null outside the attach/detach window.
        catalogController = null;
        super.onDetach();
    }

    /**
     * This is package-private, so any subclass must live in this package.
     */
    abstract String getTitleText();

    protected abstract void onValidate(Set<Dimension> missingDimensions, Set<ParametricCount>
            missingCounts);

    protected abstract ParametricViewHolder getViewHolder();

    protected abstract int getContentLayoutId();

    protected abstract String getTitleLabel();

    protected abstract Dimension[] getSelectedCriteria();

    protected abstract ParametricCount[] getSelectedValues();

    protected abstract void beforeValidate();

    protected abstract void afterValidate();

    /**
     * A view holder with the title and validate button common to the parametric forms.
     */
    protected abstract static class ParametricViewHolder extends ViewComponent {
        /**
         * These are package-private so the outer class can set text and listeners. They are
         * non-null only between onAttach and onDetach.
         */
        TextView titleView;
        Button validateButton;

        @Override
        public void onAttach(View mainView, Bundle instanceState) {
            // The ids are looked up in the base frame view, not in the subclass content.
            this.titleView = mainView.findViewById(R.id.fragment_parametric_title);
            this.validateButton = mainView.findViewById(R.id.fragment_parametric_validate);
        }

        @Override
        public void onDetach() {
            titleView = null;
            validateButton = null;
        }
    }
}
