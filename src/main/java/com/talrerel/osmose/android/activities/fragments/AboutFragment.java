/*
 * Builds the About screen as a fixed list of rows handed to an AboutAdapter in onCreate: a header
 * spacer, a version row, an optional catalog-update button, license entries, a powered-by row and
 * two privacy switches. Each row is added under a position key, and most rows also carry their own
 * id; both come from one running counter. Tapping a license row loads a raw text resource into an
 * overlay that fades in over the list, and tapping the overlay's first child or pressing back
 * fades it out. The update button opens a confirm dialog whose positive answer restarts the splash
 * screen in forced-update mode, and onStart gives that listener back to a dialog found under the
 * same tag.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ConfirmDialogFragment;
import com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity;
import com.talrerel.osmose.android.adapters.AboutAdapter;
import com.talrerel.osmose.android.listitem.ButtonItem;
import com.talrerel.osmose.android.listitem.EmptyItem;
import com.talrerel.osmose.android.listitem.LicenseFileItem;
import com.talrerel.osmose.android.listitem.ListItem;
import com.talrerel.osmose.android.listitem.TalrerelItem;
import com.talrerel.osmose.android.listitem.SeparatorItem;
import com.talrerel.osmose.android.listitem.SwitchItem;
import com.talrerel.osmose.android.listitem.TextValueItem;
import com.talrerel.osmose.android.listitem.TitleItem;
import com.talrerel.osmose.android.e.listeners.ListItemListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.TermsOfUse;
import com.talrerel.osmose.android.util.ViewUtils.AnimationBuilder;
import com.talrerel.osmose.android.util.ViewUtils.AnimationType;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.database2.DataProviderHolder;

import java.io.IOException;
import java.util.List;

/**
 * The "About" fragment.
 * <p>
 * Displays version info, licenses and privacy settings. Some settings are configured
 * via the Resources.
 */
public final class AboutFragment extends BaseFragment implements ListItemListener {

    /**
     * Overlay that holds the license text. It starts hidden in onCreateView and is faded in and
     * out by animations, so onBackPressed decides by testing its visibility.
     */
    private ViewGroup fileContainer;
    private TextView fileText;
    /**
     * Filled once in onCreate, before any view exists, then given to the recycler in onCreateView.
     */
    private AboutAdapter adapter;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment registers as the list listener so that taps on license rows reach
        // onListItemClicked.
        adapter = new AboutAdapter(this);
        adapter.listeners.add(this);
        // The first row is a spacer whose height is the host controller's header height, so the
        // list content starts below the header.
        adapter.addItem(1, AboutAdapter.createEmptyItem(controller.getHeaderHeight()));

        adapter.addItem(2, AboutAdapter.createItem(new EmptyItem(3)));
        adapter.addItem(4, AboutAdapter.createItem(new TitleItem(5, getString(R.string.general_information))));
        // The version value is the fixed prefix followed by "cached" or "direct", depending on
        // whether the info provider reports cached JSON, for example "11285-cached".
        StringBuilder builder = new StringBuilder("11285-")
                .append(DataProviderHolder.getInfoProviderAccess().useCachedJson() ? "cached" : "direct");
        adapter.addItem(6, AboutAdapter.createItem(new TextValueItem(getString(R.string.about_version), builder.toString())));

