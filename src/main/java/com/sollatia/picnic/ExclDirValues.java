/*
 * One excluded folder: its display name and full path.
 */
package com.sollatia.picnic;

public class ExclDirValues {
    String name;
    String path;
}
