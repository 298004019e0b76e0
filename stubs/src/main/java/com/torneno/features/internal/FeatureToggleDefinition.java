// Stand-in for the host application's feature toggle declaration: an id and its default value.
package com.torneno.features.internal;

public class FeatureToggleDefinition {

  private final String id;
  private final boolean defaultValue;

  public FeatureToggleDefinition(String id, boolean defaultValue) {
    this.id = id;
    this.defaultValue = defaultValue;
  }

  public String getId() {
    return id;
  }

  public boolean getDefaultValue() {
    return defaultValue;
  }
}
