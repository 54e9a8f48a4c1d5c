/*
 * Builds the home screen as a list of sections, each drawn from a HomeSection according to its
 * type string. A banner or big banner shows one image that opens the section's category in
 * ViewProductActivity. A vitrin shows a title, an icon, a horizontal inner list backed by a
 * ProductAdapter, and a more button that animates and then opens CategoriesActivity. Each position
 * is its own view type, so onCreateViewHolder reads the section at the viewType index to choose a
 * layout. The constructor passes the section count to ViewCartActivity.allocateTopListeners, and
 * each vitrin bind registers its inner list's listener under its position.
 */
package com.altavex.asranehshop.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.altavex.asranehshop.CartItemListener;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.ui.CategoriesActivity;
import com.altavex.asranehshop.ui.ViewCartActivity;
import com.altavex.asranehshop.ui.ViewProductActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder>
{
    private Context context;

    /**
     * Held by reference from the constructor; both positions and view types index into it.
     */
    private ArrayList<HomeSection> sections = new ArrayList<>();

    private final LayoutInflater inflater;

    /**
     * One holder class serves all layouts. findViewById leaves the fields of other types null, so
     * each bind touches only the fields of its own type.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder
    {
        // vitrin type
        TextView title;
        ImageView icon;
        CircularProgressButton moreButton;
        RecyclerView innerList;
        // banner type
        ImageView banner;
        // bigbanner type
        ImageView secondImage;

        SectionViewHolder(View itemView)
        {
            super(itemView);

            // vitrin type
            title = itemView.findViewById(R.id.tv_vitrin_name);
            icon = itemView.findViewById(R.id.iv_vitrin_icon);
            moreButton = itemView.findViewById(R.id.cpb_vitrin_more);
            innerList = itemView.findViewById(R.id.rv_vitrin_items);
            // banner type
            banner = itemView.findViewById(R.id.cr_iv_0_banner);
            // bigbanner type
            secondImage = itemView.findViewById(R.id.cr_iv_1_1);
        }
    }

    /**
     * allocateTopListeners gets the section count before any bind, because setupInnerList later
     * registers under each vitrin's position, which is always below that count.
     */
    public SectionAdapter(Context context, ArrayList<HomeSection> sections)
    {
        ViewCartActivity.allocateTopListeners(sections.size());

        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.sections = sections;
    }

    /**
     * Gives the inner list a new ProductAdapter that is not in cart mode and a reversed horizontal
     * layout. It also registers, in slot listNumber, a cart listener that refreshes every card of
     * that list, so each cart icon is chosen again from Product.isInCart.
     */
    private void setupInnerList(RecyclerView innerList, ArrayList<Product> products, final int listNumber)
    {
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        innerList.setHasFixedSize(true);
        final ProductAdapter innerAdapter = new ProductAdapter(context, false, products);
        innerList.setAdapter(innerAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
        layoutManager.setReverseLayout(true);
        innerList.setLayoutManager(layoutManager);

        // Each bind of a vitrin sets slot listNumber again, with a listener for the newest inner
        // adapter.
        ViewCartActivity.setTopListener(new CartItemListener()
        {
            @Override
            public void onItemAdded(Product product)
            {
                innerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemRemoved(Product product)
            {
                innerAdapter.notifyDataSetChanged();
            }
        }, listNumber);
    }

    /**
     * Splits the URL the same way as ProductAdapter.loadImage. Here an empty file name hides the
     * image view instead of showing a template, and nothing is shown while loading.
     */
    private void loadImage(ImageView image, String imageUrl)
    {
        // Only the file name part of the URL is encoded
        String extension = "";
        if (imageUrl != null && imageUrl.contains("/"))
        {
            extension = Uri.encode(imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
            imageUrl = imageUrl.substring(0, imageUrl.lastIndexOf("/") + 1);
        }
        if (extension.isEmpty())
        {
            image.setVisibility(View.GONE);
            return;
        }
        Picasso.with(image.getContext())
                .load(imageUrl + extension)
                .noFade()
                .into(image, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {

                    }

                    @Override
                    public void onError()
                    {

                    }
                });
    }

    /**
     * Opens ViewProductActivity with is_product false, passing the category id as id and the
     * banner as image. The title is the literal text null and both prices are 0.
     */
    private void openSectionItem(HomeSection section)
    {
        Intent intent = new Intent(context, ViewProductActivity.class);
        intent.putExtra("is_product", false);
        intent.putExtra("id", section.categoryId);
        intent.putExtra("title", "null");
        intent.putExtra("image", section.bannerImage);
        intent.putExtra("price", 0);
        intent.putExtra("regular_price", 0);
        context.startActivity(intent);
    }

    // Each position gets its own view type, so the layout can be chosen by section type
    @Override
    public int getItemViewType(int position)
    {
        return position;
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = null;
        // An unknown type gets an empty view, as the ViewHolder constructor rejects a null view
        // with an exception; its bind then sets nothing.
        String sectionType = sections.get(viewType).type;
        switch (sectionType)
        {
            case "banner":
                itemView = inflater.inflate(R.layout.custom_row_00, parent, false);
                break;
            case "bigbanner":
                itemView = inflater.inflate(R.layout.custom_row_01, parent, false);
                break;
            case "vitrin":
                itemView = inflater.inflate(R.layout.custom_card_horizontal_list, parent, false);
                break;
            default:
                itemView = new View(context);
                break;
        }
        return new SectionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SectionViewHolder holder, int position)
    {
        final HomeSection section = sections.get(position);

        switch (section.type)
        {
            case "banner":
                // If the image file name is empty, the banner is hidden but keeps its click
                // listener.
                loadImage(holder.banner, section.bannerImage);
                holder.banner.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openSectionItem(section);
                    }
                });
                break;
            case "bigbanner":
                loadImage(holder.secondImage, section.bannerImage);
                holder.secondImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openSectionItem(section);
                    }
                });
                break;
            case "vitrin":
                holder.title.setText(section.title);
                loadImage(holder.icon, section.icon);
                // The section position also serves as the listener slot, within the size given to
                // allocateTopListeners.
                setupInnerList(holder.innerList, section.products, position);
                holder.moreButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        // Order from the click: startAnimation() at once, doneLoadingAnimation(...) at
                        // 500 ms, CategoriesActivity started at 1000 ms, revertAnimation() at 2500 ms.
                        holder.moreButton.startAnimation();
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                // The done icon is decoded from resources on each click.
                                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_done_white);
                                holder.moreButton.doneLoadingAnimation(0xffffaa44, icon);

                                holder.moreButton.postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        Intent intent = new Intent(context, CategoriesActivity.class);
                                        intent.putExtra("category_id", section.categoryId);
                                        context.startActivity(intent);
                                    }
                                }, 500);
                                holder.moreButton.postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        holder.moreButton.revertAnimation();
                                    }
                                }, 2000);
                            }
                        }, 500);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        return sections.size();
    }
}
