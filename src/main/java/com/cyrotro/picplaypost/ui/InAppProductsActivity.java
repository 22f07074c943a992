/*
 * Lists the app's in-app products in a RecyclerView, driven by the shared BillingViewModel. When
 * the window gains focus, missing permissions are requested; once "permission.ok" is logged, the
 * activity queries purchases, plus SKU details if none are cached yet, and turns them into adapter
 * items that pair each product with its matching purchase. Tapping an item launches the purchase
 * flow, records an analytics event and rebuilds the list from the result. Every Rx subscription
 * goes into one CompositeSubscription, which is cleared in onDestroy.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.adapters.AdapterInAppProductBouncyRecyclerView;
import com.cyrotro.picplaypost.databinding.ActivityProductsInappBinding;
import com.cyrotro.picplaypost.databinding.ItemInappProductBinding;
import com.cyrotro.picplaypost.ui.anim.AnimBuilder;
import com.cyrotro.picplaypost.utils.ActivityHistoryStack;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.utils.analytics.EasyTrackerParam;
import com.cyrotro.picplaypost.utils.billing.Result;
import com.cyrotro.picplaypost.utils.billing.SkuDetailsExtended;
import com.cyrotro.picplaypost.viewmodel.BillingViewModel;
import com.cyrotro.picplaypost.viewmodel.ItemSubscriptionViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class InAppProductsActivity extends PPPBaseActivity {

    /**
     * Its view model is the BillingViewModel singleton, so the SKU and purchase lists read through
     * it are shared state, not owned by this activity.
     */
    private ActivityProductsInappBinding binding;
    private AdapterInAppProductBouncyRecyclerView adapter;
    /**
     * Collects the load, purchase-flow and tracking subscriptions so that clearing it in onDestroy
     * unsubscribes all of them at once.
     */
    private CompositeSubscription subscriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_products_inapp);
        binding.setViewModel(BillingViewModel.getInstance());

        subscriptions = new CompositeSubscription();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
        super.onPause();
    }

    @Override
    public void onAdViewCreated(View adView, int width) {

    }

    @Override
    public void onDestroy() {
        subscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The home button sets the same empty RESULT_OK, so the caller sees one result whichever
        // way the screen is left.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus gain, so returning to this screen re-checks permissions and, through
        // logPermissionResult, reloads the list.
        if (hasFocus) {
            requestMissingPermissions();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK, new Intent());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            final Intent intent = getIntent();
            // Finishing and restarting with the same intent rebuilds the screen, which re-runs the
            // permission and loading path.
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void logPermissionResult(String permission) {
        super.logPermissionResult(permission);

        // Only the "permission.ok" value starts loading products; any other value is just passed
        // to the base class.
        if (permission.contentEquals("permission.ok")) {
            List<SkuDetails> skuDetailsList = binding.getViewModel().getSkuDetails();

            // Without cached SKU details, both details and purchases are queried; otherwise the
            // cached details are reused and only purchases are re-queried.
            if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                getMissingPermissions();
            } else {
                subscribeToProductList();
            }
        }
    }

    private void getMissingPermissions() {
        PublishSubject<Result.Message> skuDetailsSubject = binding.getViewModel().queryAllSkuDetails();
        PublishSubject<Result.Message> purchaseSubject = binding.getViewModel().queryPurchases();

        subscriptions.add(
                Observable.zip(skuDetailsSubject, purchaseSubject, new Func2<Result.Message, Result.Message, Result.Message>() {
                    @Override
                    public Result.Message call(Result.Message skuDetails, Result.Message purchases) {
                        return purchases;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Result.Message>() {
                    @Override
                    public void call(Result.Message message) {

                        // Response code 0 is the billing success code; any other code takes the
                        // onAdsDismissed path instead of building a list.
                        if (message.getResponseCode() == 0) {
                            List<Purchase> purchaseList = message.getItems(Purchase.class);

                            handlePurchases(purchaseList);
                            List<SkuDetails> skuDetailsList = binding.getViewModel().getSkuDetails();
                            List<AdapterInAppProductBouncyRecyclerView.InAppItem> inAppItems = buildInAppItems(skuDetailsList, purchaseList);

                            savePurchases(inAppItems);

                        } else {
                            onAdsDismissed();
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(MainActivity.class.getSimpleName(), throwable);
                    }
                })
        );
    }

    private void subscribeToProductList() {

        subscriptions.add(
                binding.getViewModel().queryPurchases()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.newThread())
                        .map(new Func1<Result.Message, List<AdapterInAppProductBouncyRecyclerView.InAppItem>>() {
                            @Override
                            public List<AdapterInAppProductBouncyRecyclerView.InAppItem> call(Result.Message message) {
                                // Stays null when the response code is non-zero, and that null is
                                // what the subscriber receives.
                                List<AdapterInAppProductBouncyRecyclerView.InAppItem> inAppItems = null;

                                if (message.getResponseCode() == 0) {
                                    List<SkuDetails> skuDetailsList = binding.getViewModel().getSkuDetails();
                                    List<Purchase> purchaseList = binding.getViewModel().getPurchases();

                                    inAppItems = buildInAppItems(skuDetailsList, purchaseList);
                                }

                                return inAppItems;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<AdapterInAppProductBouncyRecyclerView.InAppItem>>() {
                                       @Override
                                       public void call(List<AdapterInAppProductBouncyRecyclerView.InAppItem> inAppItems) {
                                           List<Purchase> purchases = binding.getViewModel().getPurchases();
                                           handlePurchases(purchases);
                                           savePurchases(inAppItems);
                                       }
                                   }, new Action1<Throwable>() {
                                       @Override
                                       public void call(Throwable throwable) {
                                           Timber.e(InAppProductsActivity.class.getSimpleName(), throwable.getCause());
                                       }
                                   }
                        )
        );
    }

    /**
     * Builds one item per SKU whose toString contains the "SkuDetails:" prefix, numbered from 0,
     * then appends one extra item. For example, with two parseable products where only the second
     * has been bought, the result is items 0 and 1 (with item 1 holding its purchase) plus a
     * trailing item at index 2.
     */
    private List<AdapterInAppProductBouncyRecyclerView.InAppItem> buildInAppItems(List<SkuDetails> skuDetailsList, List<Purchase> purchaseList) {
        List<AdapterInAppProductBouncyRecyclerView.InAppItem> inAppItems = new ArrayList<>();

        int i = 0;

        try {

            for (SkuDetails skuDetail : skuDetailsList) {
                // the JSON of the product follows the "SkuDetails:" prefix of toString()
                String details = skuDetail.toString();
                // A string without the prefix splits into a single element and is skipped, so it
                // takes no index; only the text after the first prefix is parsed.
                String[] splitResult = details.split("SkuDetails:");
                if (splitResult != null && splitResult.length > 1) {
                    SkuDetailsExtended skuDetailsExtended = new SkuDetailsExtended(splitResult[1]);
                    // The item is added before the purchase is attached, so the attached purchase
                    // is set on the same object the list holds.
                    inAppItems.add(new AdapterInAppProductBouncyRecyclerView.InAppItem(skuDetailsExtended, i++));

                    Purchase purchase;
                    for (Iterator<Purchase> localIterator = purchaseList.iterator(); localIterator.hasNext();) {
                        purchase = localIterator.next();
                        // The first purchase with a matching getSku() is attached and the search stops,
                        // so later duplicates are ignored.
                        if (skuDetail.getSku().contentEquals(purchase.getSku())) {
                            skuDetailsExtended.setPurchase(purchase);
                            break;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Exceptions.propagate(e);
        } catch (NullPointerException e) {
            Exceptions.propagate(e);
        } finally {
            // trailing entry without product details
            inAppItems.add(new AdapterInAppProductBouncyRecyclerView.InAppItem(null, i++));
        }

        return inAppItems;
    }

    /**
     * Each call creates a new adapter and layout manager, so the whole list is replaced rather
     * than updated in place.
     */
    private void savePurchases(List<AdapterInAppProductBouncyRecyclerView.InAppItem> inAppItems) {
        adapter = new AdapterInAppProductBouncyRecyclerView(this, inAppItems, itemClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        binding.recyclerView.setLayoutManager(layoutManager);
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
        binding.recyclerView.setAdapter(adapter);
    }

    private final IOnClickListener itemClickListener = new IOnClickListener() {
        @Override
        public void onClick(final View view) {
            // Pulses the tapped view through alpha 1, 0.7, 0.4, 0.7 and back to 1 as touch
            // feedback.
            AnimBuilder.getInstance()
                    .addAlphaAnimator(200, 0, view, 1f, 0.7f, 0.4f, 0.7f, 1f)
                    .play()
                    .start();

            ViewDataBinding binding = DataBindingUtil.getBinding(view);

            // Only views bound with ItemInappProductBinding start a purchase; other views get just
            // the animation.
            if (binding instanceof ItemInappProductBinding) {

                final ItemSubscriptionViewModel subscription = ((ItemInappProductBinding) binding).getSubscriptionModel();

                subscriptions.add(
                        InAppProductsActivity.this.binding.getViewModel().launchPurchaseFlow(InAppProductsActivity.this, subscription.getPrice().get(), subscription.getType().get())
                                .map(new Func1<Result.Message, List<AdapterInAppProductBouncyRecyclerView.InAppItem>>() {
                                    @Override
                                    public List<AdapterInAppProductBouncyRecyclerView.InAppItem> call(Result.Message message) {
                                        List<AdapterInAppProductBouncyRecyclerView.InAppItem> inAppItems = new ArrayList<>();

                                        // On a non-zero code the map emits an empty list instead
                                        // of null, so the rebuilt adapter shows no items.
                                        if (message.getResponseCode() == 0) {
                                            List<Purchase> purchaseList = message.getItems(Purchase.class);
                                            List<SkuDetails> skuDetailsList = InAppProductsActivity.this.binding.getViewModel().getSkuDetails();

                                            inAppItems = buildInAppItems(skuDetailsList, purchaseList);
                                        }

                                        return inAppItems;
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<List<AdapterInAppProductBouncyRecyclerView.InAppItem>>() {

                                    @Override
                                    public void call(List<AdapterInAppProductBouncyRecyclerView.InAppItem> inAppItems) {
                                        List<String> historyList = ActivityHistoryStack.getInstance().getHistory();
                                        EasyTrackerParam easyTrackerParam = new EasyTrackerParam(InAppProductsActivity.this)
                                                .setLabel(subscription.getPrice().get())
                                                .setScreenName(InAppProductsActivity.class.getSimpleName())
                                                .setHistory(historyList)
                                                .setValue(subscription.getPrice().get());

                                        // The tracking subscription is added to the same composite
                                        // so that it is also cleared in onDestroy.
                                        subscriptions.add(trackEvent(easyTrackerParam));

                                        // Purchases are read back from the view model, not from
                                        // the message, for handlePurchasesAndResumeAds.
                                        List<Purchase> updatedPurchases = InAppProductsActivity.this.binding.getViewModel().getPurchases();

                                        handlePurchasesAndResumeAds(updatedPurchases);

                                        savePurchases(inAppItems);
                                    }

                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        Timber.e(InAppProductsActivity.class.getSimpleName(), throwable.getCause());
                                    }
                                })
                );

            }
        }
    };

}
