/*
 * A link between themes that passes its values to BaseThemeLinks, with the fifth base-constructor
 * argument fixed to false for every instance.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.util.List;

public class ThemeLink extends BaseThemeLinks {

    public ThemeLink(final long id, final long ownerId, final long linkedThemeId, final long position,
                     final String familyName, final List<String> tags, final Optional<String> description) {
        super(id, ownerId, linkedThemeId, position, false, familyName, tags, description);
    }
}
