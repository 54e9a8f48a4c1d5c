/*
 * Shows a paged list of comment cards with a loading/retry footer and asks a BooleanListener for
 * the next page. A scroll listener added in the constructor calls onResult(false) when the last
 * visible position comes within visibleThreshold items of the end. The footer's retry icon calls
 * onResult(true). The loading, loadFailed and noMoreData flags gate both triggers: the adapter
 * sets loading when it asks, and the caller ends each request with resetLoading or showLoadError
 * and calls markNoMoreData once the pages run out.
 */
package com.altavex.asranehshop.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altavex.asranehshop.BooleanListener;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.R;

import java.util.ArrayList;

/**
 * A paged list of comments held in Product.ProductAttribute entries. A null entry is drawn as the
 * loading/retry footer.
 */
public class CommentAdapter extends RecyclerView.Adapter {

    /**
     * These view-type values are returned by getItemViewType; 0 is used for null entries, which
     * become the footer.
     */
    private final int viewTypeComment = 1;
    private final int viewTypeLoading = 0;

    private ArrayList<Product.ProductAttribute> comments = new ArrayList<>();

    /**
     * How close to the end a scroll must come to ask for more. With 20 items and the last visible
     * position at 15, the check 20 <= 15 + 5 holds, so a page is requested.
     */
    private int visibleThreshold = 5;
    /**
     * Refreshed from the layout manager on every scroll callback.
     */
    private int totalItemCount, lastVisiblePosition;
    /**
     * loading starts false. loadFailed blocks scroll-triggered requests until resetLoading.
     * noMoreData is not cleared anywhere in this class.
     */
    private boolean loading, noMoreData = false, loadFailed = false;
    private final LayoutInflater inflater;

    private Context context;
    private BooleanListener loadMoreListener;


    /**
     * Scroll paging is set up only if rv already has a LinearLayoutManager (or a subclass) when
     * the adapter is built; otherwise scrolling never asks for a page.
     */
    public CommentAdapter(Context context, ArrayList<Product.ProductAttribute> comments, RecyclerView rv) {

        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.comments = comments;

        if (rv.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();

            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // Fires on any scroll event in either direction, so the loading flag is what
                    // stops repeated requests while a page is pending.
                    if (!loading && !noMoreData && !loadFailed &&
                            totalItemCount <= lastVisiblePosition + visibleThreshold) {

                        if (loadMoreListener != null) {
                            loadMoreListener.onResult(false);
                        }
                        // Set even when no listener is registered, which blocks further requests
                        // until resetLoading or showLoadError is called.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {

        if (vh instanceof CommentViewHolder) {

            final CommentViewHolder holder = (CommentViewHolder) vh;

            // Entries reaching this branch are non-null, because null entries get a
            // LoadingViewHolder.
            final Product.ProductAttribute attribute = comments.get(position);
            holder.author.setText(attribute.author);
            holder.date.setText(attribute.jalaliDate);

            // Content longer than 150 characters is cut to its first 150 characters of raw markup,
            // parsed as HTML, and followed by " ...", and the more button appears. INVISIBLE keeps
            // the button's space in short comments.
            if (attribute.content.length() > 150) {

                String content = attribute.content.substring(0, 150);
                holder.content.setText(TextUtils.concat(Html.fromHtml(content), " ..."));
                holder.moreButton.setVisibility(View.VISIBLE);

            } else {

                holder.content.setText(Html.fromHtml(attribute.content));
                holder.moreButton.setVisibility(View.INVISIBLE);
            }
            holder.rating.setRating(attribute.rating);

            // The dialog shows the full content parsed as HTML. setCancelable(false) stops the
            // back key and outside touches from closing it, so only the neutral button dismisses
            // it.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(Html.fromHtml(attribute.content)).setCancelable(false)
                            .setNeutralButton("بستن", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        } else {

            // Every holder that is not a CommentViewHolder is treated as the footer.
            final LoadingViewHolder holder = (LoadingViewHolder) vh;

            // Shows the retry icon after showLoadError and the spinner otherwise. The choice is
            // made only when the footer is bound, so a state change shows after the footer is
            // rebound.
            if (loadFailed) {

                holder.progressBar.setVisibility(View.GONE);
                holder.retryIcon.setVisibility(View.VISIBLE);

            } else {

                holder.progressBar.setVisibility(View.VISIBLE);
                holder.retryIcon.setVisibility(View.GONE);
            }
            holder.progressBar.setIndeterminate(true);

            holder.retryIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The spinner appears at once, even when the flags below stop the request from
                    // being sent.
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.retryIcon.setVisibility(View.GONE);

                    if (!loading && !noMoreData) {

                        if (loadMoreListener != null) {
                            // true tells the listener this request is a retry. loadFailed is not
                            // cleared here, so scroll requests stay blocked until resetLoading.
                            loadMoreListener.onResult(true);
                        }
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * Until a listener is set, both triggers only set loading.
     */
    public void setLoadMoreListener(BooleanListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {

        // The caller marks the footer position by putting a null entry in the list.
        if (comments.get(position) != null) {

            return viewTypeComment;
        } else {

            return viewTypeLoading;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;

        if (viewType == viewTypeComment) {

            View view = inflater.inflate(R.layout.custom_card_product_comment, parent, false);
            vh = new CommentViewHolder(view);

        } else {

            View view = inflater.inflate(R.layout.custom_card_loading, parent, false);
            vh = new LoadingViewHolder(view);
        }
        return vh;
    }

    /**
     * Re-enables both triggers after a page arrives, and makes the footer show the spinner on its
     * next bind.
     */
    public void resetLoading() {

        loadFailed = false;
        loading = false;
    }

    /**
     * Ends the pending request and switches the footer to retry. Scroll requests stay off until
     * resetLoading.
     */
    public void showLoadError() {

        loadFailed = true;
        loading = false;
    }

    /**
     * Stops every later request from scrolling or retry for the life of this adapter.
     */
    public void markNoMoreData() {

        this.noMoreData = true;
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {

        TextView author;
        TextView content;
        TextView moreButton;
        RatingBar rating;
        TextView date;

        CommentViewHolder(View view) {
            super(view);

            author = view.findViewById(R.id.comment_author);
            content = view.findViewById(R.id.comment_content);
            moreButton = view.findViewById(R.id.comment_more);
            rating = view.findViewById(R.id.comment_rate);
            date = view.findViewById(R.id.comment_date);
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        ImageView retryIcon;

        LoadingViewHolder(View view) {
            super(view);

            progressBar = view.findViewById(R.id.progressBar_custom_card_loading);
            // Replaces the ProgressBar's indeterminate drawable with a gray SpinKit DoubleBounce
            // animation.
            com.github.ybq.android.spinkit.style.DoubleBounce doubleBounceDrawable = new com.github.ybq.android.spinkit.style.DoubleBounce();
            doubleBounceDrawable.setColor(0xFF999999); // GRAY
            progressBar.setIndeterminateDrawable(doubleBounceDrawable);

            retryIcon = view.findViewById(R.id.iv_custom_card_loading);
        }
    }
}
