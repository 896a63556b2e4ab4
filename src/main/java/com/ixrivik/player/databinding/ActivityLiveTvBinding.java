/*
 * Binds the live TV layout's view tree to typed fields: a ConstraintLayout root, category and
 * channel panels with their RecyclerViews, an EPG list, a media3 PlayerView preview with its host
 * frames, and several TextViews. inflate creates the tree and passes its root to bind. bind looks
 * up every child by id in a fixed sequence and throws a NullPointerException naming the first id
 * it cannot find. Every field here is required, so a successful bind leaves no field null.
 */
package com.ixrivik.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivik.player.R;

public final class ActivityLiveTvBinding implements ViewBinding {
  /**
   * Holds the same object as liveTvRoot, since bind uses the cast root for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout categoryPanel;

  @NonNull
  public final LinearLayout channelsPanel;

  @NonNull
  public final ImageView ivLiveLogo;

  @NonNull
  public final ImageView ivPreviewPlaceholder;

  /**
   * Assigned from the root itself rather than a lookup, so it equals getRoot.
   */
  @NonNull
  public final ConstraintLayout liveTvRoot;

  /**
   * A media3 PlayerView; the binding only stores the reference and attaches no player to it.
   */
  @NonNull
  public final PlayerView playerPreview;

  @NonNull
  public final FrameLayout playerPreviewHost;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final LinearLayout rightPanel;

  @NonNull
  public final RecyclerView rvEpg;

  @NonNull
  public final RecyclerView rvLiveCategories;

  @NonNull
  public final RecyclerView rvLiveChannels;

  @NonNull
  public final TextView tvCategoriesTitle;

  @NonNull
  public final TextView tvChannelsTitle;

  @NonNull
  public final TextView tvEpgTitle;

  @NonNull
  public final TextView tvEpgUnavailable;

  @NonNull
  public final TextView tvPreviewCategory;

  @NonNull
  public final TextView tvPreviewChannelName;

  @NonNull
  public final TextView tvPreviewMessage;

  @NonNull
  public final TextView tvSelectedCategory;

