/*
 * Wraps an inflated dialog_series_details tree and keeps its ten child views as fields, so callers
 * read them without repeated lookups. Either inflate builds the tree and hands it to bind, or a
 * caller passes an existing root to bind directly. bind looks up each child once and throws if any
 * is absent, so a constructed binding never holds a null field. The root must be a LinearLayout,
 * because bind casts it.
 */
package com.ixrivik.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrivik.player.R;

/**
 * Holds the views of the dialog_series_details layout: the series header, the season buttons' row,
 * the episode list and the loading and message views.
 */
public final class DialogSeriesDetailsBinding implements ViewBinding {
  /**
   * The top view of the tree, returned by getRoot. It is the root itself rather than a searched
   * child, so bind makes no ID lookup for it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout episodesContainer;

  @NonNull
  public final ScrollView episodesScroll;

  @NonNull
  public final LinearLayout seasonsContainer;

  @NonNull
  public final HorizontalScrollView seasonsScroll;

  @NonNull
  public final ProgressBar seriesLoading;

  @NonNull
  public final TextView tvEpisodesTitle;

  @NonNull
  public final TextView tvSeriesDescription;

  @NonNull
  public final TextView tvSeriesMessage;

  @NonNull
  public final TextView tvSeriesMetadata;

  @NonNull
  public final TextView tvSeriesTitle;

  /**
   * The parameter order must match the argument order of the call in bind.
   */
  private DialogSeriesDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout episodesContainer, @NonNull ScrollView episodesScroll,
      @NonNull LinearLayout seasonsContainer, @NonNull HorizontalScrollView seasonsScroll,
      @NonNull ProgressBar seriesLoading, @NonNull TextView tvEpisodesTitle,
      @NonNull TextView tvSeriesDescription, @NonNull TextView tvSeriesMessage,
      @NonNull TextView tvSeriesMetadata, @NonNull TextView tvSeriesTitle) {
    this.rootView = rootView;
    this.episodesContainer = episodesContainer;
    this.episodesScroll = episodesScroll;
    this.seasonsContainer = seasonsContainer;
    this.seasonsScroll = seasonsScroll;
    this.seriesLoading = seriesLoading;
    this.tvEpisodesTitle = tvEpisodesTitle;
    this.tvSeriesDescription = tvSeriesDescription;
    this.tvSeriesMessage = tvSeriesMessage;
    this.tvSeriesMetadata = tvSeriesMetadata;
    this.tvSeriesTitle = tvSeriesTitle;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use it as one without a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to build LayoutParams from, so the layout root's own
   * layout_ attributes are not applied until the view is added somewhere.
   */
  @NonNull
  public static DialogSeriesDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent with attachToParent false still lets the inflater build LayoutParams for the
   * root from that parent. attachToParent true needs a non-null parent, because addView is called
   * on it.
   */
  @NonNull
  public static DialogSeriesDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind runs on the new subtree alone; attaching, when asked for, is
    // done on the next lines.
    View root = inflater.inflate(R.layout.dialog_series_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findChildViewById searches below the given root, so any root that contains the ten IDs among
   * its descendants will bind. The root's own type is checked only by the cast at the end.
   */
  @NonNull
  public static DialogSeriesDetailsBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so the failure path can name the missing view.
    int id;
    // The first missing view breaks out of this block to the error path below.
    missingId: {
      // Lookups run in the constructor's field order, and the first failure decides which ID the
      // exception names. For example, if both episodesScroll and tvSeriesTitle are missing, the
      // message names episodesScroll.
      id = R.id.episodesContainer;
      LinearLayout episodesContainer = ViewBindings.findChildViewById(rootView, id);
      if (episodesContainer == null) {
        break missingId;
      }

      id = R.id.episodesScroll;
      ScrollView episodesScroll = ViewBindings.findChildViewById(rootView, id);
      if (episodesScroll == null) {
        break missingId;
      }

      id = R.id.seasonsContainer;
      LinearLayout seasonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (seasonsContainer == null) {
        break missingId;
      }

      id = R.id.seasonsScroll;
      HorizontalScrollView seasonsScroll = ViewBindings.findChildViewById(rootView, id);
      if (seasonsScroll == null) {
        break missingId;
      }

      id = R.id.seriesLoading;
      ProgressBar seriesLoading = ViewBindings.findChildViewById(rootView, id);
      if (seriesLoading == null) {
        break missingId;
      }

      id = R.id.tvEpisodesTitle;
      TextView tvEpisodesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodesTitle == null) {
        break missingId;
      }

      id = R.id.tvSeriesDescription;
      TextView tvSeriesDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesDescription == null) {
        break missingId;
      }

      id = R.id.tvSeriesMessage;
      TextView tvSeriesMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesMessage == null) {
        break missingId;
      }

      id = R.id.tvSeriesMetadata;
      TextView tvSeriesMetadata = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesMetadata == null) {
        break missingId;
      }

      id = R.id.tvSeriesTitle;
      TextView tvSeriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesTitle == null) {
        break missingId;
      }

      // The cast comes after every lookup, so a root of the wrong type that has all ten IDs throws
      // ClassCastException here rather than the missing-view error.
      return new DialogSeriesDetailsBinding((LinearLayout) rootView, episodesContainer,
          episodesScroll, seasonsContainer, seasonsScroll, seriesLoading, tvEpisodesTitle,
          tvSeriesDescription, tvSeriesMessage, tvSeriesMetadata, tvSeriesTitle);
    }
    // Turns the numeric ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName returns the package:type/entry form, so the message ends in something like
    // :id/episodesScroll rather than a bare number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
