/*
 * Merges the constants of the two tag-key enums, framework tags first, into one list. Each call
 * builds a new list and returns it as a read-only view, so callers cannot add or remove keys.
 */
package com.torneno.tracing;

import com.torneno.core.expr.tracing.AllowedSailFrameworkStringTags;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Collects the allow-listed string tag keys. */
public final class AllowedTagKeysProvider {

  private AllowedTagKeysProvider() {}

  public static List<Enum<?>> get() {
    List<Enum<?>> items = new ArrayList<>(Arrays.asList(AllowedSailFrameworkStringTags.values()));
    items.addAll(Arrays.asList(AllowedStringTags.values()));
    return Collections.unmodifiableList(items);
  }
}
