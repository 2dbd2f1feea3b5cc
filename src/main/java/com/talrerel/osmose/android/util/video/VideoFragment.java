/*
 * Plays one video from a URL with ExoPlayer in a fragment laid over a container view, and offers
 * static helpers that pick the intro or tutorial URL. show adds the fragment once and fades the
 * container in; onCreate reads the source and back-press mode from the arguments, plus any saved
 * state. Each onResume builds a fresh player, seeks to the saved position, prepares the source and
 * starts a 500 ms progress timer. Each onPause stops the timer and releases the player, keeping
 * its position. Player callbacks drive VideoControls, which shares the player and started state;
 * hiding fades the container out and removes the fragment.
 */
package com.talrerel.osmose.android.util.video;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.AnimatorManager;
import com.talrerel.osmose.android.util.Preferences;
import com.talrerel.osmose.android.util.ConnectivityUtils;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.ViewUtils.AnimationBuilder;
import com.talrerel.osmose.android.util.ViewUtils.AnimationType;
import com.talrerel.osmose.android.util.views.ViewComponent;
import com.talrerel.osmose.core.base.ErrorReport;
import com.talrerel.osmose.core.db.DataLayer;
import com.talrerel.osmose.core.loaders.VersionCache;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public final class VideoFragment extends BaseFragment
        implements SurfaceHolder.Callback, Player.EventListener,
        VideoListener, VideoControls.ControlsListener {

    /**
     * Argument key for the serialized VideoSource, read back in onCreate.
     */
    private static final String VIDEO_FRAGMENT_VIDEO_KEY = "VideoFragmentVideoKey";
    private static final String VIDEO_FRAGMENT_BACK_PRESS_BEHAVIOR_KEY =
            "VideoFragmentBackPressBehaviorKey";
    /**
     * Tag under which show adds the fragment and by which it detects one already present.
     */
    private static final String VIDEO_FRAGMENT_TAG = "VideoFragmentTag";
    /**
     * Saved-state keys for position, play state and whether play was ever started; they are
     * written in onSaveInstanceState and read in onCreate.
     */
    private static final String VIDEO_FRAGMENT_SAVED_POSITION_KEY = "VideoFragmentSavedPositionKey";
    private static final String VIDEO_FRAGMENT_SAVED_PLAY_STATE_KEY = "VideoFragmentSavedPlayStateKey";
    private static final String VIDEO_FRAGMENT_SAVED_FIRST_PLAY_STATE_KEY
            = "VideoFragmentSavedFirstPlayStateKey";

    /**
     * Callback the host activity must implement; onAttach enforces it, and hideVideo calls it when
     * the video is dismissed.
     */
    public interface VideoFragmentListener {
        void onVideoDismissed();
    }

    /**
     * Shared by the adaptive track selection and the data source factory of every player this
     * fragment builds.
     */
    private final DefaultBandwidthMeter bandwidthMeter;
    private final VideoViews views;
    @SuppressWarnings("NullableProblems")
    private @NonNull VideoSource videoSource;
    /**
     * Set when a new player is built, and cleared once that player has been prepared with the
     * media source.
     */
    private boolean needsSource;
    /**
     * Initial playWhenReady for the next player: either the store-mode or tutorial default, or the
     * state saved before recreation.
     */
    private boolean playWhenReady;
    /**
     * Whether play was ever started; passed to VideoControls when the view is created.
     */
    private boolean firstPlayState;
    /**
     * Last position in ms, taken from the player when it is released; the next player seeks here.
     */
    private long savedPosition;
    /**
     * Defaults to true; show turns it off so back presses go to the activity instead.
     */
    private boolean hideOnBackPress = true;
    @SuppressWarnings("NullableProblems")
    private SimpleExoPlayer player;
    /**
     * Host activity callback, set in onAttach and cleared in onDetach.
     */
    private VideoFragmentListener fragmentListener;
    /**
     * Rebuilt in onCreateView and nulled in onDestroyView, so it exists only while the view does.
     */
    private VideoControls controls;

    {
        final DefaultBandwidthMeter.Builder meterBuilder = new DefaultBandwidthMeter.Builder();
        // The Handler binds to the looper of the thread that creates the fragment, and the empty
        // listener ignores every bandwidth sample.
        final Handler eventHandler = new Handler();
        final BandwidthMeter.EventListener eventListener = (elapsedMs, bytes, bitrate) -> {
        };
        meterBuilder.setEventListener(eventHandler, eventListener);
        bandwidthMeter = meterBuilder.build();
        views = new VideoViews();
    }

    @Override
    public void onAttach(final @NonNull Context context) {
        super.onAttach(context);
        try {
            // The cast fails with ClassCastException when the host does not implement
            // VideoFragmentListener, and the exception is rethrown with the activity's class name.
            fragmentListener = (VideoFragmentListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement VideoPlayerListener");
        }
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, as show does; a fragment created without them fails here.
        videoSource =
                (VideoSource) getArguments().getSerializable(VIDEO_FRAGMENT_VIDEO_KEY);
        hideOnBackPress = getArguments().getBoolean(VIDEO_FRAGMENT_BACK_PRESS_BEHAVIOR_KEY, true);

        // Baseline autoplay choice, replaced below by the saved state when the fragment is being
        // recreated.
        playWhenReady = shouldPlayOnStart();
        // Restore state if necessary
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getLong(VIDEO_FRAGMENT_SAVED_POSITION_KEY, 0);
            // After recreation the saved value wins and defaults to paused; firstPlayState
            // defaults to true when its key is absent.
            playWhenReady = savedInstanceState.getBoolean(VIDEO_FRAGMENT_SAVED_PLAY_STATE_KEY, false);
            firstPlayState = savedInstanceState.getBoolean(VIDEO_FRAGMENT_SAVED_FIRST_PLAY_STATE_KEY, true);
        }
    }

    public static Optional<String> findIntroVideoUrl(final Context context) {
        return resolveVideoUrl(context, true);
    }

    public static Optional<String> findTutorialVideoUrl(final Context context) {
        return resolveVideoUrl(context, false);
    }

    private static Optional<String> resolveVideoUrl(final Context context, final boolean shouldGetIntro) {
        final boolean displayAsTutorial = context.getResources().getBoolean(R.bool.display_video_as_ar_tutorial);
        String optString = null;
        // A lookup is served only when it matches the flag. With display_video_as_ar_tutorial
        // true, only the intro lookup resolves; with it false, only the tutorial lookup resolves.
        // The other case returns absent.
        if ((displayAsTutorial && shouldGetIntro) || (!displayAsTutorial && !shouldGetIntro)) {
            // In store mode, a local file under the public DCIM directory, named by the
            // local_video_name resource, is preferred and used only if it exists.
            if (Preferences.getBoolean(context, "STORE_MODE")) {
                final String relativeVideoPath = context.getString(R.string.local_video_name);
                if(relativeVideoPath != null && !relativeVideoPath.isEmpty()) {
                    File videoStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    if (videoStorage != null) {
                        videoStorage = new File(videoStorage, relativeVideoPath);
                        optString = videoStorage.exists() ? videoStorage.getAbsolutePath() : null;
                    }
                }
            }
            // Without a local file, the URL comes from the cached version data. When the
            // introductive video is disabled it is an empty string instead, which ends as absent.
            if (optString == null) {
                final VersionCache versionCache = DataLayer.version();
                if (ModelConfiguration.enableIntroductiveVideo) {
                    optString = versionCache.getVersion().videoUrl;
                } else {
                    optString = "";
                }
            }
        }
        // Both null and empty collapse into Optional.absent, so callers only ever see non-empty
        // URLs.
        return optString == null || optString.isEmpty() ? Optional.absent() : Optional.of(optString);
    }

    public static void show(final @NonNull FragmentManager supportFragmentManager, final @NonNull View containerView,
                             final String url) {
        // A new fragment is added only if none is present under the tag; the fade-in runs in
        // either case.
        if (supportFragmentManager.findFragmentByTag(VIDEO_FRAGMENT_TAG) == null) {
            final Fragment fragment = new VideoFragment();
            final Bundle bundle = new Bundle();
            bundle.putSerializable(VIDEO_FRAGMENT_VIDEO_KEY, new VideoSource(url));
            // Fragments opened here let back presses pass to the activity rather than hiding the
            // video.
            bundle.putBoolean(VIDEO_FRAGMENT_BACK_PRESS_BEHAVIOR_KEY, false);
            fragment.setArguments(bundle);
            supportFragmentManager.beginTransaction()
                    .add(containerView.getId(), fragment, VIDEO_FRAGMENT_TAG)
                    .commit();
        }
        ViewUtils.AnimationBuilder.create(containerView, ViewUtils.AnimationType.ALPHA_IN).start();
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater,
                             final @NonNull ViewGroup container,
                             final Bundle savedInstanceState) {
        // Makes a hidden container visible before inflating, since the fragment's view is shown
        // inside it.
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }
        final View view = inflater.inflate(R.layout.video_fragment, container, false);
        views.attach(view, savedInstanceState);
        views.surfaceView.getHolder().addCallback(this);
        // The controls start with the saved first-play state, so the restart button and play
        // colours survive recreation.
        controls = new VideoControls(view, this, firstPlayState);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Outside store mode the keep-screen-on flag is dropped on pause; in store mode it stays
        // set.
        if(!Preferences.getBoolean(getContext(), "STORE_MODE")) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Cancels and discards the progress timer before the player is released, so no further
        // ticks are scheduled; onResume creates a new one.
        controls.progressTimer.cancel();
        controls.progressTimer.purge();
        controls.progressTimer = null;
        // Releasing stores the current position in savedPosition for the next onResume.
        releasePlayer();
        BaseActivity.keepScreenOnManager.onActivityPaused(getActivity());
    }

    @Override
    public void onSaveInstanceState(final @NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(VIDEO_FRAGMENT_SAVED_POSITION_KEY, savedPosition);
        // The play state is recorded as false whenever no player exists at save time, and started
        // as false when the controls are gone.
        outState.putBoolean(VIDEO_FRAGMENT_SAVED_PLAY_STATE_KEY,
                player != null && player.getPlayWhenReady());
        outState.putBoolean(VIDEO_FRAGMENT_SAVED_FIRST_PLAY_STATE_KEY,
                controls != null && controls.started);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity.keepScreenOnManager.onActivityResumed(getActivity());
        // Keeps the screen on while the fragment is resumed.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (player == null) {
            final boolean playWhenReady = this.playWhenReady;
            if (player == null) {
                // 1. Create a default TrackSelector
                final AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory(bandwidthMeter);
                final DefaultTrackSelector trackSelector =
                        new DefaultTrackSelector(videoTrackSelectionFactory);

                // 2. Create a default LoadControl
                final DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
                // The allocator trims its memory on reset and hands out segments of 64 * 1024 =
                // 65536 bytes.
                loadControlBuilder.setAllocator(new DefaultAllocator(true, 64 * 1024));
                // Buffer durations in ms: at least 20 s and at most 60 s buffered, with 10 s
                // needed before playback starts and again after a rebuffer.
                loadControlBuilder.setBufferDurationsMs(20000, 60000, 10000, 10000);
                loadControlBuilder.setTargetBufferBytes(-1);
                // Time thresholds take precedence over the byte-size threshold when the load
                // control decides whether to keep loading.
                loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
                final DefaultLoadControl loadControl = loadControlBuilder.createDefaultLoadControl();

                // 3. Create the player
                player = ExoPlayerFactory.newSimpleInstance(
                        new DefaultRenderersFactory(getContext()),
                        trackSelector, loadControl);
                player.addListener(this);
                player.addVideoListener(this);
                // Seeking happens before the source is prepared; prepare below keeps this position
                // because it is called with resetPosition false.
                player.seekTo(savedPosition);
                needsSource = true;

                // The controls share the new player, and their label and button styles are
                // refreshed against it.
                controls.player = player;
                controls.updatePlayPauseLabel();
                controls.updateButtons();
            }
            if (needsSource) {
                // Produces DataSource instances through which media data is loaded.
                final ExtractorMediaSource.Factory mediaSourceFactory = new ExtractorMediaSource.Factory(
                        new DefaultDataSourceFactory(getContext(), "Android-ExoPlayer", bandwidthMeter));
                final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                mediaSourceFactory.setExtractorsFactory(extractorsFactory);
                // This is the MediaSource representing the media to be played.
                final ExtractorMediaSource videoSource =
                        mediaSourceFactory.createMediaSource(Uri.parse(this.videoSource.url));
                // Prepare the player with the source.
                player.prepare(videoSource, false, true);
                needsSource = false;
            }
            // Binds video output to the surface view that views looked up when the fragment's view
            // was created.
            player.setVideoSurfaceView(views.surfaceView);
            // Uses the local copy of playWhenReady taken before the player was built.
            player.setPlayWhenReady(playWhenReady);
        }

        // The assignment stores the autoplay choice in the controls and tests it at once; when
        // true, the controls count as started even before any tap.
        if (controls.shouldAutoplay = shouldPlayOnStart()) {
            controls.started = true;
            controls.updateButtons();
        }

        // The task holds this instance rather than reading the field, which onDestroyView sets to
        // null.
        final VideoControls timerControls = controls;
        timerControls.progressTimer = new Timer();
        // The first tick runs immediately, then one every 500 ms on the timer's thread.
        timerControls.progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerControls.updateProgress();
            }
        }, 0, 500);
        // Playback setup still proceeds offline; the toast only warns.
        if(!ConnectivityUtils.isConnected(getContext())) {
            Toast.makeText(getContext(), getString(R.string.no_connection_for_video), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Autoplay is on in store mode, or when the video is shown as the AR tutorial.
     */
    private boolean shouldPlayOnStart() {
        return Preferences.getBoolean(getContext(), "STORE_MODE") ||
               getResources().getBoolean(R.bool.display_video_as_ar_tutorial);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references and the controls, leaving only the player, which is released
        // in onPause or onDestroy.
        views.detach();
        controls = null;
    }

    @Override
    public void onDestroy() {
        // Releasing again here does nothing when onPause has already released the player.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        fragmentListener = null;
        super.onDetach();
    }

    @Override
    public boolean onBackPressed() {
        // With hideOnBackPress false, as show sets it, the back press goes to the default
        // handling.
        if (hideOnBackPress) {
            hideVideo();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        // The surface is revealed on the first ready state, and only while the views are attached.
        if (views.attached && views.surfaceView.getVisibility() != View.VISIBLE
                && playbackState == Player.STATE_READY) {
            views.surfaceView.setVisibility(View.VISIBLE);
        }
        // Each ready state notifies the keep-screen-on manager again, as if the activity had
        // resumed.
        if (playbackState == Player.STATE_READY) {
            BaseActivity.keepScreenOnManager.onActivityResumed(getActivity());
        }

        boolean isBuffering = false;

        // The only state left for the default branch is buffering, so the loading view fades in
        // only then and fades out in every other state.
        switch (playbackState) {
        case Player.STATE_IDLE:
        case Player.STATE_READY:
            break;
        case Player.STATE_ENDED:
            // At the end the video rewinds: with autoplay it plays again, otherwise it waits
            // paused at zero. The skip button is then restyled to the neutral colours with the
            // use_app label.
            controls.restart(controls.shouldAutoplay);
            final Context ctx = controls.skipButton.getContext();
            controls.skipButton.setBackgroundTint(ResourceUtils.getColorStateListCompat(ctx, R.color.buttons_themable_neutral_background));
            controls.skipButton.setDrawableTint(ResourceUtils.getColorStateListCompat(ctx, R.color.button_themable_neutral_top_color));
            controls.skipButton.setTopColor(ResourceUtils.getColorStateListCompat(ctx, R.color.button_themable_neutral_top_color));
            controls.skipButton.setText(ctx.getString(R.string.use_app));
            break;
        default:
            isBuffering = true;
            break;
        }
        controls.updatePlayPauseLabel();
        // Any running animation on the loading view is cancelled first, so two fades do not run
        // against each other.
        AnimatorManager.cancelAnimations(controls.loadingView);
        AnimationBuilder.create(controls.loadingView, isBuffering ? AnimationType.ALPHA_IN
                : AnimationType.ALPHA_OUT).start();
    }

    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        // Builds a note with the URL and whether play was tapped, attached to a silent report of
        // the error's cause.
        final StringBuilder sb = new StringBuilder(50);
        sb.append("Error during video playback, ");
        if (videoSource == null) {
            sb.append("video was null");
        } else {
            sb.append("url : ");
            sb.append(Uri.parse(videoSource.url));
        }
        if(controls != null) {
            sb.append(controls.started ? ", play has been clicked" : ", play was not clicked yet");
        }
        final ErrorReport.Report report = ErrorReport.silent(error.getCause())
                .addNote(sb.toString()).report;
        // The report goes to the controller when one is set; otherwise it is handled directly.
        if (controller != null) {
            controller.onReport(report);
        } else {
            report.handle();
        }
    }

    @Override
    public void onVideoSizeChanged(final int width,
                  final int height,
                  final int unappliedRotationDegrees,
                  final float pixelWidthHeightRatio) {
        if (views.attached) {
            // The aspect ratio is width times the pixel ratio over height: 1920 x 1080 with square
            // pixels gives 1.78. A zero height falls back to 1.
            views.aspectRatioFrame.setAspectRatio(
                    height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
        }
    }

    // Unused
    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onPositionDiscontinuity(final int playbackState) {

    }

    @Override
    public void onLoadingChanged(final boolean isLoading) {

    }

    @Override
    public void onRepeatModeChanged(final int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(final boolean shuffleModeEnabled) {

    }

    @Override
    public void onTimelineChanged(final Timeline timeline, final Object manifest, final int reason) {

    }

    @Override
    public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder,
                               final int format,
                               final int width,
                               final int height) {

    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {

    }

    private void releasePlayer() {
        if (player != null) {
            // The position is read before release because the released player is dropped; onResume
            // seeks the next player there.
            savedPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    private void hideVideo() {
        final AnimationBuilder animationBuilder =
                AnimationBuilder.create((ViewGroup) getView().getParent(),
                        AnimationType.ALPHA_OUT);
        // Removal waits for the fade to end, and it is skipped once the views are no longer
        // attached.
        animationBuilder.endAction = () -> {
            //Kill self
            if (views.attached) {
                final FragmentManager supportFragmentManager = getFragmentManager();
                if (supportFragmentManager != null) {
                    supportFragmentManager.beginTransaction().remove(VideoFragment.this).commit();
                }
            }
        };
        animationBuilder.start();
        // The listener hears of the dismissal at once, before the fade finishes.
        if (fragmentListener != null) {
            fragmentListener.onVideoDismissed();
        }
    }

    @Override
    public void onSkipRequested() {
        // Skipping hides the video the same way a handled back press does.
        hideVideo();
    }

    /**
     * Looks up the frame and surface view on attach and drops them on detach; callers check
     * attached before using them.
     */
    private static final class VideoViews extends ViewComponent {
        private AspectRatioFrameLayout aspectRatioFrame;
        private SurfaceView surfaceView;

        @Override
        public void onAttach(final @NonNull View fragmentView,
                              final @Nullable Bundle savedInstance) {
            aspectRatioFrame =
                    fragmentView.findViewById(R.id.video_fragment_frame);
            surfaceView =
                    fragmentView.findViewById(R.id.video_fragment_surface_view);
        }

        @Override
        public void onDetach() {
            aspectRatioFrame = null;
            surfaceView = null;
        }
    }
}
