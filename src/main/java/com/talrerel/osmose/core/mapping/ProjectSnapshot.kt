/*
 * Holds serializable project metadata (name, photo, customer tag and user-login tag) used to
 * create or rename a project. It is filled either from an existing Project or by merging another
 * snapshot into it.
 */
package com.talrerel.osmose.core.mapping

import com.google.common.base.Optional
import com.talrerel.osmose.core.model.objects.runtime.LocalTag
import com.talrerel.osmose.core.model.objects.runtime.Project
import java.io.Serializable

class ProjectSnapshot: Serializable {
    var photo: String? = null
    var name: String
    var customerTag: LocalTag? = null
    var userLoginTag: LocalTag? = null
    var isNew = true
    /**
     * An absent change does nothing. Otherwise isNew is always copied. Without force, only a
     * non-null photo or tag and a non-empty name overwrite the current values; with force, every
     * field is copied, including nulls and an empty name.
     */
    fun mergeFrom(oProjectChange: Optional<ProjectSnapshot>, force: Boolean) {
        if (oProjectChange.isPresent) {
            isNew = oProjectChange.get().isNew
            if (force || oProjectChange.get().photo != null) photo = oProjectChange.get().photo
            if (force || !oProjectChange.get().name.isEmpty()) name = oProjectChange.get().name
            if (force || oProjectChange.get().customerTag != null) {
                customerTag = oProjectChange.get().customerTag
            }
            if (force || oProjectChange.get().userLoginTag != null) {
                userLoginTag = oProjectChange.get().userLoginTag
            }
        }
    }

    /**
     * Marks the snapshot as describing an existing project; a missing photo or tag becomes null.
     */
    fun loadFromProject(project: Project) {
        isNew = false
        photo = project.photo().orNull()
        name = project.name()
        customerTag = project.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME).orNull()
        userLoginTag = project.firstTagOfCategory(LocalTag.ProjectTagCategory.USER_LOGIN).orNull()
    }

    /**
     * The name starts empty, which mergeFrom treats as no name change unless forced.
     */
    init {
        name = ""
    }
}
