package com.talrerel.osmose.core.storage.schema

import com.talrerel.osmose.core.model.interfaces.Taggable

object TriggerSchemas {
  /**
   * Runs after each deleted project row and removes its tag links, which have no foreign key the
   * database could cascade through.
   */
  object ProjectDeleteTrigger {
    // Remove all local tag links associated with a project when the project is deleted
    @JvmStatic
    val projectDeleteCleanupSql: String =
        "CREATE TRIGGER IF NOT EXISTS project_delete_cleanup " +
            "AFTER DELETE ON project " +
            "BEGIN " +
            "DELETE FROM local_tag_link " +
            "WHERE taggable_id = old._id " +
            "AND taggable_type = \"${Taggable.TaggableType.PROJECT.dbValue}\"; " +
            "END;"
  }
}
