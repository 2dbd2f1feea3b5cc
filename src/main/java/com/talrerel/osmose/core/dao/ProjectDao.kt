/*
 * Declares project persistence. save takes a teaser flag and returns a Long, and lookups and
 * search return DataRow results. Membership of one project changes by adding or removing lists of
 * member ids.
 */
package com.talrerel.osmose.core.dao

import com.google.common.base.Optional
import com.talrerel.osmose.core.db.DataRow
import com.talrerel.osmose.core.model.objects.runtime.Project
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch

interface ProjectDao {
  fun save(project: Project, teaser: Boolean): Long

  fun findByIds(projectIds: Set<Long>): DataRow
  fun findAll(addCarriageReturnBetweenRows: Boolean): DataRow
  /**
   * userId and filters are Guava Optionals, so callers pass Optional.absent rather than null.
   */
  fun search(
    teaser: Boolean,
    userId: Optional<Long>,
    filters: Optional<ProjectSearch>
  ): DataRow

  /**
   * Deletes the project; returns its id, or -1 when no project had this id.
   */
  fun delete(projectId: Long): Long

  fun addMembers(projectId: Long, memberIds: List<Long>)

  fun update(project: Project)

  fun removeMembers(projectId: Long, memberIds: List<Long>)
}
