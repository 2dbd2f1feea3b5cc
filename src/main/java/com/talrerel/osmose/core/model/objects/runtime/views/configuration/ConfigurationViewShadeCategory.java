/*
 * Shows the first category of a shade as its own recap line, using that category's name and photo.
 * The constructor rejects a shade without categories. Equality and hashing look only at the shade,
 * so two views of the same shade are equal.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.ShadeCategory;
import com.talrerel.osmose.core.util.CommonUtils;

public class ConfigurationViewShadeCategory extends _ConfigurationViewItem {
    final Shade shade;
    private final ShadeCategory category;

    public ConfigurationViewShadeCategory(
            _ConfigurationViewUsage parameters, Shade shade, Configuration configuration) {
        super(_ConfigurationViewType.SHADE_CATEGORY, parameters, configuration);
        this.shade = shade;

        if (shade.shadeCategories().isEmpty()) {
            throw new IllegalArgumentException(
                    "Cannot create a shade category view if the shade has no categories.");
        }

        // Takes the first category in the collection's iteration order; any other categories are
        // ignored.
        this.category = shade.shadeCategories().iterator().next();
    }

    public String name(Usage textType) {
        // The usage value does not change the name.
        return this.category.name();
    }

    public boolean hasPhoto() {
        return this.category.photo().isPresent();
    }

    public Optional<Photo> photo() {
        return this.category.photo();
    }

    @Override
    protected boolean equalsInternal(_ConfigurationViewItem otherViewAsConfig) {
        ConfigurationViewShadeCategory otherView = (ConfigurationViewShadeCategory) otherViewAsConfig;

        return CommonUtils.objectsEqual(this.shade, otherView.shade);
    }

    @Override
    public int hashCode() {
        return CommonUtils.combineHash(0, this.shade);
    }

    @Override
    protected int compareToInternal(_ConfigurationViewItem otherViewAsConfig) {
        return comparePartsAndCategories(usage, this, otherViewAsConfig);
    }


}
