/*
 * Declares configuration persistence: insert returns a Long, reads by id return DataRow results,
 * and exists answers with a Boolean.
 */
package com.talrerel.osmose.core.dao

import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.objects.runtime.Configuration

interface ConfigurationDao {
  fun insert(configuration: Configuration): Long
  fun find(id: Long): DataRow
  fun update(configuration: Configuration)
  fun findSummary(id: Long): DataRow
  fun findDetails(id: Long): DataRow
  fun exists(id: Long): Boolean
}
