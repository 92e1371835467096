/*
 * Immutable record of one stored push notification: the message, title, image URL, registration
 * date, key and URL to load, plus the checkYn and silentYn strings, each set once in the
 * constructor.
 */
package com.quavalio.powerapp.dnddl214.database;

/**
 * 푸시 히스토리의 한 건
 */
public class NotificationInfo {
    public final int id;
    public final String msg;
    public final String title;
    public final String imgurl;
    public final String regdate;
    public final String key;
    public final String loadurl;
    public final String checkYn;
    public final String silentYn;

    public NotificationInfo(int id, String msg, String title, String imgurl, String regdate, String key, String loadurl,
                            String checkYn, String silentYn) {
        this.id = id;
        this.msg = msg;
        this.title = title;
        this.imgurl = imgurl;
        this.regdate = regdate;
        this.key = key;
        this.loadurl = loadurl;
        this.checkYn = checkYn;
        this.silentYn = silentYn;
    }
}
