/*
 * Holds what one add-part operation needs about its target configuration: the constructor finds
 * the configuration by id in the renderer's current change and keeps it along with a copy taken
 * right then. The part, chooser item and callbacks are public fields that the constructor leaves
 * unset.
 */
package com.talrerel.osmose.core.app.project.actions;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.chooser.ScreenView;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.io.Serializable;

@SuppressWarnings("initialization.fields.uninitialized")
public final class AddPartAction implements Serializable {
	public Optional<FurniturePart> part;
	public Optional<PartChooserItem> partChooserItem;
	public Runnable[] callbacks;
	public final Configuration configuration;
	public final Configuration configurationCopy;

	public AddPartAction(final ScreenView identifiedView, final long configurationId) {
		final Optional<Configuration> configurationOptional =
				identifiedView.getRenderer().currentChange.findConfiguration(configurationId);
		// An id that is not in the current change fails here with IllegalArgumentException, so the
		// final configuration field is only set from a present value.
		if (!configurationOptional.isPresent()) {
			throw new IllegalArgumentException(
					"Trying to add a part on a configuration that does not exists in the current project");
		}
		this.configuration = configurationOptional.get();
		// The copy is taken at construction, so it shows the configuration as it was before any
		// later edits.
		this.configurationCopy = this.configuration.copy();
	}
}
