package com.ixrivik.player;

public final class R {
  private R() {
  }

  public static final class anim {
    public static int fade_in = 2130771996;

    public static int scale_in = 2130772015;

    private anim() {
    }
  }

  public static final class color {
    public static int ic_launcher_background = 2131099751;

    public static int ic_launcheric_launcher = 2131099752;

    public static int maze_black = 2131100402;

    public static int maze_dark = 2131100403;

    public static int maze_gray = 2131100404;

    public static int maze_hint = 2131100405;

    public static int maze_red = 2131100406;

    public static int maze_red_dark = 2131100407;

    public static int maze_white = 2131100408;

    private color() {
    }
  }

  public static final class dimen {
    public static int home_clock_size = 2131165373;

    public static int home_content_padding_end = 2131165374;

    public static int home_content_padding_start = 2131165375;

    public static int home_content_padding_top = 2131165376;

    public static int home_end_margin = 2131165377;

    public static int home_hero_button_height = 2131165378;

    public static int home_hero_button_width = 2131165379;

    public static int home_hero_content_width = 2131165380;

    public static int home_hero_margin_bottom = 2131165381;

    public static int home_hero_margin_start = 2131165382;

    public static int home_hero_text_size = 2131165383;

    public static int home_hero_title_size = 2131165384;

    public static int home_logo_height = 2131165385;

    public static int home_logo_width = 2131165386;

    public static int home_menu_button_height = 2131165387;

    public static int home_menu_icon_padding = 2131165388;

    public static int home_menu_text_size = 2131165389;

    public static int home_side_menu_width = 2131165390;

    public static int home_side_padding_horizontal = 2131165391;

    public static int home_side_padding_vertical = 2131165392;

    public static int home_top_margin = 2131165393;

    public static int poster_height = 2131166270;

    public static int poster_spacing = 2131166271;

    public static int poster_width = 2131166272;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int bg_button_red = 2131230842;

    public static int bg_hero_overlay = 2131230843;

    public static int bg_home_card_blue = 2131230844;

    public static int bg_home_placeholder = 2131230845;

    public static int bg_loading_panel = 2131230846;

    public static int bg_login = 2131230847;

    public static int bg_login_card = 2131230848;

    public static int bg_login_gradient = 2131230849;

    public static int bg_network_error = 2131230850;

    public static int bg_search_input = 2131230851;

    public static int bg_sports_badge_glow = 2131230852;

    public static int bg_sports_card_modern = 2131230853;

    public static int bg_sports_status = 2131230854;

    public static int card_selector = 2131230863;

    public static int card_shadow = 2131230864;

    public static int ic_favorite = 2131230958;

    public static int ic_history = 2131230959;

    public static int ic_home = 2131230960;

    public static int ic_launcher_background = 2131230962;

    public static int ic_launcher_foreground = 2131230963;

    public static int ic_live_tv = 2131230964;

    public static int ic_logout = 2131230965;

    public static int ic_movies = 2131230969;

    public static int ic_play = 2131230974;

    public static int ic_search = 2131230975;

    public static int ic_series = 2131230977;

    public static int ic_settings = 2131230978;

    public static int login_button = 2131231029;

    public static int login_card = 2131231030;

    public static int login_edittext = 2131231031;

    public static int logo_ixrivik = 2131231032;

    public static int ixrivik_background = 2131231054;

    public static int promo_omslogo = 2131231106;

    public static int promo_perso = 2131231107;

    public static int promo_planes = 2131231108;

    public static int promo_referidos = 2131231109;

    public static int promo_resellers = 2131231110;

    public static int splash_ixrivik = 2131231111;

    private drawable() {
    }
  }

  public static final class id {
    public static int accountPanel = 2131427381;

    public static int bgImage = 2131427439;

    public static int btnAccount = 2131427456;

    public static int btnAppearance = 2131427457;

    public static int btnCatalog = 2131427458;

    public static int btnCatalogRefresh = 2131427459;

    public static int btnDiagnostics = 2131427460;

    public static int btnFavorite = 2131427461;

    public static int btnFavorites = 2131427462;

    public static int btnHome = 2131427463;

    public static int btnInformation = 2131427464;

    public static int btnLive = 2131427465;

    public static int btnLogin = 2131427466;

    public static int btnLogout = 2131427467;

    public static int btnMovies = 2131427468;

    public static int btnPlay = 2131427469;

    public static int btnPlayer = 2131427470;

    public static int btnRecent = 2131427471;

    public static int btnResetData = 2131427472;

    public static int btnResetProgress = 2131427473;

    public static int btnRetryConnection = 2131427474;

    public static int btnRunDiagnostics = 2131427475;

    public static int btnScreenMode = 2131427476;

