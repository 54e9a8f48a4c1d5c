/*
 * Runs the animated splash screen and then moves on to the next screen. onCreate records in the
 * default shared preferences that the first run is done, starts a 3.5 second SplashTimer and
 * schedules the intro animations: circles that pop in one after another, expanding fading waves, a
 * one-shot frame animation that cross-fades into a still sketch, a text fade and a logo flip. When
 * the timer finishes it opens MainActivity or, if the launching intent carries notification
 * extras, a web view or product screen with those extras copied over, and then finishes itself.
 * The public static isInForeground flag tells other classes whether this screen is between onStart
 * and onStop.
 */
package com.altavex.asranehshop.ui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altavex.asranehshop.R;

public class FirstPageActivity extends AppCompatActivity {

    /**
     * Layers of the splash graphic, each started from startAnimations at its own delay.
     */
    RelativeLayout circleWave2, circleWave1, circleWave0, circleGray2, circleWhite3,
            circleBlack, circleWhite2, circleGray1, circleWhite1;

    ImageView logoImage, logoTextImage;
    /**
     * Kept in a field so onDestroy and onBackPressed can cancel it before it fires.
     */
    FirstPageActivity.SplashTimer splashTimer;
    /**
     * Static, so one value is shared by every instance of this activity: true after onStart, false
     * after onStop.
     */
    public static boolean isInForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework rejects the
        // call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setContentView(R.layout.activity_first_page);
        // Runs on every launch of this screen, not only the first; apply writes the change in the
        // background.
        markFirstRunDone();

        circleWhite1 = findViewById(R.id.circle_white_1);
        circleGray1 = findViewById(R.id.circle_gray_1);
        circleWhite2 = findViewById(R.id.circle_white_2);
        circleBlack = findViewById(R.id.circle_black);
        circleWhite3 = findViewById(R.id.circle_white_3);
        circleGray2 = findViewById(R.id.circle_gray_2);
        circleWave0 = findViewById(R.id.circle_wave0);
        circleWave1 = findViewById(R.id.circle_wave1);
        circleWave2 = findViewById(R.id.circle_wave2);
        logoImage = findViewById(R.id.iv_logo);
        logoTextImage = findViewById(R.id.iv_logo_txt);

        // 3500 ms in total; the 10 ms tick hardly matters because onTick does nothing. The logo
        // flip ends at 1800 + 500 = 2300 ms, but the second wave, at 700 + 3000 = 3700 ms, is
        // still running when the timer fires.
        splashTimer = new SplashTimer(3500, 10);
        splashTimer.start();

