/*
 * Builds, reads and writes the editable fields of a project form: a name, an optional customer
 * field and a login field, each an EditText kept in a caller-owned map keyed by ProjectInput.
 * addProjectFields fills that map and the container; readProjectFields copies the fields back into
 * a Project, while writeProjectFields copies them into a ProjectSnapshot and marks it new when
 * anything differs. Both rely on detectTagChange, which compares a field's text with the project's
 * first tag of the matching category. loadTagSuggestionsFor loads stored project tags off the main
 * thread and attaches dropdown suggestions to the mapped fields that are AutoCompleteTextViews.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.presentation.activity.BaseActivityInterface;
import com.talrerel.osmose.android.util.views.TextInputs;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.mapping.ProjectSnapshot;
import com.talrerel.osmose.core.support.KeyedSubscriptions;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.configuration.loading.TagStorage.TagLoader;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public final class ProjectFormHelper {

  private enum SuggestionKey {
    TAGS_SUGGESTIONS
  }

  /**
   * NAME is always added; CUSTOMER and LOGIN are added only when the enable_project_customer_field
   * boolean resource is true, so with it false the map holds NAME alone and the tag steps
   * elsewhere leave tags untouched.
   */
  public static void addProjectFields(
    Project project,
    Map<ProjectInput, EditText> viewCache,
    ViewGroup fieldsContainer,
    boolean currentLogin,
    View.OnFocusChangeListener... listeners
  ) {
    final boolean customerEnabled = fieldsContainer
      .getResources()
      .getBoolean(R.bool.enable_project_customer_field);
    addProjectField(
      ProjectInput.NAME,
      project,
      viewCache,
      fieldsContainer,
      currentLogin,
      listeners
    );
    // With more fields following, the keyboard action moves focus onward instead of finishing
    // input.
    if (customerEnabled) {
      viewCache.get(ProjectInput.NAME).setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }
    if (customerEnabled) {
      addProjectField(
        ProjectInput.CUSTOMER,
        project,
        viewCache,
        fieldsContainer,
        currentLogin,
        listeners
      );
      viewCache
        .get(ProjectInput.CUSTOMER)
        .setImeOptions(EditorInfo.IME_ACTION_NEXT);
      addProjectField(
        ProjectInput.LOGIN,
        project,
        viewCache,
        fieldsContainer,
        currentLogin,
        listeners
      );
    }
  }

  /**
   * Adds one labelled input prefilled from the project and registers its EditText in viewCache,
   * replacing any earlier entry for the same input; TAGS falls to the default branch and throws.
   */
  private static void addProjectField(
    final ProjectInput input,
    final Project project,
    final Map<ProjectInput, EditText> viewCache,
    final ViewGroup fieldsContainer,
    final boolean currentLogin,
    final View.OnFocusChangeListener... listeners
  ) {
    int labelResource;
    String value;
    switch (input) {
      case NAME:
        labelResource = R.string.name;
        value = project.name();
        break;
      case CUSTOMER:
        labelResource = R.string.customer;
        Optional<LocalTag> customerTag = project.firstTagOfCategory(
          LocalTag.ProjectTagCategory.CUSTOMER_NAME
        );
        value = customerTag.isPresent() ? customerTag.get().name() : "";
        break;
      case LOGIN:
        labelResource = R.string.seller;
        Optional<LocalTag> loginTag = project.firstTagOfCategory(
          LocalTag.ProjectTagCategory.USER_LOGIN
        );
        // Order of preference: the project's existing login tag, then the stored login when
        // currentLogin is true, else an empty string.
        if (loginTag.isPresent()) {
          value = loginTag.get().name();
        } else if (currentLogin) {
          value = Preferences.getLogin().or("");
        } else {
          value = "";
        }
        break;
      default:
        throw new IllegalArgumentException("Unsuported input type : " + input);
    }

    TextInputs.TextInputHolder inputHolder =
      TextInputs.createInput(
        fieldsContainer,
        fieldsContainer.getContext().getString(labelResource),
        null,
        listeners
      );
    // Only the login field gets the email-address keyboard variant.
    if (input == ProjectInput.LOGIN) {
      inputHolder.editText.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
      );
    }
    inputHolder.editText.setText(value);
    // Every field is capped at 50 characters.
    TextInputs.setMaxLength(inputHolder.editText, 50);
    viewCache.put(input, inputHolder.editText);

    fieldsContainer.addView(inputHolder.view);
  }

  /**
   * Fields missing from the map are skipped: a missing name keeps the current name, and
   * detectTagChange reports no change for missing tag fields, so no tag is replaced.
   */
  public static void readProjectFields(
    Project target,
    Map<ProjectInput, EditText> fields
  ) {
    final EditText nameField = fields.get(ProjectInput.NAME);
    if (nameField != null) {
      target.setName(nameField.getText().toString());
    }
    replaceChangedTag(fields, ProjectInput.CUSTOMER, target);
    replaceChangedTag(fields, ProjectInput.LOGIN, target);
  }

  public static void writeProjectFields(
    ProjectSnapshot changeTarget,
    Project originalProject,
    Map<ProjectInput, EditText> fields
  ) {
    // The snapshot is loaded from the original project first, so each comparison below is against
    // the original values.
    changeTarget.loadFromProject(originalProject);

    for (final Map.Entry<ProjectInput, EditText> entry : fields.entrySet()) {
      final ProjectInput input = entry.getKey();
      switch (input) {
        case NAME:
          String stringValue = entry.getValue().getText().toString();
          // Only a differing name is written, and it marks the snapshot as new.
          if (!(changeTarget.getName().equals(stringValue))) {
            changeTarget.setName(stringValue);
            changeTarget.setNew(true);
          }
          break;
        default:
          // tags are handled below
          break;
      }
    }

    final Pair<Boolean, Optional<LocalTag>> customerChange = detectTagChange(
      fields,
      ProjectInput.CUSTOMER,
      LocalTag.ProjectTagCategory.CUSTOMER_NAME,
      originalProject
    );
    // The tag is set even when unchanged: an unchanged or missing field yields the original tag,
    // and an emptied field yields null.
    changeTarget.setCustomerTag(customerChange.second.orNull());
    // The non-short-circuit OR keeps a true already set by the name check; these steps can only
    // turn the flag on, never off.
    changeTarget.setNew(changeTarget.isNew() | customerChange.first);

    final Pair<Boolean, Optional<LocalTag>> loginChange = detectTagChange(
      fields,
      ProjectInput.LOGIN,
      LocalTag.ProjectTagCategory.USER_LOGIN,
      originalProject
    );
    changeTarget.setUserLoginTag(loginChange.second.orNull());
    changeTarget.setNew(changeTarget.isNew() | loginChange.first);
  }

  /**
   * Maps the input to its tag category and swaps the project's tag of that category only when
   * detectTagChange reports a change; passing NAME or TAGS throws.
   */
  private static void replaceChangedTag(
    Map<ProjectInput, EditText> fields,
    ProjectInput input,
    Project target
  ) {
    LocalTag.ProjectTagCategory tagCategory;
    switch (input) {
      case CUSTOMER:
        tagCategory = LocalTag.ProjectTagCategory.CUSTOMER_NAME;
        break;
      case LOGIN:
        tagCategory = LocalTag.ProjectTagCategory.USER_LOGIN;
        break;
      default:
        throw new IllegalArgumentException(
          "Unsuported project input : " + input
        );
    }
    final Pair<Boolean, Optional<LocalTag>> tagChange = detectTagChange(
      fields,
      input,
      tagCategory,
      target
    );
    // An absent Optional here stands for a field that was emptied.
    if (tagChange.first) target.replaceUniqueTagOfCategory(
      tagChange.second,
      tagCategory
    );
  }

  /**
   * Returns a pair of (changed, resulting tag). For a present field, empty text means no tag, text
   * equal to the previous tag's name reuses that same tag, and any other text makes a new LocalTag
   * with the category's database value.
   */
  private static Pair<Boolean, Optional<LocalTag>> detectTagChange(
    Map<ProjectInput, EditText> fields,
    ProjectInput input,
    LocalTag.ProjectTagCategory category,
    Project previousProject
  ) {
    Pair<Boolean, Optional<LocalTag>> result = new Pair<>(
      false,
      Optional.absent()
    );
    // Read tag
    EditText tagField = fields.get(input);
    if (tagField != null) {
      String tagValue = tagField.getText().toString();
      final Optional<LocalTag> previousTag = previousProject.firstTagOfCategory(
        category
      );
      final Optional<LocalTag> currentTag;
      if (tagValue.isEmpty()) {
        currentTag = Optional.absent();
      } else if (previousTag.isPresent() && previousTag.get().name().equals(tagValue)) {
        // Avoid replacing a tag which is equal by value
        currentTag = previousTag;
      } else {
        currentTag = Optional.of(new LocalTag(tagValue, category.dbValue));
      }
      // Examples: previous "Acme" and text "Acme" reuse the same tag, so false; previous "Acme"
      // and empty text compare present with absent, so true; no previous tag and empty text
      // compare two absents, so false.
      result.first = !previousTag.equals(currentTag);
      result.second = currentTag;
    } else {
      // A field not on the form counts as unchanged and keeps whatever tag the project already
      // has.
      result.first = false;
      result.second = previousProject.firstTagOfCategory(category);
    }
    return result;
  }

  public static void loadTagSuggestions(
    final KeyedSubscriptions subscriptions,
    final Context context,
    final Project project,
    final Map<ProjectInput, EditText> fields,
    final BaseActivityInterface view
  ) {
    loadTagSuggestionsFor(
      subscriptions,
      context,
      Optional.of(project),
      fields,
      view
    );
  }

  /**
   * The project is optional so suggestions can load without one; when it is absent no custom tags
   * are left out of the TAGS suggestions.
   */
  public static void loadTagSuggestionsFor(
    final KeyedSubscriptions subscriptions,
    final Context context,
    final Optional<Project> project,
    final Map<ProjectInput, EditText> fields,
    final BaseActivityInterface view
  ) {
    // The single just value is zipped with the tag load, so the combiner runs once when the tags
    // arrive, on a computation thread, and the adapters are attached on the main thread. Every
    // call uses the same TAGS_SUGGESTIONS key.
    subscriptions.replaceSubscription(
      SuggestionKey.TAGS_SUGGESTIONS,
      Observable
        .just(project)
        .zipWith(
          Single.create(
              new TagLoader<>(
                DataLayer.localTags(),
                Taggable.TaggableType.PROJECT
              )
            )
            .subscribeOn(Schedulers.computation())
            .toObservable(),
          (projectOptional, existingTags) -> {
            // One empty dropdown adapter per suggested input; NAME gets none.
            final Map<ProjectInput, ArrayAdapter<String>> adapterMap = Maps.newHashMapWithExpectedSize(
              ProjectInput.values().length
            );
            adapterMap.put(
              ProjectInput.CUSTOMER,
              new ArrayAdapter<String>(
                context,
                android.R.layout.simple_dropdown_item_1line,
                Lists.<String>newArrayList()
              )
            );
            adapterMap.put(
              ProjectInput.LOGIN,
              new ArrayAdapter<String>(
                context,
                android.R.layout.simple_dropdown_item_1line,
                Lists.<String>newArrayList()
              )
            );
            adapterMap.put(
              ProjectInput.TAGS,
              new ArrayAdapter<String>(
                context,
                android.R.layout.simple_dropdown_item_1line,
                Lists.<String>newArrayList()
              )
            );

            final List<String> existingCustomTags;
            // Tests the captured parameter, which is the same Optional that reaches the combiner
            // as projectOptional.
            if (project.isPresent()) {
              final List<LocalTag> localCustomTags = projectOptional
                .get()
                .tagsOfCategory(LocalTag.ProjectTagCategory.CUSTOM);
              // Names of the project's own custom tags, used below to leave them out of the TAGS
              // suggestions.
              existingCustomTags = Lists.newArrayListWithCapacity(localCustomTags.size());
              for (final LocalTag customTag : localCustomTags) {
                existingCustomTags.add(customTag.name());
              }
            } else {
              existingCustomTags = Lists.newArrayList();
            }

            final Optional<String> currentLogin = Preferences.getLogin();
            // Stays true only while a stored login exists and no stored login tag has matched it.
            boolean loginMissingInTags = currentLogin.isPresent();
            // Example: stored custom tags "Red" and "Blue" with the project already holding "Red"
            // suggest only "Blue" for TAGS; a name appearing several times in existingTags is
            // added that many times.
            for (final LocalTag tag : existingTags) {
              if (
                tag
                  .category()
                  .equals(LocalTag.ProjectTagCategory.CUSTOM.dbValue) &&
                !existingCustomTags.contains(tag.name())
              ) {
                adapterMap.get(ProjectInput.TAGS).add(tag.name());
              } else if (
                tag
                  .category()
                  .equals(
                    LocalTag.ProjectTagCategory.CUSTOMER_NAME.dbValue
                  )
              ) {
                adapterMap.get(ProjectInput.CUSTOMER).add(tag.name());
              } else if (
                tag
                  .category()
                  .equals(LocalTag.ProjectTagCategory.USER_LOGIN.dbValue)
              ) {
                if (loginMissingInTags && tag.name().equals(currentLogin.get())) {
                  loginMissingInTags = false;
                }
                adapterMap.get(ProjectInput.LOGIN).add(tag.name());
              }
            }

            // Makes the current login selectable even when no stored tag carries it yet.
            if (loginMissingInTags) {
              adapterMap.get(ProjectInput.LOGIN).add(currentLogin.get());
            }

            return adapterMap;
          }
        )
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          adapterMap -> {
            if (!fields.isEmpty()) {
              // Adapters only go to fields present in the map that are AutoCompleteTextViews;
              // plain EditTexts are skipped.
              for (final Map.Entry<ProjectInput, ArrayAdapter<String>> entry : adapterMap.entrySet()) {
                final EditText fieldView = fields.get(entry.getKey());
                if (
                  fieldView != null && fieldView instanceof AutoCompleteTextView
                ) {
                  ((AutoCompleteTextView) fieldView).setAdapter(
                    entry.getValue()
                  );
                }
              }
            }
          },
          error -> {
            // Load failures are passed to the activity as a silent report and leave the fields
            // without suggestions.
            view.onReport(ErrorReport.silent(error).report);
          }
        )
    );
  }

  /**
   * Keys of the field map; TAGS only ever receives suggestions and is never built as a field by
   * addProjectField.
   */
  public enum ProjectInput {
    CUSTOMER,
    LOGIN,
    NAME,
    TAGS,
  }
}
