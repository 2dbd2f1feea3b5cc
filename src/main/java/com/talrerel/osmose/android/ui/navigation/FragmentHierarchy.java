/*
 * Keeps a back stack of navigation items and shows the fragment for the top one in a single
 * container. Pushing a new item appends it; pushing an item already lower in the stack cuts the
 * stack back to it, and that move plays as going back. pop is a push of the item below the top.
 * Fragments are cached under the subclass's keyOf and built by createFragment only when missing,
 * and each visible change is one replace transaction plus a listener callback.
 */
package com.talrerel.osmose.android.ui.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.SelectionListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class FragmentHierarchy<ITEM extends FragmentHierarchy.HierarchyItem> {
    public final ArrayList<ITEM> items = new ArrayList<>(5);
    /**
     * Holds the fragments of items still in the stack so that going back can reuse them;
     * removeFrom drops the entries of the items it removes.
     */
    public final Map<String, Fragment> fragmentsByKey = new HashMap<>(5);

    private final int containerId;
    public final FragmentManagerProvider fragmentManagerProvider;
    public final SelectionListener<ITEM> listener;
    public boolean enabled;
    protected final ActivityType.ControllerType host;

    protected FragmentHierarchy(final Bundle savedInstanceState, final int containerId, final SelectionListener<ITEM> selectionListener, final FragmentManagerProvider fragmentManagerProvider, final ActivityType.ControllerType host) {
        this.containerId = containerId;
        this.enabled = true;
        this.host = host;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.listener = selectionListener;
        // Only the item stack is restored; fragmentsByKey starts empty, so restored items get new
        // fragments from createFragment when shown.
        if (savedInstanceState != null && savedInstanceState.containsKey("HIERARCHY_KEY")) {
            //noinspection unchecked
            items.addAll((Collection<? extends ITEM>) savedInstanceState.getSerializable("HIERARCHY_KEY"));
        }
    }

    public final void push(final ITEM hierarchyItem) {
        push(hierarchyItem, ViewUtils.AnimationMode.ANIMATE);
    }

    public final void push(final ITEM hierarchyItem, final ViewUtils.AnimationMode animationMode) {
        pushItem(hierarchyItem, false, false, animationMode);
    }

    /**
     * defer updates the stack and cache but skips the transaction and listener calls. force lets a
     * push of the current top go on instead of only reselecting it, but only when the stack holds
     * more than one item.
     */
    public final void pushItem(final ITEM item, final boolean force, final boolean defer, final ViewUtils.AnimationMode animationMode) {
        boolean animateFromEnd = false;
        final List<ITEM> itemsToPush = Lists.newArrayList(item);
        if (!enabled || itemsToPush.isEmpty()) {
            return;
        }
        ITEM topItem = itemsToPush.get(itemsToPush.size() - 1);
        boolean sameTail = matchesTail(itemsToPush, true);
        // Pushing the item already on top only notifies the listener again with NORMAL.
        if (sameTail && (!force || items.size() <= 1)) {
            if (!defer) {
                listener.onItemSelected(topItem, ViewUtils.Direction.NORMAL);
            }
            return;
        }

        final FragmentManager manager = fragmentManagerProvider.getFragmentManager();
        if (manager == null) {
            throw new IllegalStateException("No fragment manager provider is present !");
        }
        Integer treeEnd = null;
        // Index -1 clamps to 0 in removeFrom, so the whole stack is removed while the top item's
        // cached fragment is kept.
        if (force) {
            treeEnd = -1;
            String key = keyOf(topItem);
            animateFromEnd = removeFrom(treeEnd, key);
        } else if (matchesTail(itemsToPush, false)) {
            ITEM first = itemsToPush.get(0);
            treeEnd = items.indexOf(first);
        }
        if (treeEnd != null) {
            String key = keyOf(topItem);
            animateFromEnd = removeFrom(treeEnd, key);
        }
        items.addAll(itemsToPush);

        String key = keyOf(topItem);
        Fragment fragment = fragmentsByKey.get(key);
        // A new fragment is only built when the cache has none; an item that the stack goes back
        // to reuses its old fragment.
        if (fragment == null) {
            fragment = createFragment(topItem);
        }
        key = keyOf(topItem);
        fragmentsByKey.put(key, fragment);

        if (!defer) {
            FragmentTransaction transaction = manager.beginTransaction();

            // Going back slides to the right and going forward slides to the left; a stack of one
            // item gets no custom animation.
            if (animationMode.equals(ViewUtils.AnimationMode.ANIMATE)) {
                if (animateFromEnd) {
                    transaction = transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                } else if (items.size() > 1) {
                    transaction = transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            }

            transaction.replace(containerId, fragment, key);
            transaction.commit();
            ViewUtils.Direction intendedDirection = null;
            if (animateFromEnd) {
                intendedDirection = ViewUtils.Direction.REVERSE;
            } else if (items.size() > 1) {
                intendedDirection = ViewUtils.Direction.NORMAL;
            }
            listener.onItemSelected(topItem, intendedDirection);
            ITEM previous = peekPrevious();
            // This only happens on forward moves: the listener is told when the item now under the
            // top keeps its fragment.
            if (!animateFromEnd && previous != null && previous.keepsFragment()) {
                listener.onPreviousFragmentKept();
            }
        }
    }

    /**
     * With tailExists the comparison starts at the top of the stack; without it, it starts
     * wherever the last item to push sits in the stack. Each item to push must equal the stack
     * entry at the matching offset.
     */
    private boolean matchesTail(final List<ITEM> itemsToPush, final boolean tailExists) {
        if (items.size() < itemsToPush.size() || itemsToPush.isEmpty()) {
            return false;
        }
        int selfIndex = tailExists ? items.size() - 1 : items.indexOf(itemsToPush.get(itemsToPush.size() - 1));
        if (selfIndex < 0) {
            return false;
        }
        for (int i = itemsToPush.size() - 1; i >= 0; i--) {
            if (!itemsToPush.get(i).equals(items.get(selfIndex--))) {
                return false;
            }
        }
        return true;
    }

    public final boolean pop() {
        if (!enabled) {
            return false;
        }
        if (isAtRoot()) {
            return false;
        }
        // The isAtRoot check above guarantees at least two items here. pushItem finds this item
        // lower in the stack and cuts back to it.
        ITEM previous = items.get(items.size() - 2);
        push(previous);
        return true;
    }

    protected abstract Fragment createFragment(ITEM item);

    protected abstract String keyOf(ITEM item);

    public final ITEM peek() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public final ITEM peekPrevious() {
        return items.size() < 2 ? null : items.get(items.size() - 2);
    }

    public final boolean isAtRoot() {
        return items.size() < 2;
    }

    public final void clear() {
        items.clear();
        fragmentsByKey.clear();
        FragmentManager manager = fragmentManagerProvider.getFragmentManager();
        if (manager != null) {
            Fragment topFragment = manager.findFragmentById(containerId);
            if (topFragment != null) {
                FragmentTransaction transaction = manager.beginTransaction()
                        .remove(topFragment);
                // commitAllowingStateLoss lets this run even after the activity state has been
                // saved, where commit would throw.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private boolean removeFrom(final int startIndex, final String ignoreKey) {
        // Clamps into 0 to size-1, and gives 0 for an empty list; for example, -1 with five items
        // gives 0, so all five are removed.
        final int safeIndex = Math.max(0, Math.min(items.size() - 1, startIndex));
        final Iterator<ITEM> iterator = items.listIterator(safeIndex);
        int i = 0;
        while (iterator.hasNext()) {
            i++;
            ITEM item = iterator.next();
            String key = keyOf(item);
            if (!key.equals(ignoreKey)) {
                fragmentsByKey.remove(key);
            }
            iterator.remove();
        }
        // True when more than one item was removed, meaning the stack went back past at least one
        // item; pushItem uses this to pick the reverse animation.
        return i > 1;
    }

    /**
     * Will reset the flow only if there is no fragment shown.
     *
     * @param force whether to skip the listener's visibility check
     * @return {@code true} if a reset was needed and happened
     */
    public final boolean resetIfEmpty(final boolean force) {
        boolean shouldReset = false;
        // Resets when there is no fragment manager, or when force is unset and the listener is not
        // visible; otherwise it resets only when the stack is empty.
        if (fragmentManagerProvider.getFragmentManager() == null || !force && !listener.isVisible()) {
            shouldReset = true;
        } else {
            shouldReset = items.isEmpty();
        }
        if (shouldReset) {
            clear();
        }
        return shouldReset;
    }

    public interface HierarchyItem extends Serializable {
        /**
         * When the item just under the new top returns true, forward pushes call
         * onPreviousFragmentKept.
         */
        boolean keepsFragment();
    }

    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }
}
