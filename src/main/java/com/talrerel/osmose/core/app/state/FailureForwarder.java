/*
 * Carries the context of one add-part request, captured at construction: owner model, request id,
 * items and optional fallback. When the command reports an exception, it hands that context and
 * the exception to the owner's onAddPartError.
 */
package com.talrerel.osmose.core.app.state;

import com.google.common.base.Optional;
import com.talrerel.osmose.visualization.gdxengine.command.Commands;

import java.util.List;

final class FailureForwarder implements Commands.ErrorCallback
{

  private final ConfiguratorModel owner;
  private final long requestId;
  private final List items;
  private final Optional fallback;

  FailureForwarder(
    final ConfiguratorModel owner,
    final long requestId,
    final List items,
    final Optional fallback)
  {
    this.owner = owner;
    this.requestId = requestId;
    this.items = items;
    this.fallback = fallback;
  }

  @Override
  public final void onError(final Exception error)
  {
    owner.onAddPartError(requestId, items, fallback, error);
  }
}
