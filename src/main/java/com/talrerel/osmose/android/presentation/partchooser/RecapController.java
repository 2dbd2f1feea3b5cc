package com.talrerel.osmose.android.presentation.partchooser;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.export.FileExporter;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.io.File;
import java.util.Map;

public interface RecapController extends ActivityType {

    /** Enum to describe the type of content to display */
    enum ContentState {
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

        ContentState(boolean displayBackButton, boolean displayList, boolean hasContent) {
            this.displayBackButton = displayBackButton;
            this.displayList = displayList;
            this.hasContent = hasContent;
        }

        public final boolean displayBackButton() { return displayBackButton; }

        public final boolean displayList() { return displayList; }

        public final boolean hasContent() {return  hasContent;}

    }

    ContentState getContentState();

    void setView(RecapView view);

    void removeView(RecapView view);

    void setProjectState(ProjectState projectState);

    void select(Configuration configuration);

    /**
     * The flag tells whether the configuration is added to the selection; the one-argument form
     * leaves that choice to the implementation.
     */
    void select(Configuration configuration, boolean add);

    /**
     * The file is optional; the listener receives the export result.
     */
    void send(Optional<File> optional, FileExporter.Listener listener);

    void show();

    void refresh();

    void back();

    boolean isEmpty();

    Optional<Configuration> getSelectedConfiguration();

    Project getProject();

    boolean isSelectionMode();

    void clearSelection();

    /**
     * Maps each configuration to its selected state.
     */
    Map<Configuration, Boolean> getSelection();
}
