/*
 * Lists the reviews of the current configuration and lets the user pick a sort order from a
 * spinner. The fragment registers with the configuration presenter in onAttach and builds its
 * CommentAdapter in onCreate, filling it from the presenter's comments. It wires the recycler and
 * spinner in onCreateView. That order matters because showDetails reads the presenter set on
 * attach. The presenter can call showDetails again later to rebuild the list, and onDetach removes
 * the fragment from both the component and the presenter.
 */
package com.talrerel.osmose.android.activities.description;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.CommentAdapter;
import com.talrerel.osmose.android.presentation.partchooser.catalog.CatalogView;
import com.talrerel.osmose.android.presentation.partchooser.configuration.ConfigurationView;
import com.talrerel.osmose.android.presentation.partchooser.configuration.Navigable;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.android.util.recycler.adapter.RecyclerItem;
import com.talrerel.osmose.core.model.objects.server.Comment;
import com.talrerel.osmose.core.util.CommonUtils;

import java.util.Comparator;
import java.util.List;

/**
 * Reviews viewer. We display the rating and reviews.
 */
public final class ReviewFullFragment extends BaseFragment implements Navigable {
    private CatalogView component;
    private ConfigurationView presenter;

    private CommentAdapter reviewsAdapter;

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);

        component = (CatalogView) controller.getController(targetedController);
        presenter = component.getConfigurationView();
        // Registers this fragment with the presenter as a comment view so it can be told to
        // refresh.
        presenter.showComment(this);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reviewsAdapter = new CommentAdapter(this);
        // Filling the adapter here, before any view exists, means the recycler has its items as
        // soon as it is built.
        showDetails();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate views
        final View frame = inflater.inflate(R.layout.fragment_description_review_full, container, false);

        // Prepare recycler views
        final RecyclerView
            reviewsRecycler = frame.findViewById(R.id.fragment_review_full_recycler);

        reviewsRecycler.setHasFixedSize(true);
        // Lays the reviews out in one linear column with a spacer of the review item margin; the
        // view with the empty id is handed to the builder as its placeholder.
        final RecyclerBuilder reviewsBuilder = RecyclerBuilder
            .createLinear(reviewsRecycler, reviewsAdapter, 1)
            .addSpacer(getResources().getDimensionPixelOffset(R.dimen.review_recyclers_itemsmargin));
        reviewsBuilder.placeholderView = frame.findViewById(R.id.fragment_review_full_empty);
        registerRecyclerItem(reviewsBuilder);

        final Spinner spinner = frame.findViewById(R.id.fragment_review_spinner);
        spinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.comment_sort_values, android.R.layout.simple_spinner_dropdown_item));
        // Applies the sort for the spinner's current position right away, before any selection
        // callback is attached.
        selectSort(spinner.getSelectedItemPosition());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                selectSort(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // With nothing selected, the rating order of position 0 is used.
                selectSort(0);
            }
        });

        return frame;
    }

    /**
     * Maps a spinner position to a sort: 0 orders reviews by rating, 1 and INVALID_POSITION leave
     * the adapter as it is, and any other position throws, so the sort array resource must not
     * offer more than two entries.
     */
    private void selectSort(final int id) {
        switch (id) {
            case 0:
                reviewsAdapter.comparator = Optional.fromNullable((Comparator<RecyclerItem>) (a, b) -> {
                    final Comment before = (Comment) a.content();
                    final Comment after = (Comment) b.content();

                    // compareNullable is given both ratings, either of which may be null.
                    return CommonUtils.compareNullable(before.rating(), after.rating());
                });
                // The current items are handed back as a fresh list so the adapter takes them
                // again with the new comparator set.
                reviewsAdapter.setItems(Lists.newArrayList(reviewsAdapter.items));
                break;

            case 1:
                break;

            case AdapterView.INVALID_POSITION:
                // Nothing selected
                break;

            default:
                throw new IllegalArgumentException("");
        }
    }

    @Override
    public final void onDetach() {
        component.removeListener(this);
        component = null;

        presenter.removeComment(this);
        presenter = null;
        super.onDetach();
    }

    @Override
    public final void showDetails() {
        // Rebuild the review items from the presenter's comments
        final List<CommentAdapter.CommentItem>
            reviews = Lists.newArrayListWithCapacity(presenter.getState().comments.size());

        // One adapter item per comment, in the presenter's order; the list is presized to the
        // comment count.
        for (final Comment comment : presenter.getState().comments) {
            reviews.add(CommentAdapter.create(comment));
        }

        // Replaces the whole list, so repeated calls do not accumulate items.
        reviewsAdapter.setItems(reviews);
    }

    @Override
    public final void showSummary() {
        // Nothing to do there
    }

    @Override
    public final void hideSummary() {
        // Nothing to do there
    }
}
