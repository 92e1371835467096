package com.quavalio.powerapp.http.util;

import android.os.Handler;

import java.util.Map;

/**
 * 앱 실행 중의 상태
 */
public class AppSession {

    private static AppSession instance;

    private Handler handler;
    private boolean pushEnabled;
    private boolean pushHistoryTop;
    private boolean loggedIn;
    private boolean loginRequired;
    private Map<String, Integer> pathIndexes;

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

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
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
