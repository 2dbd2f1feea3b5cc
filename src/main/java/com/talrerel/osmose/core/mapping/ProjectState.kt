/*
 * Holds the state of a project being edited: the Project, the selected configuration instance ids,
 * and the bookkeeping of a pending change (its ChangeType, removed configurations, added ids and
 * 3D mode). A pending change is described by a separate instance, built by prepareRemoval or
 * createFrom, and applyChangesTo folds it into the target state according to the ChangeType flags.
 * Other methods derive display decisions from the selection, the project contents and the version
 * flags in DataLayer. The companion reads the current change from the price service's state
 * manager.
 */
package com.talrerel.osmose.core.mapping

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.configuration.ModelConfiguration
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d
import com.talrerel.osmose.core.model.enums.project.EnvironmentType
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.LocalTag
import com.talrerel.osmose.core.model.objects.runtime.Project
import com.talrerel.osmose.core.model.objects.runtime.environments.Room
import com.talrerel.osmose.core.model.objects.server.Catalog
import java.io.Serializable

class ProjectState: Serializable {
    enum class ConfigurationOperation {
        ADD, DISABLED, REMOVE, REMOVE_OR_REPLACE, REPLACE
    }

    /**
     * Instance ids of the selected configurations; ids with no matching configuration are dropped
     * by selectedConfigurations.
     */
    @JvmField
    val selectedIds = Lists.newArrayList<Long>()
    @JvmField
    val project = Project()
    @JvmField
    var isClean = true
    @JvmField
    var changeType = ChangeType.IDLE
    @JvmField
    var mode3d = Optional.absent<Mode3d>()
    @JvmField
    val removedConfigurations = Lists.newArrayList<Configuration>()
    @JvmField
    val addedConfigurationIds = Lists.newArrayList<Long>()
    fun copy(): ProjectState {
        val copy = ProjectState()
        copyInto(copy)
        return copy
    }

    /**
     * The list fields are vals, so the target's lists are cleared and refilled instead of
     * replaced. addedConfigurationIds is only cleared, so a copy never carries added ids.
     */
    private fun copyInto(copy: ProjectState) {
        project.copyIn(copy.project)
        copy.selectedIds.clear()
        copy.selectedIds.addAll(selectedIds)
        copy.isClean = isClean
        copy.changeType = changeType
        copy.mode3d = mode3d
        copy.removedConfigurations.clear()
        copy.removedConfigurations.addAll(removedConfigurations)
        copy.addedConfigurationIds.clear()
    }

    /**
     * Returns to a clean IDLE state; clearReserved is forwarded to Project.clear.
     */
    fun reset(clearReserved: Boolean) {
        changeType = ChangeType.IDLE
        selectedIds.clear()
        removedConfigurations.clear()
        addedConfigurationIds.clear()
        project.clear(clearReserved)
        isClean = true
    }

    fun findConfiguration(configInstanceId: Long): Optional<Configuration> {
        return project.getConfiguration(configInstanceId, true)
    }

    /**
     * Keeps the selection order. For example, with ids [5, 9] where only 9 exists, the result
     * holds only configuration 9.
     */
    fun selectedConfigurations(): List<Configuration> {
        val arrayList = Lists.newArrayListWithCapacity<Configuration>(
            selectedIds.size
        )
        for (selectedId in selectedIds) {
            val optional = findConfiguration(selectedId)
            if (optional.isPresent) {
                arrayList.add(optional.get())
            }
        }
        return arrayList
    }

    fun copySelectedIds(): List<Long> {
        return Lists.newArrayList(selectedIds)
    }

    /**
     * Exactly one selected returns it, and several return absent. With none selected, the sole
     * configuration is returned if it can be displayed; a sole configuration that cannot be
     * displayed returns absent without the room being checked. Only when the project does not hold
     * exactly one configuration does a visible room in a ROOM_3D environment supply its
     * configuration.
     */
    fun selectedOrSingleConfiguration(): Optional<Configuration> {
        val selected = selectedConfigurations()
        if (selected.size == 1) {
            return Optional.of(selected[0])
        } else if (selected.size > 1) {
            return Optional.absent()
        } else if (project.allConfigurations().size == 1) {
            val single = project.allConfigurations().iterator().next()
            return if (single.canBeDisplayed()) {
                Optional.of(single)
            } else {
                Optional.absent()
            }
        } else if (project.environment().type() == EnvironmentType.ROOM_3D) {
            val room: Room = project.environment().room()
            if (room.isVisible()) {
                return Optional.of(project.environment().room().configuration())
            }
        }
        return Optional.absent()
    }

    /**
     * Uses the catalog of the first configuration's furniture. With no configurations it falls
     * back to DataLayer's catalog lookup, and the !! throws if that lookup returns null.
     */
    fun currentCatalog(): Catalog {
        val allConfigs = project.allConfigurations()
        return if (allConfigs.isEmpty()) {
            DataLayer.catalogs().findCatalog(false)!!
        } else {
            allConfigs.iterator().next().furniture().catalog()
        }
    }

