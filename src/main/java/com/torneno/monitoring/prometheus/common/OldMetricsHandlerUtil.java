package com.torneno.monitoring.prometheus.common;

/**
 * Help-text suffixes for counters whose scraped name changed. The Prometheus client scrapes a
 * counter's samples as "name_total", so a counter whose full name does not already end in "_total"
 * is now scraped under a new name; the suffix tells readers of the help text both names.
 */
public final class OldMetricsHandlerUtil {
  private static final String APPIAN_NAMESPACE = "appian";
  private static final String TOTAL_SUFFIX = "_total";

  private OldMetricsHandlerUtil() {}

  /**
   * Joins the parts with "_" into the full name, e.g. appian_action_error_count.
   */
  public static String provideRenameSuffix(String namespace, String subsystem, String name) {
    return provideRenameSuffix(String.join("_", namespace, subsystem, name));
  }

  public static String provideRenameSuffixForAppianNamespace(String subsystem, String name) {
    return provideRenameSuffix(APPIAN_NAMESPACE, subsystem, name);
  }

  /**
   * Returns "" for a full name already ending in "_total", which is scraped unchanged.
   */
  public static String provideRenameSuffix(String fullName) {
    if (fullName.endsWith(TOTAL_SUFFIX)) {
      return "";
    }
    return " (renamed: formerly scraped as " + fullName + ", now as " + fullName + TOTAL_SUFFIX + ")";
  }
}
