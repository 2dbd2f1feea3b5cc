/*
 * Shows a save-project dialog whose form fields are built from a Project passed in through the
 * fragment arguments. newInstance stores the project and display texts in a Bundle, and onCreate
 * reads the project back. configureBuilder inflates the form and fills the inputViews map through
 * ProjectFormHelper. canConfirm then writes those inputs into a new ProjectSnapshot and hands it
 * to listener.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.common.collect.Maps;
import com.talrerel.osmose.android.presentation.activity.BaseActivityInterface;
import com.talrerel.osmose.android.presentation.form.ResultListener;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ProjectFormHelper;
import com.talrerel.osmose.core.mapping.ProjectSnapshot;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.Map;

public final class ProjectCreationDialog extends BaseDialogFragment {

  /**
   * Filled by ProjectFormHelper.addProjectFields and read back in canConfirm, so it is the only
   * link between the visible fields and the snapshot.
   */
  private final Map<ProjectFormHelper.ProjectInput, EditText> inputViews = Maps.newHashMap();
  private Project project;
  public ResultListener listener;

  /** Provides a new dialog for the specified {@link Project}. */
  public static ProjectCreationDialog newInstance(Context context, Project project) {
    final Bundle args = new Bundle();
    final ProjectCreationDialog dialog = new ProjectCreationDialog();

    args.putBoolean("DestructiveModeKey", false);
    args.putString("TitleKey", context.getString(R.string.save_project_action_mandatory));
    args.putString("MessageKey", context.getString(R.string.save_project_action_message));
    args.putString("PositiveTextKey", context.getString(android.R.string.ok));
    args.putSerializable("PROJECT_CREATION_PROJECT_KEY", project);

    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Read before super.onCreate so the project is already set for anything the base class runs
    // during creation, including the form setup that uses it.
    project = (Project) getArguments().getSerializable("PROJECT_CREATION_PROJECT_KEY");
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void configureBuilder(final AlertDialog.Builder builder) {
    setCancelButtonEnabled(false);

    final LayoutInflater inflater = LayoutInflater.from(getActivity());
    final ViewGroup title =
        (ViewGroup) inflater.inflate(R.layout.dialog_project_creation, null, false);
    ProjectFormHelper.addProjectFields(project, inputViews, title, true);

    // The host activity must implement BaseActivityInterface or this cast fails. Tag loading is
    // registered in the inherited asyncTasks.
    ProjectFormHelper.loadTagSuggestions(
        asyncTasks, getContext(), project, inputViews, (BaseActivityInterface) getActivity());

    builder.setView(title);
  }

  @Override
  protected boolean canConfirm() {
    final ProjectSnapshot model = new ProjectSnapshot();
    ProjectFormHelper.writeProjectFields(model, project, inputViews);
    // listener is called without a null check, so it must be assigned before the user confirms.
    // The snapshot is rebuilt from the current field contents on each attempt.
    listener.onResult(model);
    return super.canConfirm();
  }

  @Override
  public void clearListeners() {
    super.clearListeners();
    listener = null;
  }
}
