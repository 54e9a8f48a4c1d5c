/*
 * Shows one product, or a plain content page when the "is_product" extra is false. onCreate builds
 * the toolbar, cart button and drawer, opens the SQLite database, then calls loadProduct.
 * loadProduct fills a Product from intent extras and fetches the details with Volley; on success,
 * bindProductViews fills the views, gallery, similar products and paged comments, and
 * animateSections reveals them. Adding to the cart first checks every stored coupon against the
 * intended cart (updateCart), then writes the item (saveQuantity). The shared product object, the
 * database handle, commentPage and the static visible and currentInstance fields tie these steps
 * together.
 */
package com.altavex.asranehshop.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altavex.asranehshop.BooleanListener;
import com.altavex.asranehshop.CartItemListener;
import com.altavex.asranehshop.CounterFab;
import com.altavex.asranehshop.CouponListListener;
import com.altavex.asranehshop.Coupon;
import com.altavex.asranehshop.Product;
import com.altavex.asranehshop.AppConfig;
import com.altavex.asranehshop.R;
import com.altavex.asranehshop.adapter.CommentAdapter;
import com.altavex.asranehshop.adapter.GalleryAdapter;
import com.altavex.asranehshop.adapter.ProductAdapter;
import com.altavex.asranehshop.application.MyApplication;
import com.altavex.asranehshop.database.ShopDatabase;
import com.altavex.asranehshop.database.coupon.CouponDatabase;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProductActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * Rebuilt from scratch on every loadProduct call, including retries from the error view, so
	 * listeners set up earlier read whichever instance is current when they run.
	 */
	Product product;
	String productUrl;
	String tag = "ViewProductActivity";
	/**
	 * Value sent as the "part" parameter when more comments are requested; it starts at 1 and
	 * rises by one after each page that loads successfully.
	 */
	int commentPage = 1;
	/**
	 * Non-null only while a comment dialog is open, which keeps repeated taps from stacking
	 * dialogs.
	 */
	GetCommentDialog commentDialog;
	ProgressDialog progressDialog;
	SQLiteDatabase database;
	DrawerLayout drawerLayout;
	CounterFab cartFab;
	/**
	 * Set on each add-to-cart click and called by the coupon dialog buttons in updateCart, with
	 * the reduced coupon list on "yes" and null on "no".
	 */
	private CouponListListener cartListener;
	/**
	 * Read from the "is_product" extra (default true) in onCreate before loadProduct runs; when
	 * false, the title, cart button, rating and price parts are hidden.
	 */
	boolean isProductPage;
	/**
	 * Tracks whether the description toggle currently shows the full text; both toggle variants in
	 * bindProductViews flip it.
	 */
	boolean descriptionExpanded = false;
	/**
	 * Set true in onStart and false in finish. It is static, so it holds for whichever instance
	 * changed it last.
	 */
	public static boolean visible;
	/**
	 * Set to the newest instance in onCreate; this class never resets it.
	 */
	@SuppressLint("StaticFieldLeak")
	public static ViewProductActivity currentInstance;
	
	/////////////CUSTOM METHODS///////////////

	private void addToCart(View view) {
		// The picker value is the quantity stored. The cart count is refreshed only when the
		// database write succeeds, and the snackbar's action then opens the cart screen.
		NumberPicker numberPicker = findViewById(R.id.np_product_value);
		if (saveQuantity(numberPicker.getValue())) {
			final Intent intent = new Intent(getApplicationContext(), ViewCartActivity.class);
			updateCartCount();
			Snackbar snackbar = Snackbar.make(view, "به سبد خرید افزوده شد.", Snackbar.LENGTH_LONG).setAction("نمایش", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(intent);
				}
			});
			View sbView = snackbar.getView();
			// The snackbar layout is forced to right-to-left, while onCreate sets the window to
			// left-to-right.
			ViewCompat.setLayoutDirection(sbView, ViewCompat.LAYOUT_DIRECTION_RTL);
			snackbar.show();
		} else
			Toast.makeText(this, "مشکلی پیش آمد. مجددا\u0652 امتحان کنید.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hides the view at once and shows it with the go-up animation after delay milliseconds, so
	 * views given growing delays appear one after another.
	 */
	private void showWithAnimation(final View animatedView, int delay) {
		animatedView.setVisibility(View.INVISIBLE);
		final Handler handle = new Handler();
		final Animation animation = AnimationUtils.loadAnimation(this, R.anim.item_animation_go_up);
		handle.postDelayed(new Runnable() {
			@Override
			public void run() {
				animatedView.setVisibility(View.VISIBLE);
				animatedView.startAnimation(animation);
			}
		}, delay);
	}

	private void loadImage(ImageView imageView, String imageUrl) {
		String imageName = "";
		String path = "";
		if (imageUrl != null && imageUrl.contains("/")) {
			imageName = Uri.encode(imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
			path = imageUrl.substring(0, imageUrl.lastIndexOf("/") + 1);
		}
		if (imageName.isEmpty())
			imageView.setImageResource(R.drawable.image_template);
		else
			Picasso.with(imageView.getContext()).load(path + imageName).placeholder(R.drawable.image_template).noFade().into(imageView, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onError() {
				}
			});
	}

	private void setHtmlText(TextView textView, String text) {
		// API 24 and later need the flag-taking Html.fromHtml overload; older versions use the
		// single-argument form. LinkMovementMethod makes links in the HTML clickable.
		textView.setText(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void setTitleAndImage(String title, String image) {
		// Content pages show an empty toolbar title but still load the header image.
		if (!isProductPage)
			title = "";
		getSupportActionBar().setTitle(title);
		ImageView imageView = findViewById(R.id.iv_scrolling);
		loadImage(imageView, image);
	}

	/**
	 * Each present section starts 100 ms after the one before, and missing gallery or similar
	 * sections are set GONE and skip a slot. Example, with an image, no comments and similar
	 * products: title 0, rating 100, gallery 200, content 300, comments 300, similar 400, logos
	 * 500. The comments section is animated even when it has no comments; only the comment flag
	 * changes the later delays.
	 */
	private void animateSections(boolean hasImage, boolean hasComment, boolean hasSimilar) {
		showWithAnimation(findViewById(R.id.rl_product_title), 0);
		showWithAnimation(findViewById(R.id.ll_ratingbar), 100);
		if (hasImage)
			showWithAnimation(findViewById(R.id.ll_gallery), 200);
		else
			findViewById(R.id.ll_gallery).setVisibility(View.GONE);
		showWithAnimation(findViewById(R.id.rl_product_content), hasImage ? 300 : 200);
		showWithAnimation(findViewById(R.id.ll_comments),
				hasImage ? hasComment ? 400 : 300 : hasComment ? 300 : 200);
		if (hasSimilar)
			showWithAnimation(findViewById(R.id.ll_similarproducts),
					hasImage ? hasComment ? hasSimilar ? 500 : 400 : hasSimilar ? 400 : 300 : hasComment ? hasSimilar ? 400 : 300 : hasSimilar ? 300 : 200);
		else
			findViewById(R.id.ll_similarproducts).setVisibility(View.GONE);
		showWithAnimation(findViewById(R.id.rl_logos),
				hasImage ? hasComment ? hasSimilar ? 600 : 500 : hasSimilar ? 500 : 400 : hasComment ? hasSimilar ? 500 : 400 : hasSimilar ? 400 : 300);
	}

	/**
	 * Builds the intended cart in memory (stored items plus this product at the picker quantity)
	 * and validates each stored coupon against it, without writing anything. It stops at the first
	 * coupon that fails, shows a dialog for it and returns true. The caller then waits for the
	 * dialog buttons to call cartListener instead of adding the item at once. It returns false
	 * when every coupon passes or there are none.
	 */
	private boolean updateCart(final NumberPicker picker) {
		final ArrayList<Coupon> coupons = CouponDatabase.getAllCoupons(database);
		final ArrayList<Product> cartItems = ShopDatabase.getAllCartItems(database);
		product.quantity = picker.getValue();
		boolean exists = false;
		for (int i = 0; i < cartItems.size() && !exists; i++) {
			Product current = cartItems.get(i);
			// An item already in the cart takes the new picker quantity rather than being added a
			// second time, so coupon rules see the final amount.
			if (current.productId == product.productId) {
				exists = true;
				current.quantity = picker.getValue();
			}
		}
		if (!exists)
			cartItems.add(product);
		boolean expired = false;
		for (int i = 0; i < coupons.size() && !expired; i++)
			if (!coupons.get(i).validate(cartItems, coupons, false).valid) {
				expired = true;
				final Coupon coupon = coupons.get(i);
				final int removeIndex = i;
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setMessage(coupon.validate(cartItems, coupons, false).message + " آیا کوپن " + coupon.title + " حذف شود؟")
						.setCancelable(false).setPositiveButton("بله", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The coupon is deleted from the database as well as from the list. That
						// way the updateCart call that follows, made through cartListener,
						// re-reads coupons without it and moves on to the next coupon that fails,
						// if any.
						CouponDatabase.deleteCoupon(database, coupon);
						coupons.remove(removeIndex);
						if (cartListener != null) {
							cartListener.onCouponsChanged(coupons);
						}
						dialog.cancel();
					}
				}).setNegativeButton("خیر", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (cartListener != null) {
							cartListener.onCouponsChanged(null);
						}
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = dialogBuilder.create();
				alertDialog.show();
			}
		return expired;
	}

	/**
	 * Logs the detail, hides the spinner and swaps the product container for a tappable error
	 * image and text. Tapping either one hides both and calls loadProduct again; the container
	 * comes back only when a later response parses.
	 */
	private void showError(String logMessage, String message) {
		Log.e(tag, "Try Again: " + logMessage);
		hideProgress();
		final LinearLayout contentView = findViewById(R.id.ll_product_container);
		final ImageView errorImageView = findViewById(R.id.iv_tryAgain_view_product);
		final TextView errorTextView = findViewById(R.id.tv_tryAgain_view_procuct);
		contentView.setVisibility(View.GONE);
		errorImageView.setVisibility(View.VISIBLE);
		errorTextView.setVisibility(View.VISIBLE);
		errorTextView.setText(message);
		errorImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorImageView.setVisibility(View.GONE);
				errorTextView.setVisibility(View.GONE);
				loadProduct();
			}
		});
		errorTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorImageView.setVisibility(View.GONE);
				errorTextView.setVisibility(View.GONE);
				loadProduct();
			}
		});
	}

	/**
	 * Updates the row when the product is already in the cart. Otherwise it inserts a row and,
	 * only if the insert succeeds, tells ViewCartActivity about the new item. The database result
	 * is returned as the success flag.
	 */
	private boolean saveQuantity(int newValue) {
		product.quantity = newValue;
		if (ShopDatabase.hasCartItem(database, product))
			return ShopDatabase.updateCartItem(database, product);
		else {
			boolean result = ShopDatabase.insertCartItem(database, product);
			if (result)
				ViewCartActivity.dispatchItemChanged(product);
			return result;
		}
	}
	
	public static ViewProductActivity getInstance(){
		return currentInstance;
	}

	/**
	 * Reads the whole cart table just to set the count badge on the floating cart button, and also
	 * returns that count.
	 */
	private int updateCartCount() {
		ArrayList<Product> items = ShopDatabase.getAllCartItems(database);
		cartFab.setCount(items.size());
		return items.size();
	}

	/**
	 * Missing number extras default to 0. productUrl appends "&id=" and the id to
	 * AppConfig.postUrl, so id 42 gives postUrl + "&id=42". Each call builds a new Product, so it
	 * resets what an earlier load parsed.
	 */
	private void loadProduct() {
		final Intent intent = getIntent();
		product = new Product();
		product.comments = new ArrayList<>();
		product.similarProducts = new ArrayList<>();
		product.productId = intent.getLongExtra("id", 0);
		product.price = intent.getLongExtra("price", 0);
		product.regularPrice = intent.getLongExtra("regular_price", 0);
		product.title = intent.getStringExtra("title");
		product.imageUrl = intent.getStringExtra("image");
		productUrl = AppConfig.postUrl + "&id=" + product.productId;
		// Hides the cart button on content pages. This needs cartFab, so setupViews must run
		// before this method.
		if (!isProductPage)
			cartFab.setVisibility(View.GONE);
		if (isProductPage && product.title.length() > 0 && MyApplication.analytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString("item_name", product.title);
			MyApplication.analytics.logEvent("view_item", bundle);
		}
		Product cartItem = ShopDatabase.getCartItem(database, product.productId);
		// Starts the quantity at the amount already in the cart, or at 1 when the product is not
		// in it yet.
		product.quantity = cartItem == null ? 1 : cartItem.quantity;
		setTitleAndImage("   " + product.title, product.imageUrl);
		showProgress();
		// Expects a JSON array whose first object holds a "post" array (details in element 0) and
		// a "comments" array. Any missing key or wrong type throws a JSONException and leads to
		// showError. A network failure leads to showError with a different message.
		StringRequest jsonArrayRequest = new StringRequest(Request.Method.GET, productUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONArray responseArray = new JSONArray(response);
					JSONObject receivedObj = responseArray.getJSONObject(0);
					JSONArray jsonArray = receivedObj.getJSONArray("post");
					JSONArray commentsJsonArray = receivedObj.getJSONArray("comments");
					JSONObject currentObject = jsonArray.getJSONObject(0);
					product.content = currentObject.getString("post_content");
					product.shortDescription = currentObject.getString("post_excerpt");
					product.author = currentObject.getString("post_author");
					product.date = currentObject.getString("post_date");
					product.dateGmt = currentObject.getString("post_date_gmt");
					product.modified = currentObject.getString("post_modified");
					product.modifiedGmt = currentObject.getString("post_modified_gmt");
					product.slug = currentObject.getString("post_name");
					product.commentStatus = currentObject.getString("comment_status");
					product.commentCount = currentObject.getInt("comment_count");
					product.guid = currentObject.getString("guid");
					// Any stock status other than exactly "instock" counts as out of stock.
					product.inStock = currentObject.getString("_stock_status").equals("instock");
					JSONArray categoriesArray = currentObject.getJSONArray("product_categories");
					product.categoryIds = new int[categoriesArray.length()];
					for (int i = 0; i < categoriesArray.length(); i++)
						product.categoryIds[i] = categoriesArray.getInt(i);
					JSONArray ratingCountJson = currentObject.getJSONArray("rating_count");
					// Reads entries 1 to 5 of rating_count into the same indexes of ratingCounts,
					// and entry 0 is not read. rating_count needs at least six entries, or a
					// JSONException is thrown.
					for (int i = 1; i < 6; i++)
						product.ratingCounts[i] = ratingCountJson.getInt(i);
					// A missing average rating becomes 0.0 rather than throwing; every other post
					// field here is required.
					product.averageRating = (float) currentObject.optDouble("average_rating", 0.0);
					JSONArray galleryArray = currentObject.getJSONArray("gallery");
					String[] gallery = new String[galleryArray.length()];
					for (int i = 0; i < galleryArray.length(); i++)
						gallery[i] = AppConfig.toLocalUrl(galleryArray.getJSONObject(i).getString("image"));
					product.images = gallery;
					JSONArray similarArray = currentObject.getJSONArray("similar_products");
					for (int i = 0; i < similarArray.length(); i++) {
						JSONObject currentSimilar = similarArray.getJSONObject(i);
						Product newProduct = new Product();
						newProduct.productId = currentSimilar.getInt("id");
						newProduct.title = currentSimilar.getString("title");
						newProduct.imageUrl = AppConfig.toLocalUrl(currentSimilar.getString("image"));
						// Similar products read prices with getInt, so their values must fit in an
						// int; the main product's prices come from long extras.
						newProduct.regularPrice = currentSimilar.getInt("regular_price");
						newProduct.price = currentSimilar.getInt("price");
						newProduct.inStock = currentSimilar.getString("_stock_status").equals("instock");
						product.similarProducts.add(newProduct);
					}
					for (int i = 0; i < commentsJsonArray.length(); i++) {
						JSONObject currentAttr = commentsJsonArray.getJSONObject(i);
						Product.ProductAttribute newAttr = new Product.ProductAttribute();
						newAttr.commentId = currentAttr.getInt("comment_ID");
						newAttr.author = currentAttr.getString("comment_author");
						newAttr.date = currentAttr.getString("comment_date");
						newAttr.dateGmt = currentAttr.getString("comment_date_gmt");
						newAttr.jalaliDate = currentAttr.getString("comment_date_jalali");
						newAttr.parentId = currentAttr.getInt("comment_parent");
						newAttr.content = currentAttr.getString("comment_content");
						// In this first batch a comment without "rate" gets rating 0; the paged
						// loader in loadComments requires the field.
						newAttr.rating = currentAttr.optInt("rate", 0);
						product.comments.add(newAttr);
					}
					hideProgress();
					// The container becomes visible again here, which undoes a GONE set by
					// showError before a retry.
					findViewById(R.id.ll_product_container).setVisibility(View.VISIBLE);
					bindProductViews();
				} catch (JSONException e) {
					e.printStackTrace();
					showError("Error reading JSON: " + e.toString(), "خطا در خواندن اطلاعات دریافتی." + "\n" + "دوباره تلاش کنید.");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showError("Can not load product data", "عدم اتصال به اینترنت");
			}
		});
		Volley.newRequestQueue(this).add(jsonArrayRequest);
	}

	@SuppressLint("SetTextI18n")
	private void bindProductViews() {
		ImageView roundImageView = findViewById(R.id.iv_view_product_rounded);
		TextView titleTv = findViewById(R.id.tv_product_title);
		final TextView regularPriceTv = findViewById(R.id.tv_product_regular_price);
		TextView priceTv = findViewById(R.id.tv_product_price);
		final TextView contentTv = findViewById(R.id.tv_product_content);
		final TextView moreContentTv = findViewById(R.id.tv_product_more_content);
		final NumberPicker picker = findViewById(R.id.np_product_value);
		final CircularProgressButton cartButton = findViewById(R.id.cpb_add_to_cart);
		Button commentButton = findViewById(R.id.b_new_comment);
		
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new dialog is created only when none is open. The dismiss listener clears the
				// field so that the next tap opens a new one.
				if (commentDialog == null) {
					commentDialog = new GetCommentDialog(ViewProductActivity.this, product.productId);
					commentDialog.setCancelable(false);
					commentDialog.show();
				}
				commentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						commentDialog = null;
					}
				});
			}
		});
		if (!isProductPage) {
			moreContentTv.setVisibility(View.GONE);
			setHtmlText(contentTv, product.content);
			findViewById(R.id.rl_product_title).setVisibility(View.GONE);
			findViewById(R.id.ratingBar).setVisibility(View.GONE);
			TextView explainTv = findViewById(R.id.product_explain);
			explainTv.setText("توضیحات");
			return;
		}
		// Without a short description, content longer than 300 characters is cut to its first 300
		// characters, and the toggle switches between that and the full text. For example, 450
		// characters show 300 plus "more". With a short description, the toggle appends the full
		// content after three line breaks, and the toggle appears only if content is non-empty.
		if (product.shortDescription.isEmpty()) {
			if (product.content.length() > 300) {
				setHtmlText(contentTv, product.content.substring(0, 300));
				moreContentTv.setVisibility(View.VISIBLE);
				moreContentTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (descriptionExpanded) {
							descriptionExpanded = false;
							moreContentTv.setText("بیشتر");
							setHtmlText(contentTv, product.content.substring(0, 300));
						} else {
							descriptionExpanded = true;
							moreContentTv.setText("کمتر");
							setHtmlText(contentTv, product.content);
						}
					}
				});
			} else
				setHtmlText(contentTv, product.content);
		} else {
			setHtmlText(contentTv, product.shortDescription);
			if (!product.content.equals("")) {
				moreContentTv.setVisibility(View.VISIBLE);
				moreContentTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (descriptionExpanded) {
							descriptionExpanded = false;
							moreContentTv.setText("بیشتر");
							setHtmlText(contentTv, product.shortDescription);
						} else {
							descriptionExpanded = true;
							moreContentTv.setText("کمتر");
							setHtmlText(contentTv, product.shortDescription + "<br/><br/><br/>" + product.content);
						}
					}
				});
			}
		}
		RatingBar ratingBar = findViewById(R.id.ratingBar);
		ratingBar.setRating(product.averageRating);
		TextView ratingAverageTv = findViewById(R.id.tv_view_product_rating_average);
		ratingAverageTv.setText("" + product.averageRating);
		loadImage(roundImageView, product.imageUrl);
		titleTv.setText(product.title);
		// The regular price is struck through and faded only when it is above the sale price;
		// otherwise its view is left as the layout defines it.
		if (product.price < product.regularPrice) {
			regularPriceTv.setText(product.getFormattedRegularPrice() + " تومان");
			regularPriceTv.setPaintFlags(regularPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			regularPriceTv.setAlpha(0.6f);
		}
		priceTv.setText(product.getFormattedPrice() + " تومان");
		// Only stock that is in hand with a positive price gets a working picker (1 to 200,
		// starting at the current cart quantity) and a click listener. Otherwise the picker range
		// is 0 to 0, the button is relabelled, and no listener is set.
		if (product.inStock && product.price > 0) {
			picker.setMaxValue(200);
			picker.setMinValue(1);
			picker.setValue(product.quantity);
			cartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View clickedView) {
					// With no coupon conflict, the item is saved after a 500 ms delay so the
					// loading animation can play. When a coupon dialog is shown, saving waits for
					// the listener set just below. That listener is in place before any dialog
					// button can be pressed, because a button runs only on a later user tap.
					cartButton.startAnimation();
					if (!updateCart(picker))
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								addToCart(clickedView);
								Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_done_white);
								cartButton.doneLoadingAnimation(0xffffbb44, icon);
							}
						}, 500);
					setCartListener(new CouponListListener() {
						@Override
						public void onCouponsChanged(ArrayList<Coupon> coupons) {
							if (coupons != null) {
								// After the user agrees to drop a coupon, the check runs again on
								// the updated coupons. It may open another dialog for the next
								// coupon that fails, or add the item once none remain.
								boolean wait = updateCart(picker);
								if (!wait)
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											addToCart(clickedView);
											Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_done_white);
											cartButton.doneLoadingAnimation(0xffffbb44, icon);
										}
									}, 500);
							} else {
								Toast.makeText(ViewProductActivity.this, "متاسفانه محصول به سبد خرید اضافه نشد.", Toast.LENGTH_LONG).show();
								// Declining to remove the coupon cancels the add and returns the
								// button from its loading state.
								cartButton.revertAnimation();
							}
						}
					});
				}
			});
		} else {
			picker.setMaxValue(0);
			picker.setMinValue(0);
			cartButton.setText("ناموجود");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				cartButton.setBackground(getDrawable(R.drawable.button_shape_rounded_disabled));
		}
		// setupGallery shows the gallery whenever the array is non-null. animateSections, called
		// after it, hides the gallery again when the array is empty, so this order must be kept.
		setupGallery(product.images);
		setupSimilarProducts(product.similarProducts);
		loadComments();
		animateSections(product.images.length > 0, product.comments.size() > 0, product.similarProducts.size() > 0);
	}

	/**
	 * Must run before loadProduct, because the action bar title and cartFab used there are set up
	 * here.
	 */
	private void setupViews() {
		Toolbar toolbar = findViewById(R.id.toolbar_scrolling);
		setSupportActionBar(toolbar);
		///////////////CART CONTROLLS//////////////
		cartFab = findViewById(R.id.countet_fab_scrolling);
		cartFab.setOnClickListener(new View.OnClickListener() {
			// Scales the view about its centre. setFillAfter keeps the end scale, so the next step
			// starts from where this one stopped.
			Animation animateScale(View v, float from, float to, long msec) {
				v.setVisibility(View.VISIBLE);
				Animation animation = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setFillAfter(true);
				animation.setDuration(msec);
				v.startAnimation(animation);
				return animation;
			}
			@Override
			public void onClick(View view) {
				// Plays three scale steps in a chain (shrink to 0.9 over 80 ms, grow to 1.1 over
				// 100 ms, settle at 1 over 50 ms), then opens the cart 50 ms after the last step
				// starts.
				animateScale(cartFab, 1, 0.9f, 80).setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						animateScale(cartFab, 0.9f, 1.1f, 100).setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {
								animateScale(cartFab, 1.1f, 1f, 50);
								//wait until animation is ended
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(getApplicationContext(), ViewCartActivity.class);
										startActivity(intent);
									}
								}, 50);
							}
							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
			}
		});
	///////////////NAVIGATION MENU////////////////
		drawerLayout = findViewById(R.id.drawer_layout);
		// The toggle links the toolbar's hamburger icon to the drawer; syncState sets the icon to
		// match the drawer's current open or closed state.
		ActionBarDrawerToggle menuToggle = new ActionBarDrawerToggle(
				this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawerLayout.setDrawerListener(menuToggle);
		menuToggle.syncState();
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
	}

	/**
	 * Creates the spinner dialog once and reuses it on later calls. It is cancelable, so the user
	 * can dismiss it with back; that does not stop the request.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.custom_progress_dialog);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			com.github.ybq.android.spinkit.style.Circle loadingDrawable = new com.github.ybq.android.spinkit.style.Circle();
			loadingDrawable.setColor(0xffee9933);
			progressDialog.setIndeterminateDrawable(loadingDrawable);
		}
		progressDialog.show();
	}

	private void hideProgress() {
		// Checks isShowing so that error, success and onDestroy can all call this without failing
		// when the dialog is not up.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/////////////PUBLIC METHODS///////////////
	public void setCartListener(CouponListListener cartListener) {
		this.cartListener = cartListener;
	}

	/**
	 * Does nothing for an empty list. Items are laid out horizontally in reverse, so the first
	 * product sits at the right end. The listener registered with ViewCartActivity redraws the
	 * adapter on cart changes and, when an item is removed, also refreshes the cart count.
	 */
	public void setupSimilarProducts(ArrayList<Product> products) {
		if (products.size() > 0) {
			findViewById(R.id.ll_similarproducts).setVisibility(View.VISIBLE);
			RecyclerView recyclerView = findViewById(R.id.rv_similarProducts);
			recyclerView.setHasFixedSize(true);
			recyclerView.setNestedScrollingEnabled(false);
			final ProductAdapter productAdapter = new ProductAdapter(this, true, products);
			recyclerView.setAdapter(productAdapter);
			LinearLayoutManager linearlayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
			linearlayout.setReverseLayout(true);
			recyclerView.setLayoutManager(linearlayout);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			ViewCartActivity.setMainListener(new CartItemListener() {
				@Override
				public void onItemAdded(Product current) {
					productAdapter.notifyDataSetChanged();
				}

				@Override
				public void onItemRemoved(Product current) {
					productAdapter.notifyDataSetChanged();
					updateCartCount();
				}
			});
		}
	}

	/**
	 * The gallery list uses the same reversed horizontal layout as the similar products, so the
	 * first image sits at the right end.
	 */
	public void setupGallery(String[] images) {
		if (images != null) {
			findViewById(R.id.ll_gallery).setVisibility(View.VISIBLE);
			RecyclerView recyclerView = findViewById(R.id.rv_gallery);
			recyclerView.setHasFixedSize(true);
			recyclerView.setNestedScrollingEnabled(false);
			GalleryAdapter mAdapter = new GalleryAdapter(this, images);
			recyclerView.setAdapter(mAdapter);
			LinearLayoutManager linearlayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
			linearlayout.setReverseLayout(true);
			recyclerView.setLayoutManager(linearlayout);
		}
	}

	/////////////////OVERRIDE METHODS/////////////////
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		final int id = item.getItemId();
		Intent intent;
		boolean home = false, exit = false;
		// Cart, checkout, orders and the two web pages open their screens; "about" and "contact"
		// load paths under AppConfig.getBaseUrl in WebviewActivity.
		switch (id) {
			case R.id.nav_home:
				home = true;
				break;
			case R.id.nav_cart:
				intent = new Intent(getApplicationContext(), ViewCartActivity.class);
				startActivity(intent);
				break;
			case R.id.nav_checkout:
				intent = new Intent(getApplicationContext(), CheckOutActivity.class);
				startActivity(intent);
				break;
			case R.id.nav_orders:
				intent = new Intent(getApplicationContext(), ViewOrdersActivity.class);
				startActivity(intent);
				break;
			case R.id.nav_about_us:
				intent = new Intent(getApplicationContext(), WebviewActivity.class);
				intent.putExtra("url", AppConfig.getBaseUrl() + "abtu/");
				startActivity(intent);
				break;
			case R.id.nav_send:
				intent = new Intent(getApplicationContext(), WebviewActivity.class);
				intent.putExtra("url", AppConfig.getBaseUrl() + "cntu/");
				startActivity(intent);
				break;
			case R.id.nav_exit:
				exit = true;
				break;
		}
		// Exit closes every activity in the task. Home returns to MainActivity, with CLEAR_TOP
		// removing the activities above it. Every other id, including unknown ones, just closes
		// the drawer.
		if (exit)
			finishAffinity();
		else if (home) {
			intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else
			drawerLayout.closeDrawer(Gravity.START);
		return true;
	}

	@Override
	public void finish() {
		super.finish();
		visible = false;
	}
	
	/**
	 * Binds the first batch of comments to a reversed horizontal list. The adapter calls the
	 * load-more listener, and a null entry at the end of product.comments stands for the loading
	 * or error row. Each paged response removes that null entry first. On success, the comments
	 * are appended. On failure, the error row is shown and the null entry added back, so a retry
	 * finds it again.
	 */
	public void loadComments() {
		RecyclerView recyclerView = findViewById(R.id.rv_comments);
		recyclerView.setHasFixedSize(true);
		recyclerView.setNestedScrollingEnabled(false);
		LinearLayoutManager linearlayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
		linearlayout.setReverseLayout(true);
		recyclerView.setLayoutManager(linearlayout);
		final CommentAdapter commentAdapter = new CommentAdapter(this, product.comments, recyclerView);
		recyclerView.setAdapter(commentAdapter);
		commentAdapter.setLoadMoreListener(new BooleanListener() {
			@Override
			public void onResult(boolean isRetry) {
				//FIRST ADD A NULL ELEMENT
				if (!isRetry)
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							product.comments.add(null);
							commentAdapter.notifyItemInserted(product.comments.size() - 1);
						}
					});
				//GET MORE DATA
				String url = AppConfig.commentsUrl;
				StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						//REMOVE LAST NULL ELEMENT
						product.comments.remove(product.comments.size() - 1);
						commentAdapter.notifyItemRemoved(product.comments.size());
						try {
							JSONArray jsonArray = new JSONArray(response);
							JSONObject validateObject = jsonArray.getJSONObject(0);
							boolean success = validateObject.getBoolean("success");
							String message = validateObject.getString("message");
							if (!success) {
								Toast.makeText(ViewProductActivity.this, message, Toast.LENGTH_LONG).show();
								commentAdapter.showLoadError();
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										product.comments.add(null);
										commentAdapter.notifyItemInserted(product.comments.size() - 1);
									}
								});
								return;
							}
							// The page counter advances only on a successful response, so a failed
							// page is requested again with the same part number.
							commentPage++;
							JSONArray commentsArray = validateObject.getJSONArray("details");
							for (int i = 0; i < commentsArray.length(); i++) {
								JSONObject currentAttr = commentsArray.getJSONObject(i);
								Product.ProductAttribute newAttr = new Product.ProductAttribute();
								newAttr.commentId = currentAttr.getInt("comment_ID");
								newAttr.author = currentAttr.getString("comment_author");
								newAttr.date = currentAttr.getString("comment_date");
								newAttr.dateGmt = currentAttr.getString("comment_date_gmt");
								newAttr.jalaliDate = currentAttr.getString("comment_date_jalali");
								newAttr.parentId = currentAttr.getInt("comment_parent");
								newAttr.content = currentAttr.getString("comment_content");
								newAttr.rating = currentAttr.getInt("rate");
								product.comments.add(newAttr);
							}
							// The inserted range starts at the old end of the list. For example, 5
							// comments plus 3 new ones gives a list of 8 and a range starting at 5
							// with a count of 3.
							commentAdapter.notifyItemRangeInserted(product.comments.size() - commentsArray.length(), commentsArray.length());
							commentAdapter.resetLoading();
							// An empty page tells the adapter to stop asking for more.
							if (commentsArray.length() == 0)
								commentAdapter.markNoMoreData();
						} catch (JSONException e) {
							commentAdapter.showLoadError();
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									product.comments.add(null);
									commentAdapter.notifyItemInserted(product.comments.size() - 1);
								}
							});
							Toast.makeText(getApplicationContext(), "خطا در خواندن اطلاعات از سرور", Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						product.comments.remove(product.comments.size() - 1);
						commentAdapter.notifyItemRemoved(product.comments.size());
						commentAdapter.showLoadError();
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								product.comments.add(null);
								commentAdapter.notifyItemInserted(product.comments.size() - 1);
							}
						});
						Toast.makeText(getApplicationContext(), "ارتباط با سرور برقرار نشد.", Toast.LENGTH_LONG).show();
						error.printStackTrace();
					}
				}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<>();
						params.put("key", AppConfig.signature);
						params.put("password", AppConfig.clientSecret);
						params.put("comment_post_id", String.valueOf(product.productId));
						params.put("part", String.valueOf(commentPage));
						return params;
					}
				};
				// Waits 10 seconds per attempt with no automatic retries and a backoff multiplier
				// of 1.0. Each request also creates its own Volley queue.
				int socketTimeout = 10000;
				DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
				request.setRetryPolicy(retryPolicy);
				Volley.newRequestQueue(ViewProductActivity.this).add(request);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open drawer first. A screen opened from a notification with the flag set
		// to true starts MainActivity before finishing, so the user lands on the home screen
		// rather than leaving the app.
		if (drawerLayout.isDrawerOpen(Gravity.START))
			drawerLayout.closeDrawer(Gravity.START);
		else {
			final Intent intent = getIntent();
			if (intent.hasExtra("from_notification"))
				if (intent.getBooleanExtra("from_notification", false)) {
					Intent home = new Intent(getApplicationContext(), MainActivity.class);
					home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(home);
				}
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window is full screen, the decor is laid out left to right, and the keyboard starts
		// hidden.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_view_product);
		setupViews();
		currentInstance = this;
		// isProductPage and the database are set up before loadProduct, which reads both, so the
		// cart lookup and the content-page branches work on the first load.
		isProductPage = getIntent().getBooleanExtra("is_product", true);
		database = openOrCreateDatabase(ShopDatabase.databaseFileName, MODE_PRIVATE, null);
		loadProduct();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the spinner before the window is destroyed; it may still be showing if a
		// request is in flight.
		hideProgress();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the badge after the cart is edited elsewhere, and returns the add button from
		// its done or loading state.
		updateCartCount();
		CircularProgressButton progressButton = findViewById(R.id.cpb_add_to_cart);
		progressButton.revertAnimation();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		visible = true;
		updateCartCount();
	}
}
