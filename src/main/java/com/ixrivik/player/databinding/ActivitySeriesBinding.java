/*
 * Gives typed access to the views of the activity_series layout, so callers do not look them up
 * one by one. Both inflate overloads inflate the layout and pass its root to bind, and a caller
 * that already holds an inflated root can call bind directly. bind searches for each required
 * child by ID in a fixed order and throws a NullPointerException naming the first ID it cannot
 * find. Only when every search succeeds does it call the private constructor, which stores the
 * views in final fields. After that the binding keeps no other state, and getRoot returns the same
 * ConstraintLayout that seriesRoot also holds.
 */
package com.ixrivik.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivik.player.R;

/**
 * Every field is final and set once by the constructor, and bind is the only path to the
 * constructor, so each field refers to a view that was actually found.
 */
public final class ActivitySeriesBinding implements ViewBinding {
  /**
   * Root of the inflated layout, which getRoot returns; bind passes the same object here and as
   * seriesRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivSeriesLogo;

  /**
   * rvSeriesCategories and rvSeriesRows are separate RecyclerViews, and the binding sets no
   * adapter or layout manager on either of them.
   */
  @NonNull
  public final RecyclerView rvSeriesCategories;

  @NonNull
  public final RecyclerView rvSeriesRows;

  @NonNull
  public final LinearLayout seriesCatalogPanel;

  @NonNull
  public final View seriesContentDivider;

  @NonNull
  public final ConstraintLayout seriesContentPanel;

  @NonNull
  public final LinearLayout seriesInfoPanel;

  /**
   * Filled by casting the root itself rather than by an ID lookup, so it is the same object as
   * rootView.
   */
  @NonNull
  public final ConstraintLayout seriesRoot;

  @NonNull
  public final LinearLayout seriesTopInfo;

  @NonNull
  public final TextView tvSelectedSeriesDescription;

  @NonNull
  public final TextView tvSelectedSeriesTitle;

  @NonNull
  public final TextView tvSeriesCatalogTitle;

  @NonNull
  public final TextView tvSeriesClock;

  @NonNull
  public final TextView tvSeriesExpiration;

