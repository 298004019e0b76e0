// Stand-in for the expression engine's qualified name: a domain and a name within it.
package com.torneno.core.expr;

import java.util.Objects;

public final class Id {

  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    this.domain = domain;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Id)) {
      return false;
    }
    Id other = (Id) o;
    return Objects.equals(domain, other.domain) && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, name);
  }
}