        startAnimations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    private void markFirstRunDone() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores first_run as false in the app-wide default preferences file.
        editor.putBoolean("first_run", false);
        editor.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isInForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isInForeground = false;
    }

    @Override
    protected void onDestroy() {
        // A splash recreated during the wait starts its own timer, so this one must not open the
        // next screen as well.
        splashTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling stops the pending onFinish from opening the next screen after the user has
        // backed out.
        splashTimer.cancel();
        finish();
    }

    /**
     * All times are milliseconds from this call. The circles start at 300, 450, 600, 800, 900 and
     * 1000, each growing from 0 to 1.15 over 600 and settling to 1.0 over 200. The waves start at
     * 300 and 700, the frame animation at 1500, the logo text at 1700 and the logo flip at 1800.
     */
    private void startAnimations() {
        fadeScaleCircle(circleWhite1, 0f, 1.15f, 1.0f, 600, 200, 300);
        fadeScaleCircle(circleGray1, 0f, 1.15f, 1.0f, 600, 200, 450);
        fadeScaleCircle(circleWhite2, 0f, 1.15f, 1.0f, 600, 200, 600);
        fadeScaleCircle(circleBlack, 0f, 1.15f, 1.0f, 600, 200, 800);
        fadeScaleCircle(circleWhite3, 0f, 1.15f, 1.0f, 600, 200, 900);
        fadeScaleCircle(circleGray2, 0f, 1.15f, 1.0f, 600, 200, 1000);

        animateWave(circleWave0, 0f, 10.0f, 3000, 0.2f, 0f, 2000, 300);
        animateWave(circleWave2, 0f, 10.0f, 3000, 0.2f, 0f, 2000, 700);

        // Created on the main thread, this handler posts to the main looper, so the runnables
        // below run on the UI thread and may touch views.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flipIn(logoImage, 500);
            }
        }, 1800);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logoTextImage.setVisibility(View.VISIBLE);
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(1000);
                logoTextImage.startAnimation(fadeIn);
            }
        }, 1700);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final ImageView imv = findViewById(R.id.iv_frame_animation);
                imv.setVisibility(View.VISIBLE);

                // The drawable resource's frames are copied into a FrameAnimationDrawable so the
                // end of the sequence can be caught; at that point the still iv_scketch image
                // fades in over 500 ms while the frame view fades out.
                final FrameAnimationDrawable frameAnimation = new FrameAnimationDrawable(
                        (AnimationDrawable) getResources().getDrawable(R.drawable.scketch_animation)) {
                    @Override
                    public void onFrameStart() {}

                    @Override
                    public void onFramesEnd() {

                        Animation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setDuration(500);

                        final ImageView scketch = findViewById(R.id.iv_scketch);
                        scketch.setVisibility(View.VISIBLE);
                        scketch.startAnimation(fadeIn);

                        Animation fadeOut = new AlphaAnimation(1, 0);
                        fadeOut.setDuration(500);
                        imv.startAnimation(fadeOut);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The fade-out has no fillAfter, so without this the frame view
                                // would snap back to full opacity when it ends.
                                imv.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }

                };

                imv.setBackgroundDrawable(frameAnimation);
                // One-shot makes the drawable stop on its last frame, which fits the single
                // onFramesEnd callback posted in start.
                frameAnimation.setOneShot(true);
                frameAnimation.start();
            }
        }, 1500);
    }

    /**
     * AnimationDrawable has no end-of-animation callback, so this subclass adds up the frame
     * durations and posts onFramesEnd that long after start, while onFrameStart is posted right
     * away. The timing comes from the handler, not from the frames actually being drawn.
     */
    public abstract class FrameAnimationDrawable extends AnimationDrawable {
        Handler handler;

        FrameAnimationDrawable(AnimationDrawable aniDrawable) {
            // Copies each frame with its own duration, so totalDuration equals the source's total;
            // e.g. 20 frames of 50 ms give 1000 ms.
            for (int i = 0; i < aniDrawable.getNumberOfFrames(); i++)
                addFrame(aniDrawable.getFrame(i), aniDrawable.getDuration(i));
        }

        public abstract void onFrameStart();

        int totalDuration() {
            int duration = 0;

            for (int i = 0; i < getNumberOfFrames(); i++)
                duration += getDuration(i);

            return duration;
        }

        public abstract void onFramesEnd();

        @Override
        public void start() {
            super.start();
            // Each call to start makes a new handler and posts both callbacks again, so a second
            // start fires onFramesEnd a second time.
            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onFrameStart();
                }
            });

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onFramesEnd();
                }
            }, totalDuration());
        }
    }

    /**
     * Pivots at half the view's own width and height so it scales about its centre; the animation
     * is returned so callers can add a listener to chain the next step.
     */
    public Animation scaleView(View view, float startScale, float endScale, long duration) {
        view.setVisibility(View.VISIBLE);
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling

        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(duration);
        view.startAnimation(anim);

        return anim;
    }

    /**
     * Chains two scale animations after the delay: startScale to midScale over firstDuration,
     * then, from onAnimationEnd, midScale to endScale over secondDuration, giving an overshoot and
     * settle. The fill-after in scaleView keeps each step's final size.
     */
    void fadeScaleCircle(final View circle, final float startScale, final float midScale,
                         final float endScale, final long firstDuration, final long secondDuration, long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scaleView(circle, startScale, midScale, firstDuration).setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scaleView(circle, midScale, endScale, secondDuration);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }, delay);
    }

    /**
     * Scale and fade run together in one AnimationSet, and the true argument makes both share the
     * set's interpolator. With the values used, the alpha part ends at 2000 ms while the scale
     * goes on to 3000 ms.
     */
    void animateWave(final View view, final float scaleStart, final float scaleEnd, final long scaleDuration,
                     final float alphaStart, final float alphaEnd, final long alphaDuration, long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationSet animationSet = new AnimationSet(true);
                Animation scaleAnimation = new ScaleAnimation(
                        scaleStart, scaleEnd, // Start and end values for the X axis scaling
                        scaleStart, scaleEnd, // Start and end values for the Y axis scaling
                        Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                        Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling

                scaleAnimation.setFillAfter(true); // Needed to keep the result of the animation
                scaleAnimation.setDuration(scaleDuration);

                Animation alphaAnimation = new AlphaAnimation(alphaStart, alphaEnd);
                alphaAnimation.setDuration(alphaDuration);

                animationSet.addAnimation(scaleAnimation);
                animationSet.addAnimation(alphaAnimation);
                view.startAnimation(animationSet);
            }
        }, delay);
    }

    private void flipIn(final View view, final int duration) {
        view.setVisibility(View.VISIBLE);
        // Turns the view about its vertical axis from 90 degrees, edge-on and so unseen, to 0,
        // face-on, so the logo appears to swing into view.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotationY", 90.0f, 0.0f);
        anim.setDuration(duration);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }

    /**
     * An inner, non-static class, so onFinish can read the activity's intent and start screens
     * from it.
     */
    public class SplashTimer extends CountDownTimer {
        SplashTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Intent mIntent = getIntent();
            // Any one of id, url or message marks a launch from a notification; with none of them
            // the main screen opens.
            if (!(mIntent.hasExtra("id") || mIntent.hasExtra("url") || mIntent.hasExtra("message"))) {

                Intent i = new Intent(FirstPageActivity.this, MainActivity.class);
                startActivity(i);

            } else {
                // via notifications
                long productId = mIntent.getLongExtra("id", 0);
                long price = mIntent.getLongExtra("price", 0);
                long regularPrice = mIntent.getLongExtra("regular_price", 0);
                // Absent extras default to empty strings, so the equals checks below have a value
                // to compare and the forwarded extras are set.
                String title = "";
                String image = "";

                if (mIntent.hasExtra("title"))
                    title = mIntent.getStringExtra("title");

                if (mIntent.hasExtra("image"))
                    image = mIntent.getStringExtra("image");

                boolean isProduct = mIntent.getBooleanExtra("is_product", false);

                String message = "";
                if (mIntent.hasExtra("message"))
                    message = mIntent.getStringExtra("message");

                String url = "";
                if (mIntent.hasExtra("url"))
                    url = mIntent.getStringExtra("url");

                Intent i;
                // Order of choice: a non-empty url opens the web view; failing that, a non-empty
                // message also opens it; only with neither does the product screen open. E.g. id
                // 5, empty url and message "hi" goes to the web view.
                if (!url.equals("")) {
                    i = new Intent(FirstPageActivity.this, WebviewActivity.class);
                } else if (!message.equals("")) {
                    i = new Intent(FirstPageActivity.this, WebviewActivity.class);
                } else {
                    i = new Intent(FirstPageActivity.this, ViewProductActivity.class);
                }
                // Every extra is passed on whichever screen is chosen, plus from_notification set
                // to true so the target can tell how it was opened.
                i.putExtra("is_product", isProduct);
                i.putExtra("from_notification", true);
                i.putExtra("id", productId);
                i.putExtra("title", title);
                i.putExtra("image", image);
                i.putExtra("price", price);
                i.putExtra("regular_price", regularPrice);
                i.putExtra("message", message);
                i.putExtra("url", url);

                startActivity(i);
            }
            // Finishing in both branches takes the splash off the back stack, so back from the
            // next screen does not return here.
            finish();
        }
    }
}
