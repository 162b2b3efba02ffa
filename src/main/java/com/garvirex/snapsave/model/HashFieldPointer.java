/*
 * Holds a key and a field name as a pair; subclasses can reach both directly, and the no-argument
 * constructor leaves both null.
 */
package com.garvirex.snapsave.model;

public class HashFieldPointer {


    protected String mKey;
    protected String mField;


    public HashFieldPointer(String key, String field){
        mKey = key;
        mField = field;
    }

    public HashFieldPointer(){

    }

    public String getKey(){
        return mKey;
    }
    public String getField() {
        return mField;
    }
}