  @NonNull
  public final TextView tvSeriesUsername;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private ActivitySeriesBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivSeriesLogo,
      @NonNull RecyclerView rvSeriesCategories, @NonNull RecyclerView rvSeriesRows,
      @NonNull LinearLayout seriesCatalogPanel, @NonNull View seriesContentDivider,
      @NonNull ConstraintLayout seriesContentPanel, @NonNull LinearLayout seriesInfoPanel,
      @NonNull ConstraintLayout seriesRoot, @NonNull LinearLayout seriesTopInfo,
      @NonNull TextView tvSelectedSeriesDescription, @NonNull TextView tvSelectedSeriesTitle,
      @NonNull TextView tvSeriesCatalogTitle, @NonNull TextView tvSeriesClock,
      @NonNull TextView tvSeriesExpiration, @NonNull TextView tvSeriesUsername) {
    this.rootView = rootView;
    this.ivSeriesLogo = ivSeriesLogo;
    this.rvSeriesCategories = rvSeriesCategories;
    this.rvSeriesRows = rvSeriesRows;
    this.seriesCatalogPanel = seriesCatalogPanel;
    this.seriesContentDivider = seriesContentDivider;
    this.seriesContentPanel = seriesContentPanel;
    this.seriesInfoPanel = seriesInfoPanel;
    this.seriesRoot = seriesRoot;
    this.seriesTopInfo = seriesTopInfo;
    this.tvSelectedSeriesDescription = tvSelectedSeriesDescription;
    this.tvSelectedSeriesTitle = tvSelectedSeriesTitle;
    this.tvSeriesCatalogTitle = tvSeriesCatalogTitle;
    this.tvSeriesClock = tvSeriesClock;
    this.tvSeriesExpiration = tvSeriesExpiration;
    this.tvSeriesUsername = tvSeriesUsername;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attachment; with no parent, the
   * inflater does not apply the layout params declared on the layout root.
   */
  @NonNull
  public static ActivitySeriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches by hand afterward, so the inflater returns the layout root
    // that bind needs. Passing parent still lets the inflater build layout params that suit it.
    View root = inflater.inflate(R.layout.activity_series, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID in id before it searches, so a break out of this labeled block
    // leaves id holding the first missing ID. The success path returns from inside the block and
    // never reaches the lines after it.
    missingId: {
      id = R.id.ivSeriesLogo;
      ImageView ivSeriesLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivSeriesLogo == null) {
        break missingId;
      }

      id = R.id.rvSeriesCategories;
      RecyclerView rvSeriesCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvSeriesCategories == null) {
        break missingId;
      }

      id = R.id.rvSeriesRows;
      RecyclerView rvSeriesRows = ViewBindings.findChildViewById(rootView, id);
      if (rvSeriesRows == null) {
        break missingId;
      }

      id = R.id.seriesCatalogPanel;
      LinearLayout seriesCatalogPanel = ViewBindings.findChildViewById(rootView, id);
      if (seriesCatalogPanel == null) {
        break missingId;
      }

      id = R.id.seriesContentDivider;
      View seriesContentDivider = ViewBindings.findChildViewById(rootView, id);
      if (seriesContentDivider == null) {
        break missingId;
      }

      id = R.id.seriesContentPanel;
      ConstraintLayout seriesContentPanel = ViewBindings.findChildViewById(rootView, id);
      if (seriesContentPanel == null) {
        break missingId;
      }

      id = R.id.seriesInfoPanel;
      LinearLayout seriesInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (seriesInfoPanel == null) {
        break missingId;
      }

      // The root is cast instead of searched for, because findChildViewById looks only among
      // descendants. This cast runs before the seriesTopInfo lookup, so a root that is not a
      // ConstraintLayout raises ClassCastException even when later views are also absent.
      ConstraintLayout seriesRoot = (ConstraintLayout) rootView;

      id = R.id.seriesTopInfo;
      LinearLayout seriesTopInfo = ViewBindings.findChildViewById(rootView, id);
      if (seriesTopInfo == null) {
        break missingId;
      }

      id = R.id.tvSelectedSeriesDescription;
      TextView tvSelectedSeriesDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedSeriesDescription == null) {
        break missingId;
      }

      id = R.id.tvSelectedSeriesTitle;
      TextView tvSelectedSeriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedSeriesTitle == null) {
        break missingId;
      }

      id = R.id.tvSeriesCatalogTitle;
      TextView tvSeriesCatalogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesCatalogTitle == null) {
        break missingId;
      }

      id = R.id.tvSeriesClock;
      TextView tvSeriesClock = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesClock == null) {
        break missingId;
      }

      id = R.id.tvSeriesExpiration;
      TextView tvSeriesExpiration = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesExpiration == null) {
        break missingId;
      }

      id = R.id.tvSeriesUsername;
      TextView tvSeriesUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesUsername == null) {
        break missingId;
      }

      // Reached only when every lookup found a view; the root is cast again here for rootView,
      // giving the same object as seriesRoot.
      return new ActivitySeriesBinding((ConstraintLayout) rootView, ivSeriesLogo,
          rvSeriesCategories, rvSeriesRows, seriesCatalogPanel, seriesContentDivider,
          seriesContentPanel, seriesInfoPanel, seriesRoot, seriesTopInfo,
          tvSelectedSeriesDescription, tvSelectedSeriesTitle, tvSeriesCatalogTitle, tvSeriesClock,
          tvSeriesExpiration, tvSeriesUsername);
    }
    // Turns the numeric ID into its full resource name for the message. For example, if
    // tvSeriesClock is absent while every earlier view exists, the message ends with the
    // package-qualified name ending in ":id/tvSeriesClock".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
