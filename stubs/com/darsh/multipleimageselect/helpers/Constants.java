/*
 * Stand-in for the image picker library com.darsh.multipleimageselect: the intent extra names
 * that AlbumSelectActivity and its callers share.
 */
package com.darsh.multipleimageselect.helpers;

public class Constants {
    public static final String INTENT_EXTRA_IMAGES = "images";
    public static final String INTENT_EXTRA_LIMIT = "limit";
}
