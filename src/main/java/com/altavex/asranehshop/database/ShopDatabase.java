/*
 * Stores the shop's cart, the cart items' categories and saved orders in SQLite tables, using
 * static helpers that each take an open SQLiteDatabase. Most methods run CREATE TABLE IF NOT
 * EXISTS before touching a table, so callers need no setup step. Cart rows sit in one table keyed
 * by product id. Each product's categories are kept as product_cat rows in a separate meta table
 * under the same id; the insert and update paths write them, and getCartItem and getAllCartItems
 * read them back. An order row holds a few plain columns plus a JSON string, which Order.parse
 * turns back into the order when it is read.
 */
package com.altavex.asranehshop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altavex.asranehshop.Order;
import com.altavex.asranehshop.Product;

import java.util.ArrayList;

public class ShopDatabase {
    public static String databaseFileName = "asraneh.db";
    public static String ordersTable = "orders";
    /**
     * CouponDatabase uses couponsTable for its own queries and also passes it to deleteRow.
     */
    public static String couponsTable = "coupons";

    private static String logTag = "Database";
    private static String cartTable = "carttable";
    private static String cartMetaTable = "cartmeta";
    private static String bannersTable = "banners";

    /**
     * Packs the loose values into an Order and hands it to insertOrder. Returns false when the
     * insert throws, for example when an order with the same id is already stored, since id is the
     * primary key.
     */
    public static boolean saveOrder(SQLiteDatabase db, long id, String date, String jalaliDate, String time, long total, String json) {
        Order order = new Order();
        order.orderId = id;
        order.orderDate = date;
        order.orderJalaliDate = jalaliDate;
        order.orderTime = time;
        order.orderTotal = total;
        order.json = json;
        return insertOrder(db, order);
    }

