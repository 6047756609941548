package com.talvario.drivewell.service;

/**
 * Resource identifiers of the SDK package.
 */
public final class R
{
    private R() {}

    public static final class attr
    {
        private attr() {}

        public static final int buttonSize=2130968679;
        public static final int circleCrop=2130968727;
        public static final int colorScheme=2130968751;
        public static final int font=2130968865;
        public static final int fontProviderAuthority=2130968868;
        public static final int fontProviderCerts=2130968869;
        public static final int fontProviderFetchStrategy=2130968870;
        public static final int fontProviderFetchTimeout=2130968871;
        public static final int fontProviderPackage=2130968872;
        public static final int fontProviderQuery=2130968873;
        public static final int fontStyle=2130968874;
        public static final int fontWeight=2130968876;
        public static final int imageAspectRatio=2130968959;
        public static final int imageAspectRatioAdjust=2130968960;
        public static final int scopeUris=2130969246;
    }

    public static final class bool
    {
        private bool() {}

        public static final int abc_action_bar_embed_tabs=2131034112;
    }

    public static final class color
    {
        private color() {}

        public static final int common_google_signin_btn_text_dark=2131099743;
        public static final int common_google_signin_btn_text_dark_default=2131099744;
        public static final int common_google_signin_btn_text_dark_disabled=2131099745;
        public static final int common_google_signin_btn_text_dark_focused=2131099746;
        public static final int common_google_signin_btn_text_dark_pressed=2131099747;
        public static final int common_google_signin_btn_text_light=2131099748;
        public static final int common_google_signin_btn_text_light_default=2131099749;
        public static final int common_google_signin_btn_text_light_disabled=2131099750;
        public static final int common_google_signin_btn_text_light_focused=2131099751;
        public static final int common_google_signin_btn_text_light_pressed=2131099752;
        public static final int common_google_signin_btn_tint=2131099753;
        public static final int notification_action_color_filter=2131100023;
        public static final int notification_icon_bg_color=2131100024;
        public static final int notification_material_background_media_default_color=2131100025;
        public static final int primary_text_default_material_dark=2131100033;
        public static final int ripple_material_light=2131100049;
        public static final int secondary_text_default_material_dark=2131100053;
        public static final int secondary_text_default_material_light=2131100054;
    }

    public static final class dimen
    {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material=2131165279;
        public static final int compat_button_inset_vertical_material=2131165280;
        public static final int compat_button_padding_horizontal_material=2131165281;
        public static final int compat_button_padding_vertical_material=2131165282;
        public static final int compat_control_corner_material=2131165283;
        public static final int notification_action_icon_size=2131165809;
        public static final int notification_action_text_size=2131165810;
        public static final int notification_big_circle_margin=2131165811;
        public static final int notification_content_margin_start=2131165812;
        public static final int notification_large_icon_height=2131165813;
        public static final int notification_large_icon_width=2131165814;
        public static final int notification_main_column_padding_top=2131165815;
        public static final int notification_media_narrow_margin=2131165816;
        public static final int notification_right_icon_size=2131165817;
        public static final int notification_right_side_padding_top=2131165818;
        public static final int notification_small_icon_background_padding=2131165819;
        public static final int notification_small_icon_size_as_large=2131165820;
        public static final int notification_subtext_size=2131165821;
        public static final int notification_top_pad=2131165822;
        public static final int notification_top_pad_large_text=2131165823;
    }

    public static final class drawable {
        private drawable() {}

