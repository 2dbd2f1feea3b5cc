/*
 * Reports every pick as a tap by publishing true on clicked and consuming the event, and dispose
 * closes the subject.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.talrerel.osmose.visualization.gdxengine.body.ObjectRegistry;
import com.talrerel.reactive.PublishSubject;

public final class ShowOnTapListener extends HandlerRegistry.InputHandler {
  public final PublishSubject<Boolean> clicked = new PublishSubject<>();

  @Override
  public final boolean handle(ObjectRegistry.ObjectIndex index) {
    clicked.publish(true);
    return true;
  }

  @Override
  public void dispose() {
    if (clicked != null) {
      clicked.dispose();
    }
  }
}
