// Stand-in for FlexibleAdapter 5.0's AbstractHeaderItem (eu.davidea:flexible-adapter).
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.FlexibleViewHolder;

public abstract class AbstractHeaderItem<VH extends FlexibleViewHolder> extends AbstractFlexibleItem<VH> implements IHeader<VH> {
}
