/*
 * Builds a second text box editor from a data-bound layout: a text editor, a font spinner, an HSV
 * colour picker, and a row of colour ovals. init creates two PublishSubjects observed on the
 * Android main thread and keeps their subscriptions in one CompositeSubscription. The ovals push
 * touched views into colorSelections, and the subscriptions are released when the view is
 * detached. The text watcher, spinner listener, subject subscribers and onColorSelected have empty
 * bodies.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.databinding.LayoutFrameTextboxEditorBinding;

import java.util.Arrays;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class TextBoxEditorControl extends RelativeLayout implements HSVColorPicker.OnColorSelectedListener {

    /**
     * Inflated into this layout with attach set to true, so the editor widgets become children of
     * this control.
     */
    private LayoutFrameTextboxEditorBinding binding;

    private PublishSubject<View> selectionSubject;
    /**
     * Holds both subject subscriptions so onDetachedFromWindow can release them together.
     */
    private CompositeSubscription subscriptions;

    private PublishSubject<View> colorSelections;
    private List<String> colors;

    public TextBoxEditorControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onDetachedFromWindow() {

        // The check avoids unsubscribing a second time on a repeated detach. Subscriptions are
        // created only in init, which runs from the constructor.
        if (!subscriptions.isUnsubscribed()){
            //Avoid memory leaks - Calling unsubscribe()
            subscriptions.unsubscribe();
        }

        super.onDetachedFromWindow();
    }

    private void init(Context context){

        subscriptions = new CompositeSubscription();

        colorSelections = PublishSubject.create();
        // Emissions are delivered on the main thread. Because an error action is supplied, RxJava
        // does not raise OnErrorNotImplementedException when the stream fails.
        subscriptions.add(colorSelections
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<View>() {
                    @Override
                    public void call(View v) {
                    }
                    },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
        }));

        selectionSubject = PublishSubject.create();
        subscriptions.add(selectionSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<View>() {
                               @Override
                               public void call(View v) {
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        }));

        // The binding must exist before the three setup calls below, since each one reaches
        // widgets through it.
        binding =
                DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.layout_frame_textbox_editor, this, true);

        setupTextWatcher(context);
        setupFontSpinner(context);
        addColorOvals(context);

    }

    /**
     * Adds one icon oval whose view id is the drawable resource id, then one oval per preset
     * colour whose view id is the parsed colour int. Every oval reports touches to
     * colorSelections.
     */
    private void addColorOvals(Context context){

        binding.colorPicker.setSelectedColor(Color.argb(255, 255, 255, 255));
        binding.colorPicker.setOnColorSelectedListener(this);

        // The colour list is loaded from resources only once and reused if this method runs again.
        if (colors == null){
            colors = Arrays.asList(getResources().getStringArray(R.array.material_colors_darker));
        }

        OvalView ov = new OvalView(context)
                .setViewId(R.drawable.ic_format_color)
                .setBitmapResource(R.drawable.ic_format_color)
                .setTouchSubject(colorSelections);

        binding
                .textContainer
                .addView(ov);

        for(String color : colors) {
            // Color.parseColor throws IllegalArgumentException for a malformed entry, which would
            // stop construction of this control.
            int pickedColor = Color.parseColor(color);
            ov = new OvalView(context)
                    .setPaintColor(pickedColor)
                    .setViewId(pickedColor)
                    .setTouchSubject(colorSelections);

            binding.textContainer
                    .addView(ov);

        }
    }

    private void setupTextWatcher(final Context context) {


        binding.textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void setupFontSpinner(Context context) {

        binding.fontSpinner.setEnabled(true);
        binding.fontSpinner.setClickable(true);

        // Uses the same font array and dropdown item layout as the spinner in TextBoxControl, so a
        // selected position refers to the same font in both editors.
        String[]  fonts =  getResources().getStringArray(R.array.text_fonts);

        // Fonts spinner
        // Create an ArrayAdapter using the string array

        ArrayAdapter<String> fontAdapter =
                new ArrayAdapter<String>(context, R.layout.layout_spinner_dropdown_item, fonts);
        binding.fontSpinner.setAdapter(fontAdapter);
        binding.fontSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view,
                                               int i,
                                               long l) {


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });


    }

    @Override
    public void onColorSelected(Integer color) {

    }
}