    fun isPriceHidden(): Boolean {
        return !Model.rawPriceDisplay(currentCatalog())
    }

    /**
     * Returns false when the version disables points, or when the project's single configuration
     * is the selected-or-single one and is a room. Otherwise it needs at least one configuration
     * and at most one selected id; for example, three configurations with two selected gives
     * false.
     */
    fun shouldDisplayPois(): Boolean {
        if (!DataLayer.version().getVersion().displayPoii) {
            return false
        }
        val selected = selectedOrSingleConfiguration()
        val savedConfigurationSize = project.allConfigurations().size
        if (savedConfigurationSize == 1 && selected.isPresent) {
            if (selected.get().isRoom()) {
                return false
            }
        }
        return savedConfigurationSize > 0 && copySelectedIds().size <= 1
    }

    /**
     * True for a saved project, meaning one with a positive id, or for one with at least one basic
     * configuration.
     */
    fun hasProjectData(): Boolean {
        return isPersisted || !project.basicConfigurations().isEmpty()
    }

    val isPersisted: Boolean
        get() = project.id() > 0L

    /**
     * True only when there is exactly one basic configuration, it has furniture, and that
     * furniture has a URL.
     */
    fun hasSingleFurnitureUrl(): Boolean {
        if (project.basicConfigurations().size == 1) {
            val configuration = project.basicConfigurations().first()
            if (configuration.hasFurniture()) {
                return configuration.furniture().hasUrl()
            }
        }
        return false
    }

    /**
     * Fills projectChange, not this state, as a REMOVE_CONFIGURATIONS change whose configurations
     * are looked up in this state. An empty id list throws IllegalArgumentException. An unknown id
     * throws IllegalStateException after projectChange has already been cleared and partly filled.
     */
    fun prepareRemoval(projectChange: ProjectState, ids: List<Long>) {
        require(ids.isNotEmpty()) { "You must at least specify one configuration id to remove !" }
        projectChange.project.clear(true)
        projectChange.isClean = false
        for (id in ids) {
            val configuration = findConfiguration(id)
            check(configuration.isPresent) { "The configuration to remove is not in the current project" }
            projectChange.removedConfigurations.add(configuration.get())
        }
        projectChange.changeType = ChangeType.REMOVE_CONFIGURATIONS
    }

    fun addConfigurationId(id: Long) {
        addedConfigurationIds.add(id)
    }

    /**
     * The project field is a val, so the new project's contents are copied into it.
     */
    fun updateProject(newProject: Project) {
        newProject.copyIn(project)
    }

    /**
     * Needs the multi-furniture flag, plus either an environment other than NONE or the
     * without-room flag.
     */
    fun supportsMultiWithoutRoom(): Boolean {
        return DataLayer.version().getVersion().enableMultimeuble && (project.environment().type() != EnvironmentType.NONE
                || DataLayer.version().getVersion().enableMultimeubleWithoutRoom)
    }

    /**
     * Works on a copy, so this state is left unchanged; the snapshot metadata is applied to the
     * copy's project before it is prepared for creation.
     */
    fun createFrom(creationInfo: ProjectSnapshot): ProjectState {
        val copy = copy()
        applyCreationInfo(copy.project, creationInfo)
        copy.project.prepareForCreation(true, false, false)
        return copy
    }

    // Applies the pending change described by this state onto the target state.
    fun applyChangesTo(target: ProjectState, updatedCapture: Boolean) {
        // The source's added ids and mode3d are reset first, so every path leaves the target with
        // an absent mode3d.
        addedConfigurationIds.clear()
        mode3d = Optional.absent()
        // A clean load combined with an updated capture becomes a removal. This state's changeType
        // is changed permanently, and only configurations already in removedConfigurations are
        // removed from the target.
        if (changeType.isClean && updatedCapture) {
            changeType = ChangeType.REMOVE_CONFIGURATIONS
        }
        // The CLEAN_LOAD types replace the target wholesale, including its selection and isClean
        // flag.
        if (changeType.isClean) {
            copyInto(target)
            return
        }
        // Replacement types are both additive and negative, so the new configurations are added
        // before the recorded old ones are deselected and removed.
        if (changeType.changesFurnitures) {
            if (changeType.isAdditive && !updatedCapture) {
                target.project.addConfigurations(project.basicConfigurations())
                // The room configuration is transferred separately, and its hidden state is
                // reproduced by hiding it in the target.
                val roomConfiguration = project.roomConfiguration(true)
                if (roomConfiguration.isPresent) {
                    target.project.addConfiguration(roomConfiguration.get())
                    if (project.hasHiddenRoomConfiguration()) {
                        target.project.hideRoomConfiguration()
                    }
                }
            }
            if (changeType.isNegative) {
                for (configuration in removedConfigurations) {
                    target.selectedIds.remove(configuration.instanceId())
                    target.project.removeConfiguration(configuration.instanceId())
                }
            }
        } else if (!updatedCapture) {
            target.project.environment().setType(project.environment().type())
            // The !! throws on a null type. Capture data is merged into the target, while a
            // white-page draft is copied from this state into the target's draft; any other type
            // copies only the type.
            when (project.environment().type()!!) {
                EnvironmentType.USER_CAPTURE -> target.project.environment()
                    .userCaptures().merge(project.environment().userCaptures().all())

                EnvironmentType.WHITEPAGE_CAPTURE -> target.project.environment()
                    .whitePageCaptures()
                    .merge(project.environment().whitePageCaptures().capture())

                EnvironmentType.WHITEPAGE_DRAFT -> project.environment()
                    .whitePageDraft().copyIn(
                        target.project.environment().whitePageDraft()
                    )

                else -> {}
            }
        }
        target.mode3d = mode3d
        target.isClean = isClean
    }

