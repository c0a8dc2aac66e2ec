/*
 * Holds shared page addresses for several document kinds, plus two process-wide boolean flags.
 * Each address is built once, at class initialization, by joining the shared base with a
 * per-language file name. Callers read the fields directly. Nothing here chooses a language, so
 * picking the matching constant is up to the caller.
 */
package com.dallelor.smartwear.utils;

public class GlobalUtil
{
    // url
    private static String domain = "http://docs.example/general/";
    /**
     * The joins run in declaration order during static initialization, so domain must stay above
     * these fields. None of the fields is final; reassigning domain later leaves every address
     * already built from it unchanged.
     */
    public static String PRIVACY_ZH = domain + "T10_Privacy_zh.html";
    public static String PRIVACY_ZH_HANT = domain + "T10_Privacy_zh_Hant.html";
    public static String PRIVACY_JA = domain + "T10_Privacy_ja.html";
    public static String PRIVACY_KO = domain + "T10_Privacy_ko.html";
    public static String PRIVACY_FR = domain + "T10_Privacy_fr.html";
    public static String PRIVACY_ES = domain + "T10_Privacy_es.html";
    public static String PRIVACY_DE = domain + "T10_Privacy_de.html";
    public static String PRIVACY_RU = domain + "T10_Privacy_ru.html";
    /**
     * The English page is the only variant without a language suffix, so it is the base plus
     * T10_Privacy.html rather than a name ending in _en.
     */
    public static String PRIVACY_EN = domain + "T10_Privacy.html";


    public static String DISCLAIMER_ZH = domain + "T10_Legal_zh.html";
    public static String DISCLAIMER_ZH_HANT = domain + "T10_Legal_zh_Hant.html";
    public static String DISCLAIMER_JA = domain + "T10_Legal_ja.html";
    public static String DISCLAIMER_KO = domain + "T10_Legal_ko.html";
    public static String DISCLAIMER_FR = domain + "T10_Legal_fr.html";
    public static String DISCLAIMER_ES = domain + "T10_Legal_es.html";
    public static String DISCLAIMER_DE = domain + "T10_Legal_de.html";
    public static String DISCLAIMER_RU = domain + "T10_Legal_ru.html";
    public static String DISCLAIMER_EN = domain + "T10_Legal.html";

    public static String LICENCE_ZH = domain + "T10_Legal_zh.html";
    public static String LICENCE_ZH_HANT = domain + "T10_Legal_zh_Hant.html";
    public static String LICENCE_JA = domain + "T10_Legal_ja.html";
    public static String LICENCE_KO = domain + "T10_Legal_ko.html";
    public static String LICENCE_FR = domain + "T10_Legal_fr.html";
    public static String LICENCE_ES = domain + "T10_Legal_es.html";
    public static String LICENCE_DE = domain + "T10_Legal_de.html";
    public static String LICENCE_RU = domain + "T10_Legal_ru.html";
    public static String LICENCE_EN = domain + "T10_Legal.html";

    /**
     * Every group follows the same pattern: one base name, with suffixes _zh, _zh_Hant, _ja, _ko,
     * _fr, _es, _de and _ru, and no suffix for English.
     */
    public static String QSG_ZH = domain + "T10_Guide_zh.html";
    public static String QSG_ZH_HANT = domain + "T10_Guide_zh_Hant.html";
    public static String QSG_JA = domain + "T10_Guide_ja.html";
    public static String QSG_KO = domain + "T10_Guide_ko.html";
    public static String QSG_FR = domain + "T10_Guide_fr.html";
    public static String QSG_ES = domain + "T10_Guide_es.html";
    public static String QSG_DE = domain + "T10_Guide_de.html";
    public static String QSG_RU = domain + "T10_Guide_ru.html";
    public static String QSG_EN = domain + "T10_Guide.html";

    public static String MANUAL_ZH = domain + "T10_User_Manual_zh.html";
    public static String MANUAL_ZH_HANT = domain + "T10_User_Manual_zh_Hant.html";
    public static String MANUAL_JA = domain + "T10_User_Manual_ja.html";
    public static String MANUAL_KO = domain + "T10_User_Manual_ko.html";
    public static String MANUAL_FR = domain + "T10_User_Manual_fr.html";
    public static String MANUAL_ES = domain + "T10_User_Manual_es.html";
    public static String MANUAL_DE = domain + "T10_User_Manual_de.html";
    public static String MANUAL_RU = domain + "T10_User_Manual_ru.html";
    public static String MANUAL_EN = domain + "T10_User_Manual.html";

    public static String FAQ_ZH = domain + "T10_FAQ_zh.html";
    public static String FAQ_ZH_HANT = domain + "T10_FAQ_zh_Hant.html";
    public static String FAQ_JA = domain + "T10_FAQ_ja.html";
    public static String FAQ_KO = domain + "T10_FAQ_ko.html";
    public static String FAQ_FR = domain + "T10_FAQ_fr.html";
    public static String FAQ_ES = domain + "T10_FAQ_es.html";
    public static String FAQ_DE = domain + "T10_FAQ_de.html";
    public static String FAQ_RU = domain + "T10_FAQ_ru.html";
    public static String FAQ_EN = domain + "T10_FAQ.html";

    /**
     * Only Chinese and English variants exist for this page. They follow a separate naming scheme
     * with _ch and _en suffixes instead of the T10_ names above.
     */
    public static String REGISTER_ZH = domain + "PrivacyStatement_ch.html";
    public static String REGISTER_EN = domain + "PrivacyStatement_en.html";


    /**
     * Both flags are mutable statics that start false and have no synchronization, so any code in
     * the process may read or flip them at any time.
     */
    public static boolean isRequested = false;


    public static boolean isExit = false;
}
