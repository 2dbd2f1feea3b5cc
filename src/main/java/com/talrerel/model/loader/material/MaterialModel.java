/*
 * Holds an assembled model as a name, a list of MaterialCopy materials and tags, along with static
 * helpers that push those copies onto rendered libGDX materials. applyTextureScales matches
 * rendered materials by id against each copy's id list and replaces their attributes with the
 * copy's. It then rescales texture UVs from the built model's per-material info and restores saved
 * ambient and alpha attributes. applyBlendModes reads the shared static alpha-mode table in
 * MaterialParserG3DJ and adds depth and blending attributes to the materials listed there.
 * MaterialCopy wraps texture attributes as TextureMapAttribute, which applyTextureScales relies
 * on.
 */
package com.talrerel.model.loader.material;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.attribute.AlphaMaskAttribute;
import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.TextureMapAttribute;
import com.talrerel.graphics.loader.MaterialParserG3DJ;
import com.talrerel.graphics.loader.ModelLoader;
import com.talrerel.math.vector.vec2.Vector2;
import com.talrerel.model.builder.BuiltModel;
import com.talrerel.model.builder.gdx.GdxBuiltModel;
import com.talrerel.model.loader.LoadedModel;

import java.util.Map;

public class MaterialModel implements LoadedModel {
    protected final Array<Disposable> disposables = new Array<>();
    public final Array<MaterialModel.MaterialCopy> materials = new Array<>();
    public final Array<String> tags = new Array<>();
    private final String name;


    public MaterialModel(final String name) {
        this.name = name;
    }

    /** Replaces the attributes of the matching materials and rescales their texture UVs from the model's material info. */
    public static boolean applyTextureScales(
        final Iterable<Material> gl, final Array<MaterialModel.MaterialCopy> materials, final BuiltModel model,
        final Array<String> tags
    ) {
        boolean changed = false;

        for (final Material one: gl) {
            final String name = one.id;
            // With null or empty tags every material is processed; otherwise only materials whose
            // id appears in tags (compared with equals) are.
            if (tags != null && tags.size > 0 && !tags.contains(name, false)) continue;
            // The shadow material is never rescaled here; applyBlendModes handles it instead.
            if (name.equals("Material__Shadow")) continue;

            for (final MaterialModel.MaterialCopy material: materials) {
                final InnerArray<String> materialNames = material.materialIds;
                // A copy with an empty id list applies to every material. When several copies
                // match, each one clears and rebuilds the material, so the last matching copy's
                // attributes remain.
                if (!materialNames.isEmpty() && !materialNames.contains(name)) continue;

                final Array<Attribute> attributes = new Array<>();
                // The ambient texture, plus the alpha mask and blending when a mask exists, are
                // saved before clearing. They are re-added at the end so they override the copy's.
                if (one.has(AlphaMaskAttribute.ALPHA_MASK)) {
                    one.get(
                        attributes,
                        TextureAttribute.Ambient | AlphaMaskAttribute.ALPHA_MASK | BlendingAttribute.Type
                    );
                } else one.get(attributes, TextureAttribute.Ambient);

                one.clear();
                one.set(material);
                final Array<Attribute> updatedAttributes = new Array<>();
                material.get(
                    updatedAttributes,
                    TextureAttribute.Diffuse | TextureAttribute.Specular | TextureAttribute.Bump
                        | TextureAttribute.Normal | TextureAttribute.Ambient | TextureAttribute.Emissive
                        | TextureAttribute.Reflection
                );

                final Vector2 uvMapping = model.getMaterialInfo(name);

                for (final Attribute attribute: updatedAttributes) {
                    // Every texture attribute of the copy must be a TextureMapAttribute, as the
                    // MaterialCopy(Material) constructor produces; any other type fails this cast.
                    final TextureMapAttribute texMapAttribute = (TextureMapAttribute) attribute;
                    final TextureMapAttribute newAttribute;
                    // With no material info for this id, the copy's own attribute instance is set
                    // unchanged.
                    if (uvMapping != null) {
                        newAttribute = new TextureMapAttribute(texMapAttribute);
                        newAttribute.mapIndex = texMapAttribute.mapIndex;
                        newAttribute.shininess = texMapAttribute.shininess;
                        newAttribute.opacity = texMapAttribute.opacity;
                        // The guards keep the denominator nonzero and positive. For example, uv x
                        // = 2, shininess = 1 and mapIndex = 2 give 1 * 25.4 / 2 = 12.7, so scaleU
                        // = 2 / 12.7 ≈ 0.157.
                        if (
                            newAttribute.mapIndex != 0 && newAttribute.shininess > 0.f && newAttribute.opacity > 0.f
                        ) {
                            newAttribute.scaleU = uvMapping.x
                               / (newAttribute.shininess * 25.4f
                                / newAttribute.mapIndex);
                            newAttribute.scaleV = uvMapping.y
                               / (newAttribute.opacity * 25.4f
                                / newAttribute.mapIndex);
                        }
                    } else newAttribute = texMapAttribute;

                    // set replaces any attribute of the same type already on the material.
                    one.set(newAttribute);
                }

                // Restoring the saved attributes last lets the material's original ambient
                // texture, mask and blending win over the copy's.
                for (final Attribute extra: attributes) {
                    one.set(extra);
                }

                // Becomes true once any copy matched any material, even if no UVs were rescaled.
                changed = true;
            }
        }

        return changed;
    }

