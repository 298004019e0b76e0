// Stand-in for the expression engine's transformer between display and stored form. This one has
// no display form to undo, so the stored form is the expression as given.
package com.torneno.core.expr;

public class ExpressionTransformer {

  /** A transformation applied on the way to stored form. */
  public interface Transform {
  }

  public String toStoredForm(String expression, Object context, Object options, Transform... transforms) {
    return expression;
  }
}
