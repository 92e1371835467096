package com.quavalio.powerapp.http.util;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

/**
 * 앱 실행 중의 상태
 */
public class AppSession {

    private static AppSession instance;

    private Context context;
    private Handler handler;
    private boolean pushHistoryTop;
    private boolean loggedIn;
    private boolean loginRequired;
    private Map<String, Integer> pathIndexes;

    /**
     * One lazily created instance is shared by all callers. The method is synchronized so two
     * threads cannot each create one.
     */
    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /** 메인 화면의 핸들러 */
    public Handler getHandler() {
        return handler;
    }

    /** 메인 화면이 앱 컨텍스트와 자기 핸들러를 넘긴다. */
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** 푸시 알림을 켜거나 끄고, 메인 화면이 서버에 알리게 한다. */
    public void setPushEnabled(boolean pushEnabled) {
        // init must run first, because context and handler stay null until then. Stores "Y" or
        // "N", then sends message what=0 to the main screen's handler.
        new PrefStore(context).setString("PREF_ALIM_VALUE", pushEnabled ? "Y" : "N");
        handler.sendEmptyMessage(0);
    }

    /** 푸시 목록 화면이 앞에 있는지 */
    public boolean isPushHistoryTop() {
        return pushHistoryTop;
    }

    public void setPushHistoryTop(boolean pushHistoryTop) {
        this.pushHistoryTop = pushHistoryTop;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    /** 설정 데이터 안의 경로 키 위치 */
    public void setPathIndexes(Map<String, Integer> pathIndexes) {
        this.pathIndexes = pathIndexes;
    }
}
