/*
 * Copies one Material2 onto a libGDX Material as attributes. Scalar and colour fields come first,
 * each added only when it is set or differs from its neutral value. Then every texture entry
 * becomes a TextureMapAttribute or an AlphaMaskAttribute carrying its UV offset, its scale and two
 * further values taken from the entry. Textures come from the given TextureTargetFactory, which is
 * asked once per distinct path during a call, and they must be GdxTextureTarget instances. Because
 * Material.set replaces an attribute of the same type, a later value of one type wins over an
 * earlier one.
 */
package com.talrerel.model.builder.gdx;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.utils.ObjectMap;
import com.talrerel.attribute.AlphaMaskAttribute;
import com.talrerel.graphics.CoeffAttribute;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.graphics.data.Attribute;
import com.talrerel.graphics.data.Material2;
import com.talrerel.model.loader.material.ShadeVersionAttribute;
import com.talrerel.texture.target.TextureTarget;
import com.talrerel.texture.target.TextureTargetFactory;
import com.talrerel.texture.loader.GdxTextureTarget;
import com.talrerel.render.shade.ShadeTypeAttribute;

import java.util.Iterator;

public final class MaterialAttributes {
  /**
   * Set all relevant values to a Material.
   *
   * @param material      the Material to write to
   * @param data          the material data whose values are copied to the Material
   * @param modelVersion  the MaterialModel model version currently used
   */
  public static void applyMaterial(
    final Material2 data,
    final TextureTargetFactory textureTargetFactory,
    final Material material,
    final int modelVersion
  ) {
    // The version attribute is always set, whatever the data holds.
    material.set(ShadeVersionAttribute.create(modelVersion));

    // Each colour vector passes w, x, y and z as red, green, blue and alpha, in that order; a null
    // vector adds no attribute.
    if (data.ambient != null) {
      material.set(new ColorAttribute(
        ColorAttribute.Ambient,
        data.ambient.w, data.ambient.x, data.ambient.y, data.ambient.z));
    }
    if (data.diffuse != null) {
      material.set(new ColorAttribute(
        ColorAttribute.Diffuse,
        data.diffuse.w, data.diffuse.x, data.diffuse.y, data.diffuse.z));
    }
    if (data.specular != null) {
      material.set(new ColorAttribute(
        ColorAttribute.Specular,
        data.specular.w, data.specular.x, data.specular.y, data.specular.z));
    }
    if (data.emissive != null) {
      material.set(new ColorAttribute(
        ColorAttribute.Emissive,
        data.emissive.w, data.emissive.x, data.emissive.y, data.emissive.z));
    }
    if (data.reflection != null) {
      material.set(new ColorAttribute(
        ColorAttribute.Reflection,
        data.reflection.w, data.reflection.x, data.reflection.y, data.reflection.z));
    }
    // Shininess of zero or below adds nothing.
    if (data.shininess > 0.f) {
      material.set(new FloatAttribute(FloatAttribute.Shininess, data.shininess));
    }

    // Standard alpha blending, source alpha over one minus source alpha, with data.opacity as the
    // blend opacity; it is added when opacity differs from exactly 1 or when the material is
    // transparent.
    final BlendingAttribute blendingAttribute = new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, data.opacity);
    if (data.opacity != 1.f) {
      material.set(blendingAttribute);
    }
    // A ClassCastException anywhere in this block skips its remaining steps but not the texture
    // handling below.
    try {
      if (data.transparent) {
        // Transparent materials get an alpha test threshold of 0.4 plus the blending attribute;
        // setting that attribute a second time does no harm, since set replaces by type.
        material.set(FloatAttribute.createAlphaTest(0.4f));
        material.set(blendingAttribute);
      }
      if (data.twoSided) {
        // GL_NONE turns off face culling, so both faces of each triangle are drawn.
        material.set(IntAttribute.createCullFace(GL20.GL_NONE));
      }
      if (data.type != null) {
        material.set(ShadeTypeAttribute.create(data.type));
      }
      // Metalness or roughness of 1 or more adds nothing; below 1 they set the diffuse and
      // specular coefficients respectively.
      if (data.metalness < 1.0f) {
        material.set(CoeffAttribute.diffuse(data.metalness));
      }
      if (data.roughness < 1.0f) {
        material.set(CoeffAttribute.specular(data.roughness));
      }
    } catch (ClassCastException e) {
      // ignored
    }

