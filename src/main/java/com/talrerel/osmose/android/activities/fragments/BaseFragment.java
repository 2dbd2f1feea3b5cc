/*
 * Supplies the shared lifecycle plumbing for the app's fragments. On attach, each fragment
 * registers as a prioritized listener with the host activity when that activity implements
 * BaseActivityInterface, and reads its opening mode and targeted controller from the arguments
 * written by putFragmentArguments. The listener priority comes from the controller, is overridden
 * by a saved value in onCreate, and is written back in onSaveInstanceState. One main-thread
 * Handler carries the delayed navigation help and posted tasks, and onStop cancels all of them and
 * disposes the session subscriptions. Subclasses override the no-op event and help hooks and use
 * the title and navigation helpers, which pick drawer or normal variants by opening mode.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.presentation.activity.BaseActivityInterface;
import com.talrerel.osmose.android.presentation.activity.PrioritizedListener;
import com.talrerel.osmose.android.presentation.partchooser.ActivityType.ControllerType;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.recycler.RecyclerBuilder;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.core.analytics.Scene3dView;
import com.talrerel.osmose.core.support.KeyedSubscriptions;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Base fragment class that automatically connect the event listener.
 */
public class BaseFragment extends Fragment implements PrioritizedListener {

  protected final Handler handler = new Handler();
  private final Runnable navigationHelpRunnable = this::showNavigationHelp;
  /**
   * Builders registered through registerRecyclerItem; because this is a set, a builder registered
   * twice is applied twice but released only once in onDestroy.
   */
  private final Set<RecyclerBuilder> recyclerItems = Sets.newHashSet();
  protected long attachTime;

  /**
   * Activity link.
   *
   */
  protected BaseActivityInterface controller;

  /**
   * Targeted controller to connect this fragment.
   *
   */
  protected ControllerType targetedController;

  /**
   * Fragment state. True from onCreate or onStart until onStop.
   */
  protected boolean started;
  /**
   * Current opening mode. This mode is never changed during the fragment life cycle.
   */
  protected OpeningMode openingMode = OpeningMode.NORMAL;
  /**
   * Stays -1 until onAttach reads the controller's listener priority or onCreate restores a saved
   * one.
   */
  private int priority = -1;
  protected KeyedSubscriptions session = new KeyedSubscriptions();
  /**
   * Null means not yet read; the getters below load each flag from resources on first call and
   * cache it.
   */
  private Boolean enableConfiguratorBottomUi;
  private Boolean tablet;
  private Boolean landscape;

  /**
   * Orders listeners by descending priority, then by descending hash code.
   */
  @Override
  public int compareTo(Object o) {
    final PrioritizedListener other = (PrioritizedListener) o;
    int result;
    // Example: this priority 5 against other 3 gives -1, so this fragment sorts first; equal
    // priorities fall through to the hash code comparison, and only an equal hash code yields 0.
    if (other.getPriority() < priority) {
      result = -1;
    } else if (other.getPriority() == priority) {
      result = 0;
    } else {
      result = 1;
    }
    if (result == 0) {
      if (other.hashCode() < hashCode()) {
        result = -1;
      } else if (other.hashCode() == hashCode()) {
        result = 0;
      } else {
        result = 1;
      }
    }
    return result;
  }

  public static void putFragmentArguments(
      Bundle bundle,
      OpeningMode openingMode,
      ControllerType targetedController
  ) {
    // These keys are read back in onAttach, so the bundle is expected to become the fragment's
    // arguments.
    bundle.putSerializable("BaseFragmentOPENING_MODE_KEY", openingMode);
    bundle.putSerializable("BaseFragmentTARGETED_CONTROLLER_KEY", targetedController);
  }

  /**
   * Gets the activity start time, or -1 if the activity is not a BaseActivity.
   */
  private long getActivityStartTime() {
    // Compares the exact runtime class, so an instance of a BaseActivity subclass also yields -1.
    if (getActivity().getClass() == BaseActivity.class) {
      return ((BaseActivity) getActivity()).startTime;
    } else {
      return -1;
    }
  }

  protected final boolean isStarted() {
    return started;
  }