    public static int btnSearch = 2131427477;

    public static int btnSeries = 2131427478;

    public static int btnSettings = 2131427479;

    public static int btnTracks = 2131427480;

    public static int cardSports = 2131427488;

    public static int catalogPanel = 2131427490;

    public static int categoryPanel = 2131427491;

    public static int channelsPanel = 2131427500;

    public static int diagnosticsPanel = 2131427564;

    public static int episodesContainer = 2131427597;

    public static int episodesScroll = 2131427598;

    public static int etPassword = 2131427600;

    public static int etSearch = 2131427601;

    public static int etUsername = 2131427602;

    public static int heroContent = 2131427715;

    public static int heroDarkOverlay = 2131427716;

    public static int homeContentDivider = 2131427721;

    public static int homeLoadingContainer = 2131427722;

    public static int homeProgressBar = 2131427723;

    public static int homeRoot = 2131427724;

    public static int homeStartContainer = 2131427725;

    public static int imgHeroBackground = 2131427735;

    public static int imgLogo = 2131427736;

    public static int imgPoster = 2131427737;

    public static int imgSportsAwayBadge = 2131427738;

    public static int imgSportsHomeBadge = 2131427739;

    public static int ivHomeLogo = 2131427754;

    public static int ivLiveLogo = 2131427755;

    public static int ivMoviesLogo = 2131427756;

    public static int ivPreviewPlaceholder = 2131427757;

    public static int ivSeriePoster = 2131427758;

    public static int ivSeriesLogo = 2131427759;

    public static int ivSplashBackground = 2131427760;

    public static int liveTvRoot = 2131427806;

    public static int loginCard = 2131427807;

    public static int mainContent = 2131427811;

    public static int mobileHomeMarker = 2131427855;

    public static int movieCard = 2131427864;

    public static int movieInfoPanel = 2131427865;

    public static int moviesCatalogPanel = 2131427866;

    public static int moviesContentDivider = 2131427867;

    public static int moviesContentPanel = 2131427868;

    public static int moviesRoot = 2131427869;

    public static int moviesTopInfo = 2131427870;

    public static int networkErrorContainer = 2131427903;

    public static int playerContentInfo = 2131427957;

    public static int playerPanel = 2131427958;

    public static int playerPreview = 2131427959;

    public static int playerPreviewHost = 2131427960;

    public static int playerView = 2131427961;

    public static int previewContainer = 2131427967;

    public static int progressLogin = 2131427968;

    public static int recyclerViewCatalog = 2131427974;

    public static int rightPanel = 2131427978;

    public static int rvCategories = 2131427987;

    public static int rvEpg = 2131427988;

    public static int rvHomeRows = 2131427989;

    public static int rvItemsList = 2131427990;

    public static int rvLiveCategories = 2131427991;

    public static int rvLiveChannels = 2131427992;

    public static int rvMovieCategories = 2131427993;

    public static int rvMovieRows = 2131427994;

    public static int rvSearchResults = 2131427995;

    public static int rvSeriesCategories = 2131427996;

    public static int rvSeriesRows = 2131427997;

    public static int rvSportsHome = 2131427998;

    public static int seasonsContainer = 2131428021;

    public static int seasonsScroll = 2131428022;

    public static int seriesCatalogPanel = 2131428029;

    public static int seriesContentDivider = 2131428030;

    public static int seriesContentPanel = 2131428031;

    public static int seriesInfoPanel = 2131428032;

    public static int seriesLoading = 2131428033;

    public static int seriesRoot = 2131428034;

    public static int seriesTopInfo = 2131428035;

    public static int settingsContentContainer = 2131428036;

    public static int settingsMenuContainer = 2131428037;

    public static int settingsWelcomePanel = 2131428038;

    public static int sideMenu = 2131428045;

    public static int splashRoot = 2131428058;

    public static int sportsHomeContainer = 2131428061;

    public static int tilPassword = 2131428115;

    public static int tilUsername = 2131428116;

    public static int topInfo = 2131428126;

    public static int tvAccountExpiration = 2131428140;

    public static int tvAccountRemaining = 2131428141;

    public static int tvAccountStatus = 2131428142;

    public static int tvAccountUser = 2131428143;

    public static int tvAppName = 2131428144;

    public static int tvCatalogDatabaseSize = 2131428145;

    public static int tvCatalogLastUpdate = 2131428146;

    public static int tvCatalogLiveCount = 2131428147;

    public static int tvCatalogMovieCount = 2131428148;

    public static int tvCatalogSeriesCount = 2131428149;

    public static int tvCatalogStatus = 2131428150;

    public static int tvCatalogTotalCount = 2131428151;

