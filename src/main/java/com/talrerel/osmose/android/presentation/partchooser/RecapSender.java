/*
 * Contract for the controller that sends project recaps: it opens in a mode, keeps a list of
 * recaps, and sends them with a SendType.
 */
package com.talrerel.osmose.android.presentation.partchooser;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.core.persistence.SendType;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.function.Action;

import java.util.List;

public interface RecapSender extends ActivityType {

    void open(final BaseFragment.OpeningMode mode);

    /**
     * Takes separate Action callbacks for success and failure.
     */
    void send(
            final List<ProjectRecapView> recaps,
            final SendType sendType,
            final Action success,
            final Action failure);

    void setRecaps(final List<ProjectRecapView> recaps);
}
