/*
 * Passes each emitted value to the presenter as a Boolean display flag, with false as the second
 * argument. A non-Boolean value fails the cast.
 */
package com.talrerel.osmose.core.chooser;

import io.reactivex.functions.Consumer;

final class ToggleObserver implements Consumer<Object> {
  private final ToolboxPresenter presenter;

  @Override
  public final void accept(Object value) {
    presenter.setToolboxDisplay((((Boolean) value).booleanValue()), false);
  }

  ToggleObserver(ToolboxPresenter presenter) {
    this.presenter = presenter;
  }
}