    /**
     * Needs the interactive-menu flag and a selected-or-single configuration that is configurable.
     */
    val isConfigurableSelection: Boolean
        get() {
            if (!DataLayer.version().getVersion().enableInteractiveMenu) {
                return false
            }
            val configuration = selectedOrSingleConfiguration()
            return configuration.isPresent && configuration.get().isConfigurable
        }

    /**
     * Needs the multi-furniture flag plus any one of: the without-room flag, a mode that displays
     * the capture, a room configuration, or more than one basic configuration.
     */
    fun isMultiSelectionAllowed(): Boolean {
        val mode = ConfiguratorController.getPriceService().stateManager.mode
        return (DataLayer.version().getVersion().enableMultimeuble
                && (DataLayer.version().getVersion().enableMultimeubleWithoutRoom || mode.displayCapture()
                || project.roomConfiguration(true).isPresent || project.basicConfigurations().size > 1))
    }

    /**
     * HIDDEN unless multi-selection is enabled globally, is allowed, and there are at least two
     * basic configurations; then the state follows whether the toolbox is open.
     */
    val multiSelectionState: MultiSelectionState
        get() {
            if (ModelConfiguration.enableMultiSelection && isMultiSelectionAllowed()) {
                if (project.basicConfigurations().size > 1) {
                    return if (ConfiguratorController.getPriceService().toolbox.isOpen) {
                        MultiSelectionState.ENABLED
                    } else {
                        MultiSelectionState.DISABLED
                    }
                }
            }
            return MultiSelectionState.HIDDEN
        }

    enum class MultiSelectionState {
        DISABLED, ENABLED, HIDDEN
    }

    /**
     * applyChangesTo reads isClean for a wholesale copy, changesFurnitures to pick the furniture
     * or environment path, isAdditive to add configurations and isNegative to remove them.
     */
    enum class ChangeType(
        val changesFurnitures: Boolean,
        val isClean: Boolean,
        val isAdditive: Boolean,
        val isNegative: Boolean,
        val isReplacement: Boolean,
        val automaticPositioning: Boolean
    ) {
        IDLE(false, false, false, false, false, false),
        ADD_CONFIGURATIONS(true, false, true, false, false, true),
        /**
         * The CLEAN_LOAD types are also additive, but the clean path returns before any additive
         * handling.
         */
        CLEAN_LOAD_CONFIG(true, true, true, false, false, true),
        CLEAN_LOAD_PROJECT_NO_TRANSFORMATIONS(true, true, true, false, false, true),
        CLEAN_LOAD_PROJECT_WITH_TRANSFORMATIONS(true, true, true, false, false, true),
        REMOVE_CONFIGURATIONS(true, false, false, true, false, false),
        REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS(true, false, true, true, true, true),
        /**
         * Differs from REPLACE_CONFIGURATIONS_NO_TRANSFORMATIONS only by turning off automatic
         * positioning.
         */
        REPLACE_CONFIGURATIONS_WITH_TRANSFORMATIONS(true, false, true, true, true, false),
        UPDATE_CAPTURE(false, false, false, false, false, false);

        fun changesFurnitures(): Boolean {
            return changesFurnitures
        }

        fun automaticPositioning(): Boolean {
            return automaticPositioning
        }
    }

    companion object {
        @JvmStatic
        fun currentConfigurations(): List<Configuration> {
            val selectedOrSingle =
                ConfiguratorController.getPriceService().stateManager.currentChange.selectedOrSingleConfiguration()
            return if (selectedOrSingle.isPresent) {
                Lists.newArrayList(selectedOrSingle.get())
            } else ConfiguratorController.getPriceService().stateManager.currentChange.selectedConfigurations()
        }

        @JvmStatic
        fun applyCreationInfo(project: Project, info: ProjectSnapshot) {
            project.setName(info.name)
            project.setPhoto(Optional.fromNullable(info.photo))
            project.replaceUniqueTagOfCategory(
                Optional.fromNullable(info.customerTag), LocalTag.ProjectTagCategory.CUSTOMER_NAME
            )
            project.replaceUniqueTagOfCategory(
                Optional.fromNullable(info.userLoginTag), LocalTag.ProjectTagCategory.USER_LOGIN
            )
        }
    }
}
