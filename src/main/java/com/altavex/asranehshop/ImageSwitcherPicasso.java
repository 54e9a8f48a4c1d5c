/*
 * An ImageSwitcher that loads a web image into its hidden child with Picasso and then switches to
 * that child. setImageUrl takes the next view, makes it fill the switcher and passes it to
 * loadImage. loadImage splits the address at its last slash and URL-encodes only the file name. An
 * address that yields no file name shows the template drawable instead.
 */
package com.altavex.asranehshop;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageSwitcherPicasso extends ImageSwitcher {

    public ImageSwitcherPicasso(Context context) {
        super(context);
    }

    public ImageSwitcherPicasso(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void loadImage(ImageView mImageView, String imageWebAddress) {
        // Trigger the download of the URL asynchronously into the image view.
        String imageName = "";
        String address = "";
        if(imageWebAddress != null && imageWebAddress.contains("/")) {
            imageName = imageWebAddress.substring(imageWebAddress.lastIndexOf("/") + 1);
            imageName = Uri.encode(imageName);
            address = imageWebAddress.substring(0,imageWebAddress.lastIndexOf("/") +1);
        }

        // This branch is taken for a null address, an address with no slash, or one ending in a
        // slash.
        if(imageName.isEmpty()) {
            mImageView.setImageResource(R.drawable.image_template);
            return;
        }

        Picasso
                .with(mImageView.getContext())
                .load(address + imageName)
                .placeholder(R.drawable.image_template)
                .noFade()
                .into(mImageView, new Callback() {

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });

    }

    public void setImageUrl(String webAddress) {
        // The cast requires the switcher's view factory to supply ImageView children.
        ImageView view = (ImageView) this.getNextView();
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadImage(view, webAddress);
        // The image is loaded into the next view before the switch, so the placeholder shows until
        // Picasso finishes.
        showNext();
    }
}
