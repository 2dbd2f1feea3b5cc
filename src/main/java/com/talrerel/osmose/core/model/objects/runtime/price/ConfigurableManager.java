/*
 * Decides which items each price rule is switched on for, and applies those rules to item prices.
 * applicableRules maps a rule id to the items carrying the rule, and activatedRules maps it to the
 * items the rule is currently on for. notifyItemAdded and notifyItemRemoved update the first map
 * and then call updateRule, which recomputes the second from the rule's application mode.
 * adjustPriceOf runs every rule of an item over its price in turn. Parts of the owning
 * configuration use the stored activation, and any other item gets a what-if check.
 */
package com.talrerel.osmose.core.model.objects.runtime.price;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.server.PriceConfiguration;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConfigurableManager implements Serializable {
    private static final BigDecimal PERCENT_DIVIDER = new BigDecimal(100);
    private final Map<Long, List<PriceConfigurable>> activatedRules = Maps.newHashMap();
    private final Map<Long, List<PriceConfigurable>> applicableRules = Maps.newHashMap();
    /**
     * The owning ConfigurationPrices, read for its configuration and its furniture price.
     */
    private final  ConfigurationPrices configPrice;

    public ConfigurableManager(ConfigurationPrices aConfigPrice) {
        this.configPrice = aConfigPrice;
    }

    public final boolean isRuleActivated(PriceConfigurable item, PriceConfiguration rule) {
        // No list exists for a rule until an item carrying it has been added, so such rules read
        // as not activated.
        List<PriceConfigurable> activated = this.activatedRules.get(rule.id());
        return activated != null && activated.contains(item);
    }

    public final void notifyItemAdded(PriceConfigurable item) {
        for (PriceConfiguration rule : item.priceConfigurations()) {
            List<PriceConfigurable> list;
            // Adding the same item twice keeps a single entry per rule, but updateRule still runs
            // again.
            if (this.applicableRules.containsKey(rule.id())) {
                list = this.applicableRules.get(rule.id());
                if (!list.contains(item)) {
                    list.add(item);
                }
            } else {
                list = Lists.newArrayList(item);
                this.applicableRules.put(rule.id(), list);
            }

            this.updateRule(rule);
        }

    }

    public final void notifyItemRemoved(PriceConfigurable item) {
        for (PriceConfiguration appliedRule : item.priceConfigurations()) {
            if (this.activatedRules.containsKey(appliedRule.id())) {
                // The item leaves both lists before updateRule runs, so the recomputation never
                // sees it; lists left empty stay in the maps.
                this.activatedRules.get(appliedRule.id()).remove(item);
            }

            if (this.applicableRules.containsKey(appliedRule.id())) {
                this.applicableRules.get(appliedRule.id()).remove(item);
            }

            this.updateRule(appliedRule);
        }

    }

    private void updateRule(PriceConfiguration rule) {
        long ruleId = rule.id();
        List<PriceConfigurable> applicableTargets = this.applicableRules.get(ruleId);
        // With no applicable item left, the activated list is not recomputed.
        if (applicableTargets != null && !applicableTargets.isEmpty()) {
            List<PriceConfigurable> activatedTargets = this.activatedRules.get(ruleId);
            if (activatedTargets == null) {
                activatedTargets = Lists.newArrayList();
                this.activatedRules.put(ruleId, activatedTargets);
            }

            switch(rule.application()) {
                case ALL_BUT_ONE_BY_TARGET:
                    // Grouping builds fresh lists, so the removeAll below never touches the stored
                    // rule lists; target ids found only among activated items are skipped by the
                    // null check.
                    Map<Long, List<PriceConfigurable>> targetsByTarget = priceConfigurablesByTarget(applicableTargets);
                    Map<Long, List<PriceConfigurable>> activatedByTarget = priceConfigurablesByTarget(activatedTargets);
                    Set<Long> allTargetIds = Sets.newHashSet(targetsByTarget.keySet());
                    allTargetIds.addAll(activatedByTarget.keySet());

                    for (long targetIdx : allTargetIds) {
                        List<PriceConfigurable> filteredTargets = targetsByTarget.get(targetIdx);
                        List<PriceConfigurable> filteredActivated = activatedByTarget.get(targetIdx);
                        if (filteredTargets != null && !filteredTargets.isEmpty()) {
                            if (filteredActivated == null) {
                                filteredActivated = Lists.newArrayList();
                            }

                            // Example for target 7: items A, B and C with none activated compare 3
                            // against -1, nothing is removed, and B and C get the rule. Adding D
                            // leaves A and D unactivated, so D joins. Removing A then leaves B, C
                            // and D all activated, so B loses the rule while C and D keep it.
                            if (filteredTargets.size() != filteredActivated.size() - 1) {
                                filteredTargets.removeAll(filteredActivated);
                                if (filteredTargets.isEmpty()) {
                                    // every item of the target holds the rule, so one gives it up
                                    activatedTargets.remove(filteredActivated.get(0));
                                }

                                // every remaining item of the target except the first one gets the rule
                                for(int idx = 1; idx < filteredTargets.size(); ++idx) {
                                    activatedTargets.add(filteredTargets.get(idx));
                                }
                            }
                        }
                    }

                    return;
                case ONCE_BY_CONFIGURATION:
                    // Only the first applicable item is activated, and only while no item holds
                    // the rule; if that item is removed, the next update picks the new first item.
                    if (activatedTargets.isEmpty()) {
                        activatedTargets.add(applicableTargets.get(0));
                    }

                    return;
                case ACCESSORIES:
                    for (PriceConfigurable target : applicableTargets) {
                        // Every item with a target id other than -1 gets the rule and keeps it
                        // until it is removed.
                        if (target.priceConfigurableInfo().targetId() != -1L && !activatedTargets.contains(target)) {
                            activatedTargets.add(target);
                        }
                    }

                    return;
                default:
                    throw new IllegalArgumentException("Price configuration application not supported");
            }
        }
    }

    private boolean isInConfiguration(PriceConfigurable target) {
        // Only FurniturePart instances contained in the owning configuration count; any other item
        // takes the what-if path in shouldActivateRule.
        return target instanceof FurniturePart && this.configPrice.configuration.contains((FurniturePart)target);
    }

    public final BigDecimal adjustPriceOf(PriceConfigurable target, BigDecimal price) {
        if (!target.hasPriceConfigurations()) {
            return price;
        } else {
            boolean isInMainConfiguration = this.isInConfiguration(target);
            BigDecimal newPrice = price;

            // Rules are chained: each one receives the price returned by the previous one, so
            // their order in priceConfigurations matters.
            for (PriceConfiguration rule : target.priceConfigurations()) {
                boolean activate = this.shouldActivateRule(target, rule, isInMainConfiguration);
                newPrice = this.applyRuleFor(rule, target, newPrice, activate);
            }

            return newPrice;
        }
    }

    private boolean shouldActivateRule(PriceConfigurable target, PriceConfiguration rule, boolean isInMainConfiguration) {
        if (isInMainConfiguration) {
            return this.activatedRules.containsKey(rule.id()) && this.activatedRules.get(rule.id()).contains(target);
        } else {
            // An item outside the configuration is judged as if it were added, without changing
            // the stored lists.
            List<PriceConfigurable> activatedTargets = this.activatedRules.get(rule.id());
            switch(rule.application()) {
                case ALL_BUT_ONE_BY_TARGET:
                    long ruleId = rule.id();
                    long targetId = target.priceConfigurableInfo().targetId();
                    List<PriceConfigurable> targetsToUse = priceConfigurablesOfTarget(this.applicableRules.get(ruleId), targetId);
                    // An item whose target has no applicable items never gets this rule.
                    if (targetsToUse.isEmpty()) {
                        return false;
                    }

                    // The list is non-empty here, so it is a fresh copy and removeAll leaves the
                    // stored lists alone. The item gets the rule unless its location hash matches
                    // an unactivated item of its target, whose place as the one without the rule
                    // it would take.
                    targetsToUse.removeAll(priceConfigurablesOfTarget(this.activatedRules.get(ruleId), targetId));
                    return !willReplaceIn(target, targetsToUse);
                case ONCE_BY_CONFIGURATION:
                    // True while nobody holds the rule, or when the item shares a location hash
                    // with an item that does, since it would take that item's place.
                    boolean forcedByRule = activatedTargets == null || activatedTargets.isEmpty() || willReplaceIn(target, activatedTargets);
                    return forcedByRule;
                case ACCESSORIES:
                    return target.priceConfigurableInfo().targetId() != -1L;
                default:
                    throw new IllegalArgumentException("Price configuration application not supported");
            }
        }
    }

    private BigDecimal applyRuleFor(PriceConfiguration rule, PriceConfigurable target, BigDecimal price, boolean isActivated) {
        switch(rule.variable()) {
            case IGNORE_PRICE:
                // IGNORE_PRICE zeroes the price when active and passes it through otherwise.
                return isActivated ? BigDecimal.ZERO : price;
            case PERCENT_FURNITURE_PRICE:
                if (isActivated) {
                    // Replaces the incoming price with a percentage of the furniture price: a
                    // furniture price of 500 and a factor of 10 give 500 × 10 / 100 = 50, keeping
                    // the scale of the product.
                    BigDecimal finalPrice = this.configPrice.furniture().price();
                    BigDecimal factor = target.mainValueFor(rule.variable());
                    // rounding mode 4 is half up
                    return finalPrice.multiply(factor).divide(PERCENT_DIVIDER, 4);
                }

                // An inactive percentage rule yields zero, not the incoming price.
                return BigDecimal.ZERO;
            default:
                throw new IllegalArgumentException("Price configuration variable not supported");
        }
    }

    private static Map<Long, List<PriceConfigurable>> priceConfigurablesByTarget(Collection<PriceConfigurable> targets) {
        Map<Long, List<PriceConfigurable>> byTarget = Maps.newHashMap();
        // A null collection, as for a rule with no stored list, yields an empty map.
        if (targets != null) {
            for (PriceConfigurable target : targets) {
                long targetId = target.priceConfigurableInfo().targetId();
                List<PriceConfigurable> byTargetTargets = byTarget.get(targetId);
                if (byTargetTargets == null) {
                    byTargetTargets = Lists.newArrayList();
                    byTarget.put(targetId, byTargetTargets);
                }

                byTargetTargets.add(target);
            }
        }

        return byTarget;
    }

    private static List<PriceConfigurable> priceConfigurablesOfTarget(Collection<PriceConfigurable> targets, long specificTargetId) {
        List<PriceConfigurable> specificTargetTargets = priceConfigurablesByTarget(targets).get(specificTargetId);
        // The empty case returns an immutable list, so callers must check for emptiness before
        // modifying the result.
        return specificTargetTargets == null ? Collections.<PriceConfigurable>emptyList() : specificTargetTargets;
    }

    private static boolean willReplaceIn(PriceConfigurable target, Collection<PriceConfigurable> others) {
        if (others == null) {
            return false;
        } else {
            // Items match on equal locationHashcode values only; a null collection matches
            // nothing.
            int hashCode = target.locationHashcode();

            for (PriceConfigurable other : others) {
                if (other.locationHashcode() == hashCode) {
                    return true;
                }
            }

            return false;
        }
    }
}
