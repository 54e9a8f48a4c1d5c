/*
 * Robolectric tests of the product page's comment list and its new-comment dialog, run against the
 * shop's test server. The paging test drives the list with swipe and watches it through count and
 * an adapter observer, so it checks both the rows that arrive and the change notifications sent
 * for them. The failure test breaks one part's answer and then asks again through the retry row.
 * The dialog test checks validation from the first error to the last, posts a valid comment, and
 * reloads the page to find that comment first.
 */
package com.altavex.asranehshop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altavex.asranehshop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends ScreenTest {

    /**
     * The count includes a trailing loading or retry row while one is shown, so three comments
     * plus that row give 4.
     */
    static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** A swipe to the list's far end and back. */
    static void swipe(RecyclerView list) {
        // Only the x offset changes, so the list scrolls sideways. RecyclerView stops at either
        // end, so 3000 px only has to be wider than the content; going out and back brings the
        // last row into view again.
        list.scrollBy(-3000, 0);
        list.scrollBy(3000, 0);
    }

    @Test
    public void scrollingAppendsTheNextPartsUntilAnEmptyOne() throws Exception {
        // 101 has 7 comments, 3 a part: the page brings part 0, laying the list out asks for part 1
        ViewProductActivity page = page(101, "برنج هاشمی ممتاز ۱۰ کیلویی", 1690000, 1850000);
        final RecyclerView list = page.findViewById(R.id.rv_comments);
        // the rows the list is told of, inserted and removed, must add up to the rows there are
        final int[] told = {count(list)};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int n) { told[0] += n; }
            public void onItemRangeRemoved(int start, int n) { told[0] -= n; }
        });
        // Parts 0 and 1 bring 3 + 3 = 6 rows. The tally must reach the same 6, which shows every
        // insertion was announced to the observer.
        runUntil(() -> count(list) == 6);
        assertEquals(6, told[0]);
        swipe(list);
        // Part 2 brings the seventh comment. View type 1 at index 6 shows that the last row is a
        // comment and not a loading row left over.
        runUntil(() -> count(list) == 7 && list.getAdapter().getItemViewType(6) == 1); // no loading row
        swipe(list);
        // This reads the adapter's private noMoreData flag, which is set once part 3 comes back
        // empty.
        runUntil(() -> ReflectionHelpers.getField(list.getAdapter(), "noMoreData"));
        // after the empty part 3 nothing more is asked for: a request would fail and show its toast
        stopServer();
        swipe(list);
        run(1000);
        // Both the row count and the tally stay at 7, so the swipe after the empty part neither
        // asked for more nor changed any rows.
        assertEquals(7, count(list));
        assertEquals(7, told[0]);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedPartShowsTheRetryIconWhichAsksAgain() throws Exception {
        // a date the stand-in can't convert breaks the answer for part 1
        startServer("2023-12-14 20:30:00", "2023-13-14 20:30:00");
        ViewProductActivity page = page(101, "برنج هاشمی ممتاز ۱۰ کیلویی", 1690000, 1850000);
        final RecyclerView list = page.findViewById(R.id.rv_comments);
        // The connection-failure toast shows that part 1 failed while part 0 loaded.
        runUntil(() -> "ارتباط با سرور برقرار نشد.".equals(ShadowToast.getTextOfLatestToast()));
        // Scrolling back lays out the row that holds the retry icon, so that all() can find its
        // view.
        list.scrollBy(-3000, 0);
        run(200);
        View retry = all(list, R.id.iv_custom_card_loading).get(0);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The three comments of part 0 plus the retry row give 4.
        assertEquals(4, count(list));

        startServer();
        retry.performClick();
        // After the retry, part 1 brings three more comments. Index 5 is then a comment, so the
        // retry row is gone and not kept in front of them.
        runUntil(() -> count(list) == 6 && list.getAdapter().getItemViewType(5) == 1);
    }

    @Test
    public void aCommentIsCheckedThenPostedAndStored() throws Exception {
        // the names the checkout saved stand in for a nickname
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("firstname", "علی").putString("lastname", "رضایی").commit();
        ViewProductActivity page = page(102, "برنج طارم محلی ۵ کیلویی", 1450000, 1450000);
        page.findViewById(R.id.b_new_comment).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.dialog_get_comment_user_name);
        EditText comment = dialog.findViewById(R.id.dialog_get_comment_comment);
        View send = dialog.findViewById(R.id.dialog_get_comment_send_comment);
        // The saved first and last names are joined with one space to fill the name field.
        assertEquals("علی رضایی", name.getText().toString());

        name.setText("ab");
        // One click reports all three problems together: the name is too short, the comment is
        // empty, and no rating is set, which is shown as a toast.
        send.performClick();
        assertEquals("نام نمی تواند کمتر از ۳ کاراکتر باشد", name.getError().toString());
        assertEquals("این فیلد الزامی است", comment.getError().toString());
        assertEquals("به این محصول امتیاز دهید", ShadowToast.getTextOfLatestToast());
        // the stand-in would take this one; the dialog must not send it
        name.setText("کاربر");
        comment.setText("ab cd");
        ((RatingBar) dialog.findViewById(R.id.dialog_get_comment_ratingBar_user_rate)).setRating(4);
        send.performClick();
        // The name and the rating now pass, so only the comment's too-short error is left.
        assertEquals("این پیام بسیار کوتاه است", comment.getError().toString());

        comment.setText("برنج خوبی بود");
        send.performClick();
        // The dialog closes only after the post succeeds.
        runUntil(() -> !dialog.isShowing());
        assertEquals("نظر شما ثبت شد. سپاس از همراهی شما.", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.b_new_comment).performClick();
        // The name typed last is stored and offered the next time, ahead of the names saved at
        // checkout.
        assertEquals("کاربر", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_get_comment_user_name)).getText().toString());

        // A fresh page loads the comments from the server again, so the new comment must come back
        // from there.
        final RecyclerView list = page(102, "برنج طارم محلی ۵ کیلویی", 1450000, 1450000).findViewById(R.id.rv_comments);
        runUntil(() -> texts(list).startsWith("کاربر\n"));
        // The expected text is the new comment's name, a date made of digits and slashes, its
        // text, and then the next comment's author. (?s) lets the final .* run across the
        // newlines.
        assertTrue(texts(list).matches("کاربر\n[0-9/]+\nبرنج خوبی بود\nامیر\n(?s).*"));
    }
}
