package com.selnezo.companycam;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ccblue = 2131099715;

    public static int white = 2131100796;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_images_ahavideothumbnail = 2131230843;

    public static int app_images_aibuilderinstructionimage = 2131230844;

    public static int app_images_ainotes = 2131230845;

    public static int app_images_allset = 2131230846;

    public static int app_images_appicon = 2131230847;

    public static int app_images_appiconblack = 2131230848;

    public static int app_images_assetnotfound = 2131230849;

    public static int app_images_blankimage = 2131230850;

    public static int app_images_chevronleft = 2131230851;

    public static int app_images_chevronright = 2131230852;

    public static int app_images_circlecameraoverlay = 2131230853;

    public static int app_images_closersanimation = 2131230854;

    public static int app_images_collabhighfive = 2131230855;

    public static int app_images_collabinvitearrowdown = 2131230856;

    public static int app_images_collabinvitehighfive = 2131230857;

    public static int app_images_collabonboardingprotrial = 2131230858;

    public static int app_images_collabonboardingyouraccount = 2131230859;

    public static int app_images_convosillustration = 2131230860;

    public static int app_images_createyourownprojectarrowde = 2131230861;

    public static int app_images_createyourownprojectarrowle = 2131230862;

    public static int app_images_docsillustration = 2131230863;

    public static int app_images_dotpattern = 2131230864;

    public static int app_images_emptieststatearrow = 2131230865;

    public static int app_images_emptieststategraphic = 2131230866;

    public static int app_images_errorgraphic = 2131230867;

    public static int app_images_examplepagedailylog = 2131230868;

    public static int app_images_examplepageestimate = 2131230869;

    public static int app_images_examplepagematerials = 2131230870;

    public static int app_images_examplepageworkorder = 2131230871;

    public static int app_images_featuredcollabarrowde = 2131230872;

    public static int app_images_featuredcollabarrowle = 2131230873;

    public static int app_images_featuredcollabblob = 2131230874;

    public static int app_images_generictagsthumbnail = 2131230875;

    public static int app_images_guestaccessarrowupde = 2131230876;

    public static int app_images_guestaccessarrowuple = 2131230877;

    public static int app_images_iconcomment = 2131230878;

    public static int app_images_iconcreatepin = 2131230879;

    public static int app_images_imageplaceholder = 2131230880;

    public static int app_images_invitationnotificationsgraphic = 2131230881;

    public static int app_images_jobgetseasier = 2131230882;

    public static int app_images_jobphotos = 2131230883;

    public static int app_images_keephomeownerconnected = 2131230884;

    public static int app_images_layoutlargeblue = 2131230885;

    public static int app_images_layoutlargegray = 2131230886;

    public static int app_images_layoutmediumblue = 2131230887;

    public static int app_images_layoutmediumgray = 2131230888;

    public static int app_images_layoutsmallblue = 2131230889;

    public static int app_images_layoutsmallgray = 2131230890;

    public static int app_images_listsillustration = 2131230891;

    public static int app_images_logo2021horizontal = 2131230892;

    public static int app_images_modalblob = 2131230893;

    public static int app_images_moneybag = 2131230894;

    public static int app_images_nearbyprojects = 2131230895;

    public static int app_images_newaccountsuccess = 2131230896;

    public static int app_images_nophotosemptystatecompanyfeed = 2131230897;

    public static int app_images_nophotosemptystatepersonalfeed = 2131230898;

    public static int app_images_noprojectsemptystatecompanyfeed = 2131230899;

    public static int app_images_noprojectsemptystatepersonalfeed = 2131230900;

    public static int app_images_noresultsfound = 2131230901;

    public static int app_images_notfoundillustration = 2131230902;

    public static int app_images_notificationemptystate = 2131230903;

    public static int app_images_notifications = 2131230904;

    public static int app_images_offlinegraphic = 2131230905;

    public static int app_images_onboardcommunicate = 2131230906;

    public static int app_images_onboardcommunicateicon = 2131230907;

    public static int app_images_onboardfirstproject = 2131230908;

    public static int app_images_onboardiconcomment = 2131230909;

    public static int app_images_onboardiconpin = 2131230910;

    public static int app_images_onboardiconrefresh = 2131230911;

    public static int app_images_onboardorganize = 2131230912;

    public static int app_images_onboardorganizeicon = 2131230913;

    public static int app_images_onboardtrack = 2131230914;

    public static int app_images_onboardtrackicon = 2131230915;

    public static int app_images_paymentsemptystate = 2131230916;

    public static int app_images_photolayoutselected = 2131230917;

    public static int app_images_photolayoutunselected = 2131230918;

    public static int app_images_photomarker = 2131230919;

    public static int app_images_placeimageholder = 2131230920;

    public static int app_images_planicon = 2131230921;

    public static int app_images_projectcollabillustration = 2131230922;

    public static int app_images_projectcollabillustration2021 = 2131230923;

    public static int app_images_projectcreated = 2131230924;

    public static int app_images_projectemptystate = 2131230925;

    public static int app_images_projectthumbnail = 2131230926;

    public static int app_images_protrial = 2131230927;

    public static int app_images_reportcontent = 2131230928;

    public static int app_images_reportpagelayouts = 2131230929;

    public static int app_images_reportsectionsummary = 2131230930;

    public static int app_images_reportsillustration = 2131230931;

    public static int app_images_reporttemplatesemptystate = 2131230932;

    public static int app_images_samepage = 2131230933;

    public static int app_images_sectionsillustration = 2131230934;

    public static int app_images_sharephoto = 2131230935;

    public static int app_images_simpleorganization = 2131230936;

    public static int app_images_somethingswrong = 2131230937;

    public static int app_images_starredpeopleemptystate = 2131230938;

    public static int app_images_starredprojectsemptystate = 2131230939;

    public static int app_images_tasklistsemptystate = 2131230940;

    public static int app_images_taskliststemplatesemptystate = 2131230941;

    public static int app_images_transparentimage = 2131230942;

    public static int app_images_trustylogoslate = 2131230943;

    public static int app_images_upgradeillustrationmodal = 2131230944;

    public static int app_images_welcomevideoplaceholder = 2131230945;

    public static int app_images_workwithanothercompany = 2131230946;

    public static int companycamcamera_app_camera_images_anglecircle = 2131231000;

    public static int companycamcamera_app_camera_images_blankimage = 2131231001;

    public static int companycamcamera_app_camera_images_centerrectangle = 2131231002;

    public static int companycamcamera_app_camera_images_level = 2131231003;

    public static int ic_action_name = 2131231094;

    public static int ic_stat_name = 2131231114;

    public static int node_modules_companycam_companycambarn_images_balogo = 2131231295;

    public static int node_modules_companycam_companycambarn_images_balogoflat = 2131231296;

    public static int node_modules_companycam_companycambarn_images_chevronleft = 2131231297;

    public static int node_modules_companycam_companycambarn_images_close = 2131231298;

    public static int node_modules_companycam_companycambarn_images_defaulttemplateicon = 2131231299;

    public static int node_modules_companycam_companycambarn_images_iconcloud = 2131231300;

    public static int node_modules_companycam_companycambarn_images_rotatel = 2131231301;

    public static int node_modules_companycam_companycambarn_images_swipe = 2131231302;

    public static int node_modules_companycam_companycambarn_images_swipeactive = 2131231303;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_aricon = 2131231304;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_cameragrid = 2131231305;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_cameralevel = 2131231306;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_drawicon = 2131231307;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_featuredocs = 2131231308;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_featurelists = 2131231309;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_featurephotos = 2131231310;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_featurereports = 2131231311;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_industryconstruction = 2131231312;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_industryexteriors = 2131231313;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_industrylandscape = 2131231314;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_industrymechanical = 2131231315;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_industryother = 2131231316;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_industrypainting = 2131231317;

    public static int node_modules_companycam_slab_native_components_icon_iconimages_industryrestoration = 2131231318;

    public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131231319;

    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131231320;

    public static int node_modules_reactnativecalendars_src_img_down = 2131231321;

    public static int node_modules_reactnativecalendars_src_img_up = 2131231322;

    public static int node_modules_reactnativedropdownalert_assets_cancel = 2131231323;

    public static int node_modules_reactnativedropdownalert_assets_error = 2131231324;

    public static int node_modules_reactnativedropdownalert_assets_info = 2131231325;

    public static int node_modules_reactnativedropdownalert_assets_success = 2131231326;

    public static int node_modules_reactnativedropdownalert_assets_warn = 2131231327;

    public static int node_modules_reactnativegoogleplacesautocomplete_images_powered_by_google_on_white = 2131231328;

    public static int node_modules_reactnavigation_stack_src_views_assets_backicon = 2131231329;

    public static int node_modules_reactnavigation_stack_src_views_assets_backiconmask = 2131231330;

    public static int rn_edit_text_material = 2131231564;

    public static int shortcut_camera = 2131231565;

    public static int shortcut_create_project = 2131231566;

    public static int shortcut_scan = 2131231567;

    public static int shortcut_search = 2131231568;

    public static int shortcut_upload_photos = 2131231569;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427408;

    public static int react_native_inspector_proxy_port = 2131427409;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_background = 2131755009;

    public static int ic_launcher_foreground = 2131755010;

    public static int ic_launcher_round = 2131755011;

    public static int ic_notification = 2131755012;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951645;

    public static int asset_statements = 2131951647;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131951695;

    public static int default_web_client_id = 2131951743;

    public static int facebook_app_id = 2131951812;

    public static int facebook_client_token = 2131951813;

    public static int firebase_database_url = 2131951818;

    public static int gcm_defaultSenderId = 2131951819;

    public static int google_api_key = 2131951820;

    public static int google_app_id = 2131951821;

    public static int google_crash_reporting_api_key = 2131951822;

    public static int google_storage_bucket = 2131951823;

    public static int ok = 2131952454;

    public static int project_id = 2131952463;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;
  }

  public static final class xml {
    private xml() {}

    public static int filepaths_rnshare = 2132213761;
  }
}
