/*
 * Plain holder for an item's numeric id, title and icon address.
 */
package com.altavex.asranehshop;

public class ItemData{
    public int id;
    public String title;
    public String iconUrl;
}
