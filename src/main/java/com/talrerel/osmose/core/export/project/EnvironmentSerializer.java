/*
 * Writes the project's environment as JSON. It records the type's database value, then adds data
 * that depends on the type: the room's configuration for a 3D room, the capture id for a server
 * capture, and nothing for none. The room configuration uses the export's shared IdCounter.
 */
package com.talrerel.osmose.core.export.project;

import com.talrerel.osmose.core.function.BiConsumer;
import com.talrerel.osmose.core.json.JsonWriter;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;

public final class EnvironmentSerializer implements BiConsumer<JsonWriter, EnvironmentManager> {

	private final IdCounter idCounter;

	public EnvironmentSerializer(final IdCounter idCounter) {
		this.idCounter = idCounter;
	}

	@Override
	public final void accept(
			final JsonWriter writer, final EnvironmentManager environment) {
		writer.putString("environment_type", environment.type().dbValue());
		// Any type value not handled below ends in the default branch and stops the export with an
		// exception.
		switch (environment.type()) {
			case ROOM_3D:
				writer.putObject(
						"room",
						environment.room().configuration(),
						new ConfigurationSerializer(this.idCounter)
				);
				break;
			case SERVER_CAPTURE:
				// Expects a capture to be present; Guava's Optional.get throws when it is absent,
				// and the cast requires a ServerCapture.
				final ServerCapture serverCapture =
						((ServerCapture) environment.serverCaptures().capture().get());
				writer.putLong("server_capture", serverCapture.id());
				break;
			case NONE:
				break;
			// Any other type, such as one added to the enum later, stops the export instead of
			// writing an environment that cannot be read back.
			default:
				throw new IllegalArgumentException(
						"Unsupported environment type : " + environment.type()
				);
		}
	}
}
