/*
 * Static utilities for the app: finding an email-like device account, checking text and email
 * format, turning comma-separated language code lists into display names, and registering
 * receivers that only the app's own broadcasts reach. The language conversions look each code up
 * in MelonChatConstants.LANGUAGES_ISO_SHORT and use its index into a matching name array.
 */
package com.obvevo.freechatapplication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Helper {		
	
	/**
	 * Returns the name of the first account that matches the email pattern; null when no account
	 * matches or there are none.
	 */
	public static String getUserEmail(Context context) {
		String possibleEmail = null;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				possibleEmail = account.name;
				break;
			}
		}
		return possibleEmail;
	}
	/**
	 * The pattern uses *, so an empty string counts as alphanumeric; a null argument throws.
	 */
	public static boolean isAlphaNumeric(String s){
		String pattern= "^[a-zA-Z0-9]*$";
		return s.matches(pattern);
	}
		

		/**
		 * Null gives false rather than an exception.
		 */
		public final static boolean isValidEmail(CharSequence target) {
			if (target == null) {
				return false;
			} else {
				return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
			}
		}
		
    /**
     * split drops trailing empty parts, so "en,fr," gives two elements, while "" gives one empty
     * element.
     */
    public static String[] languageStringToArray(String languageString) {
		return languageString.split(",");
    }
    /**
     * Joins with a bare comma, the form languageStringToArray splits.
     */
    public static String languageArrayToString(String[] languageArray) {
	    return TextUtils.join(",",languageArray);
    }

    /**
     * Relies on LANGUAGES_ENGLISH_ARRAY being in the same order as LANGUAGES_ISO_SHORT; codes are
     * matched exactly, so " fr" with a space or an unknown code is silently skipped and the result
     * lists only the codes found, joined by ", ".
     */
    public static String languagesIsoToEnglish(String iso_str) {
	    // new array so we dont alter the original
	    String[] iso_arr = iso_str.split(",");
	    ArrayList<String> en_langlist = new ArrayList<String>();

	    List<String> iso_lang_list = Arrays.asList(MelonChatConstants.LANGUAGES_ISO_SHORT);

	    for(String lang_iso_short:iso_arr) {
		    int i = iso_lang_list.indexOf(lang_iso_short);
		    if(i != -1) en_langlist.add(MelonChatConstants.LANGUAGES_ENGLISH_ARRAY[i]);
	    }

	    return TextUtils.join(", ", en_langlist);
    }

    /**
     * Same lookup as languagesIsoToEnglish, but takes names from LANGUAGES_ORIGINAL_ARRAY, which
     * must share the code array's order.
     */
    public static String languagesIsoToOriginal(String iso_str) {
	    // new array so we dont alter the original
	    String[] iso_arr = iso_str.split(",");
	    ArrayList<String> orig_langlist = new ArrayList<String>();

	    List<String> iso_lang_list = Arrays.asList(MelonChatConstants.LANGUAGES_ISO_SHORT);

	    for(String lang_iso_short:iso_arr) {
		    int i = iso_lang_list.indexOf(lang_iso_short);
		    if(i != -1) orig_langlist.add(MelonChatConstants.LANGUAGES_ORIGINAL_ARRAY[i]);
	    }

	    return TextUtils.join(", ", orig_langlist);
    }

    /**
     * Registers a receiver that only this app's broadcasts reach: not exported from Android 13 on,
     * and behind the app's signature permission before that.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
	    // The RECEIVER_NOT_EXPORTED flag only exists from API 33, so older versions use the
	    // permission overload; a null scheduler there runs onReceive on the main thread.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
		    context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.APP_BROADCAST", null);
	    }
    }
}
