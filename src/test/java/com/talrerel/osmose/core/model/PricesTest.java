/*
 * Checks configuration prices under TestModel's platform, which applies a coefficient of 1.2 and
 * includes the eco-tax. The first test checks the totals and how they are formatted. The second
 * test checks ConfigurableManager's ALL_BUT_ONE_BY_TARGET rule. Among configurables of one target
 * that carry the rule, the rule is active on all but one of them. This still holds after the one
 * that pays is removed.
 */
package com.talrerel.osmose.core.model;

import static org.junit.Assert.assertEquals;

import com.talrerel.osmose.core.model.enums.prices.Application;
import com.talrerel.osmose.core.model.enums.prices.ConfigurableType;
import com.talrerel.osmose.core.model.enums.prices.Variable;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.price.ConfigurableManager;
import com.talrerel.osmose.core.model.objects.runtime.price.ConfigurationPrices;
import com.talrerel.osmose.core.model.objects.server.PriceConfiguration;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PricesTest {
  @Before
  public void setUp() {
    // Installed before each test, so Model reads TestModel's coefficient and eco-tax mode.
    TestModel.install();
  }

  @Test
  public void totalsPriceAndEcotaxOfConfigurations() {
    final Configuration desk = new Configuration(1, new Date());
    desk.setFurniture(TestModel.furniture(10, "Desk", "100", "5"));
    final Configuration chair = new Configuration(2, new Date());
    chair.setFurniture(TestModel.furniture(11, "Chair", "50", "2"));

    // 100 x 1.2, with the eco-tax of 5 included
    assertEquals(0, new BigDecimal("125").compareTo(desk.prices().total()));
    assertEquals(0, new BigDecimal("5").compareTo(desk.prices().totalEcotax()));
    final Pair<String, String> totals = ConfigurationPrices.totalPriceAndEcotax(Arrays.asList(desk, chair));
    // The desk's 125 plus the chair's 50 x 1.2 + 2 = 62 gives 187, and the eco-taxes 5 + 2 give 7.
    // TestModel appends " EUR" to toPlainString, so "187.0" and "7" show the scales the sums came
    // out with.
    assertEquals("187.0 EUR", totals.first);
    assertEquals("7 EUR", totals.second);
  }

  /** A shade on target 7 that carries one price rule. */
  private static PriceConfigurable shade(final long id, final PriceConfiguration rule) {
    // Every shade built here reports type SHADE and target 7, so all three fall under one target;
    // locationHashcode is the id, so they differ there.
    return new PriceConfigurable() {
      @Override public PriceConfigurableInfo priceConfigurableInfo() {
        return new PriceConfigurableInfo(ConfigurableType.SHADE, id, 7);
      }
      @Override public List<PriceConfiguration> priceConfigurations() { return Collections.singletonList(rule); }
      @Override public boolean hasPriceConfigurations() { return true; }
      @Override public int locationHashcode() { return (int) id; }
      @Override public BigDecimal mainValueFor(Variable variable) { return BigDecimal.ZERO; }
      @Override public Configuration configuration() { return null; }
    };
  }

  @Test
  public void allButOneShadeOfATargetIsFreeAfterOneIsRemoved() {
    final ConfigurableManager rules = new Configuration(1, new Date()).prices().configurables();
    // IGNORE_PRICE applied ALL_BUT_ONE_BY_TARGET: with three shades on target 7, the rule is
    // active on two of them and one pays.
    final PriceConfiguration free = new PriceConfiguration(3, Variable.IGNORE_PRICE, Application.ALL_BUT_ONE_BY_TARGET);
    final List<PriceConfigurable> shades = Arrays.asList(shade(1, free), shade(2, free), shade(3, free));
    for (PriceConfigurable each : shades) {
      rules.notifyItemAdded(each);
    }
    // The one shade that pays is taken away: of the two left, one pays and one is free.
    PriceConfigurable paying = null;
    // The paying shade is the one on which the rule is not active; if more than one matched, the
    // last would be kept.
    for (PriceConfigurable each : shades) {
      if (!rules.isRuleActivated(each, free)) {
        paying = each;
      }
    }
    rules.notifyItemRemoved(paying);
    // Only the two remaining shades are counted; exactly one of them must still be free, so the
    // rule now leaves the other one paying.
    int freeShades = 0;
    for (PriceConfigurable each : shades) {
      if (each != paying && rules.isRuleActivated(each, free)) {
        freeShades++;
      }
    }
    assertEquals(1, freeShades);
  }
}
