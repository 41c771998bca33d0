/*
 * Pairs a position number with an image string in package-visible fields.
 */
package com.sollatia.picnic;

public class PhotoValues {
    int pos;
    String img;
}
