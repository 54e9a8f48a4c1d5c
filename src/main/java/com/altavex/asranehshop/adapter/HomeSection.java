/*
 * Holds one home-screen section: its type, texts, images, category id and product list.
 */
package com.altavex.asranehshop.adapter;

import com.altavex.asranehshop.Product;

import java.util.ArrayList;

public class HomeSection
{
    public String type, title, icon, bannerImage;
    public long categoryId;
    public ArrayList<Product> products;
}
