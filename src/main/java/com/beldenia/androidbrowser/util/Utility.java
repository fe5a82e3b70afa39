/*
 * Static helpers used across the app: an icon-name lookup table, debug logging, query-string
 * parsing, a Gson factory, GUID creation, clipboard copy and read, byte-width string truncation
 * and string-to-int conversion. The only shared state is the static IconLibrary map, which is
 * filled once when the class loads. Every method is independent, so none needs to be called in any
 * particular order.
 */
package com.beldenia.androidbrowser.util;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.beldenia.androidbrowser.BrowserApplication;
import com.beldenia.androidbrowser.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Utility {
    /**
     * Maps short names to drawable resource ids; three point at app drawables and "search" at the
     * platform's menu search icon.
     */
    public static final Map<String, Integer> IconLibrary = new HashMap<String, Integer>();

    static {
        IconLibrary.put("back", R.drawable.icon_back);
        IconLibrary.put("more", R.drawable.icon_more);
        IconLibrary.put("add", R.drawable.icon_add);
        IconLibrary.put("search", android.R.drawable.ic_menu_search);
    }

    public static BrowserApplication GetApplication(Context ctx) {
        return (BrowserApplication) ctx.getApplicationContext();
    }

    /**
     * Any exception from logging is swallowed, so a debug call can never throw into its caller.
     */
    public static void DebugMsg(String msg){
        try{
            Log.i("任信浏览器>>>",msg);
        }catch (Exception e){

        }
    }


    public static final String BASEURL = "file:///android_asset/www/";

    public static void DebugError(Exception exp) {
        exp.printStackTrace();
    }

    public static final int VerticalMinDistance = 200;

    public static final int MinVelocity = 100;

    private static String TruncateUrlPage(String strURL) {
        String strAllParam = null;
        strURL = strURL.trim();
        String[] arrSplit = strURL.split("[?]");
        if (strURL.length() > 1 && arrSplit.length > 1 && arrSplit[1] != null) {
            strAllParam = arrSplit[1];
        }
        return strAllParam;
    }

    /**
     * Never returns null; the map is empty when there is no query. Keys are lower-cased, values
     * are kept as written (not URL-decoded), later duplicates overwrite earlier ones, and empty
     * segments are skipped. Example: "a?X=1&y&&Z=b=c" gives {x=1, y="", z=b}, because only the
     * piece after the first '=' is kept.
     */
    public static Map<String, String> URLRequest(String URL) {
        Map<String, String> mapRequest = new HashMap<String, String>();
        String strUrlParam = TruncateUrlPage(URL);
        if (strUrlParam != null) {
            String[] arrSplit = strUrlParam.split("[&]");
            for (String strSplit : arrSplit) {
                String[] arrSplitEqual = strSplit.split("[=]");
                if (arrSplitEqual.length > 1) {
                    mapRequest.put(arrSplitEqual[0].toLowerCase(), arrSplitEqual[1]);
                } else if (!"".equals(arrSplitEqual[0])) {
                    mapRequest.put(arrSplitEqual[0].toLowerCase(), "");
                }
            }
        }
        return mapRequest;
    }

    public static final int ConectionTimeout = 30000;

    public static final int ReadTimeout = 30000;

    public static final int NetReTryTimes = 5;


    public static Gson CreateGson() {
        return CreateGson(false);
    }

    /**
     * Builds a new Gson on each call. Unless isSimple is set, NaturalDeserializer is registered
     * for the runtime class of HashMap<String,Object>, which after erasure is plain HashMap.class.
     */
    public static Gson CreateGson(boolean isSimple) {
        GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
        if (!isSimple) {
            builder.registerTypeAdapter(new HashMap<String, Object>().getClass(),
                    new NaturalDeserializer());
        }
        Gson gson = builder.create();
        return gson;
    }

    public static String GetGUID() {
        UUID uuid = UUID.randomUUID();
        // Gives 32 hex characters: the random UUID with its four hyphens removed.
        String guid = uuid.toString().replaceAll("-", "");
        return guid;
    }


    public static void CopyText(String content, Context ctx) {
        ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is "text/plain"; the content itself is stored as plain text.
        ClipData cd = ClipData.newPlainText("text/plain", content);
        cmb.setPrimaryClip(cd);
        Toast.makeText(ctx,"已复制", Toast.LENGTH_SHORT).show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static String GetClipboardText(Context ctx) {
        ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = cmb.getPrimaryClip();
        // Returns null when the clipboard is empty; otherwise the first item is coerced to text,
        // so URIs and intents come back as strings as well.
        return cd != null && cd.getItemCount() > 0 ? cd.getItemAt(0).coerceToText(ctx).toString() : null;
    }

    /**
     * Width is measured in GBK bytes. A null str gives null and a length of 0 or less gives "". A
     * string that fits is returned unchanged; if the GBK check throws, the code falls through to
     * truncation.
     */
    public static String ToLength(String str, int length) {
        String result;
        if (str == null) {
            result = null;
        } else {
            if (length <= 0) {
                result = "";
            } else {
                try {
                    if (str.getBytes("GBK").length <= length) {
                        result = str;
                        return result;
                    }
                } catch (Exception ex) {

                }

                StringBuffer buff = new StringBuffer();
                int index = 0;
                char c;
                // Three units are reserved for the "..." suffix. Example: "abcdefgh" with length 5
                // is 8 GBK bytes, which leaves a budget of 2, so the result is "ab...". With
                // length 3 the result is just "...".
                length -= 3;
                while (length > 0) {
                    c = str.charAt(index);
                    // ASCII characters cost one unit and all others cost two. A two-unit character
                    // is still appended when only one unit is left.
                    if (c < 128) {
                        length--;
                    } else {
                        length--;
                        length--;
                    }
                    buff.append(c);
                    index++;
                }
                buff.append("...");
                result = buff.toString();
            }
        }
        return result;
    }

    public static int[] toIntArray(String[] arr) {
        int[] result = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Each element goes through Integer.parseInt, so a non-numeric or null entry throws
            // and no partial array is returned.
            result[i] = Integer.parseInt(arr[i]);
        }
        return result;
    }
}