    // Local to this call: a path listed twice reuses the first target, and the factory is asked
    // only once for it.
    final ObjectMap<String, TextureTarget> textureTargets = new ObjectMap<>();
    if (data.textures != null) {
      final Iterator<?> textureIterator = data.textures.iterator();
      while (textureIterator.hasNext()) {
        final Attribute tex = (Attribute) textureIterator.next();
        final TextureTarget texture;
        if (textureTargets.containsKey(tex.path)) {
          texture = textureTargets.get(tex.path);
        } else {
          texture = textureTargetFactory.getTarget(tex.path);
          textureTargets.put(tex.path, texture);
        }
        // Targets from the factory must be GdxTextureTarget; any other type throws
        // ClassCastException here, outside the try block above.
        final Texture source = ((GdxTextureTarget) texture).texture;
        final TextureDescriptor descriptor = new TextureDescriptor<>(source);
        // The descriptor copies the source texture's filters and wrap modes, so the material
        // samples the texture the way the texture itself is set up.
        descriptor.minFilter = source.getMinFilter();
        descriptor.magFilter = source.getMagFilter();
        descriptor.uWrap = source.getUWrap();
        descriptor.vWrap = source.getVWrap();
        final float uvTranslationX, uvTranslationY, uvScalingS, uvScalingT, uvRotationW, uvRotationH;
        // A missing offset gives 0, a missing scale gives 1 and a missing imageResolution gives 0
        // on both axes; an entry with scale (2, 3) and no offset passes 0, 0, 2, 3.
        uvTranslationX = (tex.offset == null) ? 0.0f : tex.offset.x;
        uvTranslationY = (tex.offset == null) ? 0.0f : tex.offset.y;
        uvScalingS = (tex.scale == null) ? 1.0f : tex.scale.x;
        uvScalingT = (tex.scale == null) ? 1.0f : tex.scale.y;
        uvRotationW = (tex.imageResolution == null) ? 0.0f : tex.imageResolution.x;
        uvRotationH = (tex.imageResolution == null) ? 0.0f : tex.imageResolution.y;
        // The dpi field is passed as the map index, alongside tex.index.
        final int mapIndex = tex.dpi;

        // Types without a case add nothing; the cases differ only in attribute type, and all but
        // ALPHA_MASK also keep the TextureTarget on the attribute.
        switch (tex.type) {
          case Attribute.TextureType.DIFFUSE:
            TextureMapAttribute texA = new TextureMapAttribute(
              TextureAttribute.Diffuse,
              descriptor,
              uvTranslationX,
              uvTranslationY,
              uvScalingS,
              uvScalingT,
              uvRotationW,
              uvRotationH,
              mapIndex,
              tex.index);
            texA.sourceTexture = texture;
            material.set(texA);
            break;
          case Attribute.TextureType.SPECULAR:
            texA = new TextureMapAttribute(
              TextureAttribute.Specular,
              descriptor,
              uvTranslationX,
              uvTranslationY,
              uvScalingS,
              uvScalingT,
              uvRotationW,
              uvRotationH,
              mapIndex,
              tex.index);
            texA.sourceTexture = texture;
            material.set(texA);
            break;
          case Attribute.TextureType.SHININESS:
            texA = new TextureMapAttribute(
              TextureMapAttribute.SHININESS_TEXTURE,
              descriptor,
              uvTranslationX,
              uvTranslationY,
              uvScalingS,
              uvScalingT,
              uvRotationW,
              uvRotationH,
              mapIndex,
              tex.index);
            texA.sourceTexture = texture;
            material.set(texA);
            break;
          case Attribute.TextureType.BUMP:
            texA = new TextureMapAttribute(
              TextureAttribute.Bump,
              descriptor,
              uvTranslationX,
              uvTranslationY,
              uvScalingS,
              uvScalingT,
              uvRotationW,
              uvRotationH,
              mapIndex,
              tex.index);
            texA.sourceTexture = texture;
            material.set(texA);
            break;
          case Attribute.TextureType.NORMAL:
            texA = new TextureMapAttribute(
              TextureAttribute.Normal,
              descriptor,
              uvTranslationX,
              uvTranslationY,
              uvScalingS,
              uvScalingT,
              uvRotationW,
              uvRotationH,
              mapIndex,
              tex.index);
            texA.sourceTexture = texture;
            material.set(texA);
            break;
          case Attribute.TextureType.AMBIENT:
            texA = new TextureMapAttribute(
              TextureAttribute.Ambient,
              descriptor,
              uvTranslationX,
              uvTranslationY,
              uvScalingS,
              uvScalingT,
              uvRotationW,
              uvRotationH,
              mapIndex,
              tex.index);
            texA.sourceTexture = texture;
            material.set(texA);
            break;
          case Attribute.TextureType.EMISSIVE:
            texA = new TextureMapAttribute(
              TextureAttribute.Emissive,
              descriptor,
              uvTranslationX,
              uvTranslationY,
              uvScalingS,
              uvScalingT,
              uvRotationW,
              uvRotationH,
              mapIndex,
              tex.index);
            texA.sourceTexture = texture;
            material.set(texA);
            break;
          case Attribute.TextureType.REFLECTION:
            texA = new TextureMapAttribute(
              TextureAttribute.Reflection,
              descriptor,
              uvTranslationX,
              uvTranslationY,
              uvScalingS,
              uvScalingT,
              uvRotationW,
              uvRotationH,
              mapIndex,
              tex.index);
            texA.sourceTexture = texture;
            material.set(texA);
            break;
          // The alpha mask uses its own attribute class, which takes no attribute type and gets no
          // source target.
          case Attribute.TextureType.ALPHA_MASK:
            material.set(new AlphaMaskAttribute(
              descriptor,
              uvTranslationX,
              uvTranslationY,
              uvScalingS,
              uvScalingT,
              uvRotationW,
              uvRotationH,
              mapIndex,
              tex.index));
            break;
        }
      }
    }
  }
}
