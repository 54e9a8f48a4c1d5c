// Stand-in for loading-button-android's CircularProgressButton (the library is not served
// here): a Button that shows its loading, done and normal states by text, icon and colour.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {

    private CharSequence normalText;
    private Drawable normalBackground;
    private boolean animating;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        if (animating)
            return;
        animating = true;
        normalText = getText();
        normalBackground = getBackground();
        setEnabled(false);
        // An ellipsis stands in here; the library instead morphs the button into a circular
        // spinner.
        setText("…");
    }

    public void doneLoadingAnimation(int fillColor, Bitmap bitmap) {
        setText("");
        setBackground(new ColorDrawable(fillColor));
        setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bitmap), null, null);
    }

    public void revertAnimation() {
        if (!animating)
            return;
        animating = false;
        setText(normalText);
        setBackground(normalBackground);
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        setEnabled(true);
    }
}
