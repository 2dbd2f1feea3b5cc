/*
 * Runs one batch job at a time against a ViewerController. dispatch turns an action into a Script,
 * empties the shared lists, marks the dialogs busy and runs the first step. Each step starts its
 * work, usually an Rx stream on the computation scheduler, and that work's handler calls
 * notifyFinished, which runs the next step; after the last step, finishScript reports the result.
 * The lists furnitures, furnitureMap, partItems, loadedConfigurations and batch carry data from
 * one step to the next, and errors gathers every failure. Screenshot steps move on only when
 * onScreenshot is called.
 */
package com.talrerel.osmose.core.app.state

import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.talrerel.osmose.core.analytics.ConfiguratorController
import com.talrerel.osmose.core.app.state.ReportController.ReportScope.ALL_FURNITURES
import com.talrerel.osmose.core.app.state.ReportController.ReportScope.ALL_FURNITURES_DETAILED
import com.talrerel.osmose.core.app.state.ReportController.ReportScope.CURRENT_FURNITURE
import com.talrerel.osmose.core.app.state.ReportController.ReportScope.CURRENT_FURNITURE_DETAILED
import com.talrerel.osmose.core.base.ErrorReport
import com.talrerel.osmose.core.cache2.CacheFiles
import com.talrerel.osmose.core.chooser.ViewerController
import com.talrerel.osmose.core.configuration.FillMode
import com.talrerel.osmose.core.db.DataLayer
import com.talrerel.osmose.core.export.project.ProjectExporter
import com.talrerel.osmose.core.function.BiFunction
import com.talrerel.osmose.core.listener.ActionListener
import com.talrerel.osmose.core.listener.ProjectListener
import com.talrerel.osmose.core.loaders.FurnitureDataSource
import com.talrerel.osmose.core.loaders.FurnitureDataSource.LinkData
import com.talrerel.osmose.core.mapping.ProjectState
import com.talrerel.osmose.core.model.application.Model
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance
import com.talrerel.osmose.core.model.objects.runtime.Configuration
import com.talrerel.osmose.core.model.objects.runtime.ConfigurationExport
import com.talrerel.osmose.core.model.objects.runtime.ConfigurationReport
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem
import com.talrerel.osmose.core.model.objects.runtime.Project
import com.talrerel.osmose.core.model.objects.runtime.search.shades.ShadeSearch
import com.talrerel.osmose.core.model.objects.server.Accessory
import com.talrerel.osmose.core.model.objects.server.Furniture
import com.talrerel.osmose.core.model.objects.server.Shade
import com.talrerel.osmose.core.model.objects.server.Theme
import com.talrerel.osmose.core.support.ConfiguratorOpener
import com.talrerel.osmose.core.support.KeyedSubscriptions
import com.talrerel.osmose.core.support.ScreenshotHelper
import com.talrerel.osmose.core.util.Pair
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.apache.commons.io.FileExistsException
import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils

/**
 * Runs the screenshotator scripts of the configurator: reports over the catalogue's furniture
 * (possibilities, Ecolix matching), exports (configuration files, project JSON) and batches of
 * screenshots. One script runs at a time, step after step; each step calls notifyFinished when it
 * is done, and the errors met on the way are gathered and shown at the end.
 */
class ReportController(private val controller: ViewerController) {

    /**
     * isDetailed makes ReportGenerator collect accessories and shades for every part and is passed
     * on to the CSV writer. allFurnitures selects the whole catalogue instead of only the
     * furniture of the selected configuration.
     */
    enum class ReportScope(val isDetailed: Boolean, val allFurnitures: Boolean) {
        ALL_FURNITURES(false, true),
        ALL_FURNITURES_DETAILED(true, true),
        CURRENT_FURNITURE(false, false),
        CURRENT_FURNITURE_DETAILED(true, false)
    }

    /** A script: its name, whether it loads furniture in 3D, and its steps in order. */
    class Script(val name: String, val loadsIn3D: Boolean, val steps: List<() -> Unit>)

    /**
     * Present exactly while a script runs. isRunning, the names in messages and onScreenshot all
     * read it, and finishScript clears it.
     */
    @JvmField
    var currentScript: Optional<Script> = Optional.absent()

    /**
     * Emptied when a script starts and counted by finishScript. Each entry pairs a message naming
     * the script with the failure.
     */
    @JvmField
    val errors: MutableList<Pair<String, Throwable>> = Lists.newArrayList()

    /**
     * Index of the next step to run. runStep reads and advances it, and screenshotBatch moves it
     * back one so its own step repeats.
     */
    private var step = 0
    private val furnitures: MutableList<Furniture> = Lists.newArrayList()
    /**
     * A LinkedHashMap, so theme batches and loadedThemeIds visit furniture in the order
     * FurnitureRegistrar added them.
     */
    private val furnitureMap: MutableMap<Furniture, MutableList<PartChooserItem>> = LinkedHashMap()
    /**
     * Themes added by ChosenThemeCollector. loadedThemeIds counts them whatever furniture filter
     * it is given.
     */
    private val partItems: MutableList<PartChooserItem> = Lists.newArrayList()
    /**
     * Filled by reloadConfigurations through ConfigurationCollector, in load order.
     */
    private val loadedConfigurations: MutableList<Configuration> = Lists.newArrayList()
    /** The configurations a screenshot batch shows in the scene, one after the other. */
    private val batch: MutableList<Configuration> = Lists.newArrayList()
    /**
     * Set by ConfigurationExporter for each configuration it exports; within this class only
     * currentFurnitureId reads it.
     */
    private var currentConfiguration: Optional<Configuration> = Optional.absent()
    /**
     * Each piece of async work is registered under a key such as REPORT or BATCH, and finishScript
     * calls disposeAll when the script ends.
     */
    private val subscriptions = KeyedSubscriptions()

