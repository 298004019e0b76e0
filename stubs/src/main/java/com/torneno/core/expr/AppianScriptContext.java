// Stand-in for the expression engine's evaluation context: it only hands out its environment.
package com.torneno.core.expr;

public class AppianScriptContext {

  private final ExpressionEnvironment expressionEnvironment;

  public AppianScriptContext(ExpressionEnvironment expressionEnvironment) {
    this.expressionEnvironment = expressionEnvironment;
  }

  public ExpressionEnvironment getExpressionEnvironment() {
    return expressionEnvironment;
  }
}
