/*
 * Gives typed access to the views of the activity_settings layout: scroll and linear panels, one
 * frame container, material buttons and text views. Both inflate overloads inflate the layout and
 * hand its root to bind, and a caller holding an inflated root can call bind directly. bind
 * searches for each required child by ID in one fixed order and throws a NullPointerException
 * naming the first ID it cannot find. Only when all are present does it cast the root to
 * ConstraintLayout and pass everything to the private constructor. The binding keeps no state
 * beyond these references, and getRoot returns the root.
 */
package com.ixrivik.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ixrivik.player.R;

/**
 * The root here has no public field of its own and can be reached only through getRoot, unlike the
 * series binding where seriesRoot also exposes it.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to ConstraintLayout. It is never searched for by ID, so the
   * layout root needs no ID for bind to succeed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * accountPanel, catalogPanel and diagnosticsPanel are declared ScrollView, while playerPanel is
   * a LinearLayout. Each field's declared type must match the view class in the layout; otherwise
   * the assignment in bind fails with ClassCastException instead of the usual missing-view
   * message.
   */
  @NonNull
  public final ScrollView accountPanel;

  /**
   * Every button field is a MaterialButton. The binding sets no listener on any of them, so any
   * click handling has to be attached by whoever holds the binding.
   */
  @NonNull
  public final MaterialButton btnAccount;

  @NonNull
  public final MaterialButton btnAppearance;

  @NonNull
  public final MaterialButton btnCatalog;

  @NonNull
  public final MaterialButton btnCatalogRefresh;

  @NonNull
  public final MaterialButton btnDiagnostics;

  @NonNull
  public final MaterialButton btnInformation;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnPlayer;

  @NonNull
  public final MaterialButton btnResetData;

  @NonNull
  public final MaterialButton btnResetProgress;

  @NonNull
  public final MaterialButton btnRunDiagnostics;

  @NonNull
  public final ScrollView catalogPanel;

  @NonNull
  public final ScrollView diagnosticsPanel;

  @NonNull
  public final LinearLayout playerPanel;

  /**
   * The only FrameLayout in the binding. It and settingsMenuContainer are looked up independently
   * of their children, so finding a container says nothing about its contents; each child has its
   * own lookup and check in bind.
   */
  @NonNull
  public final FrameLayout settingsContentContainer;

  @NonNull
  public final LinearLayout settingsMenuContainer;

  @NonNull
  public final LinearLayout settingsWelcomePanel;

  /**
   * The text view fields are handed over exactly as found. The binding writes no text to any of
   * them, so what they show at first comes from the layout alone.
   */
  @NonNull
  public final TextView tvAccountExpiration;

  @NonNull
  public final TextView tvAccountRemaining;

  @NonNull
  public final TextView tvAccountStatus;

  @NonNull
  public final TextView tvAccountUser;

  @NonNull
  public final TextView tvCatalogDatabaseSize;

  @NonNull
  public final TextView tvCatalogLastUpdate;

  @NonNull
  public final TextView tvCatalogLiveCount;

  @NonNull
  public final TextView tvCatalogMovieCount;

  @NonNull
  public final TextView tvCatalogSeriesCount;

  @NonNull
  public final TextView tvCatalogStatus;

  @NonNull
  public final TextView tvCatalogTotalCount;

  @NonNull
  public final TextView tvDiagnosticsAndroid;

  @NonNull
  public final TextView tvDiagnosticsAppVersion;

  @NonNull
  public final TextView tvDiagnosticsCatalog;

  @NonNull
  public final TextView tvDiagnosticsDatabase;

  @NonNull
  public final TextView tvDiagnosticsDevice;

  @NonNull
  public final TextView tvDiagnosticsInternet;

  @NonNull
  public final TextView tvDiagnosticsResponseTime;

  @NonNull
  public final TextView tvDiagnosticsServer;

  @NonNull
  public final TextView tvDiagnosticsStatus;

  @NonNull
  public final TextView tvSettingsSubtitle;

  @NonNull
  public final TextView tvSettingsTitle;

  /**
   * Private, so every instance comes from bind after all arguments were found. The argument order
   * must match the call in bind exactly: many neighbouring parameters share the TextView or
   * MaterialButton type, so a swap would still compile but would wire the wrong view to a field.
   */
  private ActivitySettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ScrollView accountPanel, @NonNull MaterialButton btnAccount,
      @NonNull MaterialButton btnAppearance, @NonNull MaterialButton btnCatalog,
      @NonNull MaterialButton btnCatalogRefresh, @NonNull MaterialButton btnDiagnostics,
      @NonNull MaterialButton btnInformation, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnPlayer, @NonNull MaterialButton btnResetData,
      @NonNull MaterialButton btnResetProgress, @NonNull MaterialButton btnRunDiagnostics,
      @NonNull ScrollView catalogPanel, @NonNull ScrollView diagnosticsPanel,
      @NonNull LinearLayout playerPanel, @NonNull FrameLayout settingsContentContainer,
      @NonNull LinearLayout settingsMenuContainer, @NonNull LinearLayout settingsWelcomePanel,
      @NonNull TextView tvAccountExpiration, @NonNull TextView tvAccountRemaining,
      @NonNull TextView tvAccountStatus, @NonNull TextView tvAccountUser,
      @NonNull TextView tvCatalogDatabaseSize, @NonNull TextView tvCatalogLastUpdate,
      @NonNull TextView tvCatalogLiveCount, @NonNull TextView tvCatalogMovieCount,
      @NonNull TextView tvCatalogSeriesCount, @NonNull TextView tvCatalogStatus,
      @NonNull TextView tvCatalogTotalCount, @NonNull TextView tvDiagnosticsAndroid,
      @NonNull TextView tvDiagnosticsAppVersion, @NonNull TextView tvDiagnosticsCatalog,
      @NonNull TextView tvDiagnosticsDatabase, @NonNull TextView tvDiagnosticsDevice,
      @NonNull TextView tvDiagnosticsInternet, @NonNull TextView tvDiagnosticsResponseTime,
      @NonNull TextView tvDiagnosticsServer, @NonNull TextView tvDiagnosticsStatus,
      @NonNull TextView tvSettingsSubtitle, @NonNull TextView tvSettingsTitle) {
    this.rootView = rootView;
    this.accountPanel = accountPanel;
    this.btnAccount = btnAccount;
    this.btnAppearance = btnAppearance;
    this.btnCatalog = btnCatalog;
    this.btnCatalogRefresh = btnCatalogRefresh;
    this.btnDiagnostics = btnDiagnostics;
    this.btnInformation = btnInformation;
    this.btnLogout = btnLogout;
    this.btnPlayer = btnPlayer;
    this.btnResetData = btnResetData;
    this.btnResetProgress = btnResetProgress;
    this.btnRunDiagnostics = btnRunDiagnostics;
    this.catalogPanel = catalogPanel;
    this.diagnosticsPanel = diagnosticsPanel;
    this.playerPanel = playerPanel;
    this.settingsContentContainer = settingsContentContainer;
    this.settingsMenuContainer = settingsMenuContainer;
    this.settingsWelcomePanel = settingsWelcomePanel;
    this.tvAccountExpiration = tvAccountExpiration;
    this.tvAccountRemaining = tvAccountRemaining;
    this.tvAccountStatus = tvAccountStatus;
    this.tvAccountUser = tvAccountUser;
    this.tvCatalogDatabaseSize = tvCatalogDatabaseSize;
    this.tvCatalogLastUpdate = tvCatalogLastUpdate;
    this.tvCatalogLiveCount = tvCatalogLiveCount;
    this.tvCatalogMovieCount = tvCatalogMovieCount;
    this.tvCatalogSeriesCount = tvCatalogSeriesCount;
    this.tvCatalogStatus = tvCatalogStatus;
    this.tvCatalogTotalCount = tvCatalogTotalCount;
    this.tvDiagnosticsAndroid = tvDiagnosticsAndroid;
    this.tvDiagnosticsAppVersion = tvDiagnosticsAppVersion;
    this.tvDiagnosticsCatalog = tvDiagnosticsCatalog;
    this.tvDiagnosticsDatabase = tvDiagnosticsDatabase;
    this.tvDiagnosticsDevice = tvDiagnosticsDevice;
    this.tvDiagnosticsInternet = tvDiagnosticsInternet;
    this.tvDiagnosticsResponseTime = tvDiagnosticsResponseTime;
    this.tvDiagnosticsServer = tvDiagnosticsServer;
    this.tvDiagnosticsStatus = tvDiagnosticsStatus;
    this.tvSettingsSubtitle = tvSettingsSubtitle;
    this.tvSettingsTitle = tvSettingsTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attachment; without a parent, the
   * layout params declared on the layout root are not applied.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater in every case so that it returns the layout root, which bind
    // needs; attaching is done by hand on the next lines. Passing parent here still lets the
    // inflater build layout params that suit it.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so when a view is missing the exception is thrown after the
    // root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every step writes the ID into id just before it searches, so a break out of this labeled
    // block leaves id set to the first missing ID. The success path returns inside the block, so
    // the lines after it run only after a break.
    missingId: {
      id = R.id.accountPanel;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when no descendant has the given ID.
      ScrollView accountPanel = ViewBindings.findChildViewById(rootView, id);
      if (accountPanel == null) {
        break missingId;
      }

      // The lookups run in the same order as the constructor arguments, and when several views are
      // absent only the first one in this order is reported. For example, if btnLogout and
      // tvAccountUser are both absent, the message names btnLogout.
      id = R.id.btnAccount;
      MaterialButton btnAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnAccount == null) {
        break missingId;
      }

      id = R.id.btnAppearance;
      MaterialButton btnAppearance = ViewBindings.findChildViewById(rootView, id);
      if (btnAppearance == null) {
        break missingId;
      }

      id = R.id.btnCatalog;
      MaterialButton btnCatalog = ViewBindings.findChildViewById(rootView, id);
      if (btnCatalog == null) {
        break missingId;
      }

      id = R.id.btnCatalogRefresh;
      MaterialButton btnCatalogRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnCatalogRefresh == null) {
        break missingId;
      }

      id = R.id.btnDiagnostics;
      MaterialButton btnDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (btnDiagnostics == null) {
        break missingId;
      }

      id = R.id.btnInformation;
      MaterialButton btnInformation = ViewBindings.findChildViewById(rootView, id);
      if (btnInformation == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPlayer;
      MaterialButton btnPlayer = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayer == null) {
        break missingId;
      }

      id = R.id.btnResetData;
      MaterialButton btnResetData = ViewBindings.findChildViewById(rootView, id);
      if (btnResetData == null) {
        break missingId;
      }

      id = R.id.btnResetProgress;
      MaterialButton btnResetProgress = ViewBindings.findChildViewById(rootView, id);
      if (btnResetProgress == null) {
        break missingId;
      }

      id = R.id.btnRunDiagnostics;
      MaterialButton btnRunDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (btnRunDiagnostics == null) {
        break missingId;
      }

      // Because the result is assigned to a ScrollView local, a view with this ID of any other
      // class throws ClassCastException right here rather than breaking to the missing-ID path.
      id = R.id.catalogPanel;
      ScrollView catalogPanel = ViewBindings.findChildViewById(rootView, id);
      if (catalogPanel == null) {
        break missingId;
      }

      id = R.id.diagnosticsPanel;
      ScrollView diagnosticsPanel = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsPanel == null) {
        break missingId;
      }

      id = R.id.playerPanel;
      LinearLayout playerPanel = ViewBindings.findChildViewById(rootView, id);
      if (playerPanel == null) {
        break missingId;
      }

      id = R.id.settingsContentContainer;
      FrameLayout settingsContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContentContainer == null) {
        break missingId;
      }

      id = R.id.settingsMenuContainer;
      LinearLayout settingsMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsMenuContainer == null) {
        break missingId;
      }

      id = R.id.settingsWelcomePanel;
      LinearLayout settingsWelcomePanel = ViewBindings.findChildViewById(rootView, id);
      if (settingsWelcomePanel == null) {
        break missingId;
      }

      id = R.id.tvAccountExpiration;
      TextView tvAccountExpiration = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountExpiration == null) {
        break missingId;
      }

      id = R.id.tvAccountRemaining;
      TextView tvAccountRemaining = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountRemaining == null) {
        break missingId;
      }

      id = R.id.tvAccountStatus;
      TextView tvAccountStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountStatus == null) {
        break missingId;
      }

      id = R.id.tvAccountUser;
      TextView tvAccountUser = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountUser == null) {
        break missingId;
      }

      id = R.id.tvCatalogDatabaseSize;
      TextView tvCatalogDatabaseSize = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogDatabaseSize == null) {
        break missingId;
      }

      id = R.id.tvCatalogLastUpdate;
      TextView tvCatalogLastUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogLastUpdate == null) {
        break missingId;
      }

      id = R.id.tvCatalogLiveCount;
      TextView tvCatalogLiveCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogLiveCount == null) {
        break missingId;
      }

      id = R.id.tvCatalogMovieCount;
      TextView tvCatalogMovieCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogMovieCount == null) {
        break missingId;
      }

      id = R.id.tvCatalogSeriesCount;
      TextView tvCatalogSeriesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogSeriesCount == null) {
        break missingId;
      }

      id = R.id.tvCatalogStatus;
      TextView tvCatalogStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogStatus == null) {
        break missingId;
      }

      id = R.id.tvCatalogTotalCount;
      TextView tvCatalogTotalCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogTotalCount == null) {
        break missingId;
      }

      // Each diagnostics text view is required like every other view, so a layout that omits even
      // one of them makes bind throw rather than return a partial binding.
      id = R.id.tvDiagnosticsAndroid;
      TextView tvDiagnosticsAndroid = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnosticsAndroid == null) {
        break missingId;
      }

      id = R.id.tvDiagnosticsAppVersion;
      TextView tvDiagnosticsAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnosticsAppVersion == null) {
        break missingId;
      }

      id = R.id.tvDiagnosticsCatalog;
      TextView tvDiagnosticsCatalog = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnosticsCatalog == null) {
        break missingId;
      }

      id = R.id.tvDiagnosticsDatabase;
      TextView tvDiagnosticsDatabase = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnosticsDatabase == null) {
        break missingId;
      }

      id = R.id.tvDiagnosticsDevice;
      TextView tvDiagnosticsDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnosticsDevice == null) {
        break missingId;
      }

      id = R.id.tvDiagnosticsInternet;
      TextView tvDiagnosticsInternet = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnosticsInternet == null) {
        break missingId;
      }

      id = R.id.tvDiagnosticsResponseTime;
      TextView tvDiagnosticsResponseTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnosticsResponseTime == null) {
        break missingId;
      }

      id = R.id.tvDiagnosticsServer;
      TextView tvDiagnosticsServer = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnosticsServer == null) {
        break missingId;
      }

      id = R.id.tvDiagnosticsStatus;
      TextView tvDiagnosticsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnosticsStatus == null) {
        break missingId;
      }

      id = R.id.tvSettingsSubtitle;
      TextView tvSettingsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsSubtitle == null) {
        break missingId;
      }

      id = R.id.tvSettingsTitle;
      TextView tvSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsTitle == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The root is cast only here, after all searches,
      // so a root that is not a ConstraintLayout raises ClassCastException only when no view was
      // missing.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, accountPanel, btnAccount,
          btnAppearance, btnCatalog, btnCatalogRefresh, btnDiagnostics, btnInformation, btnLogout,
          btnPlayer, btnResetData, btnResetProgress, btnRunDiagnostics, catalogPanel,
          diagnosticsPanel, playerPanel, settingsContentContainer, settingsMenuContainer,
          settingsWelcomePanel, tvAccountExpiration, tvAccountRemaining, tvAccountStatus,
          tvAccountUser, tvCatalogDatabaseSize, tvCatalogLastUpdate, tvCatalogLiveCount,
          tvCatalogMovieCount, tvCatalogSeriesCount, tvCatalogStatus, tvCatalogTotalCount,
          tvDiagnosticsAndroid, tvDiagnosticsAppVersion, tvDiagnosticsCatalog, tvDiagnosticsDatabase,
          tvDiagnosticsDevice, tvDiagnosticsInternet, tvDiagnosticsResponseTime,
          tvDiagnosticsServer, tvDiagnosticsStatus, tvSettingsSubtitle, tvSettingsTitle);
    }
    // getResourceName turns the stored numeric ID into a name of the form package:type/entry for
    // the message. For example, a missing tvSettingsTitle gives a message ending in
    // ":id/tvSettingsTitle". The NullPointerException then reaches whoever called bind or inflate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
