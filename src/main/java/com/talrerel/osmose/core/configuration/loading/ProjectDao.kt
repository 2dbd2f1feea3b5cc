/*
 * Reads project rows through the store's cursors, then fills each project with its linked
 * configurations, tags and capture state. Writes go the other way: the project row is stored first
 * so it has an id, and then its configurations, captures and tags are stored against that id.
 * Saves run inside dataLayer.root.subscribe. The nested OnSubscribe and Action classes wrap those
 * saves for RxJava, and the OnSubscribe ones turn any exception into onError. Every successful
 * write ends by marking the project saved.
 */
package com.talrerel.osmose.core.configuration.loading

import com.google.common.base.Optional
import com.talrerel.osmose.core.configuration.DateFormats
import com.talrerel.osmose.core.db.CacheComponent
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.model.enums.project.EnvironmentType
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.Project
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Action
import com.talrerel.osmose.core.dao.ProjectDao as ProjectStore

/**
 * Saves, lists and deletes projects in the local storage, with their configurations, captures and tags.
 */
class ProjectDao(instance: DataLayer) : CacheComponent(instance) {

    private val store: ProjectStore
        get() = dataLayer.root.filter

    /**
     * The stored projects, filtered by the search and by the id when given, with their
     * configurations, tags and captures. Without teaser, hidden projects are listed too.
     */
    fun fetchProjects(search: ProjectSearch? = null, teaser: Boolean, projectId: Optional<Long>): List<Project> {
        // Rows are read first and filled afterwards, so fillProjects can fetch the configuration
        // links for all returned projects with one findByIds call.
        val projects = readProjects(teaser, projectId, Optional.fromNullable(search))
        fillProjects(projects)
        return projects
    }

    /** The project with this id, without its configurations and tags, absent when none. */
    fun findProject(projectId: Long): Optional<Project> =
        Optional.fromNullable(readProjects(false, Optional.of(projectId), Optional.absent()).firstOrNull())

