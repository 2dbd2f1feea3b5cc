/*
 * Defers a call to ConfiguratorModel.addAccessory until something subscribes to an RxJava Single.
 * The constructor stores the arguments, and each subscription passes them on with replaceExisting
 * fixed to true. The emitter is handed over so that the model can signal the result or an error.
 */
package com.talrerel.osmose.core.app.state;

import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;

import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleEmitter;

import java.util.List;

final class ConfigurationSubscriber implements SingleOnSubscribe
{
	private final ConfiguratorModel assembler;
	private final long configurationId;
	private final FurniturePart part;
	private final List accessories;
	private final boolean replaceExisting;

	ConfigurationSubscriber( final ConfiguratorModel assembler, final long configurationId,
			final FurniturePart part, final List accessories )
	{
		this.assembler = assembler;
		this.configurationId = configurationId;
		this.part = part;
		this.accessories = accessories;
		this.replaceExisting = true;
	}

	@Override
	public final void subscribe( final SingleEmitter emitter )
	{
		this.assembler.addAccessory( this.configurationId, this.part, this.accessories, this.replaceExisting,
				emitter );
	}
}
