/*
 * Callback pair that receives a Product when an item is added or removed.
 */
package com.altavex.asranehshop;

public interface CartItemListener {
    void onItemAdded(Product product);
    void onItemRemoved(Product product);
}