  /**
   * Private, so instances come only from bind once every child has been found.
   */
  private ActivityLiveTvBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout categoryPanel, @NonNull LinearLayout channelsPanel,
      @NonNull ImageView ivLiveLogo, @NonNull ImageView ivPreviewPlaceholder,
      @NonNull ConstraintLayout liveTvRoot, @NonNull PlayerView playerPreview,
      @NonNull FrameLayout playerPreviewHost, @NonNull FrameLayout previewContainer,
      @NonNull LinearLayout rightPanel, @NonNull RecyclerView rvEpg,
      @NonNull RecyclerView rvLiveCategories, @NonNull RecyclerView rvLiveChannels,
      @NonNull TextView tvCategoriesTitle, @NonNull TextView tvChannelsTitle,
      @NonNull TextView tvEpgTitle, @NonNull TextView tvEpgUnavailable,
      @NonNull TextView tvPreviewCategory, @NonNull TextView tvPreviewChannelName,
      @NonNull TextView tvPreviewMessage, @NonNull TextView tvSelectedCategory) {
    this.rootView = rootView;
    this.categoryPanel = categoryPanel;
    this.channelsPanel = channelsPanel;
    this.ivLiveLogo = ivLiveLogo;
    this.ivPreviewPlaceholder = ivPreviewPlaceholder;
    this.liveTvRoot = liveTvRoot;
    this.playerPreview = playerPreview;
    this.playerPreviewHost = playerPreviewHost;
    this.previewContainer = previewContainer;
    this.rightPanel = rightPanel;
    this.rvEpg = rvEpg;
    this.rvLiveCategories = rvLiveCategories;
    this.rvLiveChannels = rvLiveChannels;
    this.tvCategoriesTitle = tvCategoriesTitle;
    this.tvChannelsTitle = tvChannelsTitle;
    this.tvEpgTitle = tvEpgTitle;
    this.tvEpgUnavailable = tvEpgUnavailable;
    this.tvPreviewCategory = tvPreviewCategory;
    this.tvPreviewChannelName = tvPreviewChannelName;
    this.tvPreviewMessage = tvPreviewMessage;
    this.tvSelectedCategory = tvSelectedCategory;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the outermost view, for setContentView or for adding to a container.
    return rootView;
  }

  @NonNull
  public static ActivityLiveTvBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attachment give a detached tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns this layout's root rather than the parent; the
    // optional attach happens by hand below.
    View root = inflater.inflate(R.layout.activity_live_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so a missing child still throws with the tree already inside
    // the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityLiveTvBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so the throw after the block names the view that
    // failed.
    int id;
    // Any break skips the return and falls through to the throw. For example, if rvEpg is absent,
    // the lookups from rvLiveCategories onward never run.
    missingId: {
      id = R.id.categoryPanel;
      LinearLayout categoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (categoryPanel == null) {
        break missingId;
      }

      id = R.id.channelsPanel;
      LinearLayout channelsPanel = ViewBindings.findChildViewById(rootView, id);
      if (channelsPanel == null) {
        break missingId;
      }

      id = R.id.ivLiveLogo;
      ImageView ivLiveLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLiveLogo == null) {
        break missingId;
      }

      id = R.id.ivPreviewPlaceholder;
      ImageView ivPreviewPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (ivPreviewPlaceholder == null) {
        break missingId;
      }

      // The root is cast rather than searched for; a non-ConstraintLayout root throws
      // ClassCastException here before any later lookup.
      ConstraintLayout liveTvRoot = (ConstraintLayout) rootView;

      // The generic lookup is cast to PlayerView, so a view with this id of another class would
      // fail with a ClassCastException, not a break.
      id = R.id.playerPreview;
      PlayerView playerPreview = ViewBindings.findChildViewById(rootView, id);
      if (playerPreview == null) {
        break missingId;
      }

      id = R.id.playerPreviewHost;
      FrameLayout playerPreviewHost = ViewBindings.findChildViewById(rootView, id);
      if (playerPreviewHost == null) {
        break missingId;
      }

      // previewContainer and playerPreviewHost are both FrameLayouts, each looked up separately by
      // its own id.
      id = R.id.previewContainer;
      FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.rightPanel;
      LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
      if (rightPanel == null) {
        break missingId;
      }

      id = R.id.rvEpg;
      RecyclerView rvEpg = ViewBindings.findChildViewById(rootView, id);
      if (rvEpg == null) {
        break missingId;
      }

      id = R.id.rvLiveCategories;
      RecyclerView rvLiveCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvLiveCategories == null) {
        break missingId;
      }

      id = R.id.rvLiveChannels;
      RecyclerView rvLiveChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvLiveChannels == null) {
        break missingId;
      }

      id = R.id.tvCategoriesTitle;
      TextView tvCategoriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoriesTitle == null) {
        break missingId;
      }

      id = R.id.tvChannelsTitle;
      TextView tvChannelsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelsTitle == null) {
        break missingId;
      }

      id = R.id.tvEpgTitle;
      TextView tvEpgTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgTitle == null) {
        break missingId;
      }

      id = R.id.tvEpgUnavailable;
      TextView tvEpgUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgUnavailable == null) {
        break missingId;
      }

      id = R.id.tvPreviewCategory;
      TextView tvPreviewCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewCategory == null) {
        break missingId;
      }

      id = R.id.tvPreviewChannelName;
      TextView tvPreviewChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewChannelName == null) {
        break missingId;
      }

      id = R.id.tvPreviewMessage;
      TextView tvPreviewMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewMessage == null) {
        break missingId;
      }

      // This is the last lookup; once it succeeds, every field has a non-null value.
      id = R.id.tvSelectedCategory;
      TextView tvSelectedCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCategory == null) {
        break missingId;
      }

      // Argument order must follow the constructor. The root is passed twice, as rootView and as
      // liveTvRoot.
      return new ActivityLiveTvBinding((ConstraintLayout) rootView, categoryPanel, channelsPanel,
          ivLiveLogo, ivPreviewPlaceholder, liveTvRoot, playerPreview, playerPreviewHost,
          previewContainer, rightPanel, rvEpg, rvLiveCategories, rvLiveChannels, tvCategoriesTitle,
          tvChannelsTitle, tvEpgTitle, tvEpgUnavailable, tvPreviewCategory, tvPreviewChannelName,
          tvPreviewMessage, tvSelectedCategory);
    }
    // getResourceName returns the full name. For example, a missing rvEpg produces "Missing
    // required view with ID: <package>:id/rvEpg".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers never receive a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
