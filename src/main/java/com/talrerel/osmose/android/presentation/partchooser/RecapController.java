package com.talrerel.osmose.android.presentation.partchooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.listener.ActionListener.Action;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.io.File;
import java.util.Map;

public interface RecapController extends ActivityType {

    /** Enum to describe the type of content to display */
    enum ViewMode {
        /**
         * Constructor arguments in order: displayBackButton, displayList, hasContent. Only EMPTY
         * has no content, and only DETAILS_FROM_LIST shows a back button.
         */
        DETAILS_FROM_LIST(true, false, true),
        DETAILS_SINGLE(false, false, true),
        EMPTY(false, false, false),
        LIST(false, true, true);

        private final boolean displayBackButton;
        private final boolean displayList;
        private final boolean hasContent;

        ViewMode(boolean displayBackButton, boolean displayList, boolean hasContent) {
            this.displayBackButton = displayBackButton;
            this.displayList = displayList;
            this.hasContent = hasContent;
        }

        public final boolean displayBackButton() { return displayBackButton; }

        public final boolean displayList() { return displayList; }

        public final boolean hasContent() {return  hasContent;}

    }

    /** Registers nothing, but readies the controller for the views opening it. */
    void clearListener();

    void addListener(RecapView view);

    void removeListener(RecapView view);

    /** Shows the configurations of the project state, all selected unless some were before. */
    void setRecapData(ProjectState projectState);

    /**
     * Maps each configuration to its selected state.
     */
    Map<Configuration, Boolean> getSelection();

    Project getProject();

    Optional<Configuration> getFocusedConfiguration();

    /**
     * The flag tells whether the configuration is added to the selection.
     */
    void setSelected(Configuration configuration, boolean selected);

    ViewMode getViewMode();

    boolean hasSelection();

    boolean isSendable();

    /** Shows the details of one configuration. */
    void focusConfiguration(Configuration configuration);

    /** Goes back to the list of configurations. */
    void showList();

    void openCart();

    /** The views refresh their prices. */
    void notifyListeners();

    /**
     * The picture is optional; the origin tells whether the selection goes to the cart or is
     * sent directly.
     */
    void startRecap(Optional<File> picturePath, Action origin);
}
