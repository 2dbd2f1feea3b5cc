/*
 * Contract for the configuration screen: it shows a configuration, its pages and its comments,
 * saves or clears it, and tells registered views about it. Its serializable ConfigurationState
 * holds the configuration, the comments, the description tabs and the saved and dirty flags.
 */
package com.talrerel.osmose.android.presentation.partchooser.configuration;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.adapters.DescriptionAdapter;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Comment;

import java.io.Serializable;
import java.util.ArrayList;

public interface ConfigurationView extends ActivityType {

	void setParametricInformation( long identifier, Optional<ParametricInformation> information );

	void showComment( Object object );

	void removeComment( Object object );

	void showPage( int page );

	void showConfiguration();

	void openComments();

	ConfigurationState getState();

	boolean isLoaded();

	/** Whether the configuration can be opened in 3D from here (the configurator is ready). */
	boolean canVisualize();

	void saveConfiguration();

	void clearConfiguration();

	/** Registers a view told of the configuration: a Dismissable, Navigable or CounterView. */
	void register( Object view );

	void unregister( Object view );

	void hideAlbum();

	void hideComments();

	final class ConfigurationState implements Serializable {

		public Configuration configuration;
		public final ArrayList<Comment> comments = new ArrayList<>();
		public final ArrayList<DescriptionAdapter.DescriptionTab> options = new ArrayList<>();
		public boolean saved;
		public boolean dirty;

		/**
		 * A null configuration means none is held, which is the state that reset leaves behind.
		 */
		public boolean hasConfiguration() {
			return configuration != null;
		}

		/**
		 * Restores the initial values; the lists are cleared in place because the fields are
		 * final.
		 */
		public void reset() {
			configuration = null;
			comments.clear();
			options.clear();
			saved = false;
			dirty = false;
		}
	}
}
