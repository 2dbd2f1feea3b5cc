/*
 * Callback contract that receives a ModelSnapshot once on attach and once on detach.
 */
package com.talrerel.osmose.visualization.gdxengine.geometry;

import com.talrerel.osmose.visualization.gdxengine.interfaces.ModelSnapshot;

public interface ModelListener {
  public void onAttach(ModelSnapshot model);

  public void onDetach(ModelSnapshot model);
}
