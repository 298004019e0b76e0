// Stand-in for the expression engine's function repository: an in-memory holder of the functions
// its caller adds, looked up by name.
package com.torneno.core.expr.portable.repository;

import com.torneno.core.expr.Evaluable;

import java.util.HashMap;
import java.util.Map;

public class FunctionRepository {

  private final Map<String, Evaluable> functions = new HashMap<>();

  public FunctionRepository add(String name, Evaluable function) {
    functions.put(name, function);
    return this;
  }

  /** Returns null when no function has the name. */
  public Evaluable getFunction(String name) {
    return functions.get(name);
  }
}
