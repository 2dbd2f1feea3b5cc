/*
 * Shows server comments in a selectable list, one row per comment with a rating bar, the author
 * and the text. The static create method wraps a Comment in a CommentItem. Its callbacks choose
 * the item_comment layout, build a CommentViewHolder and copy the comment's three fields into it
 * on bind. Placeholder holders skip their view lookups, so only holders from
 * createViewHolderInternal can be bound.
 */
package com.talrerel.osmose.android.adapters;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.recycler.expandable.ItemViewHolder;
import com.talrerel.osmose.android.util.recycler.adapter.SpecialItem;
import com.talrerel.osmose.core.model.objects.server.Comment;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class CommentAdapter extends SelectableAdapter<CommentAdapter.CommentItem> {

  public CommentAdapter(final Fragment fragment) {
    super(fragment);
  }

  //region Accessors

  public static CommentAdapter.CommentItem create(final Comment comment) {
    // The item constructor is private, so this factory is how code outside CommentAdapter gets a
    // CommentItem for a Comment.
    return new CommentAdapter.CommentItem(comment);
  }

  //region Item

  public static final class CommentItem extends SpecialItem {

    private CommentItem(final Comment content) {
      super(content);
    }

    @Override
    public final void bindViewHolderInternal(
      final FlexibleAdapter adapter,
      final FlexibleViewHolder holder,
      final int position,
      final List payloads
    ) {
      // The cast and the three setters rely on a holder built with placeholder false; a
      // placeholder holder leaves ratingView, authorView and textView null.
      final CommentViewHolder _holder = (CommentViewHolder) holder;
      _holder.ratingView.setRating(((Comment) content()).rating());
      _holder.authorView.setText(((Comment) content()).author());
      _holder.textView.setText(((Comment) content()).text());
    }

    @Override
    public final int getLayoutResInternal() {
      return R.layout.item_comment;
    }

    @Override
    public final FlexibleViewHolder createEmptyViewHolderInternal(
      final FlexibleAdapter adapter,
      final View itemView
    ) {
      // Passing true makes the holder return before its findViewById calls, so the view fields of
      // this holder stay null.
      return new CommentViewHolder(itemView, adapter, true);
    }

    @Override
    public final FlexibleViewHolder createViewHolderInternal(
      final FlexibleAdapter adapter,
      final View itemView
    ) {
      return new CommentViewHolder(itemView, adapter, false);
    }
  }
  //endregion

  //region Holder

  public static final class CommentViewHolder extends ItemViewHolder {

    //region UI
    private RatingBar ratingView;
    private TextView authorView;
    private TextView textView;
    //endregion

    public CommentViewHolder(
      final View itemView,
      final FlexibleAdapter adapter,
      final boolean placeholder
    ) {
      super(itemView, adapter);
      // Placeholder rows keep only the base holder wiring and must never reach
      // bindViewHolderInternal.
      if (placeholder) {
        return;
      }
      ratingView = itemView.findViewById(R.id.item_comment_ratingbar);
      authorView = itemView.findViewById(R.id.item_comment_author);
      textView = itemView.findViewById(R.id.item_comment_text);
    }
  }
  //endregion
  //endregion
}
