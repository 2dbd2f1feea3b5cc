/*
 * Copies a project key by building a new ProjectKey from the input's type and project fields. It
 * is exposed as the single shared Function in INSTANCE, and the private constructor stops any
 * other instance being made outside the class. A null input fails with a NullPointerException when
 * its fields are read.
 */
package com.talrerel.osmose.android.activities.clone;

import com.talrerel.osmose.android.fragments.content.projects.ProjectKey;
import com.talrerel.osmose.core.function.Function;

final class ItemCopier implements Function<ProjectKey, ProjectKey> {

    static final Function<ProjectKey, ProjectKey> INSTANCE = new ItemCopier();

    @Override
    public ProjectKey apply(final ProjectKey input) {
        return new ProjectKey(input.type, input.project);
    }

    private ItemCopier() {}
}
