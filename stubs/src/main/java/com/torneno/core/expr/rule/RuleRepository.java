// Stand-in for the expression engine's rule repository: an in-memory holder of the rules its caller
// adds, looked up by UUID or by id.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.Id;

import java.util.ArrayList;
import java.util.List;

public class RuleRepository {

  private final List<Rule> rules = new ArrayList<>();

  public RuleRepository add(Rule rule) {
    rules.add(rule);
    return this;
  }

  /** Returns null when no rule has the UUID. */
  public Rule getRuleByUuid(String uuid) {
    return rules.stream().filter(r -> r.getUuid().equals(uuid)).findFirst().orElse(null);
  }

  /** Returns null when no rule has the id. */
  public Rule getRuleById(Id id) {
    return rules.stream().filter(r -> r.getId().equals(id)).findFirst().orElse(null);
  }
}
