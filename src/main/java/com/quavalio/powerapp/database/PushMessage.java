/*
 * Plain data holder for one push message, filled and read through setters and getters. All fields
 * except regDate and the four boolean flags are public and can also be touched directly. regDate
 * and the flags are private and go only through their accessors. Nothing in the class checks or
 * links its values; each setter just stores what it is given.
 */
package com.quavalio.powerapp.database;

public class PushMessage {
    public int type;
    public String key;
    public String title;
    public String message;
    public String imageUrl;
    public String linkUrl;
    public String loadUrl;
    public String sound;
    public String category;
    /**
     * Starts at 0 when no priority is set; it is public, so it can also be changed without
     * setPriority.
     */
    public int priority = 0;
    private String regDate;
    /**
     * Starts at 0; like priority, it is public as well as having setCount and getCount.
     */
    public int count = 0;
    /**
     * The four flags below start as false, since no setter runs at construction, and are reachable
     * only through their set and is methods.
     */
    private boolean checked;
    private boolean visible;
    private boolean used;
    private boolean silent;
    
    public void setType(int type){
        this.type = type;
    }

    public void setKey(String key){
        this.key = key;
    }

    public void setVisible(boolean visible){
        this.visible = visible;
    }
    
    public boolean isVisible(){ return visible; }

    public void setPriority(int priority){
        this.priority = priority;
    }

    public void setRegDate(String regDate){
        this.regDate = regDate;
    }

    public void setUsed(boolean used){
        this.used = used;
    }

    public boolean isUsed(){
        return used;
    }

    public String getKey(){
        return key;
    }

    public void setCount(int count){
        this.count = count;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setChecked(boolean checked){
        this.checked = checked;
    }

    public String getRegDate(){
        return regDate;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public void setSilent(boolean silent){
        this.silent = silent;
    }

    public int getType(){
        return type;
    }

    public void setImageUrl(String imageUrl){
        this.imageUrl = imageUrl;
    }

    public String getTitle(){
        return title;
    }

    public void setLinkUrl(String linkUrl){
        this.linkUrl = linkUrl;
    }

    public String getMessage(){
        return message;
    }

    public void setLoadUrl(String loadUrl){
        this.loadUrl = loadUrl;
    }

    public String getImageUrl(){
        return imageUrl;
    }

    public void setSound(String sound){
        this.sound = sound;
    }

    public String getLinkUrl(){
        return linkUrl;
    }

    public void setCategory(String category){
        this.category = category;
    }

    public String getLoadUrl(){
        return loadUrl;
    }

    public String getSound(){
        return sound;
    }

    public String getCategory(){
        return category;
    }

    public int getPriority(){
        return priority;
    }

    public int getCount(){
        return count;
    }

    public boolean isChecked(){
        return checked;
    }

    public boolean isSilent(){
        return silent;
    }
}
