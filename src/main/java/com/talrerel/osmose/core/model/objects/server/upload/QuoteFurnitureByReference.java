/*
 * Turns one configuration into a single map with its reference, furniture id, quantity, a text
 * description and total price, filed under "furnitures" in the quote payload.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import java.util.List;
import java.util.Map;

/**
 * This class represent a sendable for the quotes, that sends the furniture
 * with the reference only
 */
public class QuoteFurnitureByReference extends ConfigurationQuote {

    public QuoteFurnitureByReference(Configuration configuration, long quantity) {
        super(configuration, quantity);
    }

    @Override
    public List<Map<String, Object>> toSimpleMaps() {
        List<Map<String, Object>> attributeMaps = Lists.newArrayList();

        final Map<String, Object> mapOfParams = Maps.newHashMap();
        // The map is added to the list before it is filled; this works because the list holds a
        // reference to the same map.
        attributeMaps.add(mapOfParams);

        mapOfParams.put("reference", configuration.reference());
        mapOfParams.put("id", configuration.furniture().id());
        mapOfParams.put("quantity", quantity);

        // The description has one "name : value" line for each dimension the furniture has, then
        // any technical information. With only X and Z it reads "<x name> : <x value>\n<z name> :
        // <z value>\n". 400 is only an initial capacity.
        StringBuilder descriptionBuilder = new StringBuilder(400);
        if (configuration.furniture().hasX()) {
            descriptionBuilder.append(configuration.furniture().catalog().xDimensionName());
            descriptionBuilder.append(" : ");
            descriptionBuilder.append(configuration.furniture().getXAsString(true));
            descriptionBuilder.append('\n');
        }
        if (configuration.furniture().hasY()) {
            descriptionBuilder.append(configuration.furniture().catalog().yDimensionName());
            descriptionBuilder.append(" : ");
            descriptionBuilder.append(configuration.furniture().getYAsString(true));
            descriptionBuilder.append('\n');
        }
        if (configuration.furniture().hasZ()) {
            descriptionBuilder.append(configuration.furniture().catalog().zDimensionName());
            descriptionBuilder.append(" : ");
            descriptionBuilder.append(configuration.furniture().getZAsString(true));
            descriptionBuilder.append('\n');
        }

        // The technical information is appended with no trailing line break, and only when the
        // collection and its information are both present.
        if (configuration.furniture().hasCollection()) {
            if (configuration.furniture().collection().get().technicalInformation().isPresent()) {
                descriptionBuilder.append(configuration.furniture().collection().get().technicalInformation().get());
            }
        }

        mapOfParams.put("description", descriptionBuilder.toString());
        mapOfParams.put("price", configuration.prices().total());


        return attributeMaps;
    }

    @Override
    public String attributeName() {
        return "furnitures";
    }
}
