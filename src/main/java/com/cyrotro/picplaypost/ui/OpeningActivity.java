/*
 * Startup screen that waits for billing to report readiness, then opens MainActivity and closes
 * itself. The readiness stream is observed on the main thread. Any error in that stream is logged
 * and replaced by true, so the user moves on whatever billing does. The single subscription is
 * held in a CompositeSubscription that onDestroy clears.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.util.Log;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.databinding.ActivityOpeningBinding;
import com.cyrotro.picplaypost.viewmodel.BillingViewModel;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class OpeningActivity extends Activity {

    /**
     * Holds the billing subscription so it can be dropped when the activity is destroyed.
     */
    CompositeSubscription subscriptions;
    ActivityOpeningBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        subscriptions = new CompositeSubscription();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_opening);

        // Opens the main screen once billing reports back, also on error
        subscriptions.add(
                BillingViewModel.getInstance()
                        .observeBillingReady()
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorResumeNext(new Func1<Throwable, Observable<? extends Boolean>>() {
                            @Override
                            public Observable<? extends Boolean> call(Throwable e) {
                                return onErrorResume(e);
                            }

                            public Observable<? extends Boolean> onErrorResume(Throwable e) {
                                Log.e(OpeningActivity.class.getSimpleName(), String.valueOf(e.getMessage()));
                                // observeOn comes before this step, so the error, and with it the
                                // replacement true, arrives on the main thread, where
                                // onConnectionResult can start an activity.
                                return Observable.just(true);
                            }
                        })
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                onConnectionResult(aBoolean);
                            }

                            public void onConnectionResult(Boolean aBoolean) {
                                // Any value, false included, leads to MainActivity; the value is
                                // only logged.
                                Log.e("InAppBilling", "OpeningActivity-connection: " + aBoolean);
                                Intent intent = new Intent(OpeningActivity.this, MainActivity.class);
                                OpeningActivity.this.startActivity(intent);
                                // Finishing removes this screen, so going back from MainActivity
                                // does not return here.
                                OpeningActivity.this.finish();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                onSubscribeError(throwable);
                            }

                            // Upstream errors have already been turned into true, so only failures
                            // after that step reach this handler.
                            public void onSubscribeError(Throwable throwable) {
                                Log.e(OpeningActivity.class.getSimpleName(), String.valueOf(throwable.getMessage()));
                            }
                        })
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
        // clear unsubscribes every held subscription, so a late billing result cannot start
        // MainActivity after this screen is gone.
        subscriptions.clear();
    }
}
