/*
 * Draws marker bitmaps on top of a LinearLayout's children, chosen by the text of the first child
 * when that child is a Button. onFinishInflate reads the text once, and dispatchDraw paints the
 * markers after the children so they appear over them. The text "9:16" puts one bitmap in each top
 * corner, and "4:5" centers a single bitmap. Any other text, or a first child that is not a
 * Button, draws nothing.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws aspect ratio marker bitmaps, chosen by the text of its
 * first child Button.
 *
 */

public class AspectRatioLayout extends LinearLayout {
    private View firstChild;
    private String ratio;



    public AspectRatioLayout(Context context) {
        super(context);
        setupDrawing();
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDrawing();
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupDrawing();
    }

    //Let this layout draw itself
    private void setupDrawing(){
        // ViewGroups skip their own drawing by default, so clearing this flag lets the layout's
        // draw pass run.
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate(); //always call the superclass first

        // Only handle the first child
        firstChild = getChildAt(0);

        if (firstChild!=null){
            if (firstChild instanceof Button){
                // The text is kept as a String, so later changes to the Button's text do not
                // change the markers.
                ratio = ((Button) firstChild).getText().toString();

            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas){
        super.dispatchDraw(canvas);
        int screenWidth = this.getMeasuredWidth();
        int screenHeight = this.getMeasuredHeight();

        //Ratio markers

        if ("9:16".equalsIgnoreCase(ratio)){
            int trophy_height = 4;

            Bitmap bitLeft = BitmapFactory.decodeResource(getResources(),2131165583);
            canvas.drawBitmap(bitLeft, 0, trophy_height, new Paint());
            Bitmap bitRight = BitmapFactory.decodeResource(getResources(),2131165584);
            // This bitmap is right-aligned: x is the width minus the bitmap width, so a width of
            // 1080 and a bitmap of 60 give 1020. Both bitmaps sit 4 pixels down.
            canvas.drawBitmap(bitRight, screenWidth - bitRight.getWidth(), trophy_height, new Paint());
        }else if("4:5".equalsIgnoreCase(ratio)){
            int trophy_height = 4;
            Bitmap bitLeft = BitmapFactory.decodeResource(getResources(),2131165583);
            canvas.drawBitmap(bitLeft, (screenWidth/2)-(bitLeft.getWidth()/2), trophy_height, new Paint());
        }
    }



    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

    }
}