    /**
     * The copies are moved into an Array<Material> because Array<MaterialCopy> is not an
     * Iterable<Material> under Java's invariant generics.
     */
    public static void applyBlendModesToArray(final Array<MaterialModel.MaterialCopy> materials) {
        final Array<Material> materials2 = new Array<>(materials.size);

        for (final Material material: materials) {
            materials2.add(material);
        }

        applyBlendModes(materials2);
    }

    public static void applyBlendModes(final Iterable<Material> gl) {
        // Seeds the shared static table with a multiplicative mode for the shadow material when
        // absent, so every call sees that entry.
        if (MaterialParserG3DJ.cache.get("Material__Shadow") == null) {
            MaterialParserG3DJ.cache.put(
                "Material__Shadow",
                ModelLoader.AlphaMode.ALPHA_MODE_MULT
            );
        }

        final Map<String, ModelLoader.AlphaMode> table = MaterialParserG3DJ.cache;
        if (table == null || table.isEmpty()) return;

        for (final Material material: gl) {
            final ModelLoader.AlphaMode mode = table.get(material.id);

            // Materials with no table entry are left untouched.
            if (mode != null) {
                // Disable depth testing for blended materials
                material.set(new DepthTestAttribute(false));

                // MULT uses factors ZERO and SRC_COLOR, so the framebuffer color is multiplied by
                // the material's color. ADD uses ONE and ONE, so the two colors are summed. Any
                // other mode gets only the depth attribute.
                switch (mode) {
                    case ALPHA_MODE_MULT:
                        material.set(
                            new BlendingAttribute(
                                GL20.GL_ZERO,
                                GL20.GL_SRC_COLOR,
                                1.f
                            )
                        );
                        break;
                    case ALPHA_MODE_ADD:
                        material.set(
                            new BlendingAttribute(
                                GL20.GL_ONE,
                                GL20.GL_ONE,
                                1.f
                            )
                        );
                        break;
                }
            }
        }
    }

    /**
     * Works on the materials of the libGDX model held by the built model.
     */
    public static void applyBlendModesOf(final GdxBuiltModel gl) {
        applyBlendModes(gl.model.materials);
    }

    @Override public final String getName() {
        return name;
    }

    /** @return the tags */
    @Override public final Array<String> getTags() {
        return tags;
    }

    /** @param tags the tags to add */
    @Override public final void addTags(final Array<String> tags) {
        // Appends the tags as given; duplicates are kept.
        this.tags.addAll(tags);
    }

    @Override public String toString() {
        return name;
    }

    /** Material copy that keeps the ids of its source materials and wraps their texture attributes. */
    public static final class MaterialCopy extends Material {
        /**
         * Must be non-null before applyTextureScales runs, since it is read there without a null
         * check. An empty list means "match any material".
         */
        public InnerArray<String> materialIds;


        public MaterialCopy() {
            super();
        }

        /**
         * The copy's id list holds only the source material's id. Its texture attributes are
         * swapped for TextureMapAttribute wrappers so applyTextureScales can cast them.
         */
        public MaterialCopy(final Material material) {
            super(material);
            materialIds = new InnerArray<>(1);
            materialIds.add(material.id);
            final long textureMap = TextureAttribute.Diffuse | TextureAttribute.Specular | TextureAttribute.Bump
                | TextureAttribute.Normal | TextureAttribute.Ambient | TextureAttribute.Emissive
                | TextureAttribute.Reflection;
            // The texture attributes are read from the source material. removeValue with false
            // then drops the matching entries from this copy by equals rather than by identity.
            final Array<Attribute> updatedAttributes = material.get(new Array<Attribute>(), textureMap);
            for (final Attribute attribute: updatedAttributes) {
                attributes.removeValue(attribute, false);
                final TextureMapAttribute texMapAttribute = new TextureMapAttribute((TextureAttribute) attribute);
                attributes.add(texMapAttribute);
            }
        }
    }

    /**
     * JsonModelLoader compares a model's version against these numeric values.
     */
    public enum ModelVersion {
        VERSION_1(1),
        VERSION_2(20),
        VERSION_3(30);

        private final int version;


        ModelVersion(final int version) {
            this.version = version;
        }

        public final int getVersion() {
            return version;
        }
    }
}
