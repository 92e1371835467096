/*
 * Plain holder for one push entry. id, title, message and image URL are public fields that also
 * have accessors, while the read flag is private and reached only through setRead and isRead.
 */
package com.quavalio.powerapp.database;

public class PushItem {
    public int id;

    public String title;
    public String message;
    public String imageUrl;
    /**
     * False until setRead(true) is called.
     */
    private boolean read;

    public int getId(){
        return id;
    }

    public void setId(int id){
        this.id = id;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public void setImageUrl(String imageUrl){
        this.imageUrl = imageUrl;
    }

    public void setRead(boolean read){
        this.read = read;
    }

    public boolean isRead(){
        return read;
    }

    public String getTitle(){
        return title;
    }

    public String getMessage(){
        return message;
    }

    public String getImageUrl(){
        return imageUrl;
    }

}
