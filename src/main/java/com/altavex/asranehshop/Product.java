/*
 * Models a product, and also serves as a two-product row: the second-prefixed fields hold a paired
 * product, which secondProductOf unpacks into a standalone Product. formatPrice inserts thousands
 * separators for display. isInCart checks membership by reading every cart row from the local
 * database.
 */
package com.altavex.asranehshop;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.altavex.asranehshop.database.ShopDatabase;

import java.util.ArrayList;

public class Product {

    public static class ProductAttribute {
        public String author;
        public String dateGmt;
        public String jalaliDate;
        public String content;
        public String date;
        public int rating;
        public int commentId;
        public int parentId;
    }

    public long productId;
    public String title;
    public String secondTitle = "";
    public String imageUrl;
    public String secondImageUrl;
    public long price;
    public long secondPrice;
    public long regularPrice;
    public long secondRegularPrice;

    public long secondProductId;

    public String shortDescription;
    public String modified;
    public String modifiedGmt;

    public long parentId;
    public long discount;

    public boolean inStock;
    public boolean secondInStock;

    public String author;

    /**
     * Defaults to 1, so a product created without an explicit quantity counts as a single unit.
     */
    public int quantity = 1;

    public String dateGmt;

    public String content;

    public float averageRating;
    public int commentCount;

    public String[] images;

    public ArrayList<ProductAttribute> comments;
    public int[] ratingCounts = new int[6];
    public int[] categoryIds;

    public String slug;
    public String brand;
    public long totalSales;
    public String commentStatus;
    public String date;
    public String guid;
    public ArrayList<Product> similarProducts;

    public String getFormattedPrice() {
        return formatPrice(this.price);
    }

    public String getFormattedRegularPrice() {
        return formatPrice(this.regularPrice);
    }

    /**
     * Add commas to the price
     */
    public static String formatPrice(long priceValue) {
        int divider = 1000;
        String commas = "";

        // Each pass peels off the lowest three digits and left-pads them to three characters.
        // 1234567 builds ,567 and then ,234,567 and returns 1,234,567, and 1005 returns 1,005.
        // Values below 1000, including all negative values, are returned without separators.
        while (priceValue >= divider) {
            int mod = (int) (priceValue % divider);
            String m = "";
            if (mod < 100)
                if (mod < 10)
                    m = "00";
                else
                    m = "0";
            commas = "," + m + mod + commas;
            priceValue /= divider;
        }

        return priceValue + commas;
    }

    /**
     * Builds a product from the second slot of a paired row
     */
    public static Product secondProductOf(Product product) {
        // Copies only the six fields stored in the second slot; every other field keeps its
        // default, including quantity 1.
        Product newOne = new Product();

        newOne.productId = product.secondProductId;
        newOne.title = product.secondTitle;
        newOne.imageUrl = product.secondImageUrl;
        newOne.price = product.secondPrice;
        newOne.regularPrice = product.secondRegularPrice;
        newOne.inStock = product.secondInStock;

        return newOne;
    }

    /**
     * Opens the cart database on every call, loads all cart items, and closes the database before
     * scanning. It matches on productId alone and returns at the first match.
     */
    public static boolean isInCart(Product product, Context context) {

        SQLiteDatabase db = context.openOrCreateDatabase(ShopDatabase.databaseFileName, android.content.Context.MODE_PRIVATE, null);

        ArrayList<Product> products = ShopDatabase.getAllCartItems(db);
        db.close();
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).productId == product.productId) {
                return true;
            }
        }
        return false;

    }
}
