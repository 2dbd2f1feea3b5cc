/*
 * Declares tag persistence: insert returns a Long, and findTagged narrows by an optional tag and
 * taggable type over a collection of ids.
 */
package com.talrerel.osmose.core.dao

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.interfaces.Taggable
import com.talrerel.osmose.core.model.interfaces.Taggable.TaggableType
import com.talrerel.osmose.core.model.objects.runtime.LocalTag
import com.talrerel.osmose.core.util.Pair

interface TagDao {
  fun insert(tag: LocalTag): Long
  fun findTagged(
    tag: Optional<LocalTag>,
    type: Optional<TaggableType>,
    ids: Collection<Long>
  ): DataRow

  fun link(type: TaggableType, objectId: Long, tagIds: Collection<Long>)
  /**
   * Unlike link, which attaches tag ids to one object of one type, each pair here joins a Taggable
   * with a Long.
   */
  fun linkAll(linked: Collection<Pair<Taggable<*>, Long>>)
}
