/*
 * Plain record for one folder entry; the folder adapter reads its img, name and id fields.
 */
package com.sollatia.picnic;

public class FolderValues {
    String date;
    String img;
    String name;
    String id;
    String date_crea;
    int pos;
}
