/*
 * Shows modal dialogs built on the dialog_open_container layout and returns each user choice as a
 * cold RxJava Observable of the tapped button's text. A caller fills a Param. On every
 * subscription a show method creates a fresh DialogFactory, chains its private setters to fill the
 * binding, adds one button per label, sets one listener on each TextView in the content layout,
 * then shows the dialog. A tap dims the view, waits 5 ms, and then on the main thread emits,
 * completes and dismisses. The back key passes the root view to that same listener.
 */
package com.cyrotro.picplaypost.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.databinding.DialogOpenContainerBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Instances are single-use: each wraps one Dialog and its binding, and is built only inside the
 * show methods.
 */
public class DialogFactory {

    private DialogOpenContainerBinding binding;
    private final Dialog dialog;

    /**
     * Inflates the layout without a parent and makes it the content of a titleless, centred
     * dialog; touches outside are ignored, so only a button or the back key ends it.
     */
    private DialogFactory(Context context) {
        this.binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.dialog_open_container, null, false);
        this.dialog = new Dialog(context, R.style.DefaultAnimDialog);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(binding.getRoot());
        this.dialog.getWindow().setGravity(Gravity.CENTER);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent e) {
                // Only the key-down of back is acted on; returning false also passes every key
                // event, that one included, to the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN) {
                    // While backListener is still null, back only dismisses and nothing is
                    // emitted.
                    if (backListener != null) {
                        // The listener gets the root view rather than a button; if the root is not
                        // a TextView, showChoice emits "" for it, while showNotice and showConfirm
                        // complete with no value.
                        backListener.onClick(binding.getRoot());
                    } else {
                        dialog.dismiss();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Set by setButtonListener to the same listener the buttons share.
     */
    private View.OnClickListener backListener;

    /**
     * The title is shown in capitals whatever case is passed.
     */
    private DialogFactory setTitle(String title) {
        binding.titleView.setText(title);
        binding.titleView.setAllCaps(true);
        return this;
    }

    private DialogFactory setMessage(String msg) {
        binding.messageView.setText(msg);
        return this;
    }

    private DialogFactory setOrientation(int orientation) {
        binding.contentLayout.setOrientation(orientation);
        return this;
    }

    /**
     * Creates one TextView per String or Spanned entry and skips other CharSequence kinds;
     * margins, height and padding are raw pixel values, while text size 18 is in scaled pixels.
     */
    private DialogFactory addButtons(CharSequence... buttonText) {
        LinearLayout.LayoutParams btnLayoutParams;
        TextView btnTextView = null;

        // Read once before the loop, so setOrientation must be called first for the vertical
        // spacing and height to apply.
        int orientation = binding.contentLayout.getOrientation();
        Context context = this.dialog.getContext();
        for (CharSequence titile : buttonText) {

            btnTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.dialog_button, null);
            if (titile instanceof Spanned) {
                btnTextView.setText((Spanned) titile);
            } else if (titile instanceof String) {
                btnTextView.setText((String) titile);
            } else {
                continue;
            }
            // addView must come before getLayoutParams: a view inflated with a null parent has no
            // layout params until the LinearLayout gives it its default ones, and that is what
            // makes the cast below valid.
            binding.contentLayout.addView(btnTextView);
            btnLayoutParams = (LinearLayout.LayoutParams) btnTextView.getLayoutParams();
            // Vertical layout gives 6 px left and right and 8 px top and bottom; horizontal gives
            // 6 and 4. Weight 1 splits the free space evenly, so two buttons each take half the
            // row.
            btnLayoutParams.setMargins(6, orientation == LinearLayout.VERTICAL ? 8 : 4, 6, orientation == LinearLayout.VERTICAL ? 8 : 4);
            btnLayoutParams.weight = 1f;
            if (orientation == LinearLayout.VERTICAL) {
                btnTextView.setHeight(170);
            }
            btnTextView.setPadding(0, 6, 0, 6);
            btnTextView.setLayoutParams(btnLayoutParams);
            btnTextView.setTextColor(Color.WHITE);
            btnTextView.setTextSize(18);
            // The original label, including a Spanned one, is kept as the view's tag.
            btnTextView.setTag(titile);
        }
        return this;
    }

    /**
     * Must run after addButtons, since it reaches only the children present at this moment, and
     * every TextView child among them gets the listener.
     */
    private DialogFactory setButtonListener(View.OnClickListener listener) {
        this.backListener = listener;
        int count = binding.contentLayout.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = binding.contentLayout.getChildAt(i);
            if (view instanceof TextView) {
                view.setOnClickListener(listener);
            }
        }
        return this;
    }

    private void show() {
        if(dialog == null) return;
        dialog.show();
    }

    private void dismiss() {
        if(dialog == null) return;
        dialog.dismiss();
    }

    /**
     * Plain holder read by the show methods; title and message default to "", and orientation
     * defaults to 0, which is LinearLayout.HORIZONTAL.
     */
    public static class Param {
        private final Context context;
        private String title = "";
        private String message = "";
        private int orientation;
        private int choiceIndex = 0;
        /**
         * Button labels in the order they were added; only showChoice reads them.
         */
        private List<CharSequence> options = new ArrayList<>();

        public Param(Context context) {
            this.context = context;
        }

        public Param setTitle(String title) {
            this.title = title;
            return this;
        }

        public Param setMessage(String message) {
            this.message = message;
            return this;
        }

        public Param setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Spanned labels keep their styling when addButtons sets them.
         */
        public Param addOption(Spanned option) {
            this.options.add(option);
            return this;
        }

        /**
         * Adds each String in argument order; a call with no arguments adds nothing.
         */
        public Param addOptions(String... options) {
            for(String o: options) {
                this.options.add(o);
            }
            return this;
        }

    }

    /**
     * Shows a single localized OK button and emits its text on a tap; nothing happens until
     * subscription, and each subscription shows a new dialog.
     */
    public static Observable<String> showNotice(final Param param) {
        return Observable.create(
                new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        final DialogFactory factory = new DialogFactory(param.context);
                        final Subscriber _subscriber = subscriber;
                        CharSequence[] options = new CharSequence[1];
                        options[0] = param.context.getResources().getString(R.string.ok);
                        factory
                                .setTitle(param.title)
                                .setMessage(param.message)
                                .addButtons(options)
                                .setButtonListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The dimmed button stays visible for at least 5 ms before
                                        // the dialog closes; delay moves the work to a computation
                                        // thread, so observeOn returns the emission and dismiss to
                                        // the main thread, where views must be touched.
                                        // showConfirm and showChoice do the same.
                                        view.setAlpha(.3f);
                                        Observable.just(view)
                                                .delay(5, TimeUnit.MILLISECONDS)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(
                                                        new Action1<View>() {
                                                            @Override
                                                            public void call(View view) {
                                                                if (view instanceof TextView) {
                                                                    String content = ((TextView) view).getText().toString();
                                                                    // Emits only for a TextView, so a back press with a
                                                                    // root that is not a TextView completes without a
                                                                    // value.
                                                                    _subscriber.onNext(content.toString());
                                                                }
                                                                // onCompleted comes before dismiss, so subscribers
                                                                // get the result while the dialog is still up.
                                                                _subscriber.onCompleted();
                                                                factory.dismiss();
                                                            }
                                                        }, new Action1<Throwable>() {
                                                            @Override
                                                            public void call(Throwable throwable) {
                                                                // An error in the delayed chain still completes and
                                                                // closes the dialog rather than passing the error
                                                                // on.
                                                                _subscriber.onCompleted();
                                                                factory.dismiss();
                                                            }
                                                        });
                                    }
                                })
                                .show();
                    }
                });
    }

    /**
     * Yes and no buttons; emits the localized text of the tapped button, R.string.yes or
     * R.string.no, so the emitted value depends on the device language.
     */
    public static Observable<String> showConfirm(final Param param) {
        return Observable.create(
                new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(final Subscriber<? super String> subscriber) {
                        final DialogFactory factory = new DialogFactory(param.context);
                        final Subscriber _subscriber = subscriber;
                        factory
                                .setTitle(param.title)
                                .setMessage(param.message)
                                .addButtons(
                                        param.context.getResources().getString(R.string.yes),
                                        param.context.getResources().getString(R.string.no))
                                .setButtonListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        view.setAlpha(.3f);
                                        Observable.just(view)
                                                .delay(5, TimeUnit.MILLISECONDS)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(
                                                        new Action1<View>() {
                                                            @Override
                                                            public void call(View view) {
                                                                if (view instanceof TextView) {
                                                                    String content = ((TextView) view).getText().toString();
                                                                    _subscriber.onNext(content);
                                                                }
                                                                _subscriber.onCompleted();
                                                                factory.dismiss();
                                                            }
                                                        }, new Action1<Throwable>() {
                                                            @Override
                                                            public void call(Throwable throwable) {
                                                                _subscriber.onCompleted();
                                                                factory.dismiss();
                                                            }
                                                        });
                                    }
                                })
                                .show();
                    }
                });
    }


    /**
     * Shows one button per Param option in the Param's orientation; with no options it shows no
     * buttons, and only the back key ends it.
     */
    public static Observable<String> showChoice(final Param param) {
        return Observable.create(
                new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        final DialogFactory factory = new DialogFactory(param.context);
                        final Subscriber _subscriber = subscriber;

                        CharSequence[] options = new CharSequence[param.options.size()];
                        options = param.options.toArray(options);
                        factory
                                .setOrientation(param.orientation)
                                .setTitle(param.title)
                                .setMessage(param.message)
                                .addButtons(options)
                                .setButtonListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        view.setAlpha(.3f);
                                        Observable.just(view)
                                                .delay(5, TimeUnit.MILLISECONDS)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(
                                                        new Action1<View>() {
                                                            @Override
                                                            public void call(View view) {
                                                                // Unlike showNotice and showConfirm, this always
                                                                // emits once: the label for a button and "" for any
                                                                // other view.
                                                                String choice = "";
                                                                if (view instanceof TextView) {
                                                                    choice = ((TextView) view).getText().toString();
                                                                }
                                                                _subscriber.onNext(choice);
                                                                _subscriber.onCompleted();
                                                                factory.dismiss();
                                                            }
                                                        }, new Action1<Throwable>() {
                                                            @Override
                                                            public void call(Throwable throwable) {
                                                                _subscriber.onCompleted();
                                                                factory.dismiss();
                                                            }
                                                        });
                                    }
                                })
                                .show();
                    }
                });
    }

    /**
     * OK and cancel buttons, shown as by showChoice. Emits the localized R.string.ok or
     * R.string.cancel text, or "" when back is pressed.
     */
    public static Observable<String> createDialog(final Param param) {
        // Only context, title and message are copied from param, so its orientation and options
        // are ignored and the buttons sit side by side.
        return showChoice(new Param(param.context)
                .setTitle(param.title)
                .setMessage(param.message)
                .addOptions(
                        param.context.getResources().getString(R.string.ok),
                        param.context.getResources().getString(R.string.cancel)));
    }

    /**
     * The Pro offer: an R.string.pro_upgrade_button button and a cancel button, shown as by
     * showChoice. Emits the tapped button's localized text, or "" when back is pressed.
     */
    public static Observable<String> showUpgradeDialog(final Param param) {
        // As in createDialog, param's options and orientation are dropped.
        return showChoice(new Param(param.context)
                .setTitle(param.title)
                .setMessage(param.message)
                .addOptions(
                        param.context.getResources().getString(R.string.pro_upgrade_button),
                        param.context.getResources().getString(R.string.cancel)));
    }

}
