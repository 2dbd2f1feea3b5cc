/*
 * Binds a SelectableAdapter of simple text items into a RecyclerView on a bare Robolectric
 * activity. The first test adds two text items and one height-only item. It checks that the
 * height-only item is typed HEADER and laid out first, that the text items follow in alphabetical
 * order, and that copyItems(false) leaves the header out. The second test checks that selectItem
 * marks a position as invalidated and that isInvalidated clears the mark as it reads it, so it
 * answers true only once.
 */
package com.talrerel.osmose.android.util.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SelectableAdapterTest {

    /**
     * Built either with String content or, through super(false, height), as a content-less item of
     * a given height. The tests read the second kind as a HEADER.
     */
    static final class TextItem extends SpecialItem<String, FlexibleViewHolder> {
        TextItem(String text) {
            super(text);
        }

        TextItem(int height) {
            super(false, height);
        }

        @Override
        public int getLayoutResInternal() {
            // The platform's one-line layout, whose root is a TextView, so the bind method can
            // cast holder.itemView.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public void bindViewHolderInternal(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
            ((TextView) holder.itemView).setText(content());
        }

        @Override
        public FlexibleViewHolder createEmptyViewHolderInternal(FlexibleAdapter adapter, View v) {
            // Empty items and regular items get the same kind of holder over the inflated view.
            return new FlexibleViewHolder(v, adapter) { };
        }

        @Override
        public FlexibleViewHolder createViewHolderInternal(FlexibleAdapter adapter, View v) {
            return new FlexibleViewHolder(v, adapter) { };
        }
    }

    @Test
    public void itemsAreSortedHeaderFirstAndBoundIntoTheList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter is created through an empty anonymous subclass.
        SelectableAdapter<RecyclerItem> adapter = new SelectableAdapter<RecyclerItem>(activity) {
        };
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);

        adapter.setItems(Lists.newArrayList(new TextItem("pine"), new TextItem(12), new TextItem("oak")));
        // Idles the main looper so any work posted by setItems runs before the list is measured.
        ShadowLooper.idleMainLooper();
        // An exact 480 by 800 measure and layout, so the RecyclerView creates child views for
        // getChildAt to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, adapter.getItemCount());
        assertEquals(RecyclerItem.ItemType.HEADER, adapter.getItem(0).type());
        // Child 0 is the header, with the 12 px height it was built with.
        assertEquals(12, list.getChildAt(0).getLayoutParams().height);
        // "oak" comes before "pine" even though it was added after it.
        assertEquals("oak", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("pine", ((TextView) list.getChildAt(2)).getText().toString());
        // Given false, copyItems returns 2 of the 3 items, leaving the header out.
        assertEquals(2, adapter.copyItems(false).size());
    }

    @Test
    public void aChangedPositionIsInvalidatedUntilItIsChecked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectableAdapter<RecyclerItem> adapter = new SelectableAdapter<RecyclerItem>(activity) {
        };
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        adapter.setItems(Lists.newArrayList(new TextItem("pine"), new TextItem("oak")));
        ShadowLooper.idleMainLooper();

        // Marks only position 1 as invalid.
        adapter.selectItem(1);

        assertFalse(adapter.isInvalidated(0));
        assertTrue(adapter.isInvalidated(1));
        // The read just above consumed the mark, so the same position now answers false.
        assertFalse(adapter.isInvalidated(1));
    }
}
