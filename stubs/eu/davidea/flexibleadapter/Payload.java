// Stand-in for FlexibleAdapter 5.0's Payload (eu.davidea:flexible-adapter, not on Maven Central in a support-library build).
package eu.davidea.flexibleadapter;

public enum Payload {
    CHANGE, NO_MORE_LOAD, FILTER, UNDO, ADD_SUB_ITEM, REM_SUB_ITEM, MOVE, LINK, UNLINK, SELECTION, MERGE, SPLIT, EXPANDED, COLLAPSED
}
