/*
 * Relays each emitted value, cast to Boolean, to the presenter's setFocused with animation off, so
 * no engine command is enqueued.
 */
package com.talrerel.osmose.core.chooser;

import io.reactivex.functions.Consumer;

final class FocusConsumer implements Consumer {
  private final ToolboxPresenter presenter;

  @Override
  public final void accept(Object obj) {
    final Boolean focus = (Boolean) obj;
    presenter.setFocused(focus, false);
  }

  FocusConsumer(ToolboxPresenter presenter) {
    this.presenter = presenter;
  }
}
