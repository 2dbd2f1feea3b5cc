/*
 * Builds the project side menu, whose layout depends on whether the current project is being
 * created or edited and on its environment type. Lifecycle callbacks wire it up in order: onAttach
 * registers with the price service and opens the projects controller, onCreate reads the current
 * project state and picks a MenuType, and onCreateView lays out the name fields and a grid of
 * action buttons. A row/column cursor kept in ProjectMenuViews places each button or separator in
 * the grid as it is added. Button clicks either dispatch an editing action to the price service or
 * go through applyAction, which builds a ProjectSnapshot from the form fields and hands it to the
 * persister.
 */
package com.talrerel.osmose.android.activities.recap;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType;
import com.talrerel.osmose.android.presentation.partchooser.ProjectsController;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ProjectFormHelper;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.TalrerelButton;
import com.talrerel.osmose.android.util.views.TalrerelTextView;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.android.util.views.layouts.TalrerelGridLayout;
import com.talrerel.osmose.core.analytics.ConfiguratorController;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.mapping.ProjectSnapshot;
import com.talrerel.osmose.core.mapping.ProjectState;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;

import java.util.Map;

public final class ProjectMenuFragment extends BaseFragment {

    /**
     * Read from the scene controller's currentChange in onCreate; every later step (layout, field
     * values, actions) reads the project through this reference.
     */
    private ProjectState projectState;

    /**
     * Kept for the fragment's whole life; only its view references are attached in onCreateView
     * and released in onDestroyView.
     */
    private final ProjectMenuViews views = new ProjectMenuViews();

    /**
     * Replaced in onCreate by MenuType.from, so CREATION only holds until then.
     */
    private MenuType menuType = MenuType.CREATION;

