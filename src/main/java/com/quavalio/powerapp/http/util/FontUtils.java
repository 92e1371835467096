/*
 * Returns the bold default typeface for any context and font type; TITLE_FONT is the only type
 * defined.
 */
package com.quavalio.powerapp.http.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * 화면에 쓰는 글꼴
 */
public class FontUtils {

    public enum FontType {
        TITLE_FONT
    }

    public static Typeface getTypeface(Context context, FontType fontType) {
        return Typeface.DEFAULT_BOLD;
    }
}
