/*
 * Shows one project passed in the fragment arguments and lets the user edit its form fields, add
 * and remove custom keyword tags, delete it, or open it in 3D. A shared ProjectsController is
 * resolved on attach and registered as this fragment's listener, and it is unregistered on detach.
 * Views are bound through the nested ViewHolder between onCreateView and onDestroyView. Edits made
 * in the form are written back to the project and saved only when back or up is pressed while the
 * views are still attached. Tag removals change the project's tag collection at once, and that
 * collection is saved with the other fields.
 */
package com.talrerel.osmose.android.activities.clone

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.common.collect.Maps
import com.talrerel.osmose.android.activities.fragments.BaseFragment
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode
import com.talrerel.osmose.android.presentation.partchooser.ProjectsController
import com.talrerel.osmose.android.presentation.partchooser.ActivityType
import com.talrerel.osmose.android.interfaces.controllers.ProjectDetailsListener
import com.talrerel.osmose.android.sealy.R
import com.talrerel.osmose.android.util.ProjectFormHelper
import com.talrerel.osmose.android.util.ProjectFormHelper.ProjectInput
import com.talrerel.osmose.android.util.ResourceUtils
import com.talrerel.osmose.android.util.ViewUtils
import com.talrerel.osmose.android.util.ViewUtils.AnimationBuilder
import com.talrerel.osmose.android.util.ViewUtils.AnimationType
import com.talrerel.osmose.android.util.createRequestOptions
import com.talrerel.osmose.android.util.views.TalrerelImageView
import com.talrerel.osmose.android.util.views.TextInputs
import com.talrerel.osmose.android.util.views.TextInputs.TextInputHolder
import com.talrerel.osmose.android.util.views.ViewComponent
import com.talrerel.osmose.android.util.views.ButtonFactory.createButton
import com.talrerel.osmose.core.model.objects.runtime.LocalTag
import com.talrerel.osmose.core.model.objects.runtime.LocalTag.ProjectTagCategory
import com.talrerel.osmose.core.model.objects.runtime.Project
import com.talrerel.osmose.core.util.PhotoStyle

class ProjectDetailsFragment : BaseFragment(), ProjectDetailsListener {

    private var projectController: ProjectsController? = null
    private var project: Project? = null
    private val viewHolder = ViewHolder()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The drawer and activity openings use different controller instances, so the opening mode
        // chosen by the caller decides which project list this fragment reads and changes.
        val c = controller.getController(
            when (openingMode) {
                OpeningMode.DRAWER -> ActivityType.ControllerType.PROJECTS_IN_DRAWER
                else -> ActivityType.ControllerType.PROJECTS_IN_ACTIVITY
            }
        )
        projectController = c as ProjectsController
        if (projectController == null) {
            throw ClassCastException("${activity!!.localClassName} must implement ProjectsController")
        }
        projectController!!.addListener(this)
        // Loading happens only once per controller, so attaching again to an already loaded
        // controller does not trigger a reload.
        if (!projectController!!.isLoaded) {
            projectController!!.load(openingMode)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment needs arguments holding a serialized Project under PROJECT_KEY; without
        // them this line throws.
        project = arguments!!.getSerializable("PROJECT_KEY") as Project
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_project_details, container, false)
        viewHolder.attach(v, savedInstanceState)
        viewHolder.buttonsContainer!!.addView(
            createButton(
                inflater, viewHolder.buttonsContainer!!,
                getString(R.string.delete_a_project),
                R.drawable.ic_delete,
                { projectController!!.delete(project) }
            ).root
        )
        viewHolder.buttonsContainer!!.addView(
            createButton(
                inflater, viewHolder.buttonsContainer!!,
                getString(R.string.see_in_3d),
                R.drawable.ic_visualization,
                { projectController!!.onProjectSelected(project) }
            ).root
        )
        // The bottom padding grows by the controller's bottom inset. The top padding grows by the
        // header height only in NORMAL mode. For example, a 16px top padding with a 56px header
        // becomes 72px.
        var topPadding: Int = viewHolder.mainContainer!!.paddingTop
        val bottomPadding = viewHolder.mainContainer!!.paddingBottom + projectController!!.insets.bottom
        if (openingMode === OpeningMode.NORMAL) {
            topPadding += controller.headerHeight
        }
        viewHolder.mainContainer!!.setPadding(
            viewHolder.mainContainer!!.paddingLeft,
            topPadding,
            viewHolder.mainContainer!!.paddingRight,
            bottomPadding
        )
        // The form helper fills editTexts with one field per ProjectInput. saveChanges later reads
        // the same map back into the project.
        ProjectFormHelper.addProjectFields(project, viewHolder.editTexts, viewHolder.inputContainer, false)
        // Photo
        val mainPhoto = project!!.mainPhoto()
        // The thumbnail request loads a copy at one tenth of the size first, while the full image
        // replaces it once decoded.
        if (mainPhoto.isPresent) {
            viewHolder.photoView!!.set(
                Glide.with(this)
                    .load(project!!.mainPhoto().get())
                    .apply(photoOptions)
                    .thumbnail(
                        0.1f
                    )
            )
        } else {
            viewHolder.photoView!!.setImageResource(R.drawable.placeholder_no_photo)
        }

