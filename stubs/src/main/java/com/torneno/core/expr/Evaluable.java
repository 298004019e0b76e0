// Stand-in for the expression engine's evaluable function.
package com.torneno.core.expr;

public interface Evaluable {

  /** The name the function's metrics are reported under. */
  String getMetricsName();
}
