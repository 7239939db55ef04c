/*
 * Holds string event codes as public constants, and the class has no state and no methods. Each
 * value is spelled exactly like its constant name, so a code received as a plain string can be
 * compared against the matching constant directly. Related codes sit in groups separated by blank
 * lines.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

public class AIREvents {

    public static final String PLAY_TOPIC = "PLAY_TOPIC";

    // moves android device to LOCKED MODE
    public static final String BEGIN_LOCKING_MODE = "BEGIN_LOCKING_MODE";
    // disables locking of the device
    public static final String END_LOCKING_MODE = "END_LOCKING_MODE";

    /**
     * Every string in the class is distinct, so two constants never collide even where names
     * overlap, such as STUDENT_PRACTICE and NORMAL_STUDENT_PRACTICE.
     */
    public static final String SWITCH_USER = "SWITCH_USER";
    public static final String UNKNOWN_STUDENT_PRACTICE = "UNKNOWN_STUDENT_PRACTICE";
    public static final String NORMAL_STUDENT_PRACTICE = "NORMAL_STUDENT_PRACTICE";
    public static final String SHOW_GREETINGS = "SHOW_GREETINGS";
    public static final String LEARN_CHAPTER = "LEARN_CHAPTER";
    public static final String ON_PURCHASE_ATTEMPT = "ON_PURCHASE_ATTEMPT";
    public static final String ON_PURCHASED = "ON_PURCHASED";

    public static final String ON_CREATE_WORKSHEET = "ON_CREATE_WORKSHEET";
    /**
     * Several codes here come in outcome pairs that share a prefix, such as
     * CAPTURE_STARTED/CAPTURE_ERROR, SHARE_COMPLETED/SHARE_ERROR,
     * CONTACT_SELECTED/CONTACT_CANCELLED and SCHOOLINFO_COMPLETED/SCHOOLINFO_ERROR.
     */
    public static final String CAPTURE_STARTED = "CAPTURE_STARTED";
    public static final String CAPTURE_ERROR = "CAPTURE_ERROR";
    public static final String ON_MULTILINE_EDIT_DONE = "ON_MULTILINE_EDIT_DONE";
    public static final String SHARE_COMPLETED = "SHARE_COMPLETED";
    public static final String SHARE_ERROR = "SHARE_ERROR";
    public static final String CONTACT_SELECTED = "CONTACT_SELECTED";
    public static final String CONTACT_CANCELLED = "CONTACT_CANCELLED";
    public static final String SIGNUP_COMPLETED = "SIGNUP_COMPLETED";
    public static final String SUGGEST_DIALOG_CLOSED = "SUGGEST_DIALOG_CLOSED";
    public static final String SCHOOLINFO_COMPLETED = "SCHOOLINFO_COMPLETED";
    public static final String SCHOOLINFO_ERROR = "SCHOOLINFO_ERROR";
    public static final String LOGIN_DIALOG_CLOSED = "LOGIN_DIALOG_CLOSED";
    public static final String PROFILE_EDITED = "PROFILE_EDITED";
    public static final String UPGRADE_CLICKED = "UPGRADE_CLICKED";
    // control is switched to Shopping mall panel
    public static final String SHOPPING_MALL = "SHOPPING_MALL";
    // control is switched to my profile panel (inside shopping mall)
    public static final String MY_PROFILE = "MY_PROFILE";
    // control is switched to gifts panel (inside shopping mall)
    public static final String MY_GIFTS = "MY_GIFTS";

    /**
     * Success and error codes for the same contact upload, following the same prefix-pair pattern
     * as the codes above.
     */
    public static final String UPLOAD_CONTACTS_SUCCESS = "UPLOAD_CONTACTS_SUCCESS";
    public static final String UPLOAD_CONTACTS_ERROR = "UPLOAD_CONTACTS_ERROR";

    public static final String TTS_HINDI_SUPPORT = "TTS_HINDI_SUPPORT";
    public static final String CERTIFICATES = "CERTIFICATES";

    public static final String LIVE_BATTLE = "LIVE_BATTLE";
    public static final String ON_OLYMPIAD_STUDENT_INFO = "ON_OLYMPIAD_STUDENT_INFO";

    public static final String ACCOUNT_ADDED = "ACCOUNT_ADDED";
    public static final String ON_EXPERT_SIGNUP = "ON_EXPERT_SIGNUP";
    public static final String USER_REGISTERED = "USER_REGISTERED";

    /**
     * These three practice codes are separate strings from UNKNOWN_STUDENT_PRACTICE and
     * NORMAL_STUDENT_PRACTICE declared near the top.
     */
    public static final String STUDENT_PRACTICE = "STUDENT_PRACTICE";
    public static final String TEACHER_PRACTICE = "TEACHER_PRACTICE";
    public static final String STUDENT_SELF_PRACTICE = "STUDENT_SELF_PRACTICE";

    // exited from teacher panel
    public static final String TEACHER_PANEL_EXIT = "TEACHER_PANEL_EXIT";

    // exited from student panel
    public static final String STUDENT_PANEL_EXIT = "STUDENT_PANEL_EXIT";

    /**
     * Three codes cover the start, finish and error outcomes of a single text-to-speech utterance.
     */
    public static final String TTS_UTTERANCE_STARTED = "TTS_UTTERANCE_STARTED";
    public static final String TTS_UTTERANCE_FINISHED = "TTS_UTTERANCE_FINISHED";
    public static final String TTS_UTTERANCE_ERROR = "TTS_UTTERANCE_ERROR";

}
