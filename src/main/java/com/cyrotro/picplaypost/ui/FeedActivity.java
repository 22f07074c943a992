/*
 * Shows a grid of featured items fetched from ExplorerApi, with a progress bar until data arrives.
 * The request runs on an IO scheduler and delivers on the main thread; onDestroy unsubscribes it.
 * A non-empty result builds an ExplorerFeedAdapter of square cells sized from resources, and a
 * click on a cell starts FeedPlayerActivity with the item's fields passed as extras. Errors hide
 * the progress bar and show a centered custom toast.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.manager.explorer.ExplorerApi;
import com.cyrotro.picplaypost.manager.explorer.model.FeaturedItems;
import com.cyrotro.picplaypost.manager.explorer.model.Featureditem;
import com.cyrotro.picplaypost.ui.adapters.ExplorerFeedAdapter;
import com.cyrotro.picplaypost.ui.controls.listview.GridViewForGiphy;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class FeedActivity extends PPPBaseActivity {

    View progressBar;
    GridViewForGiphy gridView;

    private List<Featureditem> featuredItems;
    /**
     * Holds this activity so the anonymous callbacks can reach it for the adapter context and for
     * startActivity.
     */
    private FeedActivity feedActivity;

    private Handler handler;

    private final String logTag = FeedActivity.class.getSimpleName();
    private ExplorerApi explorerApi;
    private Subscription featuredSubscription;

    private ExplorerFeedAdapter feedAdapter;
    private DisplayMetrics displayMetrics;
    /**
     * Defaults only; onCreate overwrites the size and the column count from resources before the
     * adapter is built.
     */
    private int itemWidth = 120;
    private int itemHeight = 120;
    private AbsListView.LayoutParams itemLayoutParams;
    private int columnCount = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        setContentView(R.layout.activity_feed);
        feedActivity = this;
        // Must follow setContentView, because the bound views are looked up in the inflated layout
        // and used on the next lines.
        ButterKnife.inject(this);

        handler = new Handler();

        Timber.tag(logTag);

        explorerApi = PicPlayPostModule.getInstance()
                .createExplorerApi();

        // The progress bar shows and the grid hides until a non-empty result arrives.
        progressBar.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);

        displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        columnCount = getResources().getInteger(R.integer.feed_column_count);

        // Cells are square; width and height both take the feed_item_dimension value in pixels.
        itemHeight = itemWidth  = (int) getResources().getDimension(R.dimen.feed_item_dimension);

        // Shared by all cells the adapter creates, so every grid item gets the same fixed size.
        itemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);

        gridView.setNumColumns(columnCount);

        // Subscribed once in onCreate; the stored Subscription lets onDestroy stop delivery to
        // views that are gone.
        featuredSubscription = explorerApi.getFeaturedItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<FeaturedItems>() {
                    @Override
                    public void call(FeaturedItems featuredItems) {
                        handleFeaturedItems(featuredItems);
                    }

                    public void handleFeaturedItems(FeaturedItems items) {
                        featuredItems = items.getItems();

                        int count = featuredItems == null ? 0 : featuredItems.size();

                        // A null or empty list leaves the progress bar visible and the grid
                        // hidden, with no message.
                        if (featuredItems == null || featuredItems.size() < 1) {
                            // Nothing to show
                        } else {
                            progressBar.setVisibility(View.GONE);
                            // The adapter gets the application context, the shared cell params, a
                            // click callback that forwards to openPlayer, and the cell size.
                            feedAdapter = new ExplorerFeedAdapter(feedActivity.getApplicationContext(), 0, featuredItems, itemLayoutParams, new ExplorerFeedAdapter.ItemClicked() {

                                @Override
                                public void onItemClicked(ExplorerFeedAdapter.Holder holder) {
                                    openPlayer(holder);
                                }
                            },itemWidth, itemHeight);

                            gridView.setVisibility(View.VISIBLE);
                            gridView.setAdapter(feedAdapter);
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        handleFeaturedError(error);
                    }

                    // Logs the error, hides the spinner, and shows the API error through the
                    // custom toast.
                    public void handleFeaturedError(Throwable e) {
                        Timber.e(e, "Exception searchFeatureItem");
                        progressBar.setVisibility(View.GONE);
                        showToast(getResources().getString(R.string.search_API_error));
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (featuredSubscription != null) {
            featuredSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = super.onOptionsItemSelected(menuItem);

        return result;
    }


    /**
     * Copies the clicked holder's fields into extras for FeedPlayerActivity, along with a snapshot
     * of its thumbnail. URL_MEDIA depends on mediaType, which must be non-null: a type containing
     * "IMAGE" sends imageUrl, and any other type, such as "VIDEO", sends videoUrl.
     */
    private void openPlayer(ExplorerFeedAdapter.Holder holder) {

        Intent startPlayerIntent = new Intent(this,
                FeedPlayerActivity.class);

        startPlayerIntent.putExtra("FRAME_IDX",
                holder.featureWidth);
        startPlayerIntent
                .putExtra("FRAME_RATIO",
                        holder.featureHeight);
        startPlayerIntent.putExtra("DESCRIPTION",
                holder.url);
        startPlayerIntent.putExtra(
                "PROFILE_NAME",
                holder.title);
        startPlayerIntent.putExtra(
                "URL_OF_INSTAGRAM_USER",
                holder.thumbUrl);
        startPlayerIntent.putExtra(
                "MEDIA_ID",
                holder.caption);
        startPlayerIntent.putExtra(
                "SOCIAL_TYPE_GROUP",
                holder.kind);
        startPlayerIntent.putExtra(
                "URL_ORIGINAL",
                holder.label);

        // Building the cache first makes getDrawingCache return a bitmap of the thumbnail as
        // currently drawn, which is put in the intent as PROFILE_ICON.
        holder.thumbnailView.buildDrawingCache();
        startPlayerIntent.putExtra("PROFILE_ICON",
                holder.thumbnailView.getDrawingCache());

        startPlayerIntent.putExtra(
                "MEDIA_TYPE",
                holder.mediaType);

        if (holder.mediaType.contains("IMAGE"))
            startPlayerIntent.putExtra(
                    "URL_MEDIA",
                    holder.imageUrl); // Image Url for fixed image
        else
            startPlayerIntent.putExtra(
                    "URL_MEDIA",
                    holder.videoUrl);

        feedActivity.startActivity(startPlayerIntent);

    }

    /**
     * Shows text in a custom toast layout with a black background, centered on screen for the long
     * duration.
     */
    private void showToast(String text) {
        View layout = View.inflate(getApplicationContext(), R.layout.pppui_custom_toast_layout, null);

        //set a black background
        int colorID = android.R.color.black;
        layout.setBackgroundResource(colorID);

        //set the text of my toast
        TextView txt = (TextView) layout.findViewById(R.id.text);
        txt.setText(text);

        //init the toast
        Toast toast = new Toast(getApplicationContext());

        //position the toast
        toast.setGravity(Gravity.CENTER, 0, 0);

        //set the duration
        toast.setDuration(Toast.LENGTH_LONG);

        //use the view we inflated above
        toast.setView(layout);

        //now show the toast
        toast.show();

    }

    /**
     * This screen places no banners. Clicks on feed items reach openPlayer through the adapter's
     * ItemClicked callback.
     */
    @Override
    public void onAdViewCreated(View view, int position) {

    }
}
