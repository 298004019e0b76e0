// Stand-in for the expression engine's name domains, such as the domain of user-defined rules.
package com.torneno.core.expr;

import java.util.Objects;

public final class Domain {

  public static final Domain RULE = new Domain("rule");

  private final String name;

  private Domain(String name) {
    this.name = name;
  }

  public static Domain getDomain(String name) {
    return RULE.name.equals(name) ? RULE : new Domain(name);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Domain && name.equals(((Domain) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name);
  }
}