    /**
     * Only one script runs at a time, and this is the check dispatch uses to refuse a second.
     */
    fun isRunning(): Boolean = currentScript.isPresent

    /**
     * An empty string when no script runs, so messages built outside a script name no script.
     */
    fun currentScriptName(): String = if (currentScript.isPresent) currentScript.get().name else ""

    fun getScriptName(): String = currentScriptName()

    /**
     * The nested handlers hold only the controller and reach the viewer's dialogs through this.
     */
    fun viewer(): ViewerController = controller

    /**
     * These accessors return the live lists, not copies, so the nested collectors and mappers add
     * to the very lists that later steps read.
     */
    fun furnitures(): MutableList<Furniture> = furnitures

    fun furnitureMap(): MutableMap<Furniture, MutableList<PartChooserItem>> = furnitureMap

    fun partItems(): MutableList<PartChooserItem> = partItems

    fun loadedConfigurations(): MutableList<Configuration> = loadedConfigurations

    fun setCurrentConfiguration(configuration: Optional<Configuration>) {
        currentConfiguration = configuration
    }

    /**
     * -1 means there is no current configuration, for example before the first export of a script.
     */
    fun currentFurnitureId(): Long =
        if (currentConfiguration.isPresent) currentConfiguration.get().furniture().id() else -1L

    /** The ids of the themes already listed for the furniture (all furniture when absent). */
    fun loadedThemeIds(furnitureId: Optional<String>): Set<Long> {
        // Example: if furniture 7 holds themes 1 and 2 and partItems holds theme 3, asking for "7"
        // gives {1, 2, 3} and asking for "8" gives {3}.
        val ids = HashSet<Long>()
        for ((furniture, items) in furnitureMap) {
            // The id is compared as text, so the caller must pass the decimal form of the
            // furniture id.
            if (furnitureId.isPresent && furniture.id().toString() != furnitureId.get()) continue
            for (item in items) if (item.type() == PartChooserItem.PartChooserItemType.THEME_ITEM) ids.add(item.theme().id())
        }
        for (item in partItems) if (item.type() == PartChooserItem.PartChooserItemType.THEME_ITEM) ids.add(item.theme().id())
        return ids
    }

    /** Starts the script the action names; other actions are not scripts. */
    fun dispatch(action: ActionListener.Action) {
        // An action that is not a script returns here, before the running check, so it never
        // triggers the already-running message.
        val script = scriptFor(action) ?: return
        // A second script is refused with a message rather than queued, and the running script
        // keeps its state.
        if (isRunning()) {
            ConfiguratorController.getOptions().setOption("A script is already running: " + currentScriptName(), true)
            return
        }
        println("TalrerelScripts : Starting " + script.name)
        currentScript = Optional.of(script)
        // Every shared list is emptied before the first step, so data left by an earlier script
        // never reaches this one.
        errors.clear()
        furnitures.clear()
        furnitureMap.clear()
        partItems.clear()
        loadedConfigurations.clear()
        batch.clear()
        step = 0
        // The busy state begun here is ended when the script finishes.
        controller.dialogs.beginState(ProcessingState.BusyState.PROCESSING, Optional.absent())
        // Step 0 runs on the calling thread. Each later step runs on whatever thread calls
        // notifyFinished, often a computation thread.
        runStep()
    }

    /**
     * Each script lists its steps in order, and a step that starts async work moves on only when
     * its handler calls notifyFinished. For example, the furniture screenshots script registers
     * the catalogue's dressed furniture, turns each one into a configuration in the batch, then
     * shoots the batch one configuration at a time.
     */
    private fun scriptFor(action: ActionListener.Action): Script? = when (action) {
        ActionListener.Action.SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL ->
            Script("Possibilities report", false, listOf(LoadAllFurnitures(this)))
        ActionListener.Action.SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL_DETAILED ->
            Script("Detailed possibilities report", false, listOf(LoadAllFurnituresDetailed(this)))
        ActionListener.Action.SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT ->
            Script("Current furniture report", false, listOf(LoadCurrentFurniture(this)))
        ActionListener.Action.SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT_DETAILED ->
            Script("Detailed current furniture report", false, listOf(LoadCurrentFurnitureDetailed(this)))
        ActionListener.Action.SCREENSHOTATOR_REPORT_ECOLIX_ALL ->
            Script("Ecolix report", false, listOf({ ecolixReport() }))
        ActionListener.Action.SCREENSHOTATOR_EXPORT_JSON ->
            Script("Project export", false, listOf({ exportProject() }))
        ActionListener.Action.SCREENSHOTATOR_EXPORT_BLENDER ->
            Script("Configuration export", false, listOf({ exportConfigurations(false) }))
        ActionListener.Action.SCREENSHOTATOR_EXPORT_BLENDER_ALL ->
            Script("Catalogue export", false, listOf(LoadWithoutDetail(this), { exportConfigurations(true) }))
        // The camera is reset first. The single screenshot's arrival through onScreenshot then
        // finds no steps left and ends the script.
        ActionListener.Action.SCREENSHOTATOR_SCREENSHOTS_CURRENT_FURNITURE ->
            Script("Furniture screenshot", true, listOf(ResetView(this), { screenshot(ScreenshotHelper.ScreenshotType.AUTOMATIC_FURNITURE) }))
        ActionListener.Action.SCREENSHOTATOR_SCREENSHOTS_THEMES ->
            Script("Theme screenshots", true, listOf(LoadWithDetail(this), ResetView(this), { screenshot(ScreenshotHelper.ScreenshotType.AUTOMATIC_THEME) }))
        // The furniture list is copied before the batch is built, so later changes to furnitures
        // do not reach the stream.
        ActionListener.Action.SCREENSHOTATOR_SCREENSHOTS_FURNITURES ->
            Script("Furniture screenshots", true, listOf(LoadWithoutDetail(this),
                { fillBatch(Flowable.fromIterable(ArrayList(furnitures)).map(ConfigurationPreparer)) },
                { screenshotBatch(ScreenshotHelper.ScreenshotType.AUTOMATIC_FURNITURE_AS_CONFIGURATION) }))
        // Covers only the selected or single configuration: every possibility of its furniture
        // becomes a batch entry. With nothing selected, the batch stays empty and the screenshot
        // step moves straight on.
        ActionListener.Action.SCREENSHOTATOR_SCREENSHOTS_ALL_POSSIBILITIES_CURRENT_FURNITURE ->
            Script("Possibility screenshots", true, listOf(
                { fillBatch(Flowable.fromIterable(controller.stateManager.currentChange.selectedOrSingleConfiguration().asSet())
                    .concatMap { @Suppress("UNCHECKED_CAST") (ShadeSearchLoader.apply(it.furniture()) as Flowable<Configuration>) }) },
                { screenshotBatch(ScreenshotHelper.ScreenshotType.AUTOMATIC_CONFIGURATION_POSSIBILITY) }))
        // Needs LoadWithDetail first, because the batch is built from the themes that step
        // registered in furnitureMap: one configuration per furniture and theme, in map order.
        ActionListener.Action.SCREENSHOTATOR_SCREENSHOTS_THEMES_ALL_FURNITURES ->
            Script("Theme screenshots of all furniture", true, listOf(LoadWithDetail(this),
                { fillBatch(Flowable.fromIterable(furnitureMap.entries.toList()).concatMapIterable { (furniture, items) -> items.map { themed(furniture, it.theme()) } }) },
                { screenshotBatch(ScreenshotHelper.ScreenshotType.AUTOMATIC_THEME_FOR_FURNITURES) }))
        else -> null
    }