    /**
     * Looked up in onAttach; the delete, persist, reset and duplicate actions all go through it.
     */
    private ProjectsController projectController;

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // Paired with removeListener in onDetach, so the fragment is registered exactly while it
        // is attached.
        ConfiguratorController.getPriceService().addListener(this);
        projectController =
                (ProjectsController) controller.getController(ActivityType.ControllerType.PROJECTS_IN_ACTIVITY);
        // A null lookup is reported as a ClassCastException naming the host activity, so a host
        // that offers no PROJECTS_IN_ACTIVITY controller fails right at attach time.
        if (projectController == null) {
            throw new ClassCastException(
                    getActivity().getLocalClassName()
                            + " must implement ProjectsController");
        }
        // openingMode and controller come from BaseFragment; the child fragment manager is passed
        // so the controller works inside this fragment's own child fragments.
        projectController.open(openingMode, getChildFragmentManager());
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectState = ConfiguratorController.getPriceService().getSceneController().currentChange;
        // MenuType.from needs the project read on the line above, so these two steps must stay in
        // this order.
        menuType = MenuType.from(projectState.project);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState) {
        // Only matters for EDITION_ROOM: it picks two columns and adds the new-word and empty
        // buttons.
        final boolean menuIsSeparated = projectState.supportsMultiWithoutRoom();
        final int columnCount;
        // Creation shows a single full-width button; capture and whitepage editing use two
        // columns; room editing uses two only when menuIsSeparated, otherwise one.
        switch (menuType) {
            case CREATION:
                columnCount = 1;
                break;
            case EDITION_CAPTURE:
            case EDITION_WHITEPAGE:
                columnCount = 2;
                break;
            case EDITION_ROOM:
                columnCount = menuIsSeparated ? 2 : 1;
                break;
            default:
                throw new IllegalArgumentException("Unsuported menu type : "
                        + menuType);
        }
        final View view =
                inflater.inflate(
                        R.layout.fragment_project_menu_base,
                        container,
                        false);
        // Fills title, gridLayout and topInputs, which the lines below use, so it must run before
        // them.
        views.attach(view, savedInstanceState);

        final TalrerelGridLayout gridLayout = views.gridLayout;
        gridLayout.setColumnCount(columnCount);

        final String title = menuType.isEdition ? getString(R.string.edit_project) : getString(R.string.create_project);
        views.title.setText(title);

        final String projectName = projectState.project.name();
        // An empty project name falls back to the localized default name; for example a new
        // project with name "" shows the project_default_name string, while "Kitchen" is shown as
        // is.
        final String nameHint = projectName.isEmpty() ? getString(R.string.project_default_name) : projectName;

        // The listener saves field edits only when a field loses focus, the price service is
        // ready, the views are still attached and the menu is an edition menu; in creation mode
        // edits stay in the fields until the create button calls applyAction.
        ProjectFormHelper.addProjectFields(projectState.project, views.nameInputs, views.topInputs, !menuType.isEdition, new View.OnFocusChangeListener[]{
                (v, hasFocus) -> {
                    if (!hasFocus && ConfiguratorController.getPriceService().isReady()) {
                        if (views.attached && menuType.isEdition) {
                            final ProjectSnapshot snapshot = new ProjectSnapshot();
                            ProjectFormHelper.writeProjectFields(snapshot, projectState.project, views.nameInputs);
                            // Nothing is written to the project unless the snapshot reports
                            // isNew().
                            if (snapshot.isNew()) {
                                projectState.project.setName(snapshot.getName());
                                // Optional.fromNullable turns a null tag from the snapshot into an
                                // absent Optional, which is what replaceUniqueTagOfCategory
                                // receives for that category.
                                projectState.project.replaceUniqueTagOfCategory(Optional.fromNullable(snapshot.getCustomerTag()), LocalTag.ProjectTagCategory.CUSTOMER_NAME);
                                projectState.project.replaceUniqueTagOfCategory(Optional.fromNullable(snapshot.getUserLoginTag()), LocalTag.ProjectTagCategory.USER_LOGIN);
                                // The project is persisted only after its name and both tags have
                                // been updated.
                                projectController.getPersister().saveProject(projectState.project);
                            }
                        }
                    }
                }
        });
        // Looks up the NAME input only after addProjectFields has run for views.nameInputs.
        views.nameInputs.get(ProjectFormHelper.ProjectInput.NAME).setText(nameHint);

        ProjectFormHelper.loadTagSuggestions(
                session,
                getContext(),
                projectState.project,
                views.nameInputs,
                controller);

        // Resets the grid cursor that addMenuButton and addSeparator advance, so every build
        // starts at row 0, column 0 with this menu's column count.
        views.columns = columnCount;
        views.row = 0;
        views.column = 0;
        switch (menuType) {
            case CREATION:
                views.createButton =
                        addMenuButton(
                                inflater,
                                gridLayout,
                                R.drawable.ic_action_add,
                                R.string.create,
                                views.columns);
                // Passing views.columns as the span makes the create button fill the whole
                // single-column row.
                views.createButton.setOnClickListener(
                        v -> applyAction(MenuAction.create));
                break;

            case EDITION_CAPTURE:
                views.verticalityButton =
                        addMenuButton(
                                inflater,
                                gridLayout,
                                R.drawable.ic_action_verticality,
                                R.string.correct_verticality, 1);
                views.verticalityButton.setOnClickListener(
                        v -> ConfiguratorController.getPriceService().dispatch(
                                ActionListener.Action.VERTICALITY_BEGIN));

                views.exposureButton =
                        addMenuButton(
                                inflater,
                                gridLayout,
                                R.drawable.ic_action_exposure,
                                R.string.correct_exposure, 1);
                views.exposureButton.setOnClickListener(
                        v -> ConfiguratorController.getPriceService().dispatch(
                                ActionListener.Action.EXPOSURE_FIX_BEGIN_INIT));

                // Ends the row holding verticality and exposure; the mask button then starts a
                // fresh row.
                addSeparator(gridLayout);

                views.maskButton =
                        addMenuButton(
                                inflater,
                                gridLayout,
                                R.drawable.ic_action_mask,
                                R.string.draw_mask, 1);
                views.maskButton.setOnClickListener(
                        v -> ConfiguratorController.getPriceService().dispatch(
                                ActionListener.Action.DRAWING_BEGIN));

                // The lines and eraser buttons appear only when the enable_rd_functionnalities
                // resource is true; eraserButton stays null otherwise, which the check after this
                // switch depends on.
                if (getResources().getBoolean(R.bool.enable_rd_functionnalities)) {
                    views.linesButton =
                            addMenuButton(
                                    inflater,
                                    gridLayout,
                                    R.drawable.ic_action_lines,
                                    R.string.draw_lines, 1);
                    views.linesButton.setOnClickListener(
                            v -> ConfiguratorController.getPriceService()
                                    .dispatch(ActionListener.Action.LINE_EDITOR_BEGIN));

                    addSeparator(gridLayout);

                    // Spans all columns, so the eraser always takes a full row of its own.
                    views.eraserButton =
                            addMenuButton(
                                    inflater,
                                    gridLayout,
                                    R.drawable.ic_action_eraser,
                                    R.string.erase,
                                    views.columns);
                    views.eraserButton.setOnClickListener(
                            v -> ConfiguratorController.getPriceService().dispatch(
                                    ActionListener.Action.ERASER_FIX_BEGIN));
                }
                break;

            case EDITION_WHITEPAGE:
                views.duplicateButton =
                        addMenuButton(
                                inflater,
                                gridLayout,
                                R.drawable.ic_action_duplicate,
                                R.string.duplicate, 1);
                views.duplicateButton.setOnClickListener(
                        v -> applyAction(MenuAction.duplicate));

                views.deleteButton =
                        addMenuButton(
                                inflater,
                                gridLayout,
                                R.drawable.ic_action_delete,
                                R.string.delete, 1);
                // Deletes straight through the controller, with no snapshot of the form fields.
                views.deleteButton.setOnClickListener(
                        v -> projectController.delete(projectState.project));

                addSeparator(gridLayout);

                views.pictureButton =
                        addMenuButton(
                                inflater,
                                gridLayout,
                                R.drawable.ic_action_whitepage,
                                R.string.change_picture, 1);
                views.pictureButton.setOnClickListener(
                        v -> ConfiguratorController.getPriceService()
                                .dispatch(
                                        ActionListener.Action.WHITEPAGE_BEGIN));

                if (getResources().getBoolean(R.bool.enable_rd_functionnalities)) {
                    addSeparator(gridLayout);

                    views.maskButton =
                            addMenuButton(
                                    inflater,
                                    gridLayout,
                                    R.drawable.ic_action_mask,
                                    R.string.draw_mask, 1);
                    views.maskButton.setOnClickListener(
                            v -> ConfiguratorController.getPriceService().dispatch(
                                    ActionListener.Action.DRAWING_BEGIN));
                    views.linesButton =
                            addMenuButton(
                                    inflater,
                                    gridLayout,
                                    R.drawable.ic_action_lines,
                                    R.string.draw_lines, 1);
                    views.linesButton.setOnClickListener(
                            v -> ConfiguratorController.getPriceService().dispatch(
                                    ActionListener.Action.LINE_EDITOR_BEGIN));

                    addSeparator(gridLayout);

                    views.eraserButton =
                            addMenuButton(
                                    inflater,
                                    gridLayout,
                                    R.drawable.ic_action_eraser,
                                    R.string.erase,
                                    views.columns);
                    views.eraserButton.setOnClickListener(
                            v -> ConfiguratorController.getPriceService().dispatch(
                                    ActionListener.Action.ERASER_FIX_BEGIN));
                } else {
                    // Without the resource flag, the whitepage menu keeps only the mask button
                    // after the separator.
                    views.maskButton =
                            addMenuButton(
                                    inflater,
                                    gridLayout,
                                    R.drawable.ic_action_mask,
                                    R.string.draw_mask, 1);
                    views.maskButton.setOnClickListener(
                            v -> ConfiguratorController.getPriceService().dispatch(
                                    ActionListener.Action.DRAWING_BEGIN));
                }
                break;

            case EDITION_ROOM:
                // In a one-column room menu this block and the empty button are skipped, so only
                // duplicate and delete remain, each on its own row.
                if (menuIsSeparated) {
                    views.newWordButton =
                            addMenuButton(
                                    inflater,
                                    gridLayout,
                                    R.drawable.ic_action_add,
                                    R.string.new_word, 1);
                    views.newWordButton.setOnClickListener(
                            v -> applyAction(MenuAction.newWord));
                }

                views.duplicateButton =
                        addMenuButton(
                                inflater,
                                gridLayout,
                                R.drawable.ic_action_duplicate,
                                R.string.duplicate, 1);
                views.duplicateButton.setOnClickListener(
                        v -> applyAction(MenuAction.duplicate));

                if (menuIsSeparated) {
                    addSeparator(gridLayout);

                    views.emptyButton =
                            addMenuButton(
                                    inflater,
                                    gridLayout,
                                    R.drawable.ic_action_reset,
                                    R.string.empty, 1);
                    // The false argument is passed unchanged to removeBasicConfigurations.
                    views.emptyButton.setOnClickListener(
                            v -> projectController.getPersister().removeBasicConfigurations(projectState.project, false));
                }

                views.deleteButton =
                        addMenuButton(
                                inflater,
                                gridLayout,
                                R.drawable.ic_action_delete,
                                R.string.delete, 1);
                views.deleteButton.setOnClickListener(
                        v -> projectController.delete(projectState.project));
                break;
        }

        // Only the flagged branches create the eraser; it is enabled only when the current base
        // capture's mask is valid, and left as inflated when there is no current capture.
        if (views.eraserButton != null) {
            final Optional<? extends BaseCapture> capture = projectState.project.environment().currentBaseCapture();
            if (capture.isPresent()) {
                views.eraserButton.setEnabled(capture.get().mask().isValid());
            }
        }

        VisualizationActivity.configureBackToToolbox(view, views.gridLayout,
                getEnableConfiguratorBottomUi());

        // The child fragment manager keeps added fragments across view re-creation, so the tag
        // check stops a second RecapFragment from being added each time onCreateView runs.
        if (getChildFragmentManager().findFragmentByTag("tooladdtocart_fragment_tag") == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_project_menu_recap,
                            RecapFragment.newInstance(ActivityType.ControllerType.RECAP_PROJECT),
                            "tooladdtocart_fragment_tag")
                    .commit();
        }
        return view;
    }

    /**
     * Adds a horizontal divider spanning all columns on a row of its own, then leaves the cursor
     * at the row's end so the next button wraps to a new row.
     */
    private void addSeparator(final GridLayout gridLayout) {
        final boolean needReset = views.column != 0;
        // With two columns after two buttons the cursor is at column 2, so it moves to a new row
        // at column 0; when the cursor is already at column 0 the separator stays on the current
        // row.
        if (needReset || views.column + views.columns > views.columns) {
            views.column = 0;
            views.row++;
        }
        // Three stacked 1dp views: a divider line inset 12dp on each side, and a 12dp
        // background-colored block at each end.
        final FrameLayout frameLayout =
                new FrameLayout(getContext());

        final int lineHeight = ResourceUtils.dpToPx(getContext(), 1);
        final int childMargin = ResourceUtils.dpToPx(getContext(), 12);

        final View colorView =
                new View(getContext());
        colorView.setBackgroundResource(R.color.background);
        final FrameLayout.LayoutParams colorParams =
                new FrameLayout.LayoutParams(
                        childMargin,
                        lineHeight);
        colorParams.gravity = Gravity.START;
        frameLayout.addView(colorView, colorParams);
        final View lineView =
                new View(getContext());
        lineView.setBackgroundResource(R.color.list_divider_light);
        final FrameLayout.LayoutParams lineParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        lineHeight);
        lineParams.rightMargin = childMargin;
        lineParams.leftMargin = childMargin;
        frameLayout.addView(lineView, lineParams);
        final View endColorView =
                new View(getContext());
        endColorView.setBackgroundResource(R.color.background);
        final FrameLayout.LayoutParams endColorParams =
                new FrameLayout.LayoutParams(
                        childMargin,
                        lineHeight);
        endColorParams.gravity = Gravity.END;
        frameLayout.addView(endColorView, endColorParams);

        final GridLayout.LayoutParams params =
                new GridLayout.LayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Width 0 with weight 1f lets the GridLayout share the row width across the spanned
        // columns instead of using a measured width.
        params.width = 0;
        params.columnSpec =
                GridLayout.spec(views.column, views.columns, 1f);
        params.rowSpec = GridLayout.spec(views.row);
        gridLayout.addView(frameLayout, params);

        // Sets column to views.columns, which is what forces the next addMenuButton call to start
        // a new row.
        views.column += views.columns;
    }

    /**
     * Places a button spanning the given number of columns at the cursor, wrapping to a new row
     * first when it would overrun the grid. With two columns: the first button goes to (row 0, col
     * 0), the second fits because 1+1 is not greater than 2 and goes to (0, 1), the third wraps to
     * (1, 0).
     */
    private TalrerelButton addMenuButton(@NonNull final LayoutInflater inflater,
                                           @NonNull final GridLayout gridLayout,
                                           @DrawableRes final int iconId,
                                           @StringRes final int textId,
                                           final int columns) {
        // Buttons only move to the next row when they do not fit
        if (views.column + columns > views.columns) {
            views.column = 0;
            views.row++;
        }
        final TalrerelButton menuButton =
                (TalrerelButton) inflater.inflate(
                        R.layout.fragment_project_menu_button,
                        gridLayout,
                        false);
        menuButton.setText(textId);
        menuButton.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);

        final GridLayout.LayoutParams params =
                new GridLayout.LayoutParams(menuButton.getLayoutParams());
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = 0;
        params.columnSpec =
                GridLayout.spec(views.column, columns, 1f);
        // Each button takes one grid row; a wrap only ever increments views.row, so rows fill top
        // to bottom in call order.
        params.rowSpec = GridLayout.spec(views.row, 1);
        final int margin = ResourceUtils.dpToPx(getContext(), 8);
        params.topMargin = params.bottomMargin = params.rightMargin =
                params.leftMargin = margin;
        gridLayout.addView(menuButton, params);

        // The cursor can end at views.columns, which means the row is full and the next item
        // wraps.
        views.column += columns;

        return menuButton;
    }

    @Override
    public final void onDestroyView() {
        // Releases the view references before the superclass tears the view down.
        views.detach();
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        // Balances the addListener call in onAttach.
        ConfiguratorController.getPriceService().removeListener(this);
        super.onDetach();
    }

    @Override
    public final void onStop() {
        // Focus is cleared before the keyboard is hidden, so any focus listener on the inputs sees
        // a focus loss before the fragment stops.
        clearEditFocus();
        ViewUtils.hideKeyboard(getActivity().getCurrentFocus());
        super.onStop();
    }

    /**
     * Guarded by attached because nameInputs is emptied when the views are detached.
     */
    private void clearEditFocus() {
        if (views.attached) {
            for (final EditText nameInput : views.nameInputs.values()) {
                nameInput.clearFocus();
            }
        }
    }

    /**
     * Does nothing once the views are detached, since the snapshot is read from the input fields.
     */
    private void applyAction(final int menuAction) {
        if (views.attached) {
            clearEditFocus();
            final ProjectSnapshot snapshot =
                    new ProjectSnapshot();
            ProjectFormHelper.writeProjectFields(snapshot, projectState.project, views.nameInputs);
            final com.badlogic.gdx.utils.StringBuilder builder = new com.badlogic.gdx.utils.StringBuilder();
            // newWord ignores the typed name and starts from the localized default name.
            if (menuAction == MenuAction.newWord) {
                builder.append(getString(R.string.project_default_name));
            } else {
                builder.append(snapshot.getName());
            }
            // Only duplicate adds a suffix; for example "Kitchen" becomes "Kitchen " followed by
            // the copy_parenthesis string. create keeps the typed name unchanged.
            if (menuAction == MenuAction.duplicate) {
                builder.append(" ").append(getString(R.string.copy_parenthesis));
            }
            snapshot.setName(builder.toString());
            // newWord resets the current project state with the snapshot; create and duplicate
            // both build a new project from it through createFrom.
            if (menuAction == MenuAction.newWord) {
                projectController.getPersister().resetProject(projectState, snapshot);
            } else {
                projectController.getPersister().createFrom(projectState, snapshot);
            }
        }
    }

    /**
     * Integer action codes compared by value in applyAction.
     */
    private static final class MenuAction {
        public static final int create = 1;
        public static final int duplicate = 2;
        public static final int newWord = 3;
        /**
         * Lists all three codes; it is not read anywhere in the code shown here.
         */
        private final static int[] values = {create, duplicate, newWord};

        protected MenuAction() {
        }
    }

    /**
     * Holds the inflated menu's view references and the grid placement cursor: columns is the grid
     * width, row and column are the next free cell.
     */
    private static final class ProjectMenuViews extends ViewComponent {

        private TalrerelTextView title;
        private TalrerelGridLayout gridLayout;
        private ViewGroup topInputs;
        private final Map<ProjectFormHelper.ProjectInput, EditText> nameInputs = Maps.newHashMap();
        private View maskButton;
        private View eraserButton;
        private View exposureButton;
        private View linesButton;
        private View verticalityButton;
        private View pictureButton;
        private View newWordButton;
        private View duplicateButton;
        private View emptyButton;
        private TalrerelButton deleteButton;
        private View createButton;
        private int columns;
        private int row;
        private int column;

        @Override
        public final void onAttach(final View view,
                                    final Bundle savedInstanceState) {
            // When the configurator bottom UI is enabled the menu fills the parent width and uses
            // the darker background; otherwise it has the fixed menu width and a transparent
            // background.
            final boolean isTablet = isConfiguratorBottomUiEnabled();
            view.getLayoutParams()
                    .width = isTablet
                    ? ViewGroup.LayoutParams.MATCH_PARENT
                    : context.getResources().getDimensionPixelOffset(R.dimen.visualization_project_menu_width);
            view.getLayoutParams().height =
                    ViewGroup.LayoutParams.MATCH_PARENT;
            title =
                    view.findViewById(R.id.fragment_project_menu_title);
            gridLayout =
                    view.findViewById(R.id.fragment_project_menu_container);
            topInputs = view.findViewById(R.id.fragment_project_menu_top_inputs);
            // The same color is applied to both the grid and the top inputs so they look like one
            // panel.
            final int backgroundResourceId = isTablet ? R.color.background_darker : R.color.background_transparent;
            final int backgroundColor = ResourceUtils.getColorCompat(context, backgroundResourceId);
            gridLayout.setBackgroundColor(backgroundColor);
            topInputs.setBackgroundColor(backgroundColor);
        }

        @Override
        public final void onDetach() {
            title = null;
            gridLayout = null;
            topInputs = null;
            maskButton = null;
            eraserButton = null;
            exposureButton = null;
            linesButton = null;
            verticalityButton = null;
            pictureButton = null;
            newWordButton = null;
            duplicateButton = null;
            deleteButton = null;
            createButton = null;
            // The map is cleared rather than replaced because the field is final; addProjectFields
            // fills it again on the next onCreateView.
            nameInputs.clear();
        }
    }

    private enum MenuType {
        CREATION(false),
        EDITION_CAPTURE(true),
        EDITION_WHITEPAGE(true),
        EDITION_ROOM(true);

        private final boolean isEdition;

        MenuType(boolean isEdition) {
            this.isEdition = isEdition;
        }

        /**
         * A negative project id means the project is not yet saved, so the creation menu is shown
         * whatever the environment.
         */
        private static MenuType from(final Project project) {
            if (project.id() < 0) {
                return MenuType.CREATION;
            }
            switch (project.environment().type()) {
                case USER_CAPTURE:
                    return MenuType.EDITION_CAPTURE;
                case WHITEPAGE_CAPTURE:
                    return MenuType.EDITION_WHITEPAGE;
                case ROOM_3D:
                // ROOM_3D and any other environment type both fall through to the room edition
                // menu.
                default:
                    return MenuType.EDITION_ROOM;
            }
        }
    }
}