        // Tags
        val tagsEnabled = resources.getBoolean(R.bool.enable_project_tags)
        viewHolder.tagsLayout!!.visibility = if (tagsEnabled) View.VISIBLE else View.GONE
        if (tagsEnabled) {
            val innerView = inflater.inflate(R.layout.item_tag_add, viewHolder.tagsContainer, false)
            val inputContainer = innerView.findViewById<ViewGroup>(R.id.item_tag_add_input_container)!!
            val inputHolder = TextInputs.createInputWithoutIcons(
                inputContainer, getString(R.string.keyword)
            )
            // The keyword field goes into the same map as the project fields, so the tag
            // suggestion loader below receives it together with the others.
            viewHolder.editTexts[ProjectInput.TAGS] = inputHolder.editText
            inputContainer.addView(inputHolder.view)
            innerView.findViewById<View>(R.id.item_tag_add)!!.setOnClickListener(
                AddTagClickListener(this, inputHolder)
            )
            // The add-tag row is the first child of the tags container. That is why addTagView
            // inserts at index 1, right after it.
            viewHolder.tagsContainer!!.addView(innerView)
            // Each tag is inserted at index 1, so the tags appear in the reverse order of this
            // iteration.
            for (tag: LocalTag in project!!.tagsOfCategory(ProjectTagCategory.CUSTOM)) {
                addTagView(inflater, tag)
            }
        }
        ProjectFormHelper.loadTagSuggestions(session, context, project, viewHolder.editTexts, controller)
        return v
    }

    private fun addTagView(inflater: LayoutInflater, tag: LocalTag) {
        val tagRoot = inflater.inflate(R.layout.item_tag, viewHolder.tagsContainer, false)
        val name = tagRoot.findViewById<TextView>(R.id.item_tag_name)!!
        val delete = tagRoot.findViewById<View>(R.id.item_tag_delete)!!
        name.setText(tag.name())
        delete.setOnClickListener(View.OnClickListener {
            // The tag leaves the project before the collapse animation runs. The visual removal
            // lags behind the model change.
            project!!.tags().remove(tag)
            AnimationBuilder.create(
                tagRoot,
                AnimationType.COLLAPSE_HEIGHT
            ).setEndAction {
                // The removal is posted to the container's queue, so it runs after the animation's
                // end callback has returned rather than inside it.
                viewHolder.tagsContainer!!.post { viewHolder.tagsContainer!!.removeView(tagRoot) }
            }.start()
        })
        // Newly added tags appear directly below the add-tag row, with the newest at the top.
        viewHolder.tagsContainer!!.addView(tagRoot, 1)
        AnimationBuilder.create(tagRoot, AnimationType.EXPAND_HEIGHT).start()
    }

    override fun onDestroyView() {
        viewHolder.detach()
        super.onDestroyView()
    }

    override fun onDetach() {
        // This undoes the addListener call in onAttach, so the controller stops calling back into
        // a detached fragment.
        projectController!!.removeListener(this)
        projectController = null
        super.onDetach()
    }

    override fun onBackPressed(): Boolean {
        saveChanges()
        return super.onBackPressed()
    }

    /**
     * The up action saves exactly like back and then falls through to the base back handling.
     */
    fun onUpPressed(): Boolean {
        saveChanges()
        return super.onBackPressed()
    }

    private fun saveChanges() {
        // After onDestroyView the holder is detached and editTexts is cleared, so saving is
        // skipped when no view is shown.
        if (viewHolder.isAttached) {
            ProjectFormHelper.readProjectFields(project, viewHolder.editTexts)
            projectController!!.persister.saveProject(project)
        }
    }

    /**
     * The controller reloads after a delete so its data matches the stored state.
     */
    override fun onProjectDeleted(deletedProject: Project) {
        projectController!!.refresh()
    }

    /** The controller has just read the projects again (a saved edit reloads them through PROJECTS). */
    override fun onProjectUpdated() {
    }

    /**
     * The fragment shows no loading state, so the controller's loading notifications are ignored.
     */
    override fun setLoading(loading: Boolean) {
        // do nothing
    }

    /**
     * Holds the fragment and the keyword input so that a click can build a CUSTOM tag from the
     * typed text.
     */
    private class AddTagClickListener(
        private val fragment: ProjectDetailsFragment, private val inputHolder: TextInputHolder
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            // The work is posted to the clicked view's queue, so it runs after the current click
            // dispatch finishes.
            view.post {
                val tag = LocalTag(inputHolder.editText.text.toString(), ProjectTagCategory.CUSTOM.dbValue)
                // A false result shows an error. If the text is empty, the error is
                // name_must_be_filled. Otherwise it is keyword_already_exists, for example when a
                // tag with that name is entered a second time.
                val added = fragment.project!!.addTagOfCategory(tag, ProjectTagCategory.CUSTOM)
                if (added) {
                    val inflater = LayoutInflater.from(view.context)
                    fragment.addTagView(inflater, tag)
                    // On success the input is cleared and the keyboard hidden, which leaves the
                    // field ready for the next keyword.
                    inputHolder.editText.setText("")
                    ViewUtils.hideKeyboard(view)
                } else {
                    inputHolder.editText.error =
                        if (tag.name().isEmpty()) fragment.getString(R.string.name_must_be_filled) else fragment.getString(
                            R.string.keyword_already_exists
                        )
                }
            }
        }
    }

    /**
     * Keeps the fragment's view references between attach and detach. They stay null outside that
     * window, which is why the fragment reads them with non-null assertions only while its view
     * exists.
     */
    private class ViewHolder : ViewComponent() {

        var mainContainer: View? = null
        var photoView: TalrerelImageView? = null
        var inputContainer: ViewGroup? = null
        var buttonsContainer: ViewGroup? = null
        var tagsContainer: ViewGroup? = null
        var tagsLayout: View? = null
        /**
         * This map is keyed by ProjectInput and filled by the form helper plus the TAGS entry. It
         * lives as long as the holder, but its entries are dropped on detach.
         */
        val editTexts: HashMap<ProjectInput, EditText> = Maps.newHashMap()

        override fun onAttach(parent: View, savedInstanceState: Bundle?) {
            mainContainer = parent.findViewById<View>(R.id.fragment_project_details_main_container)
            photoView = parent.findViewById(R.id.fragment_project_details_photo)
            inputContainer = parent.findViewById<ViewGroup>(R.id.fragment_project_details_input_container)
            tagsContainer = parent.findViewById<ViewGroup>(R.id.fragment_project_details_tags_container)
            tagsLayout = parent.findViewById<View>(R.id.fragment_project_details_tags_layout)
            buttonsContainer = parent.findViewById<ViewGroup>(R.id.fragment_project_details_buttons_container)
        }

        /**
         * Dropping every view reference and the edit fields keeps a destroyed view hierarchy from
         * being held by the fragment, and it makes isAttached-based saving skip.
         */
        override fun onDetach() {
            mainContainer = null
            photoView = null
            inputContainer = null
            tagsContainer = null
            tagsLayout = null
            buttonsContainer = null
            editTexts.clear()
        }
    }

    companion object {
        /**
         * These options are built once and shared by every instance. While loading they show the
         * no-photo placeholder, and a failed load shows the error drawable. The decoded size is
         * scaled by the memory scale.
         */
        private val photoOptions: RequestOptions = createRequestOptions(PhotoStyle.FIT_CENTER)
            .sizeMultiplier(ResourceUtils.memoryScale)
            .placeholder(R.drawable.placeholder_no_photo)
            .error(R.drawable.placeholder_photo_error)
    }
}
