/*
 * Builds a panel for editing a single text box drawn over a frame: an edit field, a font spinner,
 * and a colour chooser that switches between an HSV picker and a paged grid of preset colours.
 * addTextBox has to run first. It fetches or creates the TextBoxView held by the application's
 * frame instance, binds it, and places it in a touch-consuming container over the sibling view.
 * Until then binding is null and the editor listeners skip their model updates. After that, each
 * edit is written into the box's TextBoxModel.Attribute and mirrored onto the bound
 * TextBoxViewModel, and text changes also go to an optional TextChangeNotifier.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.TextBoxModel;
import com.cyrotro.picplaypost.databinding.TextBoxLayoutBinding;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.anim.AnimBuilder;
import com.cyrotro.picplaypost.viewmodel.TextBoxViewModel;
import com.viewpagerindicator.PageIndicator;

import java.util.Arrays;
import java.util.List;

public class  TextBoxControl extends RelativeLayout implements HSVColorPicker.OnColorSelectedListener {

    ViewPager viewPager;
    PageIndicator pageIndicator;
    HSVColorPicker colorPicker;
    ImageView toggleButton;

    /**
     * The colour chooser currently shown (palette or HSV picker). The toggle button keeps it in
     * step, and hideTextBox and showTextBox change only this view.
     */
    View currentView = null;

    private EditText textField;
    private Spinner spinner;
    /**
     * Null until addTextBox has found or created a TextBoxView. It is reassigned on every
     * addTextBox call, so listeners always act on the most recently added box.
     */
    private TextBoxLayoutBinding binding;
    /**
     * Taken from binding inside findOrCreateTextBoxView, and used by addTextBox,
     * setTextBoxVisibility and activate.
     */
    private TextBoxViewModel viewModel;
    private LinearLayout paletteLayout;
    /**
     * Hex colour strings from resources, which ColorsPagerAdapter splits into pages of eight.
     */
    private List<String> colors;





    private TextChangeNotifier callbacks;

    public TextBoxControl(Context context) {
        super(context);
        initViews(context);
    }

    public TextBoxControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated without a parent and added to this layout only at the end of initViews, after
        // every listener is wired.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_text_editor, null);

        textField = root.findViewById(R.id.textBoxEditText);
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Before addTextBox has bound a box, typing skips this block and only reaches the
                // notifier below.
                if (binding != null){
                    TextBoxModel.Attribute attribute = binding.boxView.getTextBoxAttribute();
                    String text = editable.toString();

                    // The attribute is overwritten only when the text differs. The view model
                    // receives the attribute's text in either case and is made fully opaque.
                    if (!attribute.text.equals(text)) {
                        attribute.text = text;
                    }

                    TextBoxViewModel vm = binding.getViewModel();
                    vm.setText(attribute.text);
                    vm.setAlpha(1);

                    // With seven or more characters the box wraps its content. Shorter text gets a
                    // fixed width equal to the measured bounds of the nine-character sample in the
                    // text view's paint, so for example "Hi" still gets a box wider than the word.
                    if (text.length()>=7) {
                        FrameLayout.LayoutParams levp = (FrameLayout.LayoutParams) binding.boxView.getLayoutParams();
                        levp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        binding.boxView.setLayoutParams(levp);
                    }
                    else {
                        String sampleText = "xxxxxxxxx";
                        Rect rect = new Rect();
                        TextPaint textPaint = binding.textView.getPaint();//this gives the TextView Paint object
                        textPaint.getTextBounds(sampleText, 0, sampleText.length(), rect);
                        int requiredTextWidth = rect.width();

                        FrameLayout.LayoutParams levp = (FrameLayout.LayoutParams) binding.boxView.getLayoutParams();
                        levp.width = requiredTextWidth;
                        binding.boxView.setLayoutParams(levp);
                    }
                }
                // Runs whether or not a box is bound, and always passes the field's full current
                // text.
                if (callbacks != null) {
                    callbacks.onTextChanged(textField.getText().toString());
                }
            }
        });

        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the Done action with non-empty text, the notifier receives the fixed marker
                // string instead of the text. Returning false leaves the default Done handling to
                // TextView.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int textLen = textField.getText().toString().length();
                    if (textLen>0 && callbacks != null){
                        callbacks.onTextChanged("TextBox.EditorInfo.IME_ACTION_DONE");
                    }
                }
                return false;
            }
        });

        String[] fonts =  getResources().getStringArray(R.array.text_fonts);

        spinner = root.findViewById(R.id.spinnerFonts);

        spinner.setEnabled(true);
        spinner.setClickable(true);

        ArrayAdapter<String> fontAdapter =
                new ArrayAdapter<String>(context, R.layout.layout_spinner_dropdown_item, fonts);
        spinner.setAdapter(fontAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected position is stored as the attribute's font index and also handed to
                // the view model's setVisibility. The attribute is then written back so the box
                // view applies it.
                if (binding != null) {
                    TextBoxViewModel vm = binding.getViewModel();
                    vm.setVisibility(i);

                    TextBoxModel.Attribute attribute = binding.boxView.getTextBoxAttribute();
                    attribute.font = i;

                    binding.boxView.setTextBoxAttribute(attribute);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        colorPicker = root.findViewById(R.id.colorPicker);
        if (colorPicker != null){
            // The HSV picker starts on opaque white, and its selections arrive in onColorSelected.
            colorPicker.setSelectedColor(Color.argb(255, 255, 255, 255));
            colorPicker.setOnColorSelectedListener(this);
        }

        colors = Arrays.asList(getResources().getStringArray(R.array.material_colors_darker));

        paletteLayout = root.findViewById(R.id.color_palette);

        viewPager = root.findViewById(R.id.pager);
        pageIndicator = root.findViewById(R.id.indicator);



        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
        // for anything else, so every entry in the colour array must use one of these forms.
        ColorsPagerAdapter pagerAdapter = new ColorsPagerAdapter(colors, new OnColorSelectedListener() {
            @Override
            public void onColorSelected(final String color) {
                int pickedColor = Color.parseColor(color);

                //It is possible binding is null, because
                // it may not be ready when the user generates color selected events.
                // For example, just after this component is initialized but TextBox are
                // still not instantiated or hidden
                if (binding != null){
                    TextBoxModel.Attribute attribute = binding.boxView.getTextBoxAttribute();
                    attribute.color = pickedColor;


                    // Unlike the HSV picker path in onColorSelected, this palette path also writes
                    // the attribute back to the box view.
                    int color2 = (int)attribute.color;

                    TextBoxViewModel vm = binding.getViewModel();
                    vm.setTextColor(color2);
                    binding.boxView.setTextBoxAttribute(attribute);
                }
            }
        });

        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(pageChangeListener);

        // Only the tracking field is set here; the initial visibility of the picker and the
        // palette comes from the layout.
        currentView = paletteLayout;


        this.toggleButton = root.findViewById(R.id.chooser_toggle_button);
        this.toggleButton.setImageResource(R.drawable.ic_format_color);
        this.toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fades the button briefly, then swaps the choosers. Any picker state other than
                // VISIBLE, including INVISIBLE, counts as hidden, so the picker is shown.
                AnimBuilder.getInstance().addAlphaAnimator(100, 0, view, .5f, .7f, 1f).play().start();
                if(colorPicker.getVisibility() == View.VISIBLE) {
                    colorPicker.setVisibility(View.GONE);
                    paletteLayout.setVisibility(View.VISIBLE);
                    toggleButton.setImageResource(R.drawable.ic_round_palette);
                    currentView = paletteLayout;
                }
                else {
                    colorPicker.setVisibility(View.VISIBLE);
                    paletteLayout.setVisibility(View.GONE);
                    toggleButton.setImageResource(R.drawable.ic_format_color);
                    currentView = colorPicker;
                }
            }
        });

        addView(root);
    }

    /**
     * Finds the first direct child with the text box container id, empties it and removes it. v is
     * reset on each non-matching child, so a loop that ends without a match leaves v null and
     * nothing changes.
     */
    public void removeTextBox(ViewGroup containerView) {
        // Search for the text box container
        int len = containerView.getChildCount();
        View v = null;

        for(int i=0; i < len; i++) {
            v = containerView.getChildAt(i);
            if (v != null) {
                if(v.getId() == R.id.img_TextBox_container) {
                    break;
                }
                else {
                    v = null;
                }
            }
        }

        if (v != null){
            ((ViewGroup) v).removeAllViews();
            containerView.removeView(v);
        }

    }

    /**
     * The int is passed as is to setAlpha (addTextBox and afterTextChanged use 1 to show the box).
     * Nothing happens before addTextBox has set viewModel.
     */
    public void setTextBoxVisibility(int visibility) {
        if (this.viewModel != null) {
            viewModel.setAlpha(visibility);
        }
    }

    /**
     * sibling must be a ViewGroup. It receives a new container sized and placed from textBoxFrame,
     * after earlier children with the container id are removed. The cached attribute then seeds
     * the edit field, colour, font and sizing.
     */
    public void addTextBox(Context context, View sibling, RectF textBoxFrame) {
        // The application context must be ApplicationState. Without a current frame instance,
        // nothing is created or added.
        PPPFrameInstance frameInstance = ((ApplicationState)context.getApplicationContext()).getFrameInstance();

        if (frameInstance == null){
            return;
        }

        FrameLayout textBoxContainer = createTextBoxLayout(context, sibling, textBoxFrame);

        TextBoxView textBox = findOrCreateTextBoxView(context, frameInstance, textBoxFrame);

        if (textBox != null){

            TextBoxModel.Attribute cachedAttribute = textBox.getTextBoxCachedAttribute();
            textBoxContainer.addView(textBox);

            View view = sibling;
            ViewGroup parent = (ViewGroup)view;

            removeViewsWithId(parent, R.id.img_TextBox_container);
            parent.addView(textBoxContainer);

            viewModel.setAlpha(1);
            viewModel.setText(cachedAttribute.text);

            // Setting the field fires afterTextChanged, which writes the text back into the box
            // attribute and may resize the box. This is why it comes after the box is attached and
            // bound.
            textField.setText(cachedAttribute.text);

            int color = (int)cachedAttribute.color;
            viewModel.setTextColor(color);
            viewModel.setFontRes(R.drawable.oval_white);

            // maxSide is left plus right of the frame, not its width. For example, left 100 and
            // right 700 give 800, so padding is 12. Up to 480 keeps 10, 960 to under 1800 gives
            // 14, and 1800 or more gives 24; exactly 960 still gives 12.
            int padding = 10;
            float maxSide = Math.round((textBoxFrame.left + textBoxFrame.right));

            if ((maxSide >480) && (maxSide <=960)){
                padding = 12;
            }
            else if ((maxSide >960) && (maxSide < 1800)){
                padding = 14;
            }
            else if (maxSide >= 1800){
                padding = 24;
            }

            viewModel.setPadding(padding);

            // The padding value is also stored as the font size. Scale is reset to 1, and the z
            // size is the frame's width and height.
            cachedAttribute.fontSize = padding;
            cachedAttribute.scale = 1.0f;
            cachedAttribute.zWidth = (int)(textBoxFrame.right - textBoxFrame.left);
            cachedAttribute.zHeight = (int)(textBoxFrame.bottom - textBoxFrame.top);
            cachedAttribute.textBoxFrame = textBoxFrame;

            textBox.setTextBoxAttribute(cachedAttribute);

            // Changing the spinner selection can fire onItemSelected, which stores the same font
            // index again.
            spinner.setSelection((int)cachedAttribute.font);

            // This is the binding that findOrCreateTextBoxView just set for this box.
            TextBoxViewModel vm = binding.getViewModel();
            vm.setVisibility((int)cachedAttribute.font);

        }
    }

    /**
     * Removes the direct children of parent whose id equals id.
     */
    private void removeViewsWithId(ViewGroup parent, int id) {
        int len = parent.getChildCount();

        for(int i=0; i<len; i++) {
            View v = parent.getChildAt(i);
            if(v != null && v.getId() == id) {
                parent.removeView(v);
            }
        }
    }

    /**
     * Sizes the container to the frame rectangle and positions it at the frame's top-left. For
     * example, a frame (50, 100, 650, 500) gives a 600×400 container at x 50, y 100. The explicit
     * width and height replace the WRAP_CONTENT values.
     */
    private FrameLayout createTextBoxLayout(Context context,
                                            View sibling,
                                            RectF textBoxFrame){

        FrameLayout textBoxContainer = new FrameLayout(context);
        textBoxContainer.setId(R.id.img_TextBox_container);

        ViewGroup.LayoutParams boxParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) boxParams).gravity = Gravity.CENTER;

        textBoxContainer.setBackgroundResource(R.color.text_background);

        boxParams.width = (int)(textBoxFrame.right - textBoxFrame.left);
        boxParams.height =(int)(textBoxFrame.bottom - textBoxFrame.top);
        textBoxContainer.setX(textBoxFrame.left);
        textBoxContainer.setY(textBoxFrame.top);

        textBoxContainer.setLayoutParams(boxParams);
        // Consume all touches on the container
        textBoxContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        return textBoxContainer;
    }

    /**
     * Sets binding and viewModel as side effects, which addTextBox uses right after. A stored view
     * that can't be bound is treated like a missing one, and a new view is created.
     */
    private TextBoxView findOrCreateTextBoxView(Context context,
                                                PPPFrameInstance frameInstance,
                                                RectF textBoxFrame){

        LayoutInflater.from(context);

        //Try to fetch the actual textBox from the frameInstance
        TextBoxView textBox = frameInstance.getTextBoxView();
        binding = textBox != null ? DataBindingUtil.bind(textBox) : null;

        if (binding == null) {
            //No bound textBox yet: this is the first time it is used, create it

            textBox = TextBoxView.createTextBoxView(context, frameInstance);
            binding = textBox != null ? DataBindingUtil.bind(textBox) : null;
            // If creation returns null, binding and viewModel are left null and addTextBox skips
            // all its setup.
            viewModel = binding != null ? binding.getViewModel() : null;
        }
        else {
            TextBoxModel.Attribute attribute = textBox.getTextBoxCachedAttribute();

            //Calculate if is necessary to move the TextBox
            float locX = textBox.getX() + textBoxFrame.left;
            float locY = textBox.getY() + textBoxFrame.top;

            RectF tempRect = new RectF(locX,
                    locY,
                    locX + attribute.width,
                    locY + attribute.height);

            if (textBox.isOverlapping(tempRect, textBoxFrame)){
                attribute.locX = textBoxFrame.width()/2.0f - (tempRect.width()/2.0f);
                textBox.setX(attribute.locX);

                attribute.locY = textBoxFrame.height()/2.0f - (tempRect.height()/2.0f);
                textBox.setY(attribute.locY);
            }

            viewModel = binding.getViewModel();
        }

        return textBox;
    }

    public TextChangeNotifier getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(TextChangeNotifier callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Receives either the full text after each edit or the fixed marker string on Done.
     */
    public interface TextChangeNotifier
    {
        void onTextChanged(String text);
    }

    @Override
    public void onColorSelected(Integer color) {
        if (binding != null){
            TextBoxModel.Attribute attribute = binding.boxView.getTextBoxAttribute();
            attribute.color = color;

            int color2 = (int)attribute.color;

            binding.getViewModel().setTextColor(color2);
        }

    }

    /**
     * Pushes the bound box's attribute back into the controls. setText fires the text watcher and
     * the selection may fire the spinner listener, so the attribute is rewritten with its own
     * values. A null text is shown as empty.
     */
    public void refreshFromAttribute() {
        if (binding == null){return;}

        TextBoxModel.Attribute attribute = binding.boxView.getTextBoxAttribute();
        String text = attribute.text;
        if (text == null) {text = "";}
        textField.setText(text);

        int color = (int)attribute.color;
        colorPicker.setSelectedColor(color);

        int font = (int)attribute.font;
        spinner.setSelection(font);
    }

    /**
     * Affects only the chooser referenced by currentView, not the text box or the rest of the
     * panel.
     */
    public void hideTextBox() {
        currentView.setVisibility(View.INVISIBLE);
    }

    public void showTextBox() {
        currentView.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the view model to the yellow oval drawable (addTextBox sets the white one). Returns
     * this so calls can be chained.
     */
    public TextBoxControl activate() {
        if (viewModel != null){
            viewModel.setFontRes(R.drawable.oval_yellow);
        }
        return this;
    }

    /**
     * Uses the bound text view's window token. Without a binding, this only looks up the input
     * manager.
     */
    public TextBoxControl hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (binding != null) {
            if (binding.textView != null){
                inputManager.hideSoftInputFromWindow(binding.textView.getWindowToken(), 0);
            }
        }
        return this;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int pagePositionOnScroll) {

        }

        @Override
        public void onPageScrolled(int currentPage, float pageOffsetOnScroll,
                                   int pagePositionOnScrolled) {

        }


        @Override
        public void onPageSelected(int currentSelectedScreenReal) {
        }
    };


    /**
     * Shows the colour list as pages of up to eight swatches. Each page is a grid with its own
     * ColorsAdapter over a slice of the shared list.
     */
    class ColorsPagerAdapter extends PagerAdapter {
        List<String> colors;
        OnColorSelectedListener listener;
        public ColorsPagerAdapter(List<String> colors, OnColorSelectedListener listener){
            this.colors = colors;
            this.listener = listener;
        }



        @Override
        public int getCount() {
            // Rounds up to whole pages. For example, 20 colours give 2 full pages plus a remainder
            // of 4, so 3 pages.
            int extra = colors.size()%8;
            int count = colors.size()/8;

            if(extra > 0) {
                count++;
            }

            return count;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());

            // Each page is a grid showing up to 8 colors
            View pageView = layoutInflater.inflate(R.layout.layout_simple_grid_view, null);
            // With 20 colours, position 2 starts at index 16. 16 + 8 exceeds 20, so the page shows
            // the last 4 colours.
            int startIndex = position * 8;
            int remainingColors = (startIndex + 8) > colors.size() ? (colors.size() - startIndex) : 8;

            GridView gridView = (GridView) pageView;
            ColorsAdapter adapter = new ColorsAdapter(getContext(), colors, startIndex, remainingColors, listener);
            gridView.setAdapter(adapter);

            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.grid_view_height);

            ViewPager viewPager = (ViewPager) container;
            // Added at index 0 with a fixed height from the grid_view_height dimension. The view
            // itself is returned as the page key.
            viewPager.addView(pageView, 0, params);
            return pageView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ViewPager viewPager = (ViewPager) container;
            View view = (View) object;
            viewPager.removeView(view);
        }

        /**
         * The key returned by instantiateItem is the page view, so an identity check is enough.
         */
        @Override public boolean isViewFromObject(View view, Object object) {
            return (view == ((View) object));
        }

        @Override public void startUpdate(View container) {}
        @Override public void finishUpdate(View container) {}
        /**
         * No pager state is saved, so pages are rebuilt from colors each time.
         */
        @Override public Parcelable saveState() { return null; }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}
    }

    interface OnColorSelectedListener {
        void onColorSelected(String color);
    }

    /**
     * Presents a window of itemCount colours starting at startIndex in the shared list, as square
     * swatches. Clicks report the colour string to the listener.
     */
    public static class ColorsAdapter extends BaseAdapter {

        private Context context;
        private List<String> colors;
        private int startIndex;
        private int itemCount;
        OnColorSelectedListener listener;

        public ColorsAdapter(Context context, List<String> colors, int startIndex, int itemCount, OnColorSelectedListener listener) {
            this.context = context;
            this.colors = colors;
            this.startIndex = startIndex;
            this.itemCount = itemCount;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object getItem(int index) {
            return colors.get(startIndex + index);
        }

        @Override
        public long getItemId(int index) {
            // Ids are absolute indexes into the full list, not positions within the page.
            return startIndex + index;
        }

        @Override
        public View getView(int index, View rowView, ViewGroup group) {
            ApplicationState app = (ApplicationState) context.getApplicationContext();

            int itemIndex = (startIndex + index);
            String color = colors.get(itemIndex);

            // A new square view is built only when none is recycled. Colour, tag and click
            // listener are reset on every call, so a recycled view shows its new item.
            if(rowView == null) {
                rowView = new View(context);

                int colorSize = context.getResources().getDimensionPixelSize(R.dimen.circle_view_size);
                int colorPadding = context.getResources().getDimensionPixelSize(R.dimen.circle_view_padding);
                rowView.setLayoutParams(new AbsListView.LayoutParams(colorSize, colorSize));
                rowView.setPadding(colorPadding, colorPadding, colorPadding, colorPadding);
            }

            rowView.setBackgroundColor(Color.parseColor(color));
            // The tag holds the absolute index, so the click handler reads the colour the view
            // currently shows, even after recycling.
            rowView.setTag(Integer.valueOf(itemIndex));
            rowView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    view.getContext();
                    int currentIndex = ((Integer) view.getTag()).intValue();

                    String color = colors.get(currentIndex);

                    if (listener != null){
                        listener.onColorSelected(color);
                    }

                    // The grid keeps no selection state, so this only redraws the page.
                    notifyDataSetChanged();
                }});

            return rowView;
        }
    }

}
