package com.torneno.monitoring.prometheus;

import io.prometheus.client.CollectorRegistry;

/** Reads samples from the default registry, labels given as name, value pairs. */
public final class Samples {

  private Samples() {}

  /** The sample's value, or null when the registry has no such sample. */
  public static Double raw(String name, String... labelPairs) {
    // An odd count drops the last, unpaired entry: with ("a", "1", "b"), integer division gives
    // one name, a, with value 1.
    String[] names = new String[labelPairs.length / 2];
    String[] values = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = labelPairs[2 * i];
      values[i] = labelPairs[2 * i + 1];
    }
    return CollectorRegistry.defaultRegistry.getSampleValue(name, names, values);
  }

  /** The sample's value, 0 when it does not exist yet. */
  public static double value(String name, String... labelPairs) {
    Double value = raw(name, labelPairs);
    return value == null ? 0 : value;
  }

  /** The help text of the family with this name. */
  public static String help(String familyName) {
    // Throws NoSuchElementException when no family has this name, unlike raw, which gives null.
    return java.util.Collections.list(CollectorRegistry.defaultRegistry.metricFamilySamples()).stream()
        .filter(family -> family.name.equals(familyName)).findFirst().get().help;
  }
}
