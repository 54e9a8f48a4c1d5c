/*
 * Lists coupon titles with trash buttons. A tap deletes the coupon from the shop database at once
 * and grays the icon. After one second it removes the coupon from the shared list, rebinds all
 * rows, and passes the list to an optional CouponListListener. The holder's removing flag ignores
 * further taps on that row during the wait.
 */
package com.altavex.asranehshop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.CouponListListener;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.asranehshop.database.coupon.CouponDatabase;

import java.util.ArrayList;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {

    private final LayoutInflater inflater;
    private Context context;
    /**
     * The caller's list is shortened in place by each removal.
     */
    private ArrayList<Coupon> coupons;
    private CouponListListener listener;

    public CouponAdapter(Context context, ArrayList<Coupon> coupons) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.coupons = coupons;
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.custom_card_coupons, parent, false);
        return new CouponViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, final @SuppressLint("RecyclerView") int position) {

        final Coupon coupon = coupons.get(position);

        holder.title.setText(coupon.title);
        // A rebound holder may still be marked and grayed by another coupon's removal.
        holder.removing = false;
        holder.trashButton.setImageResource(android.R.drawable.ic_menu_delete);

        holder.trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores taps after the first one until the row is bound again.
                if (holder.removing) return;
                holder.removing = true;

                holder.trashButton.setImageResource(R.drawable.ic_trash_gray);

                // The database delete happens right away; only the list removal waits for the
                // delay.
                CouponDatabase.deleteCoupon(
                        context.openOrCreateDatabase(ShopDatabase.databaseFileName,
                                Context.MODE_PRIVATE, null), coupon);

                // Remove the coupon from the list after a short delay
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Removes the coupon object, as an earlier removal may have moved it from
                        // the position it was bound at.
                        coupons.remove(coupon);
                        // Rebinding every row also resets each holder's removing flag and trash
                        // icon.
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onCouponsChanged(coupons);
                        }
                    }
                };
                // postDelayed on the view runs the Runnable on the UI thread after 1000 ms.
                holder.trashButton.postDelayed(runnable, 1000);
            }
        });
    }

    /**
     * Optional; removals still update the list without a listener.
     */
    public void setListener(CouponListListener listener) {
        this.listener = listener;
    }

    public class CouponViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView trashButton;
        /**
         * Becomes true when a delete starts from this row's trash button; each bind sets it to
         * false.
         */
        boolean removing;

        public CouponViewHolder(View rootView) {

            super(rootView);
            title = rootView.findViewById(R.id.coupon_title);
            trashButton = rootView.findViewById(R.id.move_coupon_to_trash);
            removing = false;
        }
    }
}