    private static boolean insertOrder(SQLiteDatabase db, Order order) {
        // Runs first, so an orders table from the older layout is dropped and then rebuilt by the
        // next statement; any rows it held are discarded.
        migrateOrdersTable(db);
        try {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ordersTable+" (id INTEGER PRIMARY KEY, date TEXT, jalali_date TEXT, time TEXT, checkable_price INTEGER, json_data Text);");
            // Values are bound by position; getOrders reads them back by the same positions, so both
            // lists must change together.
            db.execSQL("INSERT INTO "+ordersTable+" (id, date, jalali_date, time, checkable_price, json_data) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {
                            String.valueOf(order.orderId),
                            String.valueOf(order.orderDate),
                            String.valueOf(order.orderJalaliDate),
                            String.valueOf(order.orderTime),
                            String.valueOf(order.orderTotal),
                            String.valueOf(order.json)});
            Log.d("Save new order", "Order Saved");
        }
        catch(Exception e) {
            Log.e("Save new order", "Error occurred: "+e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Rewrites the title, image, prices and quantity of the row whose id matches productId, then
     * replaces its categories. The parent column is left untouched, and when no row matches,
     * update changes nothing and the method still returns true.
     */
    public static boolean updateCartItem(SQLiteDatabase db, Product product) {
        // This runs outside the try, so a failure here is thrown to the caller instead of being
        // returned as false.
        db.execSQL("CREATE TABLE IF  NOT EXISTS "+ cartTable +" (id INTEGER PRIMARY KEY, title TEXT, image TEXT, price INTEGER, regular_price INTEGER, value INTEGER, parent INTEGER);");

        try {
            // The quoted id is compared with an INTEGER column, and SQLite's column affinity turns
            // '42' into 42 before matching.
            String whereClause = "id =" + "'" + product.productId + "'";
            ContentValues cv = new ContentValues();

            cv.put("title", product.title);
            cv.put("image", product.imageUrl);
            cv.put("regular_price", product.regularPrice);
            cv.put("price", product.price);
            cv.put("value", product.quantity);

            db.update(cartTable, cv, whereClause, null);

            // replaceCartCategories catches its own errors, so a failure while writing categories
            // does not make this method return false.
            replaceCartCategories(db, product);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns false when the row insert throws, for example when the product id is already in the
     * cart; in that case no category rows are written. The result of insertCartCategories is not
     * checked, so a failure while writing categories still returns true.
     */
    public static boolean insertCartItem(SQLiteDatabase db, Product product) {
        try {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ cartTable +" (id INTEGER PRIMARY KEY, title TEXT, image TEXT, price INTEGER, regular_price INTEGER, value INTEGER, parent INTEGER);");
            // The parent column is never written here, so it stays NULL; getCartItem and
            // getAllCartItems read it into parentId.
            db.execSQL("INSERT INTO "+ cartTable +" (id, title, image, price, regular_price, value) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {
                            String.valueOf(product.productId),
                            String.valueOf(product.title),
                            String.valueOf(product.imageUrl),
                            String.valueOf(product.price),
                            String.valueOf(product.regularPrice),
                            String.valueOf(product.quantity)});

            insertCartCategories(db, product);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Updates each product in turn and keeps going after a failure, so the later items are still
     * written. Returns false if any single update failed, and true for an empty list.
     */
    public static boolean updateCartItems(SQLiteDatabase db, ArrayList<Product> cartItems) {
        boolean updated = true;
        for (int i = 0; i < cartItems.size(); i++) {
            boolean update = updateCartItem(db, cartItems.get(i));
            if (!update)
                updated = false;
        }
        return updated;
    }

    public static boolean deleteCartItem(SQLiteDatabase db, long id) {
        // The result reflects only the cart row; the outcome of the meta delete is ignored.
        boolean deleted = deleteRow(db, cartTable, id);
        // Its category rows go too, so the product added again gets only its new categories.
        deleteRow(db, cartMetaTable, id);
        return deleted;
    }

    /**
     * Reads the whole cart first, then deletes each item together with its category rows. Returns
     * true whatever the individual deletes report; an empty cart deletes nothing.
     */
    public static boolean clearCart(SQLiteDatabase db) {
        ArrayList<Product> cart = getAllCartItems(db);
        for (int i = 0; i < cart.size(); i++) {
            deleteCartItem(db, cart.get(i).productId);
        }
        return true;
    }

    /**
     * SQLite matches column names case-insensitively, so WHERE ID works for the lower-case id of
     * the cart table and for the ID column of the meta and coupon tables. On the meta table it
     * removes every row of that product. An id with no row is not an error and returns true.
     */
    public static boolean deleteRow(SQLiteDatabase db, String table, long id) {
        try {
            db.execSQL("DELETE FROM " + table + " WHERE ID = " + id);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Changes only the quantity column, and returns true even when no row has that id.
     */
    public static boolean setCartItemValue(SQLiteDatabase db, long id, int value) {
        db.execSQL("CREATE TABLE IF  NOT EXISTS "+ cartTable +" (id INTEGER PRIMARY KEY, title TEXT, image TEXT, price INTEGER, regular_price INTEGER, value INTEGER, parent INTEGER);");

        try {
            String whereClause = "id =" + "'" + id + "'";
            ContentValues cv = new ContentValues();

            cv.put("value", value);

            db.update(cartTable, cv, whereClause, null);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the cart row for id with its categories, or null when the id is absent or reading
     * fails. The existence check is a separate query, and the columns are then read by position in
     * CREATE TABLE order: id, title, image, price, regular_price, value, parent.
     */
    public static Product getCartItem(SQLiteDatabase db, long id) {
        db.execSQL("CREATE TABLE IF  NOT EXISTS "+ cartTable +" (id INTEGER PRIMARY KEY, title TEXT, image TEXT, price INTEGER, regular_price INTEGER, value INTEGER, parent INTEGER);");
        if (cartItemExists(db, id)) {
            Log.i("Reading Database", "id " + id + " " + "exists");
            try (Cursor c = db.rawQuery("select * from " + cartTable + " where id = " + id, null)) {
                c.moveToFirst();
                Product item = new Product();
                item.productId = c.getLong(0);
                item.title = c.getString(1);
                item.imageUrl = c.getString(2);
                item.price = c.getLong(3);
                item.regularPrice = c.getLong(4);
                item.quantity = c.getInt(5);
                item.parentId = c.getLong(6);
                // Categories come from a second query on the meta table, using the id just read.
                item.categoryIds = getProductCategoryIds(db, item.productId);
                return item;
            }
            catch (Exception e) {
                Log.e("Reading Database", "Error occurred");
            }
        }else{
            Log.i("Reading Database", "id " + id + " not " + "exists");
        }
        return null;
    }

    private static boolean cartItemExists(SQLiteDatabase db, long id) {
        return rowExists(db, cartTable, id);
    }

    public static boolean hasCartItem(SQLiteDatabase db, Product product) {
        return cartItemExists(db, product.productId);
    }

    /**
     * Creates the cart or banners table if needed, then checks whether a row with the given id exists.
     */
    private static boolean rowExists(SQLiteDatabase db, String table, long id)
    {
        // Only these two tables are created here; for any other name the table must already exist,
        // or rawQuery throws.
        if (table.equals(cartTable)) {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ cartTable +" (id INTEGER PRIMARY KEY, title TEXT, image TEXT, price INTEGER, regular_price INTEGER, value INTEGER, parent INTEGER);");
        }
        else if (table.equals(bannersTable)) {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ bannersTable +" (id INTEGER PRIMARY KEY, title TEXT, image TEXT, post_modified_gmt TEXT);");
        }

        Cursor c = db.rawQuery("select * from " + table + " where id = " + id, null);

        // Any count above zero means the row is present; in both tables created here id is the
        // primary key, so the count is 0 or 1.
        int cnt = c.getCount();
        if (cnt <= 0)
        {
            c.close();
            return false;
        }
        c.close();
        return true;
    }

    /**
     * Adds one product_cat row per category id; an empty categoryIds array adds none. A failure
     * partway leaves the rows already inserted.
     */
    private static boolean insertCartCategories(SQLiteDatabase db, Product product) {
        try {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ cartMetaTable +" (meta_id INTEGER PRIMARY KEY, ID INTEGER, meta_key TEXT, meta_value TEXT);");
            for (int i = 0; i < product.categoryIds.length; i++) {
                // A null categoryIds array throws inside the try, so the method returns false.
                db.execSQL("INSERT INTO "+ cartMetaTable +" (ID, meta_key, meta_value) VALUES ('"+product.productId+"', 'product_cat', '"+product.categoryIds[i]+"')");
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Removes the product's stored product_cat rows and writes the current ones, so the stored set
     * ends up matching product.categoryIds. For example, stored categories 3 and 7 with 7 and 9
     * passed in leave rows for 7 and 9. Errors are printed and swallowed.
     */
    private static void replaceCartCategories(SQLiteDatabase db, Product product) {
        try {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ cartMetaTable +" (meta_id INTEGER PRIMARY KEY, ID INTEGER, meta_key TEXT, meta_value TEXT);");
            // Deleting first keeps the update from piling duplicate category rows on top of the
            // old ones.
            db.execSQL("DELETE FROM " + cartMetaTable + " WHERE ID = " + product.productId + " AND meta_key = 'product_cat'");

            insertCartCategories(db, product);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects meta_value, column 3, from each product_cat row of the product into an int array in
     * cursor order. The text value '7' is read as 7. Returns an empty array, never null, when
     * there are no rows or reading fails.
     */
    private static int[] getProductCategoryIds(SQLiteDatabase db, long product_id) {
        Cursor c = null;
        try {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ cartMetaTable +" (meta_id INTEGER PRIMARY KEY, ID INTEGER, meta_key TEXT, meta_value TEXT);");
            c = db.rawQuery("SELECT * FROM "+cartMetaTable+" WHERE ID="+product_id+" AND meta_key='product_cat'", null);
            if (c.moveToFirst()) {
                ArrayList<Integer> categoryIds = new ArrayList<>();
                do {
                    categoryIds.add(c.getInt(3));
                } while(c.moveToNext());
                // Copies the boxed list into the primitive array that Product.categoryIds holds.
                int[] arrayIds = new int[categoryIds.size()];
                for (int i = 0; i < categoryIds.size(); i++) {
                    arrayIds[i] = categoryIds.get(i);
                }
                return arrayIds;
            }
        }
        catch (Exception e) {
            Log.e("Database.readAllProducts", e.toString());
            e.printStackTrace();
        }
        finally {
            if (c != null)
                c.close();
        }
        return new int[0];
    }

    /**
     * Reads every cart row in cursor order into a Product, and each one needs a further query for
     * its categories. On an error the items read so far are returned, and the cursor is closed in
     * finally.
     */
    public static ArrayList<Product> getAllCartItems(SQLiteDatabase db) {
        ArrayList<Product> items = new ArrayList<>();
        Cursor c = null;
        try {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ cartTable +" (id INTEGER PRIMARY KEY, title TEXT, image TEXT, price INTEGER, regular_price INTEGER, value INTEGER, parent INTEGER);");
            c = db.rawQuery("SELECT * FROM " + cartTable, null);
            if (c.moveToFirst()) {
                do {
                    Product item = new Product();
                    item.productId = c.getLong(0);
                    item.title = c.getString(1);
                    item.imageUrl = c.getString(2);
                    item.price = c.getLong(3);
                    item.regularPrice = c.getLong(4);
                    item.quantity = c.getInt(5);
                    item.parentId = c.getLong(6);
                    item.categoryIds = getProductCategoryIds(db, item.productId);
                    items.add(item);
                } while (c.moveToNext());
            }
        }
        catch (Exception e) {
            Log.e("Database.readAllProducts", e.toString());
            e.printStackTrace();
        }
        finally {
            if (c != null)
                c.close();
        }
        return items;
    }

    /**
     * The JSON text in column 5 goes to Order.parse to fill in the order's remaining fields. On an
     * error, the orders built so far are returned.
     */
    public static ArrayList<Order> getOrders(SQLiteDatabase db) {
        ArrayList<Order> orders = new ArrayList<>();
        Cursor c = null;
        try {
            db.execSQL("CREATE TABLE IF  NOT EXISTS "+ ordersTable +" (id INTEGER PRIMARY KEY, date TEXT, jalali_date TEXT, time TEXT, checkable_price INTEGER, json_data Text);");
            c = db.rawQuery("SELECT * FROM " + ordersTable, null);
            if (c.moveToFirst()) {
                do {
                    Order order = new Order();
                    order.orderId = c.getInt(0);
                    order.orderDate = c.getString(1);
                    order.orderJalaliDate = c.getString(2);
                    order.orderTime = c.getString(3);
                    order.orderTotal = c.getInt(4);
                    order.parse(c.getString(5));
                    // Inserting at index 0 reverses the cursor order; rows for ids 1, 2 and 3 come
                    // back as [3, 2, 1].
                    orders.add(0, order);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return orders;
    }

    // Drops the orders table when it was created by an older schema without the json_data column.
    private static void migrateOrdersTable(SQLiteDatabase db) {
        // The table is created first, so the SELECT cannot fail on a missing table; a freshly
        // created table already has json_data and is kept.
        db.execSQL("CREATE TABLE IF  NOT EXISTS "+ ordersTable +" (id INTEGER PRIMARY KEY, date TEXT, jalali_date TEXT, time TEXT, checkable_price INTEGER, json_data Text);");
        Cursor c = db.rawQuery("SELECT * FROM " + ordersTable, null);
        int jsonColumn = c.getColumnIndex("json_data");
        c.close();
        // getColumnIndex returns -1 when the column is absent; after the drop, the CREATE TABLE in
        // insertOrder rebuilds the table with the current columns.
        if (jsonColumn == -1)
            db.execSQL("DROP TABLE IF EXISTS "+ ordersTable);
    }
}
