/*
 * Inflates the About screen's layouts under Robolectric and checks, by id, that each view the
 * screen's code looks up exists and has the type it is cast to. It also resolves configuration
 * resources to check that each points at one of the option ids the code accepts. The application
 * is a plain android.app.Application, so the app's own startup never runs here. The inflater is
 * wrapped in an AppCompat theme because the layouts use AppCompat widgets such as SwitchCompat.
 */
package com.talrerel.osmose.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.talrerel.osmose.android.sealy.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The About screen's layouts (AboutFragment and the rows of AboutAdapter) inflate and hold the
 * views that the code looks up, of the types it casts them to.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class AboutScreenLayoutsTest {
    /**
     * One inflater serves every inflate call of a test, all with the same themed context.
     */
    private final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light_DarkActionBar));

    /**
     * The FrameLayout parent lets the layout's root read its layout parameters; attachToRoot false
     * leaves the view unattached.
     */
    private View inflate(final int layout) {
        return inflater.inflate(layout, new FrameLayout(inflater.getContext()), false);
    }

    /**
     * isInstance is false for null, so a missing id and a view of the wrong type fail the same
     * assertion.
     */
    private static <T> T find(final View root, final int id, final Class<T> type) {
        final View view = root.findViewById(id);
        assertTrue("missing or wrong type: " + id, type.isInstance(view));
        return type.cast(view);
    }

    @Test
    public void aboutFragmentAndItsRowsInflateWithTheViewsTheCodeLooksUp() {
        final View fragment = inflate(R.layout.fragment_about);
        // The view whose text the fragment fills in.
        find(fragment, R.id.fragment_about_file_text, TextView.class);
        // AboutFragment sets a click listener on the container's first child
        assertTrue(find(fragment, R.id.fragment_about_file_container, ViewGroup.class).getChildCount() > 0);
        // The list that AboutAdapter's rows fill.
        find(fragment, R.id.fragment_about_recycler, RecyclerView.class);

        // All six row layouts must share the label id, since the rows look it up under one id.
        for (final int row : new int[] {R.layout.item_about_title, R.layout.item_about_license,
                R.layout.item_about_button, R.layout.item_about_text, R.layout.item_about_talrerel,
                R.layout.item_about_switch}) {
            find(inflate(row), R.id.item_about_label, TextView.class);
        }
        // Only the text, talrerel and switch rows carry a second view, and each is checked with
        // its own type.
        find(inflate(R.layout.item_about_text), R.id.item_about_text, TextView.class);
        find(inflate(R.layout.item_about_talrerel), R.id.item_about_text, TextView.class);
        find(inflate(R.layout.item_about_switch), R.id.item_about_switch, SwitchCompat.class);
        // These two rows only need to inflate without throwing.
        inflate(R.layout.item_about_empty);
        inflate(R.layout.item_about_separator);
    }

    /** ResourceUtils.resolveResourceId: the option ids the code switches on, or throws without. */
    private static int resolve(final int id) {
        // With resolveRefs true the chain of references is followed, and resourceId names the
        // resource it ends at. An id defined as a reference to another id therefore resolves to
        // that other id.
        final TypedValue out = new TypedValue();
        RuntimeEnvironment.getApplication().getResources().getValue(id, out, true);
        return out.resourceId;
    }

    @Test
    public void configurationIdsResolveToAnOptionTheCodeAccepts() {
        // Each configuration value must end at exactly this option id.
        assertEquals(R.id.homepage_style_classic, resolve(R.id.homepage_style_value));
        assertEquals(R.id.quote_style_ecolix_configuration_reference, resolve(R.id.quote_style_value));
        assertEquals(R.id.marker_position_center, resolve(R.id.marker_position_value));
        assertEquals(R.id.furniture_position_front, resolve(R.id.furniture_position_y_value));
        assertEquals(R.id.screenshot_overlay_mode_none, resolve(R.id.screenshot_overlay_mode));
        // the data a link needs, as the splash screen's normal start downloads it
        assertEquals(R.id.download_mode_required_only, resolve(R.id.download_mode));
        // VisualizationHelpSteps throws on an entry that is not one of its step ids
        final TypedArray steps = RuntimeEnvironment.getApplication().getResources()
                .obtainTypedArray(R.array.fragment_visualization_help_steps);
        final TypedValue step = new TypedValue();
        // Only the first entry of the steps array is checked.
        steps.getValue(0, step);
        assertEquals(R.id.fragment_visualization_help_step_switchar, step.resourceId);
        // TypedArrays come from a shared pool and are recycled once they have been read.
        steps.recycle();
        // ResourceUtils.getFloatResource reads fractions with TypedValue.getFloat()
        final TypedValue fraction = new TypedValue();
        RuntimeEnvironment.getApplication().getResources().getValue(R.fraction.whitepage_size_height, fraction, true);
        // The fraction is compared within 1e-6.
        assertEquals(0.297f, fraction.getFloat(), 1e-6f);
    }
}