    /** The furniture's configuration dressed in the theme. */
    private fun themed(furniture: Furniture, theme: Theme): Configuration {
        val configuration = ConfigurationPreparer.apply(furniture)
        // reset(true) runs before loadFrom, so the theme is loaded onto a reset instance. The
        // default shades are then looked up for the configuration as themed and stored as
        // displayed.
        configuration.themeInstance().reset(true)
        configuration.themeInstance().loadFrom(theme)
        for (shade in DataLayer.shades().loadDefaultShades(configuration, true)) configuration.storeDisplayedShade(shade)
        return configuration
    }

    /**
     * The whole stream is collected before batch changes. A failure part way leaves batch as it
     * was and ends the script, while success runs the next step.
     */
    private fun fillBatch(configurations: Flowable<Configuration>) {
        subscriptions.replaceSubscription("BATCH", configurations.toList()
            .subscribeOn(Schedulers.computation())
            .subscribe(Consumer { batch.addAll(it); notifyFinished() }, Consumer { handleError(it); finishScript() }))
    }

    /**
     * Opens the batch's next configuration in the scene and takes its screenshot once the scene has
     * applied it (the project listeners get the new project); the screenshot runs this step again.
     */
    private fun screenshotBatch(type: ScreenshotHelper.ScreenshotType) {
        // An empty batch, whether at the start or after the last screenshot, moves on to the next
        // step.
        if (batch.isEmpty()) {
            notifyFinished()
            return
        }
        // Moving back makes the notifyFinished sent by onScreenshot rerun this same step for the
        // next configuration. For example, three configurations give three screenshots, and then
        // the empty check moves on.
        step--
        val applied = object : ProjectListener {
            override fun onFileAction(file: Optional<File>, action: ActionListener.Action) {}
            override fun setProject(workingProject: Project) {
                // remove returns true only the first time, so the listener takes one screenshot
                // and then detaches itself even if more projects are set.
                if (controller.listeners.projectListeners.remove(this)) screenshot(type)
            }
        }
        // Registered before the configuration opens, so the project set by that opening is not
        // missed.
        controller.listeners.projectListeners.add(applied)
        // removeAt(0) takes the head, so screenshots follow batch order. If opening fails, the
        // listener is removed before the script ends.
        ConfiguratorOpener.openConfiguration(subscriptions, batch.removeAt(0), ProjectState.ChangeType.CLEAN_LOAD_CONFIG,
            Optional.absent(), Consumer { controller.listeners.projectListeners.remove(applied); handleError(it); finishScript() })
    }

    /**
     * Does nothing when no script runs, so a notifyFinished arriving after finishScript is
     * ignored.
     */
    private fun runStep() {
        val script = currentScript
        if (!script.isPresent) return
        if (step >= script.get().steps.size) {
            finishScript()
            return
        }
        // step advances before the step runs, so a step that calls notifyFinished synchronously
        // starts the following step rather than itself.
        val next = script.get().steps[step++]
        try {
            next()
        } catch (e: Exception) {
            handleError(e)
            notifyFinished()
        }
    }

    /** The current step is done: the next one runs, or the script ends after the last. */
    fun notifyFinished() {
        runStep()
    }

    /** Ends the script, showing how it went. */
    fun finishScript() {
        // The name is read before currentScript is cleared, because currentScriptName returns an
        // empty string afterwards.
        val name = currentScriptName()
        currentScript = Optional.absent()
        subscriptions.disposeAll()
        controller.dialogs.endState(ProcessingState.BusyState.PROCESSING)
        // Example: two recorded failures in the project export give the message "Project export :
        // 2 error(s)".
        val message = if (errors.isEmpty()) "$name : done" else "$name : ${errors.size} error(s)"
        println("TalrerelScripts : $message")
        ConfiguratorController.getOptions().setOption(message, true)
    }

    /**
     * Records the failure and reports it silently. It neither ends the script nor moves to the
     * next step, so each caller decides that itself.
     */
    fun handleError(throwable: Throwable) {
        errors.add(Pair("An error occured for " + currentScriptName(), throwable))
        ConfiguratorController.getOptions().onReport(ErrorReport.silent(throwable).report)
    }

