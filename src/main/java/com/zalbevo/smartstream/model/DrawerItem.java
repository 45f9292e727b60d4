package com.zalbevo.smartstream.model;

/**
 * One row of the navigation drawer: its text and icon.
 */
public class DrawerItem {

    private final String itemName;
    /**
     * The resource id of the row's icon, kept as it was given.
     */
    private final int imgResID;

    public DrawerItem(String itemName, int imgResID) {
        this.itemName = itemName;
        this.imgResID = imgResID;
    }

    public String getItemName() {
        return itemName;
    }

    public int getImgResID() {
        return imgResID;
    }
}
