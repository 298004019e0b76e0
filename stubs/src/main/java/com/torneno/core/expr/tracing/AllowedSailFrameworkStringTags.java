// Stand-in for the expression engine's own allow-listed tag keys.
package com.torneno.core.expr.tracing;

public enum AllowedSailFrameworkStringTags {
  sailComponent,
  interfaceUuid,
  evaluationContext,
}
