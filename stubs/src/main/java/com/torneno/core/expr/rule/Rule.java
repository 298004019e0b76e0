// Stand-in for the expression engine's rule: its id and its UUID.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.Id;

public class Rule {

  private final Id id;
  private final String uuid;

  public Rule(Id id, String uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  public Id getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }
}
