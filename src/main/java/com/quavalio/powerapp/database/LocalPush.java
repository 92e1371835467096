/*
 * Carries one local-push record in memory: a required push id and latitude/longitude pair, plus an
 * optional direct URL, description and image URL. Instances come only from the nested Builder. Its
 * constructor takes the three required values, its with-methods set the rest and return the same
 * builder for chaining, and build() copies every field into a new object.
 */
package com.quavalio.powerapp.database;

/**
 * 로컬 푸시 내부 데이터베이스 객체
 */
public class LocalPush {
    /**
     * Row key; it stays 0 unless withId was called, as when LocalPushDao reads a row back.
     */
    public long id;
    public final long pushId;
    public final double latitude;
    public final double longitude;
    public String directUrl;
    public String description;
    public String imageUrl;

    /**
     * Private, so build() is the only way to create an instance.
     */
    private LocalPush(Builder builder){
        id = builder.id;
        pushId = builder.pushId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        this.directUrl = builder.directUrl;
        this.description = builder.description;
        this.imageUrl = builder.imageUrl;
    }

    public static class Builder {
        private long id;
        private final long pushId;
        private final double latitude;
        private final double longitude;
        private String directUrl;
        private String description;
        private String imageUrl;

        public Builder(long pushId, double latitude, double longitude){
            this.pushId = pushId;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Builder withId(long id){
            this.id = id;
            return this;
        }

        public Builder withDirectUrl(String directUrl){
            this.directUrl = directUrl;
            return this;
        }

        public Builder withDescription(String description){
            this.description = description;
            return this;
        }

        public Builder withImageUrl(String imageUrl){
            this.imageUrl = imageUrl;
            return this;
        }

        public LocalPush build(){
            return new LocalPush(this);
        }
    }
}
