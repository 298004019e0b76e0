// Stand-in for the host application's configuration base class: settings are read from the JVM's
// system properties as "<prefix>.<key>", at each call.
package com.torneno.common.config;

public abstract class AbstractConfiguration {

  private final String prefix;

  /**
   * The flag is the host's; this stand-in always reads the current value.
   */
  protected AbstractConfiguration(String prefix, boolean reloadable) {
    this.prefix = prefix;
  }

  protected String getString(String key, String defaultValue) {
    return System.getProperty(prefix + "." + key, defaultValue);
  }

  protected boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key, null);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  /**
   * An unset value or one that is not a number gives the default.
   */
  protected int getInt(String key, int defaultValue) {
    try {
      return Integer.parseInt(getString(key, String.valueOf(defaultValue)).trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Also 0 or less gives the default.
   */
  protected int getNonZeroPositiveInt(String key, int defaultValue) {
    int value = getInt(key, defaultValue);
    return value > 0 ? value : defaultValue;
  }

  /**
   * An unset, unparsable or negative value gives the default.
   */
  protected long getPositiveLong(String key, long defaultValue) {
    try {
      long value = Long.parseLong(getString(key, String.valueOf(defaultValue)).trim());
      return value >= 0 ? value : defaultValue;
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
