package com.quavalio.powerapp.http.util;

import android.content.Context;

/**
 * 런처 아이콘의 배지를 저장된 개수로 맞춘다.
 */
public class BadgeHelper {

    public static void update(Context context) {
        // When no count has been stored, the badge is set to 0.
        AppUtils.updateBadgeCount(context, new PrefStore(context).getInt("PREF_BADGE_COUNT", 0));
    }
}
