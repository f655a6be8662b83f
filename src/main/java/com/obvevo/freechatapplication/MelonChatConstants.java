package com.obvevo.freechatapplication;

/**
 * Languages a user can speak. The three arrays are index-aligned: the entry at i in each names the
 * same language, and "en" stays at index 0 as the default.
 */
public class MelonChatConstants {

    public static final String[] LANGUAGES_ISO_SHORT = {
            "en", "de", "es", "fr", "it", "pt", "nl", "tr", "ru", "ar", "zh", "ja"
    };

    public static final String[] LANGUAGES_ENGLISH_ARRAY = {
            "English", "German", "Spanish", "French", "Italian", "Portuguese", "Dutch", "Turkish",
            "Russian", "Arabic", "Chinese", "Japanese"
    };

    public static final String[] LANGUAGES_ORIGINAL_ARRAY = {
            "English", "Deutsch", "Español", "Français", "Italiano", "Português", "Nederlands", "Türkçe",
            "Русский", "العربية", "中文", "日本語"
    };
}
