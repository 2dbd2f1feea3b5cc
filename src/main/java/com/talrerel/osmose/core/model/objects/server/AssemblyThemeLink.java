package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.util.Collections;

/**
 * A theme link for accessorization; it passes an empty list for the base class's collection
 * argument and forwards every other value as given.
 */
public class AssemblyThemeLink extends BaseThemeLinks {
  public AssemblyThemeLink(final long id,
                           final long level,
                           final long themeId,
                           final long maximum,
                           final boolean compulsory,
                           final String choiceType,
                           final Optional<String> description) {
    super(id, level, themeId, maximum, compulsory, choiceType, Collections.emptyList(), description);
  }
}
