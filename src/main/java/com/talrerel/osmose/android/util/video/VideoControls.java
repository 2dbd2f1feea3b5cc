/*
 * Holds the playback control views of the video layout and drives them against a SimpleExoPlayer
 * that the fragment assigns. The seek bar works on a 0–1000 scale mapped to the player's duration.
 * A timer the fragment owns calls updateProgress, which stays silent while the user drags. The
 * started flag records whether playback has begun once: it enables the restart button and picks
 * the play button's colours. Player actions are skipped while player is null.
 */
package com.talrerel.osmose.android.util.video;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.views.TalrerelButton;

import java.util.Timer;

final class VideoControls {

    private final ControlsListener listener;
    /**
     * Set by the fragment when it builds a player in onResume, and null until then.
     */
    SimpleExoPlayer player;
    /**
     * Written by the fragment on each resume; when true, the end of the video restarts playback
     * instead of leaving it paused at the start.
     */
    boolean shouldAutoplay;
    boolean started;
    /**
     * True only between the start and end of a seek bar drag, so timer updates do not move the
     * thumb under the finger.
     */
    boolean seeking;
    /**
     * Created by the fragment in onResume and cancelled there in onPause; its task calls
     * updateProgress on the timer's own thread.
     */
    Timer progressTimer;
    final View loadingView;
    final TalrerelButton skipButton;
    final SeekBar seekBar;
    private final TalrerelButton playPauseButton;
    private final TalrerelButton restartButton;

    VideoControls(final View parentView,
                  final @NonNull ControlsListener listener,
                  final boolean started) {
        this.listener = listener;
        this.started = started;

        restartButton = parentView.findViewById(R.id.video_fragment_restart);
        playPauseButton = parentView.findViewById(R.id.video_fragment_playpause);

        playPauseButton.setOnClickListener(v -> togglePlayPause());
        parentView.findViewById(R.id.video_fragment_restart).setOnClickListener(v -> restart(true));

        final View skipNextButton = parentView.findViewById(R.id.video_fragment_skip);
        skipNextButton.setOnClickListener(v -> listener.onSkipRequested());
        skipButton = (TalrerelButton) skipNextButton;

        parentView.findViewById(R.id.video_fragment_video_container).setOnClickListener(v -> togglePlayPause());

        loadingView = parentView.findViewById(R.id.video_fragment_loadingview);
        seekBar = parentView.findViewById(R.id.video_fragment_seekbar);

        // Progress is counted in thousandths of the duration, which gives finer steps than a
        // percentage.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar,
                                          final int progress,
                                          final boolean fromUser) {
                if (!fromUser || player == null) {
                    return;
                }
                // A drag before the fragment builds a player, or after it is released, is
                // ignored.
                final long durationMs = player.getDuration();
                // Maps the thumb position to a time: for a 120000 ms video, progress 250 gives
                // 120000 * 250 / 1000 = 30000 ms. Multiplying before dividing keeps the thousandth
                // steps exact.
                final long seekTargetMs = durationMs * progress / 1000;
                player.seekTo((long) (int) seekTargetMs);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                seeking = false;
                // Refreshes right away once the drag ends, rather than waiting for the next timer
                // tick.
                updateProgress();
            }
        });

        // Styles the buttons for the initial started state before any player exists.
        updateButtons();
    }

    void restart(final boolean playAfterSeek) {
        if (player == null) {
            return;
        }
        // Pausing before the seek keeps the player from running on from zero; when playAfterSeek
        // is true, playback is switched on only after the seek is issued.
        if (!playAfterSeek) {
            player.setPlayWhenReady(false);
        }
        player.seekTo(0L);
        if (playAfterSeek) {
            player.setPlayWhenReady(true);
        }
    }

    private void togglePlayPause() {
        if (player != null) {
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            } else {
                player.setPlayWhenReady(true);
                // The first play marks the controls as started, which enables restart and moves
                // the play button to its opaque colours.
                if (!started) {
                    started = true;
                    updateButtons();
                }
            }
            updatePlayPauseLabel();
        }
    }

    void updateButtons() {
        final Context ctx = playPauseButton.getContext();

        restartButton.setEnabled(started);

        if (started) {

            playPauseButton.setBackgroundTint(ResourceUtils.getColorStateListCompat(ctx, R.color.buttons_background_opaque));
            playPauseButton.setDrawableTint(ResourceUtils.getColorStateListCompat(ctx, R.color.buttons_background_opaque_top_color));
            playPauseButton.setTopColor(ResourceUtils.getColorStateListCompat(ctx, R.color.buttons_background_opaque_top_color));
        } else {

            playPauseButton.setBackgroundTint(ResourceUtils.getColorStateListCompat(ctx, R.color.buttons_themable_neutral_background));
            playPauseButton.setDrawableTint(ResourceUtils.getColorStateListCompat(ctx, R.color.button_themable_neutral_top_color));
            playPauseButton.setTopColor(ResourceUtils.getColorStateListCompat(ctx, R.color.button_themable_neutral_top_color));
        }
    }

    void updatePlayPauseLabel() {
        // Reads playWhenReady rather than the actual playback state, so the button shows pause
        // while the player is still buffering toward play.
        final boolean playing = player != null && player.getPlayWhenReady();

        final Context ctx = skipButton.getContext();

        playPauseButton.setCompoundDrawablesWithIntrinsicBounds(playing ?
                R.drawable.ic_action_pause : R.drawable.ic_action_play, 0, 0, 0);
        playPauseButton.setText(ctx.getString(playing
                ? R.string.pause : R.string.discover_app));
    }

    void updateProgress() {
        if (player == null || seeking) {
            return;
        }
        final long position = player.getCurrentPosition();
        final long duration = player.getDuration();

        if (seekBar != null) {
            // A non-positive duration leaves the thumb where it is; for example, position 45000 ms
            // of 90000 ms gives 45000 * 1000 / 90000 = 500.
            if (duration > 0) {
                seekBar.setProgress((int) (position * 1000 / duration));
            }
            // The buffered percentage is scaled to the same 0–1000 range, so 37% becomes 370.
            seekBar.setSecondaryProgress(player.getBufferedPercentage() * 10);
        }
    }


    /**
     * Lets the owner react to the skip button without the controls knowing what skipping does.
     */
    interface ControlsListener {
        void onSkipRequested();
    }
}