    public static int tvCategoriesTitle = 2131428152;

    public static int tvCategoryTitle = 2131428153;

    public static int tvChannelsTitle = 2131428154;

    public static int tvClock = 2131428155;

    public static int tvDescription = 2131428156;

    public static int tvDiagnosticsAndroid = 2131428157;

    public static int tvDiagnosticsAppVersion = 2131428158;

    public static int tvDiagnosticsCatalog = 2131428159;

    public static int tvDiagnosticsDatabase = 2131428160;

    public static int tvDiagnosticsDevice = 2131428161;

    public static int tvDiagnosticsInternet = 2131428162;

    public static int tvDiagnosticsResponseTime = 2131428163;

    public static int tvDiagnosticsServer = 2131428164;

    public static int tvDiagnosticsStatus = 2131428165;

    public static int tvEpgTitle = 2131428166;

    public static int tvEpgUnavailable = 2131428167;

    public static int tvEpisodesTitle = 2131428168;

    public static int tvExpiration = 2131428169;

    public static int tvGenre = 2131428170;

    public static int tvHeroDescription = 2131428171;

    public static int tvHeroLabel = 2131428172;

    public static int tvHeroMetadata = 2131428173;

    public static int tvHeroTitle = 2131428174;

    public static int tvHomeLoading = 2131428175;

    public static int tvHomeUsername = 2131428176;

    public static int tvMoviesCatalogTitle = 2131428177;

    public static int tvMoviesClock = 2131428178;

    public static int tvMoviesExpiration = 2131428179;

    public static int tvMoviesUsername = 2131428180;

    public static int tvPlayerContentTitle = 2131428181;

    public static int tvPlayerEpisodeInfo = 2131428182;

    public static int tvPreviewCategory = 2131428183;

    public static int tvPreviewChannelName = 2131428184;

    public static int tvPreviewMessage = 2131428185;

    public static int tvSearchMessage = 2131428186;

    public static int tvSearchTitle = 2131428187;

    public static int tvSelectedCategory = 2131428188;

    public static int tvSelectedMovieDescription = 2131428189;

    public static int tvSelectedMovieTitle = 2131428190;

    public static int tvSelectedSeriesDescription = 2131428191;

    public static int tvSelectedSeriesTitle = 2131428192;

    public static int tvSerieTitle = 2131428193;

    public static int tvSeriesCatalogTitle = 2131428194;

    public static int tvSeriesClock = 2131428195;

    public static int tvSeriesDescription = 2131428196;

    public static int tvSeriesExpiration = 2131428197;

    public static int tvSeriesMessage = 2131428198;

    public static int tvSeriesMetadata = 2131428199;

    public static int tvSeriesTitle = 2131428200;

    public static int tvSeriesUsername = 2131428201;

    public static int tvSettingsSubtitle = 2131428202;

    public static int tvSettingsTitle = 2131428203;

    public static int tvSportsAwayTeam = 2131428204;

    public static int tvSportsDetail = 2131428205;

    public static int tvSportsHomeTeam = 2131428206;

    public static int tvSportsHomeTitle = 2131428207;

    public static int tvSportsLeague = 2131428208;

    public static int tvSportsScore = 2131428209;

    public static int tvSportsStatus = 2131428210;

    public static int tvSubtitle = 2131428211;

    public static int tvTitle = 2131428212;

    public static int tvVersion = 2131428213;

    public static int txtTitle = 2131428214;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_catalog = 2131623964;

    public static int activity_home = 2131623965;

    public static int activity_live_tv = 2131623966;

    public static int activity_login = 2131623967;

    public static int activity_main = 2131623968;

    public static int activity_movies = 2131623969;

    public static int activity_player = 2131623970;

    public static int activity_search = 2131623971;

    public static int activity_series = 2131623972;

    public static int activity_settings = 2131623973;

    public static int activity_splash = 2131623974;

    public static int dialog_movie_details = 2131623991;

    public static int dialog_series_details = 2131623992;

    public static int item_category_row = 2131624005;

    public static int item_channel = 2131624006;

    public static int item_home_compact = 2131624007;

    public static int item_movie = 2131624008;

    public static int item_search = 2131624009;

    public static int item_serie = 2131624010;

    public static int item_sports_event = 2131624011;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;

    public static int ic_launcher_round = 2131755010;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131951644;

    private string() {
    }
  }

  public static final class style {
    public static int Base_Theme_IxriVikPlayer = 2132017272;

    public static int MovieDetailsDialogTheme = 2132017495;

    public static int Theme_IxriVikPlayer = 2132017851;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2132213760;

    public static int data_extraction_rules = 2132213761;

    public static int update_file_paths = 2132213762;

    private xml() {
    }
  }
}
