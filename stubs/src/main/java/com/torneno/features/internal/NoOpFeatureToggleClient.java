// Stand-in for the host application's toggle client used when no toggle service is present: each
// toggle answers its declared default, and a toggle it was not given answers false.
package com.torneno.features.internal;

import com.torneno.features.FeatureToggleClient;

import io.opentracing.Tracer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoOpFeatureToggleClient implements FeatureToggleClient {

  private final Map<String, Boolean> defaults = new HashMap<>();

  public NoOpFeatureToggleClient(List<FeatureToggleDefinition> featureToggles) {
    for (FeatureToggleDefinition featureToggle : featureToggles) {
      defaults.put(featureToggle.getId(), featureToggle.getDefaultValue());
    }
  }

  @Override
  public boolean isFeatureEnabled(String featureToggleId) {
    return defaults.getOrDefault(featureToggleId, Boolean.FALSE);
  }

  @Override
  public void setTracer(Tracer tracer) {}
}
