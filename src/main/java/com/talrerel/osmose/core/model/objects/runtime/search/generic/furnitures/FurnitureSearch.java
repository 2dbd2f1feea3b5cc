package com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures;

import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;

/** The search values entered on furniture fields. */
public final class FurnitureSearch extends Search<FurnitureField> {
}
