/*
 * Shows a video over the whole screen, preferring the intro video and falling back to the tutorial
 * video, and finishes when there is none or when the video is dismissed.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.util.video.VideoFragment;

/**
 * Plays the app's video (the introduction, or the tutorial, whichever the app is set up with)
 * full screen, and closes when the video is dismissed.
 */
public class VideoActivity extends AppCompatActivity implements VideoFragment.VideoFragmentListener {

  public static void start(final Activity activity) {
    activity.startActivity(new Intent(activity, VideoActivity.class));
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both lookups run before the choice; the tutorial URL is used only when no intro URL is
    // present.
    final Optional<String> url =
        VideoFragment.findIntroVideoUrl(this).or(VideoFragment.findTutorialVideoUrl(this));
    if (!url.isPresent()) {
      // With neither video available, the screen closes without showing anything.
      finish();
      return;
    }
    // The fragment goes over the activity's content view; its dismissal comes back through
    // onVideoDismissed.
    VideoFragment.show(getSupportFragmentManager(), findViewById(android.R.id.content), url.get());
  }

  @Override
  public void onVideoDismissed() {
    finish();
  }
}
