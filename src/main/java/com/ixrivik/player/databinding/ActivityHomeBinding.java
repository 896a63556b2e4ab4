/*
 * Binds the home layout's view tree to typed fields: a ConstraintLayout root, a column of
 * MaterialButtons, hero image and text views, two RecyclerViews, and loading and info widgets.
 * inflate creates the tree and hands its root to bind. bind looks up each required child by id in
 * a fixed order and stops at the first one that is missing. It then throws a NullPointerException
 * naming that id. Two views are optional and may stay null. Callers use getRoot for the content
 * view and the public fields for everything else.
 */
package com.ixrivik.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ixrivik.player.R;

public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Holds the same object as homeRoot, because bind casts the root once for each role.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCatalog;

  @NonNull
  public final MaterialButton btnFavorites;

  @NonNull
  public final MaterialButton btnHome;

  @NonNull
  public final MaterialButton btnLive;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnMovies;

  @NonNull
  public final MaterialButton btnRecent;

  @NonNull
  public final MaterialButton btnSearch;

  @NonNull
  public final MaterialButton btnSeries;

  @NonNull
  public final MaterialButton btnSettings;

  @NonNull
  public final LinearLayout heroContent;

  @NonNull
  public final View heroDarkOverlay;

  @NonNull
  public final View homeContentDivider;

  @NonNull
  public final FrameLayout homeLoadingContainer;

  @NonNull
  public final ProgressBar homeProgressBar;

  /**
   * Not found by id: bind assigns the cast root itself, so this is the instance getRoot returns.
   */
  @NonNull
  public final ConstraintLayout homeRoot;

  @NonNull
  public final LinearLayout homeStartContainer;

  @NonNull
  public final ImageView imgHeroBackground;

  @NonNull
  public final ImageView ivHomeLogo;

  @NonNull
  public final ConstraintLayout mainContent;

  /**
   * Null when the inflated layout has no view with this id; bind does not fail on it, so check for
   * null before each use.
   */
  @Nullable
  public final View mobileHomeMarker;

  @NonNull
  public final RecyclerView rvHomeRows;

  @NonNull
  public final RecyclerView rvSportsHome;

  @NonNull
  public final LinearLayout sideMenu;

  @NonNull
  public final LinearLayout sportsHomeContainer;

  @NonNull
  public final LinearLayout topInfo;

  @NonNull
  public final TextView tvClock;

  @NonNull
  public final TextView tvExpiration;

  @NonNull
  public final TextView tvHeroDescription;

  @NonNull
  public final TextView tvHeroLabel;

  @NonNull
  public final TextView tvHeroMetadata;

  @NonNull
  public final TextView tvHeroTitle;

  @NonNull
  public final TextView tvHomeLoading;

  @NonNull
  public final TextView tvHomeUsername;

  /**
   * May be null for the same reason as mobileHomeMarker, so callers must check it before setting
   * text.
   */
  @Nullable
  public final TextView tvSportsHomeTitle;

  /**
   * Private, so instances come only from bind, after every argument marked non-null has been
   * found.
   */
  private ActivityHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCatalog, @NonNull MaterialButton btnFavorites,
      @NonNull MaterialButton btnHome, @NonNull MaterialButton btnLive,
      @NonNull MaterialButton btnLogout, @NonNull MaterialButton btnMovies,
      @NonNull MaterialButton btnRecent, @NonNull MaterialButton btnSearch,
      @NonNull MaterialButton btnSeries, @NonNull MaterialButton btnSettings,
      @NonNull LinearLayout heroContent, @NonNull View heroDarkOverlay,
      @NonNull View homeContentDivider, @NonNull FrameLayout homeLoadingContainer,
      @NonNull ProgressBar homeProgressBar, @NonNull ConstraintLayout homeRoot,
      @NonNull LinearLayout homeStartContainer, @NonNull ImageView imgHeroBackground,
      @NonNull ImageView ivHomeLogo, @NonNull ConstraintLayout mainContent,
      @Nullable View mobileHomeMarker, @NonNull RecyclerView rvHomeRows,
      @NonNull RecyclerView rvSportsHome, @NonNull LinearLayout sideMenu,
      @NonNull LinearLayout sportsHomeContainer, @NonNull LinearLayout topInfo,
      @NonNull TextView tvClock, @NonNull TextView tvExpiration, @NonNull TextView tvHeroDescription,
      @NonNull TextView tvHeroLabel, @NonNull TextView tvHeroMetadata,
      @NonNull TextView tvHeroTitle, @NonNull TextView tvHomeLoading,
      @NonNull TextView tvHomeUsername, @Nullable TextView tvSportsHomeTitle) {
    // Assignments only store references; no view property is changed, so binding has no visible
    // effect on the UI.
    this.rootView = rootView;
    this.btnCatalog = btnCatalog;
    this.btnFavorites = btnFavorites;
    this.btnHome = btnHome;
    this.btnLive = btnLive;
    this.btnLogout = btnLogout;
    this.btnMovies = btnMovies;
    this.btnRecent = btnRecent;
    this.btnSearch = btnSearch;
    this.btnSeries = btnSeries;
    this.btnSettings = btnSettings;
    this.heroContent = heroContent;
    this.heroDarkOverlay = heroDarkOverlay;
    this.homeContentDivider = homeContentDivider;
    this.homeLoadingContainer = homeLoadingContainer;
    this.homeProgressBar = homeProgressBar;
    this.homeRoot = homeRoot;
    this.homeStartContainer = homeStartContainer;
    this.imgHeroBackground = imgHeroBackground;
    this.ivHomeLogo = ivHomeLogo;
    this.mainContent = mainContent;
    this.mobileHomeMarker = mobileHomeMarker;
    this.rvHomeRows = rvHomeRows;
    this.rvSportsHome = rvSportsHome;
    this.sideMenu = sideMenu;
    this.sportsHomeContainer = sportsHomeContainer;
    this.topInfo = topInfo;
    this.tvClock = tvClock;
    this.tvExpiration = tvExpiration;
    this.tvHeroDescription = tvHeroDescription;
    this.tvHeroLabel = tvHeroLabel;
    this.tvHeroMetadata = tvHeroMetadata;
    this.tvHeroTitle = tvHeroTitle;
    this.tvHomeLoading = tvHomeLoading;
    this.tvHomeUsername = tvHomeUsername;
    this.tvSportsHomeTitle = tvSportsHomeTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the outermost inflated view, suitable for setContentView or for adding to a
    // container.
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached tree: no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the inflated root rather than the parent;
    // attaching, when requested, is done by hand below.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so a missing view still throws even though the tree may
    // already sit in the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so the error after the block names exactly the view
    // that failed.
    int id;
    // Any break leaves this block before the return and lands on the throw. Because lookups run in
    // sequence, a missing btnCatalog means none of the later lookups happen.
    missingId: {
      id = R.id.btnCatalog;
      MaterialButton btnCatalog = ViewBindings.findChildViewById(rootView, id);
      if (btnCatalog == null) {
        break missingId;
      }

      id = R.id.btnFavorites;
      MaterialButton btnFavorites = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorites == null) {
        break missingId;
      }

      id = R.id.btnHome;
      MaterialButton btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
        break missingId;
      }

      id = R.id.btnLive;
      MaterialButton btnLive = ViewBindings.findChildViewById(rootView, id);
      if (btnLive == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnMovies;
      MaterialButton btnMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnMovies == null) {
        break missingId;
      }

      id = R.id.btnRecent;
      MaterialButton btnRecent = ViewBindings.findChildViewById(rootView, id);
      if (btnRecent == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      MaterialButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSeries;
      MaterialButton btnSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnSeries == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      MaterialButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.heroContent;
      LinearLayout heroContent = ViewBindings.findChildViewById(rootView, id);
      if (heroContent == null) {
        break missingId;
      }

      // Declared as plain View, so any view class carrying this id satisfies the lookup; only
      // absence fails.
      id = R.id.heroDarkOverlay;
      View heroDarkOverlay = ViewBindings.findChildViewById(rootView, id);
      if (heroDarkOverlay == null) {
        break missingId;
      }

      // Also typed as plain View, so only the presence of the id is checked here, not the view's
      // class.
      id = R.id.homeContentDivider;
      View homeContentDivider = ViewBindings.findChildViewById(rootView, id);
      if (homeContentDivider == null) {
        break missingId;
      }

      id = R.id.homeLoadingContainer;
      FrameLayout homeLoadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeLoadingContainer == null) {
        break missingId;
      }

      id = R.id.homeProgressBar;
      ProgressBar homeProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (homeProgressBar == null) {
        break missingId;
      }

      // The root is cast, not searched for; if it is not a ConstraintLayout, a ClassCastException
      // is thrown at once instead of the missing-view error.
      ConstraintLayout homeRoot = (ConstraintLayout) rootView;

      id = R.id.homeStartContainer;
      LinearLayout homeStartContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeStartContainer == null) {
        break missingId;
      }

      id = R.id.imgHeroBackground;
      ImageView imgHeroBackground = ViewBindings.findChildViewById(rootView, id);
      if (imgHeroBackground == null) {
        break missingId;
      }

      id = R.id.ivHomeLogo;
      ImageView ivHomeLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeLogo == null) {
        break missingId;
      }

      // Found among the root's descendants by id, so it is a nested ConstraintLayout and a
      // separate object from homeRoot.
      id = R.id.mainContent;
      ConstraintLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      // Optional view; may be null
      View mobileHomeMarker = ViewBindings.findChildViewById(rootView, R.id.mobileHomeMarker);

      // The optional lookup just above leaves id unchanged, so an error message can never name
      // mobileHomeMarker.
      id = R.id.rvHomeRows;
      RecyclerView rvHomeRows = ViewBindings.findChildViewById(rootView, id);
      if (rvHomeRows == null) {
        break missingId;
      }

      id = R.id.rvSportsHome;
      RecyclerView rvSportsHome = ViewBindings.findChildViewById(rootView, id);
      if (rvSportsHome == null) {
        break missingId;
      }

      id = R.id.sideMenu;
      LinearLayout sideMenu = ViewBindings.findChildViewById(rootView, id);
      if (sideMenu == null) {
        break missingId;
      }

      id = R.id.sportsHomeContainer;
      LinearLayout sportsHomeContainer = ViewBindings.findChildViewById(rootView, id);
      if (sportsHomeContainer == null) {
        break missingId;
      }

      id = R.id.topInfo;
      LinearLayout topInfo = ViewBindings.findChildViewById(rootView, id);
      if (topInfo == null) {
        break missingId;
      }

      id = R.id.tvClock;
      TextView tvClock = ViewBindings.findChildViewById(rootView, id);
      if (tvClock == null) {
        break missingId;
      }

      id = R.id.tvExpiration;
      TextView tvExpiration = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiration == null) {
        break missingId;
      }

      id = R.id.tvHeroDescription;
      TextView tvHeroDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroDescription == null) {
        break missingId;
      }

      id = R.id.tvHeroLabel;
      TextView tvHeroLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroLabel == null) {
        break missingId;
      }

      id = R.id.tvHeroMetadata;
      TextView tvHeroMetadata = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroMetadata == null) {
        break missingId;
      }

      id = R.id.tvHeroTitle;
      TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTitle == null) {
        break missingId;
      }

      id = R.id.tvHomeLoading;
      TextView tvHomeLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeLoading == null) {
        break missingId;
      }

      // This is the last required lookup; after it, only the optional title remains and nothing
      // else can break out of the block.
      id = R.id.tvHomeUsername;
      TextView tvHomeUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeUsername == null) {
        break missingId;
      }

      // Optional view; may be null
      TextView tvSportsHomeTitle = ViewBindings.findChildViewById(rootView, R.id.tvSportsHomeTitle);

      // Argument order must match the constructor exactly. The root appears twice, as rootView and
      // as homeRoot, and the two optional views may be passed as null.
      return new ActivityHomeBinding((ConstraintLayout) rootView, btnCatalog, btnFavorites, btnHome,
          btnLive, btnLogout, btnMovies, btnRecent, btnSearch, btnSeries, btnSettings, heroContent,
          heroDarkOverlay, homeContentDivider, homeLoadingContainer, homeProgressBar, homeRoot,
          homeStartContainer, imgHeroBackground, ivHomeLogo, mainContent, mobileHomeMarker,
          rvHomeRows, rvSportsHome, sideMenu, sportsHomeContainer, topInfo, tvClock, tvExpiration,
          tvHeroDescription, tvHeroLabel, tvHeroMetadata, tvHeroTitle, tvHomeLoading, tvHomeUsername,
          tvSportsHomeTitle);
    }
    // getResourceName gives the full resource name. For example, a missing tvClock produces
    // "Missing required view with ID: <package>:id/tvClock".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null means a caller never receives a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
