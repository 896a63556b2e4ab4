package com.ixrivik.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ixrivik.player.R;

/**
 * Holds the views of the activity_player layout. The root is a ConstraintLayout because the player
 * adds its live overlay to it with ConstraintLayout.LayoutParams.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Reachable only through getRoot, and typed as ConstraintLayout, so
   * ConstraintLayout.LayoutParams for added views need no cast of the root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field is final and non-null after bind, so no lookup can come back missing later.
   */
  @NonNull
  public final MaterialButton btnRetryConnection;

  @NonNull
  public final MaterialButton btnScreenMode;

  @NonNull
  public final MaterialButton btnTracks;

  @NonNull
  public final LinearLayout networkErrorContainer;

  @NonNull
  public final LinearLayout playerContentInfo;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView tvPlayerContentTitle;

  @NonNull
  public final TextView tvPlayerEpisodeInfo;

  /**
   * The parameter order must match the argument order of the call in bind.
   */
  private ActivityPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnRetryConnection, @NonNull MaterialButton btnScreenMode,
      @NonNull MaterialButton btnTracks, @NonNull LinearLayout networkErrorContainer,
      @NonNull LinearLayout playerContentInfo, @NonNull PlayerView playerView,
      @NonNull TextView tvPlayerContentTitle, @NonNull TextView tvPlayerEpisodeInfo) {
    this.rootView = rootView;
    this.btnRetryConnection = btnRetryConnection;
    this.btnScreenMode = btnScreenMode;
    this.btnTracks = btnTracks;
    this.networkErrorContainer = networkErrorContainer;
    this.playerContentInfo = playerContentInfo;
    this.playerView = playerView;
    this.tvPlayerContentTitle = tvPlayerContentTitle;
    this.tvPlayerEpisodeInfo = tvPlayerEpisodeInfo;
  }

  /**
   * The return type is narrower than ViewBinding's View, so callers get the ConstraintLayout
   * without casting; it is the same object on every call.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * A null parent means the root's layout_ width, height and margins are dropped; pass the
   * container through the other overload when they matter.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Giving parent while attachToParent is false still applies the root's layout_ attributes
   * without adding the view.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind runs on the new subtree alone; attaching, when asked for, is
    // done on the next lines.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // When attachToParent is true, parent must be non-null, or addView fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so the failure path can name the missing view.
    int id;
    // The first missing view breaks out of this block to the error path below.
    missingId: {
      // Views are looked up in field order, and the first one missing ends the search. A layout
      // lacking several views reports only the earliest.
      id = R.id.btnRetryConnection;
      MaterialButton btnRetryConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryConnection == null) {
        break missingId;
      }

      id = R.id.btnScreenMode;
      MaterialButton btnScreenMode = ViewBindings.findChildViewById(rootView, id);
      if (btnScreenMode == null) {
        break missingId;
      }

      id = R.id.btnTracks;
      MaterialButton btnTracks = ViewBindings.findChildViewById(rootView, id);
      if (btnTracks == null) {
        break missingId;
      }

      id = R.id.networkErrorContainer;
      LinearLayout networkErrorContainer = ViewBindings.findChildViewById(rootView, id);
      if (networkErrorContainer == null) {
        break missingId;
      }

      id = R.id.playerContentInfo;
      LinearLayout playerContentInfo = ViewBindings.findChildViewById(rootView, id);
      if (playerContentInfo == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.tvPlayerContentTitle;
      TextView tvPlayerContentTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerContentTitle == null) {
        break missingId;
      }

      id = R.id.tvPlayerEpisodeInfo;
      TextView tvPlayerEpisodeInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerEpisodeInfo == null) {
        break missingId;
      }

      // Only the layout's root may be passed in; any other view type fails this cast with
      // ClassCastException before the constructor runs.
      return new ActivityPlayerBinding((ConstraintLayout) rootView, btnRetryConnection,
          btnScreenMode, btnTracks, networkErrorContainer, playerContentInfo, playerView,
          tvPlayerContentTitle, tvPlayerEpisodeInfo);
    }
    // Turns the numeric ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a catch for another exception type lets a mismatched
    // layout through to the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