    /** A screenshot arrived: a screenshot script takes it and moves on. */
    fun onScreenshot(): Boolean {
        // Only scripts that load in 3D wait for screenshots. For any other script, or with no
        // script running, false tells the caller the screenshot was not consumed here.
        if (!isRunning() || !currentScript.get().loadsIn3D) return false
        notifyFinished()
        return true
    }

    private fun screenshot(type: ScreenshotHelper.ScreenshotType) {
        controller.screenshots.takeScreenshot(type, ActionListener.Action.PHOTO)
    }

    /** Loads the furniture of the scope and writes their possibilities report. */
    fun loadFurnitures(scope: ReportScope) {
        furnitures.clear()
        val source = if (scope.allFurnitures) {
            DataLayer.furnitures().allFurnitures
        } else {
            val selected = controller.stateManager.currentChange.selectedOrSingleConfiguration()
            // With nothing selected the stream is empty, and the CSV is written from an empty
            // list.
            if (selected.isPresent) Flowable.just(selected.get().furniture()) else Flowable.empty()
        }
        // concatMap loads one furniture at a time and keeps the reports in emission order.
        subscriptions.replaceSubscription("REPORT", source
            .doOnNext(FurnitureCollector(this))
            .concatMap { furniture -> (ReportGenerator(scope).apply(furniture) as Maybe<*>).toFlowable() }
            .map { it as ConfigurationReport }
            .toList()
            .map(ReportCsvMapper(scope))
            .subscribeOn(Schedulers.computation())
            .subscribe(SaveTextReport(this), ReportError(this)))
    }

    /** Loads the furniture of the main catalogue, with their themes when detailed. */
    fun loadFurnitureData(detailed: Boolean) {
        // Only furniture with a dressing is registered. Detailed mode then fills in each
        // furniture's themes one at a time and drops any furniture left without themes. Otherwise
        // the stream is simply drained so that registration runs.
        furnitures.clear()
        furnitureMap.clear()
        val furniture = DataLayer.furnitures()
            .allFurnitures
            .filter(HasDressingPredicate)
            .map(FurnitureRegistrar(this))
        val done: Completable = if (detailed) {
            furniture.concatMapCompletable { f -> (FurnitureConfigurationMapper(this).apply(f) as Completable) }
        } else {
            furniture.ignoreElements()
        }
        // On success RefreshAfterDownload calls refreshAfterReport, which runs the next step.
        subscriptions.replaceSubscription("DATA", done
            .subscribeOn(Schedulers.computation())
            .subscribe(RefreshAfterDownload(this), ReportErrorAlt(this)))
    }

    /** Writes the catalogue's link problems (structure, default theme, shades, Ecolix matching) as an HTML report. */
    private fun ecolixReport() {
        // Loads the catalogue link data on a computation thread and turns it into an HTML page.
        // SaveEcolixReport saves it and moves on, and ReportError ends the script.
        subscriptions.replaceSubscription("ECOLIX", Single.fromCallable(FurnitureDataSource.CatalogLinksLoader(DataLayer.furnitures()))
            .map(ReportHtmlBuilder)
            .subscribeOn(Schedulers.computation())
            .subscribe(SaveEcolixReport(this), ReportError(this)))
    }

    private fun exportProject() {
        // Takes the project as it stands when the step starts. ProjectSaver writes it and moves
        // on, while a failure ends both the busy state and the script.
        subscriptions.replaceSubscription("PROJECT", Single.just(controller.stateManager.currentChange.project)
            .subscribeOn(Schedulers.computation())
            .subscribe(ProjectSaver(this), ProcessingErrorAlt(this)))
    }

    private fun exportConfigurations(all: Boolean) {
        // The catalogue export prepares one configuration for each furniture loaded by the
        // previous step. Otherwise the current project's configurations are copied into a new list
        // before the export starts.
        val configurations: Single<List<Configuration>> = if (all) {
            Flowable.fromIterable(ArrayList(furnitures)).map(ConfigurationPreparer).toList()
        } else {
            Single.just(ArrayList(controller.stateManager.currentChange.project.allConfigurations()))
        }
        // The exporter returns its own input, so only completion matters. The result is ignored,
        // and ExportDoneHandler moves on.
        subscriptions.replaceSubscription("EXPORT", configurations
            .map(ConfigurationExporter(this))
            .subscribeOn(Schedulers.computation())
            .subscribe(Consumer { ExportDoneHandler(this).run() }, ProcessingErrorSecond(this)))
    }

    /** Called when a report step is over. */
    fun refreshAfterReport() {
        notifyFinished()
    }

    /**
     * Asks every export listener to refresh, in a fixed order: parts, configuration, labels,
     * overlay, then bookmarks.
     */
    fun refreshAll() {
        refreshCounts()
        refreshDetails()
        refreshHeaders()
        refreshSummary()
        refreshTotals()
    }

    /**
     * Each refresh method calls one hook on every export listener; with no listeners it does
     * nothing.
     */
    fun refreshCounts() {
        for (listener in controller.listeners.exportListeners) listener.refreshParts()
    }

    fun refreshDetails() {
        for (listener in controller.listeners.exportListeners) listener.refreshConfiguration()
    }

    fun refreshHeaders() {
        for (listener in controller.listeners.exportListeners) listener.refreshPoiLabels()
    }

    fun refreshSummary() {
        for (listener in controller.listeners.exportListeners) listener.refreshOverlay()
    }

    fun refreshTotals() {
        for (listener in controller.listeners.exportListeners) listener.refreshBookmarks()
    }

    /** Reloads the configurations of the current project from the catalogue. */
    fun reloadConfigurations() {
        // The list is emptied first and refilled as each configuration loads. The project's
        // configurations are copied before the background load starts.
        loadedConfigurations.clear()
        // Only the furniture id is passed, with absent parametric information, so nothing else
        // from the project's configuration is carried into the load.
        subscriptions.replaceSubscription("RELOAD", Flowable
            .fromIterable(ArrayList(controller.stateManager.currentChange.project.allConfigurations()))
            .map { DataLayer.configurations().loadConfiguration(it.furniture().id(), Optional.absent<ParametricInformation>()) }
            .subscribeOn(Schedulers.computation())
            .subscribe(ConfigurationCollector(this), ReportErrorSecond(this), RefreshAfterConfigs(this)))
    }