    /** Loads the configurations, tags and captures of the projects. */
    fun fillProjects(projects: List<Project>) {
        // An empty list returns early, so no store query, tag load or capture check runs for it.
        if (projects.isEmpty()) {
            return
        }
        // Keyed by id so each link row can reach its project; with duplicate ids associateBy keeps
        // the last project, so earlier duplicates receive no configurations.
        val projectsById = projects.associateBy { it.id() }
        val links = store.findByIds(projectsById.keys)
        try {
            // Columns: configuration id, project id.
            while (links.moveToNext()) {
                // A link whose configuration cannot be retrieved is skipped, and a link whose
                // project id is not in the map is ignored by the safe call.
                val configuration = instance.configurations.retrieveConfiguration(links.getLong(0))
                if (configuration.isPresent) {
                    projectsById[links.getLong(1)]?.addConfiguration(configuration.get())
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when a retrieval throws.
            links.close()
        }
        // Tags and the unloadable-project check run after configurations are attached, and
        // setSaved comes last so the fully loaded state counts as saved.
        instance.localTags.loadTags(projects, TagStorage.LoadMode.FILL)
        instance.environments.findUnloadableProjects(projects)
        for (project in projects) {
            project.setSaved()
        }
    }

    /**
     * Builds bare projects from the search cursor, one per row in cursor order; their
     * configurations, tags and captures stay empty until fillProjects runs.
     */
    private fun readProjects(teaser: Boolean, projectId: Optional<Long>, search: Optional<ProjectSearch>): List<Project> {
        val projects = ArrayList<Project>()
        val row = store.search(teaser, projectId, search)
        try {
            // Columns: id, name, update date, environment type, photo.
            while (row.moveToNext()) {
                val project = Project()
                project.setId(row.getLong(0))
                project.setName(row.getString(1))
                project.setLastUpdateDate(DateFormats.parseDbDate(row.getString(2)))
                project.environment().setType(EnvironmentType.safeFromValue(row.getString(3)))
                project.setPhoto(row.getOptionalString(4))
                projects.add(project)
            }
        } finally {
            row.close()
        }
        return projects
    }

    /**
     * Stores the project and its configurations in one transaction, as a new visible project when
     * asked or when it has no id yet.
     */
    fun saveProject(project: Project, previous: Optional<Project>, create: Boolean): Optional<Project> {
        dataLayer.root.subscribe {
            // An id of 0 or below means the project was never stored, so it is inserted as a
            // visible project even when create is false; for example id 0 with create false still
            // goes to saveProject(project, true).
            if (create || project.id() <= 0L) {
                saveProject(project, true)
            } else {
                store.update(project)
            }
            // Runs after the insert or update so project.id() is set; passing create as force
            // means a newly created project never unlinks configurations from previous.
            finishProject(project, previous, create)
        }
        // Returns the same project instance, now holding its id, whichever branch ran.
        return Optional.of(project)
    }

    /** Stores the project row as a new project, shown in the project list or not; returns its id. */
    fun saveProject(project: Project, isVisible: Boolean): Long {
        // The id from store.save is written back into the project before any configuration,
        // capture or tag is linked to it.
        project.setId(store.save(project, isVisible))
        return project.id()
    }

    /**
     * Stores the configurations, the captures without an id and the tags of a saved project. Unless
     * forced, the configurations of the previous state that the project no longer holds are unlinked.
     */
    fun finishProject(project: Project, previous: Optional<Project>, force: Boolean) {
        // Example: previous holds configurations 3, 5 and an unsaved 0, and the project now holds
        // 3; removed is [5], because 0 was never stored and 3 is kept.
        if (!force && previous.isPresent) {
            val kept = project.allConfigurations().map { it.id }.toSet()
            val removed = previous.get().allConfigurations().map { it.id }.filter { it > 0L && it !in kept }
            if (removed.isNotEmpty()) {
                store.removeMembers(project.id(), removed)
            }
        }
        // Runs after the unlinking, so configurations inserted here are linked and cannot be
        // removed in the same call.
        saveConfigurations(project, project.allConfigurations())
        // Only captures with an id of 0 or below are sent, so captures already stored are not
        // saved again.
        val userCaptures = project.environment().userCaptures().all().filter { it.id() <= 0L }
        if (userCaptures.isNotEmpty()) {
            instance.environments.saveCapture(BaseCapture.CaptureType.USER, userCaptures.toSet(), project.id())
        }
        val whitePage = project.environment().whitePageCaptures().capture()
        if (whitePage.isPresent && whitePage.get().id() <= 0L) {
            instance.environments.saveWhitePageCapture(whitePage.get(), project.id())
        }
        instance.localTags.saveTags(project)
        project.setSaved()
    }

    /** Removes the project, with its configuration links and tags. */
    fun deleteProject(projectId: Long) {
        store.delete(projectId)
    }

    /** Inserts the configurations without an id and links them to the project, updates the others. */
    private fun saveConfigurations(project: Project, configurations: Collection<Configuration>) {
        // Example: configurations with ids 0 and 7; the first is inserted and its new id
        // collected, the second is updated in place, and only the new id is passed to addMembers.
        val added = ArrayList<Long>()
        for (configuration in configurations) {
            if (configuration.id <= 0L) {
                configuration.id = instance.configurations.saveConfiguration(configuration)
                added.add(configuration.id)
            } else {
                instance.configurations.updateConfiguration(configuration)
            }
        }
        store.addMembers(project.id(), added)
    }

    /** Creates the project and emits its new id. */
    class CreateProjectOnSubscribe(private val projects: ProjectDao, private val project: Project) :
        FlowableOnSubscribe<Long> {
        override fun subscribe(emitter: FlowableEmitter<Long>) {
            try {
                projects.saveProject(project, Optional.absent(), true)
                // saveProject has already assigned the id by the time this line reads it.
                emitter.onNext(project.id())
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    /** Stores the existing project and emits it. */
    class SaveProjectOnSubscribe(private val projects: ProjectDao, private val project: Project) :
        FlowableOnSubscribe<Project> {
        override fun subscribe(emitter: FlowableEmitter<Project>) {
            try {
                // With create false an existing id leads to store.update, while an id of 0 or
                // below still inserts; previous is absent, so no configuration is unlinked.
                projects.saveProject(project, Optional.absent(), false)
                emitter.onNext(project)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    /**
     * Stores the configuration changes of an existing project: the removed configurations, and
     * the added and modified ones given by instance id. Emits the project.
     */
    class UpdateProjectOnSubscribe(
        private val projects: ProjectDao,
        private val removed: Collection<Configuration>,
        private val project: Project,
        private val added: Collection<Long>,
        private val modified: Collection<Long>
    ) : FlowableOnSubscribe<Project> {
        override fun subscribe(emitter: FlowableEmitter<Project>) {
            try {
                // Only the row and the given configurations are written inside the block; captures
                // and tags are not saved on this path.
                projects.dataLayer.root.subscribe {
                    projects.store.update(project)
                    // Configurations with an id of 0 or below were never linked, so they are
                    // dropped before removeMembers.
                    val removedIds = removed.map { it.id }.filter { it > 0L }
                    if (removedIds.isNotEmpty()) {
                        projects.store.removeMembers(project.id(), removedIds)
                    }
                    // Added and modified ids are resolved against the project's own
                    // configurations; an id the project no longer holds yields an absent value
                    // that mapNotNull drops.
                    val changed = (added + modified).mapNotNull { project.getConfiguration(it, true).orNull() }
                    projects.saveConfigurations(project, changed)
                }
                // setSaved and the emissions run only after the block returns; an exception inside
                // it skips them and goes to onError.
                project.setSaved()
                emitter.onNext(project)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    /** Stores the existing project. */
    class SaveProjectAction(private val projects: ProjectDao, private val project: Project) : Action {
        override fun run() {
            // Follows the same path as SaveProjectOnSubscribe, but exceptions propagate to whoever
            // runs the Action instead of an emitter.
            projects.saveProject(project, Optional.absent(), false)
        }
    }
}
