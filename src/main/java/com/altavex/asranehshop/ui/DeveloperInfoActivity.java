/*
 * Shows one remote image, taken from the "image" extra, in full screen. When the "hyperlink" extra
 * is non-empty, tapping the image opens that link through an ACTION_VIEW intent. loadImage
 * rebuilds the URL with its last path segment percent-encoded and passes it to Picasso; if no name
 * can be taken from the URL, the view is hidden instead. Back plays a custom exit transition.
 */
package com.altavex.asranehshop.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.altavex.asranehshop.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class DeveloperInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_developer_info);

        Intent intent = getIntent();
        final String imageUrl = intent.getStringExtra("image");
        final String hyperlinkUrl = intent.getStringExtra("hyperlink");

        final ImageView imv = findViewById(R.id.iv_info);
        loadImage(imv, imageUrl);

        // The click handler is attached only for a non-empty link, so with an empty one tapping
        // the image does nothing.
        if (!hyperlinkUrl.equals("")) {
            imv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hyperlinkUrl));
                    startActivity(browserIntent);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // overridePendingTransition is called right after the finish done by super.onBackPressed,
        // so these animations replace the default closing one.
        overridePendingTransition(R.anim.activity_enter_to_down, R.anim.activity_exit_to_up);
    }

    private void loadImage(ImageView iv, final String imageUrl) {
        String baseUrl = "";
        String encodedName = "";
        if (imageUrl != null && imageUrl.contains("/")) {
            encodedName = Uri.encode(imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
            baseUrl = imageUrl.substring(0, imageUrl.lastIndexOf("/") + 1);
        }
        // A null URL, one with no slash, or one ending in a slash leaves the name empty, so the
        // view is hidden and nothing is loaded.
        if (encodedName.isEmpty()) {
            Log.e("Image name", "Image name is empty!!!");
            iv.setVisibility(View.GONE);
            return;
        }

        final String url = baseUrl + encodedName;

        // noFade shows the image at once without Picasso's fade-in; on failure only a log entry
        // with the unencoded URL is written.
        Picasso.with(iv.getContext()).load(url).noFade().into(iv, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                Log.e("PICASSO", " Image load failed (" + imageUrl + ")");
            }
        });
    }

}
