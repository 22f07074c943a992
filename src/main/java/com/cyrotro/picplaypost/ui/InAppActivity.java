/*
 * Shows two purchase options, a watermark entry and a product entry, each built from the same item
 * layout, with their titles hidden at creation and a cart icon on the product entry. When
 * onAdsDismissed runs, both entries are disabled, dimmed to half opacity and given visible
 * "purchased" titles. A result for request code 100 carrying the action "edit_watermark" switches
 * the watermark title to the edit prompt.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.manager.ApplicationState;

@Deprecated
public class InAppActivity extends PPPBaseActivity {

    /**
     * Matched against the incoming request code in onActivityResult; the parameter of that method
     * shadows this field, so the field must be read as this.requestCode.
     */
    final public int requestCode = 100;

    private ApplicationState applicationState2;
    private Handler handler;
    private View watermarkContainer;
    private TextView watermarkTitle;
    private ImageView watermarkIcon;
    private View productContainer;
    private TextView productTitle;
    private ImageView productIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_in_app);

        // The cast requires the application object to be an ApplicationState, otherwise it throws
        // ClassCastException at creation.
        applicationState2 = ((ApplicationState) getApplicationContext());

        handler = new Handler();

        watermarkContainer = findViewById(R.id.item_buy_watermark);
        watermarkContainer.setClickable(true);
        // Both entries use the same child ids, so titles and icons must be looked up inside each
        // container rather than on the whole activity.
        watermarkTitle = (TextView) watermarkContainer.findViewById(R.id.option_title);
        watermarkIcon = (ImageView) watermarkContainer.findViewById(R.id.option_image);
        // The title stays invisible until onAdsDismissed sets its alpha back to 1.
        watermarkTitle.setAlpha(0);

        productContainer = findViewById(R.id.item_buy_product);
        productContainer.setClickable(true);
        productTitle = (TextView) productContainer.findViewById(R.id.option_title);
        productTitle.setAlpha(0);
        productIcon = (ImageView) productContainer.findViewById(R.id.option_image);
        Drawable d = ContextCompat.getDrawable(this, R.drawable.ppppngs_cart);
        productIcon.setImageDrawable(d);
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
    public void onAdViewCreated(View adView, int width) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                String action = data.getExtras().getString("action");
                if (action != null) {
                    if (action.equals("edit_watermark")) {
                        watermarkTitle.setText(R.string.touch_to_edit);
                    }
                }
            }
        }
    }

    @Override
    public void onAdsDismissed() {
        super.onAdsDismissed();

        // Disabling clicks and halving the alpha marks the option as already owned; the title text
        // and alpha 1 make the status readable.
        watermarkContainer.setClickable(false);
        watermarkContainer.setAlpha(.5f);
        watermarkTitle.setText(getResources().getString(R.string.purchased));
        watermarkTitle.setAlpha(1);

        productContainer.setClickable(false);
        productContainer.setAlpha(.5f);
        productTitle.setText(getResources().getString(R.string.already_bought));
        productTitle.setAlpha(1);
    }

}
