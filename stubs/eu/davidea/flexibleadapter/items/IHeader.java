// Stand-in for FlexibleAdapter 5.0's IHeader (eu.davidea:flexible-adapter).
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.FlexibleViewHolder;

public interface IHeader<VH extends FlexibleViewHolder> extends IFlexible<VH> {
}
