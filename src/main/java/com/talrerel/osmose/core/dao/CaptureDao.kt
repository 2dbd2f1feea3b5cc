/*
 * Declares persistence operations for captures. Lookups by id, type, owner or link return a
 * DataRow for the caller to iterate, and bulk inserts return a List<Long>. Most operations take a
 * CaptureType, so one interface serves every capture kind.
 */
package com.talrerel.osmose.core.dao

import com.talrerel.osmose.core.capture.options.CaptureStore
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture.CaptureType
import com.talrerel.osmose.core.util.Pair

interface CaptureDao {
  fun findById(id: Long): DataRow
  fun findFirst(type: CaptureType, id: Long): DataRow
  fun findByType(type: CaptureType, limit: Long): DataRow
  fun findByTypeAndIds(type: CaptureType, ids: List<Long>): DataRow
  fun insert(capture: BaseCapture)
  /**
   * savingModes is a vararg, so callers may pass none.
   */
  fun insertWithOptions(
    capture: BaseCapture,
    vararg savingModes: CaptureStore.SavingMode
  )

  fun findByOwner(type: CaptureType, id: Long): DataRow
  /**
   * Differs from insertAll by also taking an ownerId.
   */
  fun insertAllIn(
    type: CaptureType,
    captures: Set<BaseCapture>,
    ownerId: Long
  ): List<Long>

  fun insertAll(type: CaptureType, captures: Set<BaseCapture>): List<Long>
  /**
   * Each Pair holds two ids; insertPairs returns one generated id per pair.
   */
  fun updatePairs(pairs: List<Pair<Long, Long>>)
  fun insertPairs(pairs: List<Pair<Long, Long>>): List<Long>
  fun findLinked(id: Long): DataRow
  fun unlink(type: CaptureType, id: Long)
  fun delete(type: CaptureType, id: Long)
}