        public static final int common_full_open_on_phone=2131230896;
        public static final int common_google_signin_btn_icon_dark=2131230897;
        public static final int common_google_signin_btn_icon_dark_focused=2131230898;
        public static final int common_google_signin_btn_icon_dark_normal=2131230899;
        public static final int common_google_signin_btn_icon_dark_normal_background=2131230900;
        public static final int common_google_signin_btn_icon_disabled=2131230901;
        public static final int common_google_signin_btn_icon_light=2131230902;
        public static final int common_google_signin_btn_icon_light_focused=2131230903;
        public static final int common_google_signin_btn_icon_light_normal=2131230904;
        public static final int common_google_signin_btn_icon_light_normal_background=2131230905;
        public static final int common_google_signin_btn_text_dark=2131230906;
        public static final int common_google_signin_btn_text_dark_focused=2131230907;
        public static final int common_google_signin_btn_text_dark_normal=2131230908;
        public static final int common_google_signin_btn_text_dark_normal_background=2131230909;
        public static final int common_google_signin_btn_text_disabled=2131230910;
        public static final int common_google_signin_btn_text_light=2131230911;
        public static final int common_google_signin_btn_text_light_focused=2131230912;
        public static final int common_google_signin_btn_text_light_normal=2131230913;
        public static final int common_google_signin_btn_text_light_normal_background=2131230914;
        public static final int googleg_disabled_color_18=2131230971;
        public static final int googleg_standard_color_18=2131230972;
        public static final int notification_action_background=2131231165;
        public static final int notification_bg=2131231166;
        public static final int notification_bg_low=2131231167;
        public static final int notification_bg_low_normal=2131231168;
        public static final int notification_bg_low_pressed=2131231169;
        public static final int notification_bg_normal=2131231170;
        public static final int notification_bg_normal_pressed=2131231171;
        public static final int notification_icon_background=2131231172;
        public static final int notification_template_icon_bg=2131231173;
        public static final int notification_template_icon_low_bg=2131231174;
        public static final int notification_tile_bg=2131231175;
        public static final int notify_panel_notification_icon_bg=2131231176;
    }

    public static final class id {

        private id() {}

        public static final int action0=2131427352;
        public static final int action_container=2131427362;
        public static final int action_divider=2131427364;
        public static final int action_image=2131427368;
        public static final int action_text=2131427376;
        public static final int actions=2131427377;
        public static final int adjust_height=2131427390;
        public static final int adjust_width=2131427391;
        public static final int async=2131427398;
        public static final int auto=2131427400;
        public static final int blocking=2131427424;
        public static final int cancel_action=2131427456;
        public static final int chronometer=2131427475;
        public static final int dark=2131427534;
        public static final int end_padder=2131427658;
        public static final int forever=2131427701;
        public static final int icon=2131427752;
        public static final int icon_group=2131427753;
        public static final int icon_only=2131427754;
        public static final int info=2131427770;
        public static final int italic=2131427790;
        public static final int light=2131427864;
        public static final int line1=2131427869;
        public static final int line3=2131427870;
        public static final int media_actions=2131427943;
        public static final int none=2131427989;
        public static final int normal=2131427990;
        public static final int notification_background=2131427992;
        public static final int notification_main_column=2131427993;
        public static final int notification_main_column_container=2131427994;
        public static final int right_icon=2131428157;
        public static final int right_side=2131428158;
        public static final int standard=2131428286;
        public static final int status_bar_latest_event_content=2131428297;
        public static final int text=2131428355;
        public static final int text2=2131428356;
        public static final int time=2131428381;
        public static final int title=2131428389;
        public static final int wide=2131428559;
    }

    public static final class integer
    {
        private integer() {}

        public static final int cancel_button_image_alpha=2131492869;
        public static final int google_play_services_version=2131492883;
        public static final int status_bar_notification_info_maxnum=2131492950;
    }

    public static final class layout {

        private layout() {}

        public static final int notification_action=2131624208;
        public static final int notification_action_tombstone=2131624209;
        public static final int notification_media_action=2131624210;
        public static final int notification_media_cancel_action=2131624211;
        public static final int notification_template_big_media=2131624212;
        public static final int notification_template_big_media_custom=2131624213;
        public static final int notification_template_big_media_narrow=2131624214;
        public static final int notification_template_big_media_narrow_custom=2131624215;
        public static final int notification_template_custom_big=2131624216;
        public static final int notification_template_icon_group=2131624217;
        public static final int notification_template_lines_media=2131624218;
        public static final int notification_template_media=2131624219;
        public static final int notification_template_media_custom=2131624220;
        public static final int notification_template_part_chronometer=2131624221;
        public static final int notification_template_part_time=2131624222;
    }

    public static final class string {

        private string() {}

