/*
 * Server response with a numbered set of marketing texts keyed by string, plus named constants for
 * the keys the app looks up. The constructor stores the sequence and the map as given. Both fields
 * stay public and mutable, and toString prints the map through StringUtils.prettyPrintMap.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.common.StringUtils;

import java.util.Map;

public class MarketingMaterials extends AppServerResponse {

    /**
     * Each constant's value equals its own name, so a lookup in materials matches only if the
     * server sends exactly that case-sensitive string. Changing a value breaks lookups of content
     * keyed by the old string.
     */
    public static final String TERMS_TRIAL = "TERMS_TRIAL";
    public static final String FAQ_DATA = "FAQ_DATA";

    /**
     * Keys for single FAQ entries, next to FAQ_DATA above. A key missing from the map yields null
     * from Map.get, so callers must handle absent content.
     */
    public static final String FAQ_PROGRAM = "FAQ_PROGRAM";
    public static final String FAQ_SAVINGS = "FAQ_SAVINGS";
    public static final String FAQ_PRIVACY = "FAQ_PRIVACY";
    public static final String FAQ_INSTALLATION = "FAQ_INSTALLATION";
    public static final String FAQ_SIGNUP = "FAQ_SIGNUP";
    public static final String FAQ_LINK = "FAQ_LINK";

    /**
     * Keys for popups and explanations around registration, login and profile update.
     */
    public static final String REGISTER_EMAIL_INFO_POPUP = "REGISTER_EMAIL_INFO_POPUP";
    public static final String REGISTER_ZA_ID_INFO_POPUP = "REGISTER_ZA_ID_INFO_POPUP";
    public static final String LOGIN_ZA_ID_EXPLAIN = "LOGIN_ZA_ID_EXPLAIN";
    public static final String UPDATE_PROFILE_ZA_ID_INFO_POPUP = "UPDATE_PROFILE_ZA_ID_INFO_POPUP";

    /**
     * Contact details for quotes and support, stored as materials like any other entry.
     */
    public static final String GET_QUOTE_PHONE_NUMBER = "GET_QUOTE_PHONE_NUMBER";
    public static final String GET_QUOTE_IN_BUSINESS_HOURS = "GET_QUOTE_IN_BUSINESS_HOURS";
    public static final String GET_QUOTE_OUT_BUSINESS_HOURS = "GET_QUOTE_OUT_BUSINESS_HOURS";
    public static final String SUPPORT_EMAIL_ADDRESS = "SUPPORT_EMAIL_ADDRESS";

    /**
     * Keys for assorted screen texts; each title and description pair is two separate entries.
     */
    public static final String VEHICLE_MAKE_LIST = "VEHICLE_MAKE_LIST";
    public static final String TIPS_FOOTER = "TIPS_FOOTER";
    public static final String DASH_INTRO_POPUP = "DASH_INTRO_POPUP";
    public static final String UPLOAD_WIFI_ONLY_POPUP_DESCRIPTION = "UPLOAD_WIFI_ONLY_POPUP_DESCRIPTION";
    public static final String UPLOAD_WIFI_ONLY_POPUP_TITLE = "UPLOAD_WIFI_ONLY_POPUP_TITLE";
    public static final String DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION = "DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION";
    public static final String DEAUTHORIZE_DEVICE_POPUP_TITLE = "DEAUTHORIZE_DEVICE_POPUP_TITLE";

    /**
     * Feedback text keys, one each for acceleration, braking, turning, speeding and distraction.
     */
    public static final String FEEDBACK_ACCEL = "FEEDBACK_ACCEL";
    public static final String FEEDBACK_BRAKE = "FEEDBACK_BRAKE";
    public static final String FEEDBACK_TURN = "FEEDBACK_TURN";
    public static final String FEEDBACK_SPEEDING = "FEEDBACK_SPEEDING";
    public static final String FEEDBACK_DISTRACTION = "FEEDBACK_DISTRACTION";

    /**
     * Two texts for the no-tips case, one with a score and one without.
     */
    public static final String NO_TIPS_WITH_SCORE = "NO_TIPS_WITH_SCORE";
    public static final String NO_TIPS_WITHOUT_SCORE = "NO_TIPS_WITHOUT_SCORE";

    /**
     * Keys for scoring explanations. The _TW and _HTML variants are separate keys, so each must be
     * present in the map on its own.
     */
    public static final String TRIP_LABELING_TUTORIAL_DESCRIPTION = "TRIP_LABELING_TUTORIAL_DESCRIPTION";
    public static final String TRIP_RECORDING_DESCRIPTION = "TRIP_RECORDING_DESCRIPTION";
    public static final String SCORE_CALCULATION_INFO_POPUP_INTRO = "SCORE_CALCULATION_INFO_POPUP_INTRO";
    public static final String SCORE_CALCULATION_INFO_POPUP_INTRO_TW = "SCORE_CALCULATION_INFO_POPUP_INTRO_TW";
    public static final String SCORE_CALCULATION_INFO_POPUP_OUTRO = "SCORE_CALCULATION_INFO_POPUP_OUTRO";
    public static final String SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML = "SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML";
    public static final String SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML_TW = "SCORE_CALCULATION_INFO_POPUP_OUTRO_HTML_TW";
    public static final String SCORING_MORE_INFO_LINK = "SCORING_MORE_INFO_LINK";
    public static final String DISCLAIMER = "DISCLAIMER";

    /**
     * Keys for sharing and invitation texts and links, including social, text message and contest
     * entries.
     */
    public static final String FACEBOOK_INVITE_BODY = "FACEBOOK_INVITE_BODY";
    public static final String FACEBOOK_SELECT_FRIEND = "FACEBOOK_SELECT_FRIEND";
    public static final String FACEBOOK_SHARE_LINK = "FACEBOOK_SHARE_LINK";
    public static final String FACEBOOK_SHARE_LEADERBOARD = "FACEBOOK_SHARE_LEADERBOARD";
    public static final String SHARE_TEXT_LEADERBOARD = "SHARE_TEXT_LEADERBOARD";
    public static final String SHARE_TEXT_BADGE = "SHARE_TEXT_BADGE";
    public static final String SHARE_TEXT_MAP = "SHARE_TEXT_MAP";
    public static final String SHARE_TEXT_SCORE = "SHARE_TEXT_SCORE";
    public static final String SHARE_TITLE_BADGE = "SHARE_TITLE_BADGE";
    public static final String SHARE_TITLE_MAP = "SHARE_TITLE_MAP";
    public static final String SHARE_TITLE_SCORE = "SHARE_TITLE_SCORE";
    public static final String SHARE_TITLE_LEADERBOARD = "SHARE_TITLE_LEADERBOARD";
    public static final String SHARE_URL = "SHARE_URL";
    public static final String SMS_INVITE_BODY = "SMS_INVITE_BODY";
    public static final String DRIVE_WELL_AND_WIN = "DRIVE_WELL_AND_WIN";
    public static final String CONTESTS_LINK = "CONTESTS_LINK";
    public static final String CONTACT_US_PHONE_NUMBER = "CONTACT_US_PHONE_NUMBER";

    /**
     * Number of this set of materials as received; public and mutable.
     */
    public int sequence;
    /**
     * Maps key strings to material entries. It may contain keys not listed above and is passed to
     * prettyPrintMap unchanged.
     */
    public Map<String, MarketingMaterial> materials;

    @Override
    public String toString() {
        return "MarketingMaterials [sequence=" + sequence + ", materials=" + StringUtils.prettyPrintMap(materials) + "]";
    }

    public MarketingMaterials(int sequence, Map<String, MarketingMaterial> materials) {
        this.sequence = sequence;
        this.materials = materials;
    }
}
