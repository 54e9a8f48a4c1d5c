/*
 * Shows a dialog where the user rates a product, types a name and a comment, and posts them to the
 * comments endpoint through Volley. onCreate inflates the layout, builds the progress spinner,
 * fills the name field from preferences and routes both buttons to onClick. The send button runs
 * validateInput first and calls sendComment only when every check passes. sendComment stores the
 * typed name as the nickname, so the next loadNickname shows it again. The server's reply decides
 * whether the dialog closes or stays open, with the spinner hidden, for another try.
 */
package com.altavex.asranehshop.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altavex.asranehshop.AppConfig;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.notification.MyFirebaseInstanceIDService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class GetCommentDialog extends Dialog implements View.OnClickListener {

    /**
     * Used for toasts, preferences, the input method service and the Volley request queue.
     */
    private Context context;
    private String tag = "GetCommmentDialog";
    private RatingBar ratingBar;
    private EditText nameInput;
    private EditText commentInput;
    private ProgressDialog progressDialog;
    /**
     * Id of the product being commented on, sent as comment_post_id.
     */
    long postId;

    /**
     * Views do not exist yet here; they are looked up in onCreate, so no field other than these
     * two may be touched before the dialog is shown.
     */
    GetCommentDialog(Context context, long postId) {
        super(context);
        this.context = context;
        this.postId = postId;
    }

    /**
     * Expects input that validateInput has accepted. The nickname is saved before the request goes
     * out, so it is kept even when posting later fails.
     */
    private void sendComment() {
        showProgress();
        saveNickname(nameInput.getText().toString());

        // Declared final so the anonymous getParams override below can capture them.
        final String key = AppConfig.signature;
        final String password = AppConfig.clientSecret;
        String url = AppConfig.commentsUrl;

        final StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply must be a JSON array whose first element holds success and
                            // message. A bare object, an empty array or a missing key throws
                            // JSONException and ends in the catch branch.
                            JSONObject result = new JSONArray(response).getJSONObject(0);
                            boolean success = result.getBoolean("success");
                            String message = result.getString("message");
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            // On failure only the spinner is hidden, which leaves the typed name,
                            // comment and rating in place for a retry.
                            if (success) {
                                closeDialog();
                            } else hideProgress();
                        } catch (JSONException e) {
                            hideProgress();
                            Toast.makeText(context,
                                    "خطا در خواندن اطلاعات از سرور",
                                    Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on a transport error or on the 10 second timeout, which gets no retry.
                hideProgress();
                Toast.makeText(context, "ارتباط با سرور برقرار نشد.",
                        Toast.LENGTH_LONG).show();
                error.printStackTrace();
                Log.e(tag, "Error.Response: " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("key", key);
                params.put("password", password);
                params.put("comment_post_id", String.valueOf(postId));
                params.put("comment_author", nameInput.getText().toString());
                params.put("comment_content", commentInput.getText().toString());
                // The cast drops any fraction, so a rating of 3.5 is sent as "3".
                params.put("rating", String.valueOf((int)ratingBar.getRating()));

                // The token is added only when one has been saved, so the server may receive
                // requests without firebase_token.
                if (MyFirebaseInstanceIDService.isTokenSaved(context)) {
                    String firebaseToken = MyFirebaseInstanceIDService.getSavedToken(context);
                    params.put("firebase_token", firebaseToken);
                }

                return params;
            }
        };

        // Arguments are a 10 second timeout, 0 retries and a backoff multiplier of 1.0. With no
        // retries a slow reply fails once instead of posting the comment a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                1.0f));
        Volley.newRequestQueue(context).add(request);
    }

    /**
     * apply() writes in the background, so the value is readable from the preferences right away
     * but may reach disk later.
     */
    private void saveNickname(String nickname) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("nickname", nickname);
        editor.apply();
    }

    /**
     * Checks all three inputs without stopping early, so every invalid field shows its error at
     * once. Because the name check runs after the comment check, focus ends on the name field when
     * both fail.
     */
    private boolean validateInput() {

        boolean result = true;

        // Whitespace is stripped before counting, so "ab  cd" counts 4 and is rejected as too
        // short, while " hi there " counts 7 and passes.
        String comment = commentInput.getText().toString()
                .replaceAll("\\s+", "");

        if (comment.length() == 0) {
            commentInput.setError("این فیلد الزامی است");
            commentInput.requestFocus();
            result = false;
        } else if (comment.length() < 5) {
            commentInput.setError("این پیام بسیار کوتاه است");
            commentInput.requestFocus();
            result = false;
        }

        String name = nameInput.getText().toString()
                .replaceAll("\\s+","");
        // Same stripping for the name: "a b" counts 2 and is rejected, "a b c" counts 3 and
        // passes.
        if (name.length() == 0) {
            nameInput.setError("این فیلد الزامی است");
            nameInput.requestFocus();
            result = false;
        } else if (name.length() < 3){
            nameInput.setError("نام نمی تواند کمتر از ۳ کاراکتر باشد");
            nameInput.requestFocus();
            result = false;
        }

        // Catches a bar left at zero, since the change listener in onCreate only reacts when the
        // rating changes.
        if (ratingBar.getRating() == 0) {
            // The error is put on the title TextView because RatingBar has no setError. A toast is
            // shown as well.
            TextView ratingTitle = findViewById(R.id.dialog_get_comment_ratingBar_title);
            ratingTitle.setError("به این محصول امتیاز دهید");
            Toast.makeText(context, "به این محصول امتیاز دهید",
                    Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    /**
     * A saved nickname that is not blank wins. Otherwise the stored first and last names are used,
     * joined by a space when both are non-blank. For example, nickname "", firstname "X" and
     * lastname "Y" give "X Y", and firstname "" with lastname "Y" gives "Y".
     */
    private void loadNickname() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String nickname = preferences.getString("nickname", "");
        if (nickname.replaceAll("\\s+", "").length() == 0) {
            String fName = preferences.getString("firstname", "");
            String lName = preferences.getString("lastname", "");
            if (fName.replaceAll("\\s+","").length() > 0) {
                if (lName.replaceAll("\\s+","").length() > 0) {
                    nickname = fName + " " + lName;
                } else nickname = fName;
            } else if (lName.replaceAll("\\s+","").length() > 0) {
                nickname = lName;
            }
        }
        nameInput.setText(nickname);
    }

    /**
     * The spinner is dismissed before this dialog, and the keyboard is hidden while the focused
     * view still has a window token.
     */
    private void closeDialog() {
        hideProgress();
        hideKeyboard();
        dismiss();
    }

    private void hideKeyboard() {
        // getCurrentFocus is null when no view in the dialog has focus; then there is no keyboard
        // to hide.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            assert inputMethodManager != null;
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Built once per dialog. setCancelable(false) stops the back key from dismissing the spinner
     * while a request is pending.
     */
    private void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, R.style.custom_progress_dialog);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            com.github.ybq.android.spinkit.style.Circle indeterminateDrawable = new com.github.ybq.android.spinkit.style.Circle();
            indeterminateDrawable.setColor(0xffee9933);
            progressDialog.setIndeterminateDrawable(indeterminateDrawable);
        }
    }

    /**
     * The isShowing guards make showProgress and hideProgress do nothing when called twice in a
     * row.
     */
    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // super dismisses the dialog; closeDialog then also hides the spinner and the keyboard.
        super.onBackPressed();
        closeDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_get_comment_send_comment:
                if (validateInput()) {
                    hideKeyboard();
                    sendComment();
                }
                break;
            case R.id.dialog_get_comment_cancel:
                closeDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_get_comment);
        initProgressDialog();

        ratingBar = findViewById(R.id.dialog_get_comment_ratingBar_user_rate);
        nameInput = findViewById(R.id.dialog_get_comment_user_name);
        commentInput = findViewById(R.id.dialog_get_comment_comment);

        Button btnSendComment = findViewById(R.id.dialog_get_comment_send_comment);
        Button btnCancel = findViewById(R.id.dialog_get_comment_cancel);

        loadNickname();

        // Any change to zero is reset to 1, so once the user has rated, the rating cannot be
        // cleared back to zero.
        ratingBar.setOnRatingBarChangeListener((ratingBar, v, b) -> {
            if (v == 0)
                ratingBar.setRating(1);
        });

        btnSendComment.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }
}
