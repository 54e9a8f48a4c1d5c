/*
 * Shows one image card per URL in the array and loads each image with Picasso. Only the last path
 * segment of each URL is percent-encoded, and the template drawable serves as the placeholder.
 */
package com.altavex.asranehshop.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altavex.asranehshop.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class GalleryAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    /**
     * Held by reference. Its length sets the item count, and a null entry shows the template
     * image.
     */
    private String[] imageUrls;

    public GalleryAdapter(Context context, String[] imageUrls) {

        this.inflater = LayoutInflater.from(context);
        this.imageUrls = imageUrls;
    }

    /**
     * A URL that is null, has no "/", or ends in "/" yields an empty name and shows the template
     * drawable. Otherwise the encoded last segment is appended to the untouched base.
     */
    private void loadImage(ImageView imageView, final String url) {

        String baseUrl = "";
        String imageName = "";
        if (url != null && url.contains("/")) {

            imageName = Uri.encode(url.substring(url.lastIndexOf("/") + 1));
            baseUrl = url.substring(0, url.lastIndexOf("/") + 1);
        }

        if (imageName.isEmpty()) {

            imageView.setImageResource(R.drawable.image_template);

        } else {

            Picasso.with(imageView.getContext())
                    .load(baseUrl + imageName)
                    .placeholder(R.drawable.image_template)
                    .noFade()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                        }
                    });
        }
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        GalleryViewHolder(View rootView) {

            super(rootView);
            image = rootView.findViewById(R.id.iv_gallery);
        }
    }

    @Override
    public int getItemCount() {
        return imageUrls.length;
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.custom_card_product_gallery, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder creates only GalleryViewHolder instances.
        bindImage((GalleryViewHolder) holder, position);
    }

    public void bindImage(GalleryViewHolder holder, final int position) {

        loadImage(holder.image, this.imageUrls[position]);
    }
}