        public static final int app_name=2131820793;
        public static final int common_google_play_services_enable_button=2131820885;
        public static final int common_google_play_services_enable_text=2131820886;
        public static final int common_google_play_services_enable_title=2131820887;
        public static final int common_google_play_services_install_button=2131820888;
        public static final int common_google_play_services_install_text=2131820889;
        public static final int common_google_play_services_install_title=2131820890;
        public static final int common_google_play_services_notification_channel_name=2131820891;
        public static final int common_google_play_services_notification_ticker=2131820892;
        public static final int common_google_play_services_unknown_issue=2131820893;
        public static final int common_google_play_services_unsupported_text=2131820894;
        public static final int common_google_play_services_update_button=2131820895;
        public static final int common_google_play_services_update_text=2131820896;
        public static final int common_google_play_services_update_title=2131820897;
        public static final int common_google_play_services_updating_text=2131820898;
        public static final int common_google_play_services_wear_update_text=2131820899;
        public static final int sdk_version_tag;
        public static final int common_open_on_phone=2131820900;
        public static final int common_signin_button_text=2131820901;
        public static final int common_signin_button_text_long=2131820902;
        public static final int status_bar_notification_info_overflow=2131821884;

        static {
            sdk_version_tag=2131821811;
        }
    }

    public static final class style {

        private style() {}

        public static final int TextAppearance_Compat_Notification=2131886433;
        public static final int TextAppearance_Compat_Notification_Info=2131886434;
        public static final int TextAppearance_Compat_Notification_Info_Media=2131886435;
        public static final int TextAppearance_Compat_Notification_Line2=2131886436;
        public static final int TextAppearance_Compat_Notification_Line2_Media=2131886437;
        public static final int TextAppearance_Compat_Notification_Media=2131886438;
        public static final int TextAppearance_Compat_Notification_Time=2131886439;
        public static final int TextAppearance_Compat_Notification_Time_Media=2131886440;
        public static final int TextAppearance_Compat_Notification_Title=2131886441;
        public static final int TextAppearance_Compat_Notification_Title_Media=2131886442;
        public static final int Widget_Compat_NotificationActionContainer=2131886653;
        public static final int Widget_Compat_NotificationActionText=2131886654;
    }

    public static final class styleable
    {
        private styleable() {}

        public static final int[] FontFamily={2130968868,2130968869,2130968870,2130968871,2130968872,2130968873};
        public static final int[] FontFamilyFont={16844082,16844083,16844095,16844143,16844144,2130968865,2130968874,2130968875,2130968876,2130969397};
        public static final int[] LoadingImageView={2130968727,2130968959,2130968960};
        public static final int[] SignInButton={2130968679,2130968751,2130969246};
        public static final int FontFamilyFont_android_font=0;
        public static final int FontFamilyFont_android_fontStyle=2;
        public static final int FontFamilyFont_android_fontVariationSettings=4;
        public static final int FontFamilyFont_android_fontWeight=1;
        public static final int FontFamilyFont_android_ttcIndex=3;
        public static final int FontFamilyFont_font=5;
        public static final int FontFamilyFont_fontStyle=6;
        public static final int FontFamilyFont_fontVariationSettings=7;
        public static final int FontFamilyFont_fontWeight=8;
        public static final int FontFamilyFont_ttcIndex=9;
        public static final int FontFamily_fontProviderAuthority=0;
        public static final int FontFamily_fontProviderCerts=1;
        public static final int FontFamily_fontProviderFetchStrategy=2;
        public static final int FontFamily_fontProviderFetchTimeout=3;
        public static final int FontFamily_fontProviderPackage=4;
        public static final int FontFamily_fontProviderQuery=5;
        public static final int LoadingImageView_circleCrop=0;
        public static final int LoadingImageView_imageAspectRatio=1;
        public static final int LoadingImageView_imageAspectRatioAdjust=2;
        public static final int SignInButton_buttonSize=0;
        public static final int SignInButton_colorScheme=1;
        public static final int SignInButton_scopeUris=2;
    }

    public static final class xml
    {
        private xml() {}

        public static final int network_security_config=2132082689;
    }
}
