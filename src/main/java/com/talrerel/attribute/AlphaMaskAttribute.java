/*
 * Material attribute for the libGDX 3D renderer that carries an alpha mask texture descriptor
 * along with UV offset, UV scale, rotation, skew, mode and index values. The constructors chain
 * from the empty one, which sets the registered type and allocates the descriptor, up to the
 * public nine-argument one. copy goes through that chain, and compareTo orders attributes for
 * sorting.
 */
package com.talrerel.attribute;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.math.MathUtils;

/**
 * Allow alpha mask control.
 *
 */
public final class AlphaMaskAttribute extends Attribute {

	/**
	 * Registered once when the class loads; both names hold the same type bit, which identifies
	 * this attribute in a libGDX attribute set.
	 */
	public final static long ALPHA_MASK = register("alphaMask");
	public static final long ALPHA_MASK_TYPE = ALPHA_MASK;

	public final TextureDescriptor<Texture> descriptor;

	public float offsetU = 0.0f;
	public float offsetV = 0.0f;
	public float scaleU = 1.0f;
	public float scaleV = 1.0f;
	public float rotation;
	public float skew;
	public int mode;
	public int index;

	private AlphaMaskAttribute() {
		super(ALPHA_MASK);
		this.descriptor = new TextureDescriptor<>();
	}

	/**
	 * The chained constructor has already allocated this object's own descriptor, so set copies
	 * the given descriptor's fields into it instead of sharing the instance.
	 */
	private AlphaMaskAttribute(final TextureDescriptor<Texture> textureDescription) {
		this();
		this.descriptor.set(textureDescription);
	}

	private AlphaMaskAttribute(final TextureDescriptor<Texture> textureDescription, final float offsetU,
			final float offsetV, final float scaleU, final float scaleV) {
		this(textureDescription);
		this.offsetU = offsetU;
		this.offsetV = offsetV;
		this.scaleU = scaleU;
		this.scaleV = scaleV;
	}

	public AlphaMaskAttribute(final TextureDescriptor<Texture> textureDescription, final float offsetU, final float offsetV,
							  final float scaleU, final float scaleV, final float rotation, final float skew, final int mode, final int index) {
		this(textureDescription, offsetU, offsetV, scaleU, scaleV);
		this.rotation = rotation;
		this.skew = skew;
		this.mode = mode;
		this.index = index;
	}

	/**
	 * Copies the descriptor, offsets, scales, rotation, skew, mode and index.
	 */
	private AlphaMaskAttribute(final AlphaMaskAttribute copyFrom) {
		this(copyFrom.descriptor, copyFrom.offsetU, copyFrom.offsetV, copyFrom.scaleU, copyFrom.scaleV,
				copyFrom.rotation, copyFrom.skew, copyFrom.mode, copyFrom.index);
	}

	@Override
	public final Attribute copy() {
		return new AlphaMaskAttribute(this);
	}

	/**
	 * Orders by registered type, then by descriptor, then by scaleU, scaleV, offsetU and offsetV,
	 * with each float compared using the MathUtils.isEqual tolerance. Rotation, skew, mode and
	 * index are not compared, so two attributes that differ only in those return 0.
	 */
	@Override
	public final int compareTo(final Attribute attr) {
		final Attribute tempAttr = attr;
		if (this.type != tempAttr.type) {
			if (this.type < tempAttr.type) {
				return -1;
			}
			return 1;
		}
		// The cast depends on equal type values meaning the other attribute carries the alpha mask
		// type.
		final AlphaMaskAttribute other = (AlphaMaskAttribute) tempAttr;
		int result = descriptor.compareTo(other.descriptor);
		if (result != 0) {
			return result;
		}
		if (!MathUtils.isEqual(scaleU, other.scaleU)) {
			if (scaleU > other.scaleU) {
				return 1;
			}
			return -1;
		}
		if (!MathUtils.isEqual(scaleV, other.scaleV)) {
			if (scaleV > other.scaleV) {
				return 1;
			}
			return -1;
		}
		if (!MathUtils.isEqual(offsetU, other.offsetU)) {
			if (offsetU > other.offsetU) {
				return 1;
			}
			return -1;
		}
		if (!MathUtils.isEqual(offsetV, other.offsetV)) {
			if (offsetV > other.offsetV) {
				return 1;
			}
			return -1;
		}
		return 0;
	}
}