    /**
     * A synchronous step: it resets the camera angles and moves straight on.
     */
    fun resetView() {
        controller.stateManager.resetCameraAngles()
        notifyFinished()
    }

    /** Writes the parts of a report line. */
    object writer {
        /**
         * Looks up the part's accessories by its location and compatibility; used by the detailed
         * report.
         */
        @JvmStatic
        fun accessories(configuration: Configuration, part: PartInstance): List<Accessory> =
            DataLayer.accessories().loadAccessories(configuration, part.location(), part.compatibility(), FillMode.NOTHING)

        @JvmStatic
        fun shades(configuration: Configuration, part: PartInstance): List<Shade> =
            DataLayer.shades().loadShades(configuration, ShadeSearch.ShadeSearchOutput.empty(), part, Optional.absent(), FillMode.NOTHING)

        /**
         * Writes one paragraph per reference. For example, name A, reference R1 and catalogue 2
         * give a paragraph reading A (R1, catalogue 2).
         */
        @JvmStatic
        fun append(builder: StringBuilder, reference: FurnitureDataSource.NamedReference) {
            builder.append("<p>").append(reference.name).append(" (").append(reference.reference)
                .append(", catalogue ").append(reference.catalogId).append(")</p>")
        }

        /**
         * The same layout as the reference version, with the link id in place of the reference.
         */
        @JvmStatic
        fun append(builder: StringBuilder, link: FurnitureDataSource.NamedLink) {
            builder.append("<p>").append(link.name).append(" (").append(link.linkId)
                .append(", catalogue ").append(link.catalogId).append(")</p>")
        }
    }

    /**
     * Adds unlisted themes to partItems, which loadedThemeIds counts for every furniture.
     */
    internal class ChosenThemeCollector(
        private val controller: ReportController, private val ids: Set<Long>
    ) : Consumer<Theme> {
        override fun accept(theme: Theme) {
            // Themes whose id is in ids are skipped. All other themes are appended to partItems with 0
            // as the first argument.
            if (!ids.contains(theme.id()))
                controller.partItems().add(PartChooserItem(0, theme))
        }
    }

    /**
     * The onNext handler of reloadConfigurations.
     */
    internal class ConfigurationCollector(private val controller: ReportController) :
        Consumer<Configuration> {
        override fun accept(configuration: Configuration) {
            // Appends every emitted configuration with no deduplication.
            controller.loadedConfigurations().add(configuration)
        }
    }

    /**
     * Writes every export file of each configuration into its folder and copies the referenced files
     * and photos. The input list is returned unchanged.
     */
    internal class ConfigurationExporter(private val controller: ReportController) :
        Function<List<Configuration>, List<Configuration>> {
        override fun apply(configurations: List<Configuration>): List<Configuration> {
            var count = 0
            for (configuration in configurations) {
                // The current configuration is set before logging, so currentFurnitureId reports the
                // furniture being exported.
                controller.setCurrentConfiguration(Optional.of<Configuration>(configuration))
                // count is incremented before it is shown, so 3 configurations show 1 / 3, 2 / 3, then
                // 3 / 3.
                ConfiguratorController.getOptions().setOption(
                    "Exporting " + ++count + " / " + configurations.size, true
                )
                println("TalrerelScripts : Exporting furniture " + controller.currentFurnitureId())

                // One configuration can yield several exports, each written to its own folder.
                for (export in ConfigurationExport.exportDataFor(configuration)) {
                    val folderPath = export.folder
                    val folder = CacheFiles.createFolder(folderPath)
                    val configurationFile = File(folder, export.fileName)
                    // A failed write is recorded and the copies still run. A failed copy is not
                    // caught, so it fails the whole export stream and reaches
                    // ProcessingErrorSecond.
                    try {
                        Model.files().writeStringToFile(
                            configurationFile.absolutePath, export.fileContent()
                        )
                    } catch (e: Exception) {
                        controller.handleError(e)
                    }
                    // Each copy keeps only the file name, so two sources with the same name
                    // overwrite each other in the folder.
                    for (source in export.files) {
                        val file = File(source)
                        // Each source is copied into the same folder under the name FilenameUtils.getName gives for
                        // its path.
                        FileUtils.copyFile(file, File(folder, FilenameUtils.getName(source)))
                    }
                    // Photos go to a separate folder, which is created only when hasPhotos is true.
                    if (export.hasPhotos()) {
                        val photoFolderPath = export.photosFolder
                        val photoFolder = CacheFiles.createFolder(photoFolderPath)
                        for (source in export.photos) {
                            val file = File(source)
                            FileUtils.copyFile(file, File(photoFolder, FilenameUtils.getName(source)))
                        }
                    }
                }
            }
            return configurations
        }
    }

    /**
     * Loads the configuration of the given furniture.
     */
    internal object ConfigurationPreparer : Function<Furniture, Configuration> {
        /**
         * Runs once per furniture and shows the same message each time, passing false where the other
         * messages here pass true.
         */
        override fun apply(furniture: Furniture): Configuration {
            ConfiguratorController.getOptions().setOption("Preparing configurations...", false)
            println("TalrerelScripts : Preparing furniture ${furniture.id()}")
            // Loads with absent parametric information, the same call FurnitureConfigurationMapper
            // uses.
            return DataLayer.configurations().loadConfiguration(
                furniture.id(), Optional.absent<ParametricInformation>()
            )
        }
    }

