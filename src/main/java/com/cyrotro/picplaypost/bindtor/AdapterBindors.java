/*
 * Static data-binding adapters that map custom layout attributes onto View, ImageView, TextView
 * and Button calls. They cover selection, enabled and clickable flags, visibility, alpha,
 * backgrounds, padding, text color and typeface, plus Picasso image loading by resource or URL.
 * The two animated visibility adapters fade through AnimBuilder over 500 ms and set the final
 * visibility from an animator listener, so a view being hidden stays on screen until its fade
 * ends. Several attributes drive the same property, for example selected, selectedState and
 * buttonState, or visible, shown and visibleOrGone.
 */
package com.cyrotro.picplaypost.bindtor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.databinding.BindingAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotro.picplaypost.ui.anim.AnimBuilder;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.squareup.picasso.Picasso;

public class AdapterBindors {

	@BindingAdapter("selected")
	public static void setViewSelected(View view, Boolean selected) {
		view.setSelected(selected);
	}

	@BindingAdapter({"imageResource"})
	public static void loadImageResource(final ImageView imageView, int resource) {
		// Picasso loads the image asynchronously and fills the view when done; a new request into
		// the same view replaces any pending one.
		Picasso.with(imageView.getContext()).load(resource).into(imageView);
	}

	@BindingAdapter({"imageUrl"})
	public static void loadImageUrl(final ImageView imageView, String url) {
		Picasso.with(imageView.getContext()).load(url).into(imageView);
	}

	@BindingAdapter({"viewAlpha"})
	public static void setEnabledIfOpaque(final View view, float alpha) {
		// Any alpha below 1 disables the view: 0.99 disables it and 1.0 enables it. The view's
		// actual alpha is left unchanged.
		view.setEnabled(!(alpha < 1.0f));
	}

	@BindingAdapter({"clickable"})
	public static void setClickableState(final View view, Boolean clickable) {
		view.setClickable(clickable);
	}

	@BindingAdapter({"enabled"})
	public static void setEnabledState(final View view, Boolean enabled) {
		view.setEnabled(enabled);
	}

	@BindingAdapter({"visible"})
	public static void setVisibilityState(final View view, Boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@BindingAdapter({"animatedVisible"})
	public static void animateVisibilityFade(final View view, final Boolean visible) {
		// Showing fades from 0 to 1 and hiding fades from 1 to 0.
		float[] alpha = visible ? new float[]{0f, 1f} : new float[]{1f, 0f};

		AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Hiding takes effect only when the 500 ms fade ends.
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		};

		// Before a fade-in, the view is made transparent and then visible, so the fade starts from
		// nothing and the view does not flash at its old alpha.
		if (visible) {
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
		}

		AnimBuilder.getInstance().addAlphaAnimator(500L, 0L, view, alpha)
				.playWithListener(endListener).start();
	}

	@BindingAdapter({"animatedVisibility"})
	public static void animateVisibility(final View view, final int visibility) {
		float[] alpha;

		AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
				// A cancelled fade still leaves the view in the requested visibility.
				view.setVisibility(visibility);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				view.setVisibility(visibility);
			}
		};

		if (visibility == View.VISIBLE) {
			// The 0.5 midpoint gives three keyframes, for example 1, 0.5 and 0 when hiding.
			alpha = new float[]{0f, 0.5f, 1f};
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
		} else {
			alpha = new float[]{1f, 0.5f, 0f};
		}

		AnimBuilder.getInstance().addAlphaAnimator(500L, 0L, view, alpha)
				.playWithListener(endListener).start();
	}

	@BindingAdapter({"textres"})
	public static void setTextResource(TextView textView, int res){
		// res must be a string resource id, which is resolved through the view's resources.
		textView.setText(res);
	}

	@BindingAdapter({"alphaValue"})
	public static void bindAlpha(final View view, float alpha) {
		view.setAlpha(alpha);
	}

	@BindingAdapter({"fontRes"})
	public static void bindFontRes(final View view, int res) {
		// TextBoxViewModel fills fontRes with drawable ids (the white and yellow ovals), so it is
		// applied as the box background.
		view.setBackgroundResource(res);
	}

	@BindingAdapter({"image"})
	public static void bindImage(final ImageView imageView, int res) {
		imageView.setImageResource(res);
	}

	@BindingAdapter({"paddingAll"})
	public static void bindPadding(final TextView textView, int padding) {
		// Applies the same value in pixels to all four sides.
		textView.setPadding(padding, padding, padding, padding);
	}

	@BindingAdapter({"textColorValue"})
	public static void bindTextColor(final TextView textView, int color) {
		// color is a resolved ARGB color value, not a resource id.
		textView.setTextColor(color);
	}

	@BindingAdapter({"visibilityValue"})
	public static void bindVisibility(final View view, int font) {
		// TextBoxViewModel's visibility field carries the index of the font chosen for the text box
		((TextView) view).setTypeface(UIUtils.loadTypeface(view.getContext(), font, false, false));
	}

	@BindingAdapter({"shown"})
	public static void bindVisibility(final View view, Boolean shown) {
		view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	@BindingAdapter({"buttonState"})
	public static void setButtonState(final Button button, Boolean state) {
		button.setSelected(state);
	}

	@BindingAdapter({"imageRes"})
	public static void setImageResource(final ImageView imageView, int res) {
		// Sets the resource the same way as the image attribute, while imageResource loads it
		// through Picasso.
		imageView.setImageResource(res);
	}

	@BindingAdapter({"selectedState"})
	public static void setSelectedState(final View view, boolean selected) {
		view.setSelected(selected);
	}

	@BindingAdapter({"hidden"})
	public static void setViewHidden(final View view, Boolean hidden) {
		// The inverse of visible: true hides the view with GONE, so it takes no layout space.
		view.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	@BindingAdapter({"backgroundRes"})
	public static void setViewResource(final View view, int res) {
		view.setBackgroundResource(res);
	}

	@BindingAdapter({"visibleOrGone"})
	public static void setViewVisibility(final View view, Boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
