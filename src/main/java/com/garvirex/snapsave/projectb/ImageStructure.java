/*
 * Plain holder for one image's id, encoded data, size and display name, all kept as strings and
 * defaulting to empty.
 */
package com.garvirex.snapsave.projectb;

public class ImageStructure {

    public String mId = "";
    public String mData = "";
    public String mSize = "";
    public String mDisplayname = "";

    public ImageStructure(String id, String data, String size , String display_name){
        this.mId = id;
        this.mData = data;
        this.mSize = size;
        this.mDisplayname = display_name;
    }
}
