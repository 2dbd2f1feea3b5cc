/*
 * Hosts a view pager of part chooser pages and picks which pages it shows from a serialized filter
 * passed in the fragment arguments. onAttach looks up the accessories, shades and themes page
 * controllers and registers for price service callbacks. onCreate reads the filter and builds the
 * adapter, and onCreateView sizes the container and wires the buttons. onStart then calls
 * onDataChanged, which, once the price service is ready, gives the filter to one page and fills
 * the tabs. In BOTH mode, accessory callbacks add or remove the shades tab through refreshTabs,
 * which keeps the adapter's sorted tab list and the two buttons in step.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.InnersenseViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.activities.partchooser.types.AccessoriesChooser;
import com.talrerel.osmose.android.activities.partchooser.types.ChooserPage;
import com.talrerel.osmose.android.activities.partchooser.types.ShadesChooser;
import com.talrerel.osmose.android.activities.partchooser.types.ThemesChooser;
import com.talrerel.osmose.android.adapters.chooser.PartChooserPagerAdapter;
import com.talrerel.osmose.android.presentation.partchooser.PartChooserView;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.android.util.views.layouts.FixedViewPager;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.analytics.Scene3dView.Destination;
import com.talrerel.osmose.core.listener.AccessoryListener;
import com.talrerel.osmose.core.mapping.SceneController.ElementTask;
import com.talrerel.osmose.core.chooser.PartChooserService.PartChooserFilter;
import com.talrerel.osmose.core.chooser.PartChooserService.PartLoadingInfo;
import com.talrerel.osmose.core.model.objects.server.Accessory;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PartChooserFragment extends BaseFragment implements AccessoryListener {
    /**
     * Marks the accessory or shade button active to match the page now shown. The position indexes
     * the adapter's partTypes list, so it is only valid after refreshTabs has filled that list. It
     * is also called by hand after tabs are built, because building them fires no page change.
     */
    private final InnersenseViewPager.OnPageChangeListener pageListener =
            new InnersenseViewPager.SimpleOnPageChangeListener() {
                @Override
                public final void onPageSelected(int position) {
                    final PartChooserView.Tab tab = chooserAdapter.partTypes.get(position);
                    views.accessoryButton.setActivated(tab.equals(PartChooserView.Tab.ACCESSORIES));
                    views.shadeButton.setActivated(tab.equals(PartChooserView.Tab.SHADES));
                }
            };
    /**
     * Holds the pager and the two buttons; its attached flag guards callbacks that can arrive
     * while no view exists.
     */
    private final PartChooserViews views = new PartChooserViews();
    private PartChooserPagerAdapter chooserAdapter;
    private PartChooserFilter preload;
    /**
     * Filled in onAttach and cleared in onDetach; onDataChanged and addAccessory look pages up
     * here, so they depend on the fragment being attached.
     */
    private final Map<PartChooserView.Tab, PartChooserView> pagesByType = Maps.newHashMap();

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Paired with removeListener in onDetach, so the fragment gets accessory callbacks only
        // while attached.
        ConfiguratorController.getPriceService().addListener(this);
        // Each controller is cast to PartChooserView; a controller of another type fails here with
        // a ClassCastException.
        pagesByType.put(
                PartChooserView.Tab.ACCESSORIES,
                (PartChooserView) controller.getController(AccessoriesChooser.chooserType)
        );
        pagesByType.put(
                PartChooserView.Tab.SHADES,
                (PartChooserView) controller.getController(ShadesChooser.chooserType)
        );
        pagesByType.put(
                PartChooserView.Tab.THEMES,
                (PartChooserView) controller.getController(ThemesChooser.chooserType)
        );
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The arguments must carry a filter under this key; every later switch reads preload.getType()
        // and would fail with a null filter.
        preload = (PartChooserFilter) getArguments().getSerializable("ToolChooserPreloadKey");
        chooserAdapter = new PartChooserPagerAdapter(getChildFragmentManager());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // flag every page to load its data, and as shown, before the pager is set up
        for (PartChooserView page : pagesByType.values()) {
            page.getState().loading = true;
            page.getState().hidden = false;
        }

        final View view =
                inflater.inflate(
                        R.layout.fragment_part_chooser__container, group, false
                );

        // The column count only matters for the side layout's width. In BOTH mode it takes the
        // larger of the accessories and shades counts, so with 1 and 3 columns it is 3 and the
        // wider layout is used.
        int columnCount;
        switch (preload.getType()) {
            case ACCESSORY_SHADES:
            case STRUCTURE_SHADES:
                columnCount =
                        getResources().getInteger(R.integer.part_chooser_shades_recyclers_columns);
                break;
            case ACCESSORIES:
                columnCount =
                        getResources()
                                .getInteger(R.integer.part_chooser_accessories_recyclers_columns);
                break;
            case THEMES:
                columnCount =
                        getResources().getInteger(R.integer.part_chooser_themes_recyclers_columns);
                break;
            case BOTH:

                columnCount =
                        Math.max(
                                getResources()
                                        .getInteger(
                                                R.integer
                                                        .part_chooser_accessories_recyclers_columns
                                        ),
                                getResources()
                                        .getInteger(
                                                R.integer.part_chooser_shades_recyclers_columns
                                        )
                        );
                break;
            default:
                throw new IllegalArgumentException("Unsupported chooser mode : " + preload.getType());
        }

        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Three layouts: the springboard fills the parent in both directions (-1 is MATCH_PARENT),
        // the bottom UI spans the width at a fixed height, and otherwise the chooser has a fixed
        // width and full height.
        if (getResources().getBoolean(R.bool.enable_shade_chooser_springboard)) {
            layoutParams.width = -1;
            layoutParams.height = -1;
        } else if (getEnableConfiguratorBottomUi()) {
            layoutParams.width = -1;
            layoutParams.height =
                    getResources()
                            .getDimensionPixelOffset(R.dimen.visualization_skin_chooser_height);
            if (!getResources().getBoolean(R.bool.display_part_chooser_guidance)) {
                // The compound assignment scales and truncates back to an int, so a 400 px height
                // becomes 280 px.
                layoutParams.height *= 0.7f;
            }
        } else {
            // More than one column selects the wider dimension; a single column uses the narrow
            // one.
            layoutParams.width =
                    getResources()
                            .getDimensionPixelOffset(
                                    columnCount > 1
                                            ? R.dimen.visualization_skin_chooser_multiple_columns_width
                                            : R.dimen.visualization_skin_chooser_width
                            );
            layoutParams.height = -1;
        }

        // The pager and buttons used below come from the views holder, whose onAttach finds them
        // in this layout; before this they are null.
        views.attach(view, bundle);
        views.viewPager.setAnimationDuration(200);
        views.viewPager.setAdapter(chooserAdapter);
        views.viewPager.addOnPageChangeListener(pageListener);
        // Click listeners are set only in BOTH mode; in other modes refreshTabs hides both
        // buttons.
        if (preload.getType().equals(PartChooserFilter.FilterType.BOTH)) {
            views.accessoryButton.setOnClickListener(
                    clicked -> {
                        final int position = chooserAdapter.positionOf(PartChooserView.Tab.ACCESSORIES);
                        // positionOf is negative when the tab is not in the adapter, for example
                        // when shades were removed, so the tap is ignored.
                        if (position >= 0) {
                            views.viewPager.setCurrentItem(position);
                        }
                    }
            );

            views.shadeButton.setOnClickListener(
                    clicked -> {
                        final int position = chooserAdapter.positionOf(PartChooserView.Tab.SHADES);
                        if (position >= 0) {
                            // Tapping the shade button while its page is already shown forwards a
                            // reselect to that page instead of switching.
                            if (views.viewPager.getCurrentItem() == position) {
                                ((ChooserPage) chooserAdapter.getItem(
                                        chooserAdapter.partTypes.indexOf(PartChooserView.Tab.SHADES)
                                )).onTabReselected();
                            } else {
                                views.viewPager.setCurrentItem(position);
                            }
                        }
                    }
            );
        }

        // When the view is created again, the adapter still holds its tabs, so the new buttons
        // are set up here.
        if (chooserAdapter.getCount() > 0) {
            refreshTabs(Lists.newArrayList(chooserAdapter.partTypes));
            pageListener.onPageSelected(views.viewPager.getCurrentItem());
        }

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The pages are set up once the chooser shows (a call with no destination).
        onDataChanged();
    }

    @Override
    public final void onDestroyView() {
        // Releases the pager's listeners and the button references so the destroyed view is not
        // held by this fragment.
        views.detach();
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        ConfiguratorController.getPriceService().removeListener(this);
        // The controllers are dropped so the fragment does not hold them after detach; the next
        // onAttach fills the map again.
        pagesByType.clear();
        super.onDetach();
    }

    @Override
    public final boolean onBackPressed() {
        // In BOTH mode, back moves to the first page and consumes the press; on the first page or
        // in other modes it falls through to the base handling.
        if (views.attached
                && preload.getType().equals(PartChooserFilter.FilterType.BOTH)
                && views.viewPager.getCurrentItem() > 0) {
            views.viewPager.setCurrentItem(0);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public final void onDataChanged(Destination... destinations) {
        // Nothing is built until prices are ready; a later call once the service is ready sets the
        // pages up.
        if (!ConfiguratorController.getPriceService().isReady()) {
            return;
        }

        // the pages are set up only once
        if (!BaseActivity.containsDestination(null, destinations) || chooserAdapter.getCount() > 0) {
            return;
        }

        // page that receives the preloaded filter
        final PartChooserView.Tab tab;

        switch (preload.getType()) {
            case BOTH:
                tab = PartChooserView.Tab.ACCESSORIES;
                break;
            case ACCESSORIES:
                tab = PartChooserView.Tab.ACCESSORIES;
                break;
            case ACCESSORY_SHADES:
            case STRUCTURE_SHADES:
                tab = PartChooserView.Tab.SHADES;
                break;
            case THEMES:
                tab = PartChooserView.Tab.THEMES;
                break;
            default:
                throw new IllegalArgumentException("Unsupported content type : "
                        + preload.getType().name());
        }

        final PartChooserView page = pagesByType.get(tab);
        // The preloaded loading info goes to a single page; in BOTH mode that is the accessories
        // page, and the shades page gets its filter later in addAccessory.
        page.setPartFilter(preload.getLoadingInfo(), isBothMode());

        // BOTH starts with only the accessories tab; the shades tab is added when an accessory
        // with shades arrives.
        final List<PartChooserView.Tab> tabs = Lists.newArrayList();
        switch (preload.getType()) {
            case BOTH:
                tabs.add(PartChooserView.Tab.ACCESSORIES);
                break;
            case ACCESSORIES:
                tabs.add(PartChooserView.Tab.ACCESSORIES);
                break;
            case ACCESSORY_SHADES:
            case STRUCTURE_SHADES:
                tabs.add(PartChooserView.Tab.SHADES);
                break;
            case THEMES:
                tabs.add(PartChooserView.Tab.THEMES);
                break;
            default:
                break;
        }
        refreshTabs(tabs);

        // update the buttons for the first page
        if (chooserAdapter.getCount() > 0) {
            pageListener.onPageSelected(0);
        }
    }

    @Override
    public final void onSelection(ElementTask task) {
    }

    @Override
    public final void addAccessory(Accessory accessory) {
        if (!views.attached) {
            return;
        }

        PartLoadingInfo info;
        // For an accessory with shades in BOTH mode, the shades filter is built from the menu
        // state using the first part id of the preload, so the preload must carry at least one
        // part id. The shades tab is added only if it is not already there.
        if (accessory.hasShades()) {
            if (preload.getType().equals(PartChooserFilter.FilterType.BOTH)) {
                info =
                        ConfiguratorController.getPriceService()
                                .getMenuState()
                                .loadingInfoFor(
                                        accessory,
                                        preload.getLoadingInfo().getPartIds().get(0)
                                );
                pagesByType.get(PartChooserView.Tab.SHADES).setPartFilter(info, isBothMode());
                if (chooserAdapter.positionOf(PartChooserView.Tab.SHADES) < 0) {
                    refreshTabs(Lists.newArrayList(
                            PartChooserView.Tab.ACCESSORIES,
                            PartChooserView.Tab.SHADES
                    ));
                }
            }
        } else {
            // For an accessory without shades in BOTH mode, the shades tab is dropped and the
            // pager returns to the accessories page.
            if (preload.getType().equals(PartChooserFilter.FilterType.BOTH)) {
                if (chooserAdapter.positionOf(PartChooserView.Tab.SHADES) >= 0) {
                    refreshTabs(Lists.newArrayList(PartChooserView.Tab.ACCESSORIES));
                }
                views.viewPager.setCurrentItem(
                        chooserAdapter.positionOf(PartChooserView.Tab.ACCESSORIES)
                );
            }
        }
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onHide() {
    }

    @Override
    public final void clearSelection() {
        if (!views.attached) {
            return;
        }

        // In BOTH mode, clearing the selection moves the pager to the shades tab's position.
        if (preload.getType().equals(PartChooserFilter.FilterType.BOTH)) {
            views.viewPager.setCurrentItem(
                    chooserAdapter.positionOf(PartChooserView.Tab.SHADES)
            );
        }
    }

    /**
     * Makes the adapter's tab list match tabs without rebuilding it. For example, with partTypes
     * [ACCESSORIES, SHADES] and tabs [ACCESSORIES], only SHADES is removed. The backward loop
     * keeps removals from shifting indexes not yet checked, and sorting by enum order gives each
     * tab the same position whatever order it was added in.
     */
    private void refreshTabs(final List<PartChooserView.Tab> tabs) {
        final PartChooserPagerAdapter adapter = chooserAdapter;
        // drop the tabs that are no longer wanted, then add the missing ones
        final int size = adapter.partTypes.size();
        for (int i = size - 1; i >= 0; i--) {
            if (tabs.indexOf(adapter.partTypes.get(i)) < 0) {
                adapter.partTypes.remove(i);
            }
        }
        for (PartChooserView.Tab tab : tabs) {
            if (adapter.partTypes.indexOf(tab) < 0) {
                adapter.partTypes.add(tab);
            }
        }
        Collections.sort(adapter.partTypes);
        // Notifies the pager and the adapter's observers, so both pick up the new list.
        adapter.notifyDataSetChanged();

        // Both buttons are hidden outside BOTH mode; in BOTH mode each is enabled only when its
        // tab is in the new list.
        final boolean isBothMode = isBothMode();
        views.accessoryButton.setEnabled(
                isBothMode && tabs.contains(PartChooserView.Tab.ACCESSORIES)
        );
        views.accessoryButton.setVisibility(isBothMode ? View.VISIBLE : View.GONE);

        views.shadeButton.setEnabled(isBothMode && tabs.contains(PartChooserView.Tab.SHADES));
        views.shadeButton.setVisibility(isBothMode ? View.VISIBLE : View.GONE);
    }

    private boolean isBothMode() {
        return preload.getType().equals(PartChooserFilter.FilterType.BOTH);
    }

    /**
     * Holds the pager and button views found in the inflated layout, and releases them on detach.
     */
    private static final class PartChooserViews extends ViewComponent {

        private FixedViewPager viewPager;
        private View shadeButton;
        private View accessoryButton;

        @Override
        public final void onAttach(View head, Bundle savedInstanceState) {
            accessoryButton = head.findViewById(R.id.fragment_part_chooser_accessory_btn);
            shadeButton = head.findViewById(R.id.fragment_part_chooser_shade_btn);
            viewPager = head.findViewById(R.id.fragment_part_chooser_viewpager);
        }

        @Override
        public final void onDetach() {
            // Nulling the references lets the old view hierarchy be collected after onDestroyView.
            shadeButton = null;
            accessoryButton = null;
            if (viewPager != null) {
                final InnersenseViewPager pager = viewPager;
                // drop the page listeners registered on the pager
                pager.clearOnPageChangeListeners();
            }
            viewPager = null;
        }
    }
}