    /**
     * Runs once the export stream succeeds: it ends the busy state, shows the message and moves
     * on.
     */
    internal class ExportDoneHandler(private val controller: ReportController) : Action {
        override fun run() {
            // The status is dispatched before the message and notifyFinished. viewer() must be
            // non-null.
            controller.viewer().dialogs.endState(ProcessingState.BusyState.PROCESSING)
            ConfiguratorController.getOptions().setOption("Configuration exported !", true)
            controller.notifyFinished()
        }
    }

    internal class FurnitureCollector(private val controller: ReportController) : Consumer<Furniture> {
        override fun accept(furniture: Furniture) {
            // Adds every emitted furniture with no filtering, so duplicates are kept as emitted.
            controller.furnitures().add(furniture)
        }
    }

    /**
     * Maps a furniture to the themes of its default configuration. Each theme not already loaded for
     * that furniture is added to the furniture's item list.
     */
    internal class FurnitureConfigurationMapper(private val controller: ReportController) : Function<Furniture, Any> {
        /**
         * Returns a Completable typed as Any, which loadFurnitureData casts back. The theme ids
         * are read once, before the stream runs, so themes added during this call do not change
         * that check.
         */
        override fun apply(furniture: Furniture): Any {
            val configuration = DataLayer.configurations()
                .loadConfiguration(furniture.id(), Optional.absent<ParametricInformation>())

            // Passed as text because loadedThemeIds compares ids as text.
            val ids = controller.loadedThemeIds(Optional.of(furniture.id().toString()))

            // The non-null assertion relies on FurnitureRegistrar having put a list for this
            // furniture earlier in the same stream.
            return (DataLayer.dressingThemes()
                .themes(configuration, ShadeSearch.ShadeSearchOutput.empty())
                .map(
                    Function<Theme, Boolean> { theme ->
                        if (!ids.contains(theme.id())) controller.furnitureMap()[furniture]!!
                            .add(PartChooserItem(0, theme))
                        // Always true, so every theme passes on whether or not it was added.
                        true
                    }
                ).toList().ignoreElement().andThen(
                Completable.fromRunnable(Runnable {
                    val items = controller.furnitureMap()[furniture]
                    // A furniture left with no items is removed from both the map and the furniture
                    // list, so the two stay in step.
                    if (items == null || items.isEmpty()) {
                        controller.furnitureMap().remove(furniture)
                        controller.furnitures().remove(furniture)
                    }
                })
            ))
        }
    }

    internal class FurnitureFilter(
        private val controller: ReportController, private val ids: Set<Long>
    ) : Consumer<Furniture> {
        override fun accept(furniture: Furniture) {
            // Furnitures whose id is in ids are left out. All others are appended.
            if (!ids.contains(furniture.id())) controller.furnitures().add(furniture)
        }
    }

    /**
     * Registers the furniture with an empty item list and adds it to the furnitures.
     */
    internal class FurnitureRegistrar(private val controller: ReportController) : Function<Furniture, Furniture> {
        override fun apply(furniture: Furniture): Furniture {
            // An empty list is registered first so later furnitureMap lookups find an entry.
            // Registering the same furniture again replaces its list.
            controller.furnitureMap().put(furniture, Lists.newArrayList())
            // The furniture list is not deduplicated here.
            controller.furnitures().add(furniture)
            return furniture
        }
    }

    /**
     * Only keeps furnitures where the dressing is set.
     */
    internal object HasDressingPredicate : Predicate<Furniture> {
        /**
         * Furnitures whose dressing id is absent are dropped from the stream.
         */
        override fun test(furniture: Furniture): Boolean = furniture.getDressingId().isPresent
    }

    /**
     * Zero-argument callback that loads furnitures with the ALL_FURNITURES scope.
     */
    class LoadAllFurnitures(private val controller: ReportController) : () -> Unit {
        /**
         * These step objects each start one load. scriptFor places them first in the report,
         * catalogue and theme scripts.
         */
        override fun invoke() {
            controller.loadFurnitures(ALL_FURNITURES)
        }
    }

    /**
     * Zero-argument callback that loads furnitures with the ALL_FURNITURES_DETAILED scope.
     */
    class LoadAllFurnituresDetailed(
        private val controller: ReportController
    ) : () -> Unit {
        override fun invoke() {
            controller.loadFurnitures(ALL_FURNITURES_DETAILED)
        }
    }