  /**
   * Gets the next parent fragment animation duration and wrap it.
   *
   * @return Created animation wrapping next parent animation.
   */
  @Override
  public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
    final Fragment parent = getParentFragment();
    // When the parent is being removed, this child exits with an alpha 1 to 1 animation that
    // changes nothing visually but keeps the child on screen for as long as the parent's exit
    // animation runs.
    if (!enter && parent != null && parent.isRemoving()) {
      final Animation delayedAnimation = new AlphaAnimation(1f, 1f);
      delayedAnimation.setDuration(getNextAnimationDuration(parent));
      return delayedAnimation;
    } else {
      return super.onCreateAnimation(transit, enter, nextAnim);
    }
  }

  private static long getNextAnimationDuration(
      final @NonNull Fragment fragment
  ) {
    try {
      // Reads the parent's pending animation resource through reflection on private
      // support-library fields; if those fields are missing or inaccessible, or the resource
      // cannot be loaded, the 250 ms fallback is returned.
      final Field mAnimationInfoField = Fragment.class.getDeclaredField("mAnimationInfo");
      mAnimationInfoField.setAccessible(true);
      final Object mAnimationInfo = mAnimationInfoField.get(fragment);
      if (mAnimationInfo == null) {
        return 250;
      }
      final Field mNextAnimField = mAnimationInfo.getClass().getDeclaredField("mNextAnim");
      mNextAnimField.setAccessible(true);
      final int mNextAnim = mNextAnimField.getInt(mAnimationInfo);
      final Animation nextAnimation = AnimationUtils.loadAnimation(fragment.getActivity(), mNextAnim);
      if (nextAnimation == null) {
        return 250;
      }
      return nextAnimation.getDuration();

    } catch (NoSuchFieldException | IllegalAccessException | Resources.NotFoundException e) {
      Log.d("AppFragment", "Unable to load next animation from parent.", e);
    }
    return 250;
  }

  @Override
  public void onAttach(final @NonNull Context context) {
    // Recorded before the super call, so it marks the very start of attachment.
    attachTime = System.currentTimeMillis();
    super.onAttach(context);
    final Bundle arguments = getArguments();

    // With last activity start time
    FragmentStateHelper.putActivityStartTime(arguments, getActivityStartTime());

    // Attach or error
    try {
      // A host that does not implement BaseActivityInterface leaves controller null and priority
      // unchanged; the title and navigation helpers below then do nothing.
      controller = (BaseActivityInterface) context;
      priority = controller.getListenerPriority();
      controller.addListener(this);
    } catch (final ClassCastException exception) {
      System.err.println(
          "Base controller functionnality not available, implement BaseActivityInterface if necessary");
    }

    // With opening mode and controller
    if (arguments != null) {
      // A bundle without these keys yields null here, which the check below turns back into
      // NORMAL; targetedController may stay null.
      openingMode = (OpeningMode) arguments.getSerializable("BaseFragmentOPENING_MODE_KEY");
      targetedController = (ControllerType) arguments.getSerializable(
          "BaseFragmentTARGETED_CONTROLLER_KEY");
    }
    // Set to normal if not setted
    if (openingMode == null) {
      openingMode = OpeningMode.NORMAL;
    }

  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    started = true;
    if (savedInstanceState != null) {
      // onCreate runs after onAttach, so a saved priority overrides the one read from the
      // controller; without a saved value the current one is kept as the default.
      priority = savedInstanceState.getInt("BaseFragmentGLOBAL_LISTENER_PRIORITY", priority);
    }
  }

  @Override
  public void onStart() {
    started = true;
    super.onStart();
    // Subclasses can turn the help off per fragment here, or force it past the resource switch
    // through isNavigationHelpForced.
    if (shouldShowNavigationHelp()) {
      scheduleNavigationHelp();
    }
  }

  /**
   * Schedules navigation help if forced or not disabled in resources.
   */
  protected final void scheduleNavigationHelp() {
    if (isNavigationHelpForced() || !getResources().getBoolean(
        R.bool.disable_app_navigation_help)) {
      // The help runs one second later on the main thread unless onStop cancels it first.
      handler.postDelayed(navigationHelpRunnable, 1_000);
    }
  }

  public boolean isNavigationHelpForced() {
    return false;
  }

  public boolean shouldShowNavigationHelp() {
    return true;
  }

  public void showNavigationHelp() {
  }

  public final void registerRecyclerItem(@NonNull final RecyclerBuilder builder) {
    recyclerItems.add(builder);
    // Applied right away; the matching release happens in onDestroy.
    builder.apply();
  }

  @Override
  public void onStop() {
    session.disposeAll();
    // Passing null removes every pending callback, which cancels the navigation help and any task
    // posted through postIfVisible or postToHandler.
    handler.removeCallbacksAndMessages(null);
    started = false;
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // Each registered builder is released once, then the set is emptied.
    for (final RecyclerBuilder iconTextViewViewHolder : recyclerItems) {
      iconTextViewViewHolder.release();
    }
    recyclerItems.clear();
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // Keep arguments
    FragmentStateHelper.save(this, getArguments(), getActivityStartTime());
    super.onSaveInstanceState(outState);
    // Stored so that onCreate of a recreated fragment restores the same priority.
    outState.putInt("BaseFragmentGLOBAL_LISTENER_PRIORITY", priority);
  }

  @Override
  public void onDetach() {
    if (controller != null) {
      // Removes this fragment from the listener set it joined in onAttach before the reference is
      // dropped.
      controller.removeListener(this);
    }
    controller = null;
    super.onDetach();
  }

  public void onSceneEvents(final Scene3dView.Destination... events) {
  }

  @Override
  public boolean onEvent(final Object event) {
    return false;
  }

  /**
   * Called when the given data changed; no destination means everything changed.
   */
  @Override
  public void onDataChanged(final Scene3dView.Destination... destinations) {
  }

  /**
   * Shows the showcase (help) of the given id when this fragment holds it.
   *
   * @return true when the showcase was shown
   */
  public boolean showShowcase(final Object id) {
    return false;
  }

  public boolean onBackPressed() {
    return false;
  }

  @Override
  public boolean isExclusive() {
    return false;
  }

  @Override
  public final int getPriority() {
    return priority;
  }

  @Override
  public final void setPriority(final int priority) {
    this.priority = priority;
  }

  @Override
  public boolean isListening() {
    return true;
  }

  public final boolean isOpenedInDrawer() {
    // openingMode starts as NORMAL and onAttach turns null back into NORMAL, so this comparison
    // does not see null.
    return openingMode.equals(OpeningMode.DRAWER);
  }

  public final boolean getEnableConfiguratorBottomUi() {
    if (enableConfiguratorBottomUi == null) {
      // The first call reads resources and needs an attached fragment; later calls return the
      // cached value.
      enableConfiguratorBottomUi = getResources().getBoolean(R.bool.enable_configurator_bottom_ui);
    }
    return enableConfiguratorBottomUi;
  }

  public final boolean getTablet() {
    if (tablet == null) {
      tablet = getResources().getBoolean(R.bool.is_tablet);
    }
    return tablet;
  }

  public final boolean getLandscape() {
    if (landscape == null) {
      landscape = getResources().getBoolean(R.bool.is_landscape);
    }
    return landscape;
  }

  protected final OpeningMode getOpeningMode() {
    return openingMode;
  }

  protected final ControllerType getTargetedController() {
    return targetedController;
  }

  protected final void postIfVisible(final @NonNull ViewComponent receiver, final @NonNull Runnable task) {
    handler.post(() -> {
      // Attachment is checked when the task runs, not when it is posted, so a component detached
      // in between skips the task.
      if (receiver.attached) {
        task.run();
      }
    });
  }

  protected final void setToolbarTitle(final CharSequence title) {
    if (controller == null) {
      return;
    }
    // DRAWER routes to the drawer title; NORMAL takes the default branch.
    switch (openingMode) {
      case DRAWER:
        controller.setDrawerTitle(title);
        break;
      default:
        controller.setTitle(title);
        break;
    }
  }

  protected final void applyNavigationMode(final BaseActivity.NavigationMode item) {

    if (controller == null) {
      return;
    }

    // Same routing as setToolbarTitle: the drawer navigation mode is used only for DRAWER.
    switch (openingMode) {
      case DRAWER:
        controller.setDrawerNavigationMode(item);
        break;
      default:
        controller.setNavigationMode(item);
        break;
    }
  }

  protected final void postToHandler(Runnable task) {
    handler.post(task);
  }

  public enum OpeningMode {
    DRAWER, NORMAL
  }

}
