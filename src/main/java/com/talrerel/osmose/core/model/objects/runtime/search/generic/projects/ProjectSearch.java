package com.talrerel.osmose.core.model.objects.runtime.search.generic.projects;

import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;

/** The search values entered on project fields. */
public final class ProjectSearch extends Search<ProjectField> {
}
