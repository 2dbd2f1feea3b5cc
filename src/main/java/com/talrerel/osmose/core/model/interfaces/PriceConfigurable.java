/*
 * Declares what an item exposes to be priced: its identity info, its price configurations, a
 * location hash, a main value for each Variable and its Configuration. The nested
 * PriceConfigurableInfo bundles a ConfigurableType, an id and a target id into a serializable key.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.model.enums.prices.ConfigurableType;
import com.talrerel.osmose.core.model.enums.prices.Variable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.PriceConfiguration;
import com.talrerel.osmose.core.util.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public interface PriceConfigurable {

    PriceConfigurableInfo priceConfigurableInfo();

    List<PriceConfiguration> priceConfigurations();

    boolean hasPriceConfigurations();

    int locationHashcode();

    BigDecimal mainValueFor(Variable variable);

    Configuration configuration();

    class PriceConfigurableInfo implements Serializable {
        @SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
        private final ConfigurableType type;
        private final long id;
        private final long targetId;

        public PriceConfigurableInfo(final ConfigurableType type, final long id, final long targetId) {
            this.type = type;
            this.id = id;
            this.targetId = targetId;
        }

        public ConfigurableType type() {
            return type;
        }

        public long id() {
            return id;
        }

        public long targetId() {
            return targetId;
        }

        /**
         * Equality looks only at type and id, and targetId is ignored. Two infos that differ only
         * in target id are therefore equal.
         */
        @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
        @Override
        public boolean equals(final Object other) {
            if (other == null) {
                return false;
            }
            // Requires the exact same runtime class, so an instance of a subclass never equals a
            // base instance.
            if (other.getClass() != this.getClass()) {
                return false;
            }
            final PriceConfigurableInfo otherInfo = (PriceConfigurableInfo) other;
            if (type != otherInfo.type) {
                return false;
            }
            if (id != otherInfo.id) {
                return false;
            }
            return true;
        }

        /**
         * Folds type and then id through CommonUtils.combineHash, starting from 0. These are the
         * two fields equals compares, so targetId never affects the hash.
         */
        @Override
        public int hashCode() {
            int hash = 0;
            hash = CommonUtils.combineHash(hash, type);
            hash = CommonUtils.combineHash(hash, id);
            return hash;
        }
    }
}
