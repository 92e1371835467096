package com.quavalio.powerapp.http.util;

import android.content.Context;

/**
 * 이름을 준 환경설정 파일에서 값을 읽는다. 없으면 null.
 */
public class SharedPrefReader {

    public static String getString(Context context, String prefsName, String key) {
        // Each call opens the named preferences file. A missing key gives null. A stored
        // non-String value throws ClassCastException.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
    }
}
