/*
 * The player screen, built in code: a black video view that fills the free height, the current
 * item's title, and a play/pause button. All of it is driven by the MediaPlayback singleton. On
 * resume it refreshes the title and the playback UI, and when the user leaves it asks for
 * picture-in-picture.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;

/** The player screen: the video surface (shown while video plays here), the title and play/pause. */
public class MediaActivity extends Activity {
  private View videoView;
  private TextView titleView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    videoView = new View(this);
    videoView.setBackgroundColor(Color.BLACK);
    // Height 0 with weight 1 lets the video view take whatever height the title and button leave.
    layout.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    titleView = new TextView(this);
    layout.addView(titleView);
    Button playPause = new Button(this);
    playPause.setText(R.string.media_play_pause);
    playPause.setOnClickListener(v -> MediaPlayback.getInstance().togglePlayPause());
    layout.addView(playPause);
    setContentView(layout);
  }

  @Override
  protected void onResume() {
    super.onResume();
    PlaylistItem item = MediaPlayback.getInstance().getCurrentItem();
    titleView.setText(item != null ? item.title : null);
    MediaPlayback.getInstance().updateUiState();
    // The player's state is read again on resume because video may have started or stopped while
    // the screen was not shown.
    setVideoActive(MediaPlayback.getInstance().isVideoActive());
  }

  public void setVideoActive(boolean active) {
    // INVISIBLE rather than GONE keeps the view's space, so the layout does not jump.
    videoView.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Leaving the screen, e.g. with the Home button, is the cue to enter picture-in-picture.
    MediaPlayback.getInstance().enterPictureInPicture(this);
  }

  @Override
  public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration newConfig) {
    super.onPictureInPictureModeChanged(inPictureInPicture, newConfig);
    MediaPlayback.getInstance().setPipActive(inPictureInPicture);
  }
}
