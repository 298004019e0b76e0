// Stand-in for the expression engine's environment: the transformer and the repositories of rules
// and functions its caller built.
package com.torneno.core.expr;

import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.RuleRepository;

public class ExpressionEnvironment {

  private final ExpressionTransformer expressionTransformer = new ExpressionTransformer();
  private final RuleRepository ruleRepository;
  private final FunctionRepository functionRepository;

  public ExpressionEnvironment(RuleRepository ruleRepository, FunctionRepository functionRepository) {
    this.ruleRepository = ruleRepository;
    this.functionRepository = functionRepository;
  }

  public ExpressionTransformer getSafeExpressionTransformer() {
    return expressionTransformer;
  }

  public RuleRepository getRuleRepository() {
    return ruleRepository;
  }

  public FunctionRepository getFunctionRepository() {
    return functionRepository;
  }
}
