package com.garvirex.snapsave.gallery.util;

/**
 * interface contains constants used as intent extra names
 *
 */
public interface IntentParamNames {

    /**
     * Extra keys are looked up by these exact strings, so renaming one breaks any sender or
     * receiver still using the old value.
     */
    String DIR_PATH = "dirPath";
    String IMAGES = "images";
    String VIDEO = "video";
    String DOWN_SAMPLING = "downSampling";

    String TRAVERSE = "traverse";
    String SELECTED_POS = "selectedPos";

    String PARAM_VALUES = "paramValues";

}
