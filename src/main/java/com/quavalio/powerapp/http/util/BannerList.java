/*
 * Process-wide singleton that holds up to ten banners by index 0 to 9; setItem keeps a banner only
 * when it has an image URL and otherwise clears the slot.
 */
package com.quavalio.powerapp.http.util;

/**
 * 설정 데이터의 배너 (0 ~ 9)
 */
public class BannerList {

    public static class BannerItem {
        public String imageUrl;
        public String linkUrl;
        public String text;
    }

    private static BannerList instance;

    private final BannerItem[] banners = new BannerItem[10];

    public static synchronized BannerList getInstance() {
        if (instance == null) {
            instance = new BannerList();
        }
        return instance;
    }

    public BannerItem newItem() {
        return new BannerItem();
    }

    /** 이미지가 없는 배너는 두지 않는다. */
    public void setItem(int index, BannerItem item) {
        // An index outside 0 to 9 throws ArrayIndexOutOfBoundsException.
        banners[index] = item.imageUrl != null ? item : null;
    }

    public BannerItem getBanner(int index) {
        return banners[index];
    }
}