        /* Next free position in the list. */
        int number = 8;
        // The update button is added only when the hide_most_settings resource is true. It takes
        // key 8 and id 9, and number then moves from 8 to 10 so the rows after it do not reuse
        // those values.
        if (getResources().getBoolean(R.bool.hide_most_settings)) {
            adapter.addItem(8, AboutAdapter.createItem(
                    new ButtonItem(9, getString(R.string.update_catalog),
                            v -> {
                                final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(false,
                                        getString(R.string.update_question),
                                        getString(R.string.download_could_be_heavy),
                                        getString(R.string.update)
                                );
                                // The listener is set on the new dialog here and set again in
                                // onStart for a dialog found under the same tag.
                                dialog.clickListener = updateListener;
                                dialog.show(getChildFragmentManager(), "about_update_dialog_tag");
                            })));
            number += 2;
        }
        // In each addItem(number++, ...(new X(number++))) call, Java evaluates the key argument
        // first, so the key is n, the item id is n+1, and number advances by 2. With number at 8,
        // this spacer gets key 8 and id 9, leaving number at 10.
        adapter.addItem(number++, AboutAdapter.createItem(new EmptyItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new TitleItem(number++, getString(R.string.licenses))));

        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "Apache Commons IO", R.raw.apache_2_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "Crouton", R.raw.apache_2_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "Efficient Java Matrix Library", R.raw.apache_2_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "ExoPlayer", R.raw.apache_2_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "Flexible Adapter", R.raw.apache_2_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "Glide", R.raw.glide_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "Guava", R.raw.apache_2_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "libGDX", R.raw.apache_2_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "OkHttp", R.raw.apache_2_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, getString(R.string.font_licenses), R.raw.fonts)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "Retrofit", R.raw.apache_2_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "RxAndroid", R.raw.apache_2_license)));
        adapter.addItem(number++, AboutAdapter.createItem(new SeparatorItem(number++)));
        adapter.addItem(number++, AboutAdapter.createItem(new LicenseFileItem(number++, "Vuforia", R.raw.vuforia_license)));

        adapter.addItem(number++, AboutAdapter.createItem(new TalrerelItem(
                number++,
                getString(R.string.powered_by),
                getString(R.string.about_website),
                getString(R.string.about_website_link))));
        adapter.addItem(number++, AboutAdapter.createItem(new EmptyItem(number++)));

        adapter.addItem(number++, AboutAdapter.createItem(new TitleItem(number++, getString(R.string.confidentiality))));
        // Collects the privacy switches so the terms-of-use callback can refresh them. The
        // switches are appended further down, but the callback only runs once the dialog is
        // answered, and by then the list holds both.
        final List<ListItem> items = Lists.newArrayList();
        // The terms-of-use button is shown only when the company name string is not empty.
        if (!getString(R.string.terms_of_use_company_name).isEmpty()) {
            adapter.addItem(number++, AboutAdapter.createItem(new ButtonItem(number++, getString(R.string.display_terms_of_use), v ->
                            TermsOfUse.showTermsOfUse(getContext(), getFragmentManager(),
                                    (dialog, which) -> {
                                        // Each switch reads its preference again, then the adapter
                                        // redraws every row, because answering the terms dialog
                                        // may have changed those values.
                                        for (final ListItem item : items) {
                                            item.refresh();
                                        }
                                        adapter.notifyDataSetChanged();
                                    }, false)))
            );
        }
        // Here the switch id is taken before the key, so the id is n and the key is n+1, the
        // reverse of the other rows.
        SwitchItem item = new SwitchItem(
                number++,
                getString(R.string.enable_crash_reporting),
                () -> Preferences.getBoolean(getContext(), "CRASH_REPORTING_STATE"),
                (b, on) -> {
                    // The preference is stored before the application applies it, so the apply
                    // step sees the new value.
                    Preferences.setBoolean(getContext(), "CRASH_REPORTING_STATE", on);
                    TalrerelApplication.applyCrashReportingState(getContext());
                });
        items.add(item);
        adapter.addItem(number++, AboutAdapter.createItem(item));

        item = new SwitchItem(
                number++,
                getString(R.string.enable_analytics),
                () -> Preferences.getBoolean(getContext(), "ANALYTICS_STATE"),
                (b, on) -> {
                    Preferences.setBoolean(getContext(), "ANALYTICS_STATE", on);
                    TalrerelApplication.applyAnalyticsState(getContext());
                });
        items.add(item);
        adapter.addItem(number++, AboutAdapter.createItem(item));

        /* Add an empty item at screen's end */
        adapter.addItem(number++, AboutAdapter.createItem(new EmptyItem(number)));
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_about, container, false);
        fileText = view.findViewById(R.id.fragment_about_file_text);

        fileContainer = view.findViewById(R.id.fragment_about_file_container);
        // The overlay starts gone, so only the list shows until a license row is tapped.
        fileContainer.setVisibility(View.GONE);
        // Tapping the overlay's first child fades the whole overlay out.
        fileContainer.getChildAt(0).setOnClickListener(v ->
                AnimationBuilder
                        .create(fileContainer, AnimationType.ALPHA_OUT)
                        .start()
        );

        final RecyclerView aboutRecycler = view.findViewById(R.id.fragment_about_recycler);
        aboutRecycler.setHasFixedSize(true);
        registerRecyclerItem(RecyclerBuilder.createLinear(aboutRecycler, adapter, LinearLayoutManager.VERTICAL));
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        // The child fragment manager can still hold a dialog under this tag, for instance after
        // the fragment is recreated. The updateListener lambda belongs to this fragment instance,
        // so it is assigned to that dialog again here.
        final BaseDialogFragment dialog = (ConfirmDialogFragment) getChildFragmentManager().findFragmentByTag("about_update_dialog_tag");
        if (dialog != null) {
            dialog.clickListener = updateListener;
        }
    }
    @Override
    public void onListItemClicked(final ListItem item) {
        // Only license rows react to taps; every other item type is ignored.
        if (item.type.equals(ListItem.ListItemType.LICENSE_FILE)) {
            // number is the raw resource id of the license text, and zero means the row has no
            // file.
            int number = ((LicenseFileItem) item).number;
            if (number != 0) {
                // The overlay fades in before the text is read. If reading throws, the error is
                // reported through the controller and the overlay fades out again.
                AnimationBuilder
                        .create(fileContainer, AnimationType.ALPHA_IN)
                        .start();
                try {
                    ResourceUtils.setTextFromResource(fileText, number);
                } catch (final IOException e) {
                    controller.onReport(ErrorReport.displayed(e).report);
                    AnimationBuilder
                            .create(fileContainer, AnimationType.ALPHA_OUT)
                            .start();
                }
            } else {
                // With no resource, the text is cleared and the overlay is left as it was.
                fileText.setText("");
            }
        }
    }
    @Override
    public boolean onBackPressed() {
        // Back is consumed while the overlay is visible, closing the overlay instead of leaving
        // the screen. The null check covers calls made before onCreateView.
        if (fileContainer != null && fileContainer.getVisibility() == View.VISIBLE) {
            AnimationBuilder
                    .create(fileContainer, AnimationType.ALPHA_OUT)
                    .start();
            return true;
        }
        return super.onBackPressed();
    }

    /* Launch the {@link com.talrerel.osmose.android.activities.splashscreen.SplashScreenActivity} for an update. */
    private final DialogInterface.OnClickListener updateListener = (dialog, which) -> {
        // Only the positive button starts the forced update; any other button leads to no action
        // here.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                SplashScreenActivity.start(getActivity(), SplashScreenActivity.SplashscreenDownloadMode.FORCE_UPDATE);
                break;
            default:
                break;
        }
    };
}