    /**
     * Zero-argument callback that loads furnitures with the CURRENT_FURNITURE scope.
     */
    class LoadCurrentFurniture(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.loadFurnitures(CURRENT_FURNITURE)
        }
    }

    /**
     * Zero-argument callback that loads furnitures with the CURRENT_FURNITURE_DETAILED scope.
     */
    class LoadCurrentFurnitureDetailed(
        private val controller: ReportController
    ) : () -> Unit {
        override fun invoke() {
            controller.loadFurnitures(CURRENT_FURNITURE_DETAILED)
        }
    }

    /**
     * Zero-argument callback that loads furniture data with the detail flag true.
     */
    class LoadWithDetail(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.loadFurnitureData(true)
        }
    }

    /**
     * Zero-argument callback that loads furniture data with the detail flag false.
     */
    class LoadWithoutDetail(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.loadFurnitureData(false)
        }
    }

    internal class ProcessingError(private val controller: ReportController) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // The status is dispatched before the error is handled. viewer() must be non-null.
            controller.viewer().dialogs.endState(ProcessingState.BusyState.PROCESSING)
            controller.handleError(throwable)
        }
    }

    internal class ProcessingErrorAlt(private val controller: ReportController) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // The status is dispatched before the error is handled. viewer() must be non-null.
            controller.viewer().dialogs.endState(ProcessingState.BusyState.PROCESSING)
            controller.handleError(throwable)
            controller.finishScript()
        }
    }

    internal class ProcessingErrorSecond(private val controller: ReportController) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // The status is dispatched before the error is handled. viewer() must be non-null.
            controller.viewer().dialogs.endState(ProcessingState.BusyState.PROCESSING)
            controller.handleError(throwable)
            controller.finishScript()
        }
    }

    /**
     * <p>
     * Writes the exported [Project] to the downloads folder and displays a confirmation message. </p>
     */
    internal class ProjectSaver(private val controller: ReportController) : Consumer<Project> {
        override fun accept(project: Project) {
            val json = ProjectExporter.export(project)
            // The name comes from ProjectExporter.fileName. Unlike the report savers, an existing file
            // is not deleted first.
            val file = Model.files()
                .externalFileFor(ExternalDirectoryType.DOWNLOADS, ProjectExporter.fileName(project))
            // A failure of the write is recorded and notifyFinished is still reached.
            try {
                Model.files().writeStringToFile(file, json)
                ConfiguratorController.getOptions().setOption("Project saved !", true)
            } catch (e: Exception) {
                controller.handleError(e)
            }
            controller.notifyFinished()
        }
    }

    /**
     * Completion action that refreshes the controller once the configuration stream finishes.
     */
    internal class RefreshAfterConfigs(private val controller: ReportController) : Action {
        /**
         * Called when reloadConfigurations completes; it moves on through refreshAfterReport.
         */
        override fun run() {
            controller.refreshAfterReport()
        }
    }

    /**
     * Completion action that refreshes the controller once the download stream finishes.
     */
    internal class RefreshAfterDownload(private val controller: ReportController) : Action {
        override fun run() {
            controller.refreshAfterReport()
        }
    }

    /**
     * Completion action that refreshes the controller once the export stream finishes.
     */
    internal class RefreshAfterExport(private val controller: ReportController) : Action {
        override fun run() {
            controller.refreshAfterReport()
        }
    }

    /**
     * Completion action that refreshes the controller once the project stream finishes.
     */
    internal class RefreshAfterProject(private val controller: ReportController) : Action {
        override fun run() {
            controller.refreshAfterReport()
        }
    }

    /**
     * Completion action that refreshes the controller once the stream finishes.
     */
    internal class RefreshAfterReport(private val controller: ReportController) : Action {
        override fun run() {
            controller.refreshAfterReport()
        }
    }

    /**
     * Zero-argument callback that runs refreshAll on the controller.
     */
    class RefreshAll(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.refreshAll()
        }
    }

    /**
     * Zero-argument callback that runs refreshCounts on the controller.
     */
    class RefreshCounts(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.refreshCounts()
        }
    }

    /**
     * Zero-argument callback that runs refreshDetails on the controller.
     */
    class RefreshDetails(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.refreshDetails()
        }
    }

    /**
     * Zero-argument callback that runs refreshHeaders on the controller.
     */
    class RefreshHeaders(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.refreshHeaders()
        }
    }

    /**
     * Zero-argument callback that runs refreshSummary on the controller.
     */
    class RefreshSummary(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.refreshSummary()
        }
    }

    /**
     * Zero-argument callback that runs refreshTotals on the controller.
     */
    class RefreshTotals(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.refreshTotals()
        }
    }

    /**
     * Zero-argument callback that runs reloadConfigurations on the controller.
     */
    class ReloadConfigurations(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.reloadConfigurations()
        }
    }

    /**
     * Turns the list of reports into one CSV string, passing the scope's detail flag.
     */
    internal class ReportCsvMapper(private val scope: ReportScope) : Function<List<ConfigurationReport>, String> {
        override fun apply(reports: List<ConfigurationReport>): String =
            ConfigurationReport.toCSV(reports, scope.isDetailed)
    }

    /**
     * Error callback that passes any stream failure to the controller's handleError.
     */
    internal class ReportError(private val controller: ReportController) : Consumer<Throwable> {
        /**
         * Unlike the Alt and Second variants, this also ends the script, so the report and
         * link-data steps stop at their first stream failure.
         */
        override fun accept(throwable: Throwable) {
            controller.handleError(throwable)
            controller.finishScript()
        }
    }

    /**
     * Error callback that passes any stream failure to the controller's handleError.
     */
    internal class ReportErrorAlt(private val controller: ReportController) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            controller.handleError(throwable)
        }
    }

    /**
     * Error callback that passes any stream failure to the controller's handleError.
     */
    internal class ReportErrorSecond(private val controller: ReportController) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            controller.handleError(throwable)
        }
    }

    /**
     * Error callback that passes any stream failure to the controller's handleError.
     */
    internal class ReportErrorThird(private val controller: ReportController) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            controller.handleError(throwable)
        }
    }

    /**
     * Generate a report about furnitures.
     */
    internal class ReportGenerator(private val scope: ReportScope) : Function<Furniture, Any> {
        /**
         * Loads possibilities with the flag false, builds one report per configuration, and reduces
         * them into a single report.
         */
        override fun apply(furniture: Furniture): Any = DataLayer.configurations()
            .loadPossibilities(furniture.id(), false)
            .map(
                Function<Configuration, ConfigurationReport> {
                    // One report per possibility. The reduce below needs at least one, so a
                    // furniture with no possibilities yields an empty Maybe and adds no line.
                    val report = ConfigurationReport(it)
                    // Detailed scopes also collect accessories and shades for each part. Otherwise
                    // both callbacks are null.
                    if (scope.isDetailed) {
                        report.generateData(
                            BiFunction { c: Configuration, part: PartInstance -> ReportController.writer.accessories(c, part) },
                            BiFunction { c: Configuration, part: PartInstance -> ReportController.writer.shades(c, part) }
                        )
                    } else {
                        report.generateData(null, null)
                    }
                    // The same report object, now filled in by generateData.
                    report
                }
            ).reduce { accumulator, next ->
                accumulator.merge(next)
                // merge mutates the first report, and that report is returned as the accumulator, so
                // every report is merged into the first one.
                accumulator
            }
    }

    /**
     * Builds an HTML report of the detected problems.
     */
    internal object ReportHtmlBuilder : Function<LinkData, String> {
        /**
         * The initial capacity of 2000 only sizes the buffer. Longer reports still grow it.
         */
        override fun apply(linkData: LinkData): String = StringBuilder(2000).run {
            append("<!DOCTYPE html>\n<html><head>\n<meta charset=\"UTF-8\">\n</head>\n<body>")
            // empty stays true only if all four lists are empty. Each section that is written clears
            // it.
            var empty = linkData.categoryLinks.isEmpty()
            // Example: one category link and two field links give two headings and three
            // paragraphs, and empty ends as false.
            if (!empty) {
                append("<h3>Meubles sans structure associee</h3>")
                for (furniture in linkData.categoryLinks) {
                    ReportController.writer.append(this, furniture)
                }
            }
            if (!linkData.subcategoryLinks.isEmpty()) {
                append("<h3>Meubles sans theme par defaut</h3>")
                for (furniture in linkData.subcategoryLinks) {
                    ReportController.writer.append(this, furniture)
                }
                empty = false
            }
            if (!linkData.fieldLinks.isEmpty()) {
                append("<h3>Themes sans coloris selectionnes</h3>")
                for (field in linkData.fieldLinks) {
                    ReportController.writer.append(this, field)
                }
                empty = false
            }
            if (!linkData.filteredCategories.isEmpty()) {
                append("<h3>Meubles sans matching Ecolix sur le theme par defaut</h3>")
                for (furniture in linkData.filteredCategories) {
                    ReportController.writer.append(this, furniture)
                }
                empty = false
            }
            // If no section was written, the body still gets one heading, so the page is never blank.
            if (empty) {
                append("<h3>Aucun probleme detecte</h3>")
            }
            // Closing tags are always appended, so every result is a complete document.
            append("</body>\n</html>")
            this.toString()
        }
    }

    /**
     * Zero-argument callback that runs resetView on the controller.
     */
    class ResetView(private val controller: ReportController) : () -> Unit {
        override fun invoke() {
            controller.resetView()
        }
    }

    internal class SaveEcolixReport(private val controller: ReportController) : Consumer<String> {
        override fun accept(report: String) {
            // A fixed name in the downloads folder, so each run replaces the previous page.
            val file = File(Model.files()
                .externalFileFor(ExternalDirectoryType.DOWNLOADS, "ecolix_report.html"))
            // An existing report must be deleted first. If the delete fails, nothing is written and
            // FileExistsException is reported.
            if (!file.exists() || file.delete()) {
                try {
                    Model.files().writeStringToFile(file.absolutePath, report)
                    ConfiguratorController.getOptions()
                        .setOption("Rapport ecolix genere !", true)
                } catch (e: Exception) {
                    controller.handleError(e)
                }
                controller.notifyFinished()
                                controller.viewer().dialogs.endState(ProcessingState.BusyState.PROCESSING)
                return
            }
            // Deletion failed, so the old file stays and the script moves on with the error
            // recorded.
            controller.handleError(FileExistsException("Could not delete old report !"))
            controller.notifyFinished()
        }
    }

    internal class SaveTextReport(private val controller: ReportController) : Consumer<String> {
        override fun accept(report: String) {
            // The same replace-in-downloads rule as the HTML report, here for the CSV text.
            val file = File(Model.files()
                .externalFileFor(ExternalDirectoryType.DOWNLOADS, "report.txt"))
            // An existing report is deleted first. If it cannot be deleted, FileExistsException is reported and
            // nothing is written.
            if (file.exists() && !file.delete()) {
                controller.handleError(FileExistsException("Could not delete old report !"))
                controller.notifyFinished()
                return
            }
            try {
                Model.files().writeStringToFile(file.absolutePath, report)
                ConfiguratorController.getOptions().setOption("Report generated !", true)
            } catch (e: Exception) {
                controller.handleError(e)
            }
            controller.notifyFinished()
                        controller.viewer().dialogs.endState(ProcessingState.BusyState.PROCESSING)
        }
    }

    /**
     * Returns a Flowable typed as Any, which the possibility screenshot script casts back to
     * configurations.
     */
    internal object ShadeSearchLoader : Function<Furniture, Any> {
        /**
         * Same load as ReportGenerator, but with the flag true.
         */
        override fun apply(furniture: Furniture): Any =
            DataLayer.configurations()
                .loadPossibilities(furniture.id(), true)
    }

    /**
     * Shows the displayed form of the error to the user. Nothing reaches the controller, so no status
     * change or finish follows.
     */
    internal object ShowErrorToast : Consumer<Throwable> {
        /**
         * Uses ErrorReport.displayed, where handleError uses ErrorReport.silent.
         */
        override fun accept(t: Throwable) {
            ConfiguratorController.getOptions().onReport(
                ErrorReport.displayed(t).report
            )
        }
    }

    /**
     * Shows the displayed form of the error to the user. Nothing reaches the controller, so no status
     * change or finish follows.
     */
    internal object ShowErrorToastB : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ConfiguratorController.getOptions().onReport(
                ErrorReport.displayed(t).report
            )
        }
    }

    /**
     * Shows the displayed form of the error to the user. Nothing reaches the controller, so no status
     * change or finish follows.
     */
    internal object ShowErrorToastC : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ConfiguratorController.getOptions().onReport(
                ErrorReport.displayed(t).report
            )
        }
    }

    /**
     * Shows the displayed form of the error to the user. Nothing reaches the controller, so no status
     * change or finish follows.
     */
    internal object ShowErrorToastD : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ConfiguratorController.getOptions().onReport(
                ErrorReport.displayed(t).report
            )
        }
    }

    /**
     * Shows the displayed form of the error to the user. Nothing reaches the controller, so no status
     * change or finish follows.
     */
    internal object ShowErrorToastE : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ConfiguratorController.getOptions().onReport(
                ErrorReport.displayed(t).report
            )
        }
    }
}
