/*
 * Holds what one remove-part operation needs: the constructor finds the target configuration by id
 * in the renderer's current change and keeps it. The part, chooser item, furniture ids and the
 * rebuild and refresh flags are public fields that the constructor leaves unset.
 */
package com.talrerel.osmose.core.app.project.actions;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.chooser.ScreenView;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("initialization.fields.uninitialized")
public final class RemovePartAction implements Serializable {
	public FurniturePart part;
	public Optional<PartChooserItem> partChooserItem;
	public boolean rebuildRequired;
	public List<Long> furnitureIds;
	public boolean refreshRequired;
	public final Configuration configuration;

	public RemovePartAction(final ScreenView identifiedView, final long configurationId) {
		final Optional<Configuration> configurationOptional =
				identifiedView.getRenderer().currentChange.findConfiguration(configurationId);
		// An unknown configuration id fails here with IllegalArgumentException rather than storing
		// an absent configuration.
		if (!configurationOptional.isPresent()) {
			throw new IllegalArgumentException(
					"Trying to remove a part on a configuration that does not exists in the current project");
		}
		this.configuration = configurationOptional.get();
	}
}
