// Stand-in for the expression engine's function reference written "domain!name".
package com.torneno.core.expr;

public final class FunctionUrn {

  private final Id canonicalId;

  private FunctionUrn(Id canonicalId) {
    this.canonicalId = canonicalId;
  }

  /**
   * Returns null unless the text is a domain and a name, both non-empty, joined by one "!".
   */
  public static FunctionUrn parse(String text) {
    String[] parts = text.split("!", -1);
    if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
      return null;
    }
    return new FunctionUrn(new Id(Domain.getDomain(parts[0]), parts[1]));
  }

  public Id getCanonicalId() {
    return canonicalId;
  }
}
