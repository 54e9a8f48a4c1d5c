/*
 * Callback that receives an ArrayList of Coupon objects on each change notification.
 */
package com.altavex.asranehshop;

import java.util.ArrayList;

public interface CouponListListener {
    void onCouponsChanged(ArrayList<Coupon> coupons);
}
