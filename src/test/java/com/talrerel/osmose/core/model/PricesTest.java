package com.talrerel.osmose.core.model;

import static org.junit.Assert.assertEquals;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.price.ConfigurationPrices;
import com.talrerel.osmose.core.util.Pair2;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class PricesTest {
  @Before
  public void setUp() {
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
    final Pair2<String, String> totals = ConfigurationPrices.totalPriceAndEcotax(Arrays.asList(desk, chair));
    assertEquals("187.0 EUR", totals.first);
    assertEquals("7 EUR", totals.second);
  }
}
