/*
 * Paints a two-state switch as a track drawable with a square knob drawable inside the padded
 * area, choosing the track by the checked state and the knob by the pressed state. The constructor
 * reads the size once and loads the four drawables. onMeasure asks for that size plus padding, and
 * onDraw places the knob at one end. drawableStateChanged repaints whenever the view's state
 * moves.
 */
package com.dravodex.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.dravodex.app.R;

/**
 * An on/off switch drawn as a track with a round knob: green track and knob on the right when
 * checked, white track and knob on the left when not. Its size comes from the bmWidth/bmHeight
 * attributes. A click (performClick) toggles it and runs the OnCheckedChangeListener at once.
 */
public class UISwitchButton extends CheckBox {

	private Drawable trackOn;
	private Drawable trackOff;
	private Drawable knobNormal;
	private Drawable knobPressed;
	private int bmWidth;
	private int bmHeight;

	public UISwitchButton(Context context) {
		this(context, null);
	}

	public UISwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		float density = res.getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
		// When the attribute is absent the default applies: at density 2.0, 56 dp gives 112 px
		// wide and 28 dp gives 56 px high.
		bmWidth = a.getDimensionPixelSize(R.styleable.SwitchButton_bmWidth, (int) (56 * density));
		bmHeight = a.getDimensionPixelSize(R.styleable.SwitchButton_bmHeight, (int) (28 * density));
		a.recycle();
		trackOn = res.getDrawable(R.drawable.switch_btn_bg_green);
		trackOff = res.getDrawable(R.drawable.switch_btn_bg_white);
		knobNormal = res.getDrawable(R.drawable.switch_btn_normal);
		knobPressed = res.getDrawable(R.drawable.switch_btn_pressed);
		// Removes the inherited background, so only what onDraw paints shows.
		setBackgroundDrawable(null);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = bmWidth + getPaddingLeft() + getPaddingRight();
		int h = bmHeight + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the wanted size when the parent sets no limit, caps it under AT_MOST,
		// and takes the parent's size under EXACTLY.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = getWidth() - left - getPaddingRight();
		int height = getHeight() - top - getPaddingBottom();
		// A view whose padding leaves no room draws nothing.
		if (width <= 0 || height <= 0) {
			return;
		}
		Drawable track = isChecked() ? trackOn : trackOff;
		track.setBounds(left, top, left + width, top + height);
		track.draw(canvas);
		// The knob is square, as tall as the track or as wide if the track is narrower. For
		// example, a 112×56 area gives a 56 px knob at left+56 when checked.
		int knobSize = Math.min(height, width);
		int knobLeft = isChecked() ? left + width - knobSize : left;
		Drawable knob = isPressed() ? knobPressed : knobNormal;
		knob.setBounds(knobLeft, top, knobLeft + knobSize, top + knobSize);
		knob.draw(canvas);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Pressing changes only the drawable state, so without this the knob would not swap to its
		// pressed image until some other redraw.
		invalidate();
	}
}
