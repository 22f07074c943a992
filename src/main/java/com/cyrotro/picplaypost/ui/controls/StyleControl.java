/*
 * Builds a style panel from one inflated layout holding two seek bars, a color picker and a paged
 * grid of background patterns, and forwards user changes to a single Callbacks object. A toggle
 * button swaps which of the picker and the pattern container is shown, and activeView follows that
 * choice. Pattern pages show eight entries each, and a tap stores the absolute pattern index in
 * ApplicationState before reporting it. The range setters must run before the seek bars report
 * values, because the stored minimums offset their progress.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.BackgroundPattern;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

public class StyleControl extends RelativeLayout implements
		HSVColorPicker.OnColorSelectedListener {

	ImageView toggleButton;
	
	ViewPager patternPager;
	PageIndicator pageIndicator;
	
    SeekBar opacitySeekBar;
	SeekBar tintSeekBar;
	HSVColorPicker colorPicker;
	
	private LinearLayout patternContainer;
	
	Callbacks callbacks;
	private double opacityMinDouble;
	private double opacityMaxDouble;
	private int opacityStep;
	private double tintMinDouble;
	private double tintMaxDouble;
	
	private int stepCount;
	private int tintStep;

	public StyleControl(Context context) {
		super(context);
		// In the layout editor initViews is skipped, so every child view field stays null in that
		// mode.
		if (isInEditMode())
			return;
		initViews(context);
	}

	public StyleControl(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		if (isInEditMode())
			return;
		initViews(context);
	}

	public StyleControl(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
		if (isInEditMode())
			return;
		initViews(context);
	}

	/**
	 * Initializes child views and attaches event listeners
	 * 
	 * @param context
	 */
	private void initViews(Context context) {

		LayoutInflater generator = LayoutInflater.from(context);

		// Inflated without a parent and attached as the only child at the end through addView;
		// every lookup below searches this inflated tree.
		View layout = generator.inflate(R.layout.view_style_control, null);
		opacitySeekBar = (SeekBar) layout.findViewById(R.id.seek_opacity);
		tintSeekBar = (SeekBar) layout.findViewById(R.id.seek_tint);

		
		opacitySeekBar.setOnSeekBarChangeListener(seekBarListener);
		tintSeekBar.setOnSeekBarChangeListener(seekBarListener);
		
		colorPicker = (HSVColorPicker) layout.findViewById(R.id.color_picker);
		
		// The picker starts as opaque white, and this view becomes its listener only when the
		// layout contains a picker.
		if (colorPicker != null) {
			colorPicker.setSelectedColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
			colorPicker.setOnColorSelectedListener(this);
		}
		
		// Records which of the two panels is on screen; togglePanel and showPatternsPage keep it
		// in step with visibility.
		activeView = colorPicker;
		
		patternContainer = (LinearLayout) layout.findViewById(R.id.pattern_container);
		
		patternPager = (ViewPager) layout.findViewById(R.id.pattern_pager);
		pageIndicator = (PageIndicator) layout.findViewById(R.id.pager_indicator);
		
		// The application context must be an ApplicationState, otherwise this cast throws
		// ClassCastException.
		List<BackgroundPattern> patterns = ((ApplicationState)context.getApplicationContext()).getBackgroundPatterns();
		
		TexturePagerAdapter textureAdapter = new TexturePagerAdapter(patterns, new OnPatternSelectedListener() {
			
			@Override
			public void onPatternSelected(int index) {
				if (callbacks != null) {
					
					// The index is absolute (page start plus grid position), so it is looked up in
					// the full pattern list, not in a page slice.
					BackgroundPattern pattern = ((ApplicationState)getContext().getApplicationContext()).getBackgroundPatterns().get(index);
					callbacks.onPatternSelected(pattern);
				}
			}
		});
		
		patternPager.setAdapter(textureAdapter);
		
		// The indicator is bound to the pager first, and pageListener is registered on the
		// indicator rather than on the pager.
		pageIndicator.setViewPager(patternPager);
		pageIndicator.setOnPageChangeListener(pageListener);
		
		toggleButton = (ImageView) layout.findViewById(R.id.button_toggle);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				togglePanel();
				
			}
		});
		
		addView(layout);
	}
	
	
	/**
	 * Color selected from color picker view
	 */
	@Override
	public void onColorSelected(Integer color) {
		// Callbacks receive the raw int color, alpha bits included.
		if (callbacks != null) {
			String hex = String.format("#%06X", (0xFFFFFF & color));
			callbacks.onFrameColorChanged(color);
		}

	}
	
	View activeView = null;
	
	/**
	 * The picker's visibility picks the direction: only VISIBLE switches to patterns, while GONE
	 * or INVISIBLE (as set by hideColorPicker) brings the picker back and hides the pattern
	 * container.
	 */
	private void togglePanel () {

		if (colorPicker.getVisibility() == View.VISIBLE) {
			colorPicker.setVisibility(View.GONE);
			patternContainer.setVisibility(View.VISIBLE);
			
			toggleButton.setImageResource(R.drawable.frame_selector_rev);
			activeView = patternContainer;
			
		} else {

			colorPicker.setVisibility(View.VISIBLE);
			patternContainer.setVisibility(View.GONE);
			
			toggleButton.setImageResource(R.drawable.frame_selector);
			
			activeView = colorPicker;
			
		}
		
		
	}
	
	/**
	 * Сonfigures the range and position of the opacity seek bar
	 * 
	 * @param min
	 *            Min opacity
	 * @param max
	 *            Max opacity
	 * @param step
	 *            step to jump
	 * @param current
	 *            current opacity
	 */
	public void setOpacityRange(double min, double max, int step, double current) {

		opacityMinDouble = min;
		opacityMaxDouble = max;
		stepCount = step;
		// current is clamped into [min, max] before progress is derived, so out-of-range input
		// lands on an end of the bar.
		if (current < min) {
			current = min;
		}
		if (current > opacityMaxDouble) {
			current = opacityMaxDouble;
		}
		// Progress counts hundredths of the range: min 0.2, max 1.0, current 0.5 give seekMax
		// (int)80.0 = 80 and progress (int)30.0 = 30; the int casts truncate toward zero.
		int seekMax = (int) ((opacityMaxDouble - opacityMinDouble) * 100d);
		tintSeekBar.setMax(seekMax);
		int progress = (int) (100d * (current - opacityMinDouble));
		tintSeekBar.setProgress(progress);

		// With seekMax 80 and step 4 this is 20; a step of 0 divides a double by zero, giving
		// Infinity, which the cast turns into Integer.MAX_VALUE.
		opacityStep = (int) (((double) seekMax) / step);
	}

	/**
	 * Сonfigures the range and position of the tint seek bar
	 * 
	 * @param min
	 *            Min tint
	 * @param max
	 *            Max tint
	 * @param step
	 *            step to jump
	 * @param current
	 *            current tint
	 */
	public void setTintRange(double min, double max, int step, double current) {
		tintMinDouble = min;
		tintMaxDouble = max;
		stepCount = step;
		if (current < tintMinDouble) {
			current = tintMinDouble;
		}
		if (current > tintMaxDouble) {
			current = tintMaxDouble;
		}
		// Same hundredths scale as setOpacityRange: min 0, max 0.5, current 0.25 give seekMax 50
		// and progress 25.
		int seekMax = (int) ((tintMaxDouble - tintMinDouble) * 100d);
		opacitySeekBar.setMax(seekMax);
		int progress = (int) (100d * (current - tintMinDouble));
		opacitySeekBar.setProgress(progress);
		tintStep = (int) (((double) seekMax) / step);
	}

	/**
	 * Converts the seek bar progress (in hundredths) into a value offset by
	 * the given minimum.
	 * 
	 * @param seekBar
	 *            Source of progress.
	 * @param minDouble
	 *            minimum range.
	 * @return value.
	 */
	private double computeSeekValue(SeekBar seekBar, double minDouble) {
		// Inverse of the setters' scaling: progress 30 with minDouble 0.2 gives 0.3 + 0.2 = 0.5.
		return ((double) seekBar.getProgress()) / 100d + minDouble;
	}

	/**
	 * Seek bar listener
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// tintSeekBar's progress is offset by opacityMinDouble and the other bar's by
			// tintMinDouble, matching which bar each range setter writes its minimum against.
			double parsed = computeSeekValue(seekBar,
					seekBar.equals(tintSeekBar) ? opacityMinDouble : tintMinDouble);
			
			// Progress set by the range setters arrives with fromUser false, so configuring a bar
			// never triggers a callback.
			if (fromUser) {
				if (callbacks != null) {
					if (seekBar.equals(tintSeekBar)) {
						callbacks.onTintChanged(parsed);
					}
					else callbacks.onOpacityChanged(parsed);
				}
			}

		}

	};

	public interface Callbacks {
		public void onOpacityChanged(double value);

		public void onTintChanged(double value);

		public void onFrameColorChanged(int color);
		
		public void onPatternSelected(BackgroundPattern pattern);
	}

	public Callbacks getCallbacks() {
		return callbacks;
	}

	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void hideColorPicker() {

		// Both hide and show act only while the pattern container is not visible; INVISIBLE keeps
		// the picker's layout space, unlike GONE.
		if (patternContainer.getVisibility() != View.VISIBLE) {
			colorPicker.setVisibility(View.INVISIBLE);
			
		}
			
	}

	public void showColorPicker() {
		if (patternContainer.getVisibility() != View.VISIBLE) {
			colorPicker.setVisibility(View.VISIBLE);
		}
	
	}

	public void setFrameColor(int color) {
		colorPicker.setSelectedColor(color);

	}

	
	
	public void showPatternsPage(int position) {
		
		// Does the same panel switch as togglePanel but unconditionally, even when patterns are
		// already shown.
		colorPicker.setVisibility(View.GONE);
		patternContainer.setVisibility(View.VISIBLE);
		
		toggleButton.setImageResource(R.drawable.frame_selector_rev);
		activeView = patternContainer;
		
		if (patternPager != null) {
			// Pages hold eight patterns each, so absolute position 17 selects page 17 / 8 = 2.
			patternPager.setCurrentItem(position / 8);
		}
		
	}
	
	
	
	 private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetDiffPixels) {
				
				
			}

			@Override
			public void onPageSelected(int index) {
				
				
			}
	 	
	 };
	 
	
	
	 class TexturePagerAdapter extends PagerAdapter {

			List<BackgroundPattern> patterns;
			OnPatternSelectedListener listener;
			
			public TexturePagerAdapter(
					List<BackgroundPattern> patterns, OnPatternSelectedListener listener) {
				
				super();
				this.patterns = patterns;
				this.listener = listener;
			}


			@Override
			public int getCount() {
				// Integer division: 20 patterns give 2 pages, and fewer than 8 give 0.
				return patterns.size() / 8;
			}

			@Override
			public boolean isViewFromObject(View view, Object arg1) {

				return view == (View) arg1;
			}

			@Override
			public Object instantiateItem(View collection, int position) {

				LayoutInflater inflater = LayoutInflater.from(getContext()); 
				
				
				// The inflated root is itself the GridView, so the cast below takes the whole page
				// view.
				View pager = inflater.inflate(R.layout.view_patterns_container, null);
				
				GridView patternGrid = (GridView) pager;
				
				// Page p covers absolute indices 8p to 8p + 7, for example page 1 covers 8 to 15.
				PatternsAdapter patternsAdapter = new PatternsAdapter(getContext(), patterns, position * 8, 8, listener);
				

				patternGrid.setAdapter(patternsAdapter);
				
				ViewPager.LayoutParams params = new ViewPager.LayoutParams();
				// Only the height comes from resources; the remaining fields of the pager layout
				// params keep their defaults.
				params.height = getResources().getDimensionPixelSize(R.dimen.library_pager_height);
				
				((ViewPager) collection).addView(pager, 0, params);
				
				
				return pager;
			}

			@Override
			public void destroyItem(View collection, int position, Object arg2) {
				((ViewPager) collection).removeView((View) arg2);
			}

			@Override
			public void finishUpdate(View arg0) {
				
			}

			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
				
			}

			@Override
			public Parcelable saveState() {
				return null;
			}

			@Override
			public void startUpdate(View arg0) {
				
				
			}


		}

	
	
		interface OnPatternSelectedListener {
			public void onPatternSelected (int index);
		}
		
	 
	 /**
	  * Serves a fixed window of itemCount patterns starting at firstIndex, with ids and tags set
	  * to absolute list indices.
	  */
	 public static class PatternsAdapter extends BaseAdapter {
			
			
			private Matrix scaleMatrix;
			
			private List<BackgroundPattern> patterns;
			
			private int firstIndex;
			private Context context;
			
			private int itemCount;
			
			OnPatternSelectedListener listener;
			
			public PatternsAdapter(Context context, List<BackgroundPattern> patterns, int firstIndex, int itemCount, OnPatternSelectedListener listener) {
				this.context = context;
				this.patterns = patterns;
				this.firstIndex = firstIndex;
				this.itemCount = itemCount;
				this.listener = listener;
				scaleMatrix = new Matrix();
				// Scales previews to 0.625 of their size; it takes effect because getView sets the
				// MATRIX scale type.
				scaleMatrix.setScale(0.625f, 0.625f);
				
			}
			
			@Override
			public int getCount() {
				return itemCount;
			}

			@Override
			public Object getItem(int position) {
				return patterns.get(firstIndex + position);
			}

			@Override
			public long getItemId(int i) {
				return firstIndex + i;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup container) {
				
				ApplicationState application = (ApplicationState)context.getApplicationContext();
				
				// Converts the grid position into the absolute index used for lookup, the tag and
				// comparison with the stored selection.
				int actualIndex = firstIndex + position;
				
				
				
				int selectedIndex = application.getSelectedPatternIndex();
				
				BackgroundPattern pattern = 
						((ApplicationState)context.getApplicationContext()).getBackgroundPatterns().get(actualIndex);
				
				ImageView patternView;
				
				
				// Recycled views already carry size, padding and matrix from creation, so only
				// image, tag and click listener are rebound below.
				if (convertView == null) {
					patternView = new ImageView(context);
					int dimension = context.getResources().getDimensionPixelSize(R.dimen.library_item_size); 
					int scaleDimension = context.getResources().getDimensionPixelSize(R.dimen.library_item_scale_padding);
					patternView.setLayoutParams(new AbsListView.LayoutParams(dimension, dimension));
					patternView.setScaleType(ImageView.ScaleType.MATRIX);
					patternView.setImageMatrix(scaleMatrix);
					patternView.setPadding(scaleDimension,
							scaleDimension, scaleDimension, scaleDimension);
				}
				else {
					patternView = (ImageView) convertView;
				}
				
				
				patternView.setImageResource(pattern.getPreviewId());
				// The click listener reads this tag to learn which absolute pattern was tapped, so
				// it must be reset on every bind of a recycled view.
				patternView.setTag(Integer.valueOf(actualIndex));
				
				
				if (actualIndex == selectedIndex) {
					container.setTag(Boolean.TRUE);
				}
				
				patternView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Context context = v.getContext();
						Integer tag = (Integer) v.getTag();
						ApplicationState application = (ApplicationState)PatternsAdapter.this.context.getApplicationContext();
						
						// The selection is stored before the listener runs, so anything reading
						// ApplicationState during the callback already sees the new index.
						application.setSelectedPatternIndex(tag.intValue());
						
						if (listener != null) {
							
							listener.onPatternSelected(tag.intValue());
						}
						
						// Rebinds every visible cell so each re-reads the stored selected index.
						PatternsAdapter.this.notifyDataSetChanged();
					}
				});
				
				return patternView;
			}
		
		}
	
}
