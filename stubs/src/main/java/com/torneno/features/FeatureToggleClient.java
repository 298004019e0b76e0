// Stand-in for the host application's feature toggle client.
package com.torneno.features;

import io.opentracing.Tracer;

public interface FeatureToggleClient {

  boolean isFeatureEnabled(String featureToggleId);

  /**
   * The tracer the client traces its own calls with.
   */
  void setTracer(Tracer tracer);
}
