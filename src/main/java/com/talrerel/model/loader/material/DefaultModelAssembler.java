/*
 * Turns parsed ModelData into a MaterialModel named after the data's id. Each parsed material
 * becomes a MaterialCopy, whose attributes MaterialAttributes fills for the model's version.
 */
package com.talrerel.model.loader.material;

import com.talrerel.collection.InnerArray;
import com.talrerel.graphics.data.Material2;
import com.talrerel.graphics.data.ModelData;
import com.talrerel.model.builder.gdx.MaterialAttributes;
import com.talrerel.model.loader.LoadedModel;
import com.talrerel.model.loader.ModelAssembler;
import com.talrerel.texture.target.TextureTargetFactory;

public final class DefaultModelAssembler implements ModelAssembler {
    /** Builds the material copy of one parsed material for the given model version. */
    private static MaterialModel.MaterialCopy buildMaterial(
        final Material2 material, final TextureTargetFactory texture, final int version
    ) {
        final MaterialModel.MaterialCopy cooked = new MaterialModel.MaterialCopy();
        // The material's names array is reused as the copy's id list. Without names, the copy gets
        // a fresh array with nothing added, and applyTextureScales lets such an empty list match
        // every material.
        if (material.names != null) cooked.materialIds = material.names;
        else {
            cooked.materialIds = new InnerArray<>(1);
        }

        MaterialAttributes.applyMaterial(material, texture, cooked, version);
        return cooked;
    }

    @Override public final LoadedModel assemble(final ModelData data, final TextureTargetFactory texture) {
        final MaterialModel cooked = new MaterialModel(data.id);

        // Copies are appended in the order of data.materials, so index i of the result corresponds
        // to parsed material i.
        for (final Material2 raw: data.materials) {
            cooked.materials.add(buildMaterial(raw, texture, data.getVersion()));
        }

        return cooked;
    }
}
