/*
 * Fills in targets of one modifiable type for modifiables that have a container but no targets
 * yet. load groups those modifiables into buckets by container id and then by fileable id, and
 * collects both id sets into a LoadContext. loadTargets first gets a target-id to usage-count map
 * for each container, from the cache or from idsQuery. It then reads the target rows, sets each
 * target's overridable flag from those counts, and puts the target into every modifiable in the
 * matching bucket. Both queries are drained in loops and have fetch called in finally blocks.
 */
package com.talrerel.osmose.core.configuration

import com.google.common.cache.Cache
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.interfaces.Modifiable
import com.talrerel.osmose.core.model.objects.server.BaseTarget
import com.talrerel.osmose.core.model.objects.server.Catalog
import com.talrerel.osmose.core.function.BiFunction
import com.talrerel.osmose.core.function.Function
import com.talrerel.osmose.core.function.TriFunction

object TargetLoader {

  @JvmStatic
  fun load(input: LoadRequest) {
    val context = LoadContext()
    var fileableTable: String? = null

    // Only modifiables with a container id for this type and no targets of it yet are collected;
    // the rest are left as they are.
    for (modifiable in input.modifiables!!) {
      if (modifiable.containerId(input.type).isPresent && modifiable.targets(input.type).isEmpty()) {
        val fileableInfo = modifiable.fileableInfo
        // The table name comes from the first matching modifiable only, and every collected
        // fileable id is later queried against that one table.
        if (fileableTable == null) {
          fileableTable = fileableInfo.first
        }
        context.fileableIds.add(modifiable.fileableInfo.second)
        context.containerIds.add(modifiable.containerId(input.type).get())
        context.buckets.getOrPut(modifiable.containerId(input.type).get()) { ContainerBucket() }
          .modifiablesByFileable.getOrPut(fileableInfo.second) { mutableListOf() }
          .add(modifiable)
      }
    }

    // With no matching modifiable, no query is run.
    if (fileableTable != null) {
      loadTargets(context, fileableTable, input)
    }
  }

  private fun loadTargets(
    context: LoadContext,
    fileableTable: String,
    request: LoadRequest
  ) {
    val missingContainers = mutableListOf<Long>()
    val targetIdsByContainerId =
      mutableMapOf<Long, Map<Long, Long>>()

    // Each cached value maps target id to usage count for one container.
    for (containerId in context.containerIds) {
      val cached = request.cache!!.getIfPresent(containerId)
      if (cached == null) {
        missingContainers.add(containerId)
      } else {
        targetIdsByContainerId[containerId] = cached
      }
    }

    if (!missingContainers.isEmpty()) {
      for (containerId in missingContainers) {
        // Empty maps are seeded first, so a missing container with no rows in the query is still
        // cached, as an empty map.
        targetIdsByContainerId[containerId] = mutableMapOf()
      }

      // The query receives every container id, not only the missing ones; its columns are read as
      // container id, target id and usage count.
      val idQuery = request.idsQuery!!.apply(context.containerIds)
      try {
        while (idQuery.unloadIfLoaded()) {
          val containerId = idQuery.getLong(0)
          val targetId = idQuery.getLong(1)
          val usageCount = idQuery.getLong(2)
          (targetIdsByContainerId[containerId]!! as MutableMap<Long, Long>)[targetId] = usageCount
        }
        for (containerId in missingContainers) {
          targetIdsByContainerId[containerId]
            ?.let { request.cache!!.put(containerId, it) }
        }
      } finally {
        // fetch runs in finally, so it is called even when reading or caching throws.
        idQuery.fetch()
      }
    }

    val targetQuery = request.targetQuery!!.apply(
      fileableTable,
      context.fileableIds,
      context.containerIds
    )

    // -1 forces a map lookup on the first row; after that, the lookup is repeated only when the
    // container id changes between rows.
    var currentContainerId = -1L
    var targetUsageCounts: Map<Long, Long>? = mutableMapOf()
    try {
      while (targetQuery.unloadIfLoaded()) {
        val target = request.targetExtractor!!.apply(targetQuery, request.catalog)
        val containerId = request.containerId!!.apply(targetQuery)
        if (currentContainerId != containerId) {
          currentContainerId = containerId
          targetUsageCounts = targetIdsByContainerId[containerId]
        }

        if (target.overridable()) {
          val usageCountOrNull = targetUsageCounts!![target.id()]
          // The usage count decides the flag: an absent count gives false, 1 defers to
          // isRemovable, 3 gives true and 0 gives false.
          val overridable = when {
            usageCountOrNull == null -> false
            usageCountOrNull == 1L -> target.isRemovable
            else -> usageCountOrNull > 0
          }
          target.setOverridable(overridable)
        }

        // The target is put, keyed by its id, into every modifiable sharing the row's container
        // and fileable id, so a repeated target id replaces the earlier entry.
        context.buckets[containerId]?.let { bucket ->
          bucket.modifiablesByFileable[request.fileableId!!.apply(targetQuery)]
            ?.forEach {
              it.targets(request.type).put(target.id(), target)
            }
        }
      }
    } finally {
      targetQuery.fetch()
    }
  }

  private class LoadContext {
    val buckets = mutableMapOf<Long, ContainerBucket>()
    val fileableIds = mutableSetOf<Long>()
    val containerIds = mutableSetOf<Long>()
  }

  private class ContainerBucket {
    val modifiablesByFileable =
      mutableMapOf<Long, MutableList<Modifiable>>()
  }

  /**
   * Fields used during a load are dereferenced with !!, so a null one makes load throw a
   * NullPointerException at that point; catalog and type are passed on unchecked.
   */
  class LoadRequest {
    @JvmField var cache: Cache<Long, Map<Long, Long>>? = null
    @JvmField var modifiables: Collection<Modifiable>? = null
    @JvmField var catalog: Catalog? = null
    @JvmField var type: Modifiable.ModifiableType? = null
    @JvmField var idsQuery: Function<Collection<Long>, DataRow>? = null
    @JvmField var targetQuery: TriFunction<String, Collection<Long>, Collection<Long>, DataRow>? = null
    @JvmField var targetExtractor: BiFunction<DataRow, Catalog, BaseTarget>? = null
    @JvmField var fileableId: Function<DataRow, Long>? = null
    @JvmField var containerId: Function<DataRow, Long>? = null
  }
}
