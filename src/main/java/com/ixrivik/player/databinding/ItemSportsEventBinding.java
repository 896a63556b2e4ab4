package com.ixrivik.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.ixrivik.player.R;

/**
 * Holds the views of one sports event card. The root is the card itself, so cardSports and the
 * root are the same MaterialCardView.
 */
public final class ItemSportsEventBinding implements ViewBinding {
  /**
   * rootView and cardSports end up as the same object, so either can be used for clicks or styling
   * of the whole card.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Every public field is final and non-null after bind.
   */
  @NonNull
  public final MaterialCardView cardSports;

  @NonNull
  public final ImageView imgSportsAwayBadge;

  @NonNull
  public final ImageView imgSportsHomeBadge;

  @NonNull
  public final TextView tvSportsAwayTeam;

  @NonNull
  public final TextView tvSportsDetail;

  @NonNull
  public final TextView tvSportsHomeTeam;

  @NonNull
  public final TextView tvSportsLeague;

  @NonNull
  public final TextView tvSportsScore;

  @NonNull
  public final TextView tvSportsStatus;

  /**
   * The parameter order must match the argument order of the call in bind.
   */
  private ItemSportsEventBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardSports, @NonNull ImageView imgSportsAwayBadge,
      @NonNull ImageView imgSportsHomeBadge, @NonNull TextView tvSportsAwayTeam,
      @NonNull TextView tvSportsDetail, @NonNull TextView tvSportsHomeTeam,
      @NonNull TextView tvSportsLeague, @NonNull TextView tvSportsScore,
      @NonNull TextView tvSportsStatus) {
    this.rootView = rootView;
    this.cardSports = cardSports;
    this.imgSportsAwayBadge = imgSportsAwayBadge;
    this.imgSportsHomeBadge = imgSportsHomeBadge;
    this.tvSportsAwayTeam = tvSportsAwayTeam;
    this.tvSportsDetail = tvSportsDetail;
    this.tvSportsHomeTeam = tvSportsHomeTeam;
    this.tvSportsLeague = tvSportsLeague;
    this.tvSportsScore = tvSportsScore;
    this.tvSportsStatus = tvSportsStatus;
  }

  /**
   * Returns the card itself, typed as MaterialCardView, so no cast is needed by callers.
   */
  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * A null parent means the card's layout_ width, height and margins are ignored by the inflater;
   * pass the list container through the other overload to keep them.
   */
  @NonNull
  public static ItemSportsEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Giving parent while attachToParent is false still applies the card's layout parameters without
   * adding it.
   */
  @NonNull
  public static ItemSportsEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind runs on the new subtree alone; attaching, when asked for, is
    // done on the next lines.
    View root = inflater.inflate(R.layout.item_sports_event, parent, false);
    // When attachToParent is true, parent must be non-null, or addView fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSportsEventBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so the failure path can name the missing view.
    int id;
    // The first missing view breaks out of this block to the error path below.
    missingId: {
      // The root is itself the view with this ID, so it is cast rather than searched for.
      MaterialCardView cardSports = (MaterialCardView) rootView;

      // The root is cast before any lookup, so a wrong view fails there with ClassCastException
      // before any ID is checked. Lookups then stop at the first miss.
      id = R.id.imgSportsAwayBadge;
      ImageView imgSportsAwayBadge = ViewBindings.findChildViewById(rootView, id);
      if (imgSportsAwayBadge == null) {
        break missingId;
      }

      id = R.id.imgSportsHomeBadge;
      ImageView imgSportsHomeBadge = ViewBindings.findChildViewById(rootView, id);
      if (imgSportsHomeBadge == null) {
        break missingId;
      }

      id = R.id.tvSportsAwayTeam;
      TextView tvSportsAwayTeam = ViewBindings.findChildViewById(rootView, id);
      if (tvSportsAwayTeam == null) {
        break missingId;
      }

      id = R.id.tvSportsDetail;
      TextView tvSportsDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvSportsDetail == null) {
        break missingId;
      }

      id = R.id.tvSportsHomeTeam;
      TextView tvSportsHomeTeam = ViewBindings.findChildViewById(rootView, id);
      if (tvSportsHomeTeam == null) {
        break missingId;
      }

      id = R.id.tvSportsLeague;
      TextView tvSportsLeague = ViewBindings.findChildViewById(rootView, id);
      if (tvSportsLeague == null) {
        break missingId;
      }

      id = R.id.tvSportsScore;
      TextView tvSportsScore = ViewBindings.findChildViewById(rootView, id);
      if (tvSportsScore == null) {
        break missingId;
      }

      id = R.id.tvSportsStatus;
      TextView tvSportsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSportsStatus == null) {
        break missingId;
      }

      // This cast repeats the one on cardSports for the same object, so it cannot fail here.
      return new ItemSportsEventBinding((MaterialCardView) rootView, cardSports, imgSportsAwayBadge,
          imgSportsHomeBadge, tvSportsAwayTeam, tvSportsDetail, tvSportsHomeTeam, tvSportsLeague,
          tvSportsScore, tvSportsStatus);
    }
    // Turns the numeric ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as NullPointerException; a catch written for another exception type will miss a
    // card layout that lacks one of these views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
