// Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu (its old package is not
// served by Maven Central): own small code with only the members this app calls.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A menu lying behind the content. Its first child in XML is the behind view (the menu); the
 * above view (the content) is set by setViewAbove and lies on top. Showing the behind view slides
 * the above one to the right until only a strip of it is left; a tap on that strip, or a drag,
 * slides it back. While the menu is closed the behind view is hidden.
 */
public class SlidingMenu extends FrameLayout {
	/** Touch mode: a drag opens the menu only from a strip at the left edge of the above view. */
	private static final int TOUCHMODE_MARGIN = 0;
	/** Touch mode: a drag anywhere on the above view opens the menu. */
	private static final int TOUCHMODE_FULLSCREEN = 1;
	private static final int MARGIN_DP = 48;
	private static final int ABOVE_LEFT_SHOWING_DP = 60;
	private static final int SHADOW_DP = 10;
	private static final int SLIDE_MS = 250;

	private View behind;
	private View above;
	private boolean behindShowing;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean fadeEnabled;
	private Drawable shadow;
	private final Paint fadePaint = new Paint();
	private ValueAnimator slide;

	private final int touchSlop;
	private float downX;
	private float downY;
	private float dragStart;
	private boolean dragging;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		fadePaint.setColor(Color.BLACK);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		behind = getChildAt(0);
		behind.setVisibility(INVISIBLE);
	}

	/**
	 * Inflates the layout as the above view, in place of an earlier one.
	 */
	public void setViewAbove(int layoutRes) {
		if (above != null) {
			removeView(above);
		}
		above = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		addView(above);
	}

	public void showBehind() {
		behindShowing = true;
		slideTo(openOffset(), true);
	}

	public void showAbove(boolean animate) {
		behindShowing = false;
		slideTo(0, animate);
	}

	public boolean isBehindShowing() {
		return behindShowing;
	}

	/**
	 * 0: drags open the menu from the left edge only; 1: from anywhere on the above view; any
	 * other value: not at all.
	 */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	/**
	 * With fade on, the uncovered part of the behind view is darkened, less the further it shows.
	 */
	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
		invalidate();
	}

	/**
	 * The shadow drawn along the left edge of the above view while it is slid aside.
	 */
	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
		invalidate();
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/** How far the above view moves to show the whole behind view. */
	private float openOffset() {
		return Math.max(0, getWidth() - dp(ABOVE_LEFT_SHOWING_DP));
	}

	private void slideTo(float x, boolean animate) {
		if (slide != null) {
			slide.cancel();
		}
		if (above == null) {
			return;
		}
		if (!animate) {
			place(x);
			return;
		}
		slide = ValueAnimator.ofFloat(above.getTranslationX(), x);
		slide.setDuration(SLIDE_MS);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				place((Float) animation.getAnimatedValue());
			}
		});
		slide.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				slide = null;
			}
		});
		slide.start();
	}

	private void place(float x) {
		above.setTranslationX(x);
		// Shown from the moment it is asked for until the above view covers it again.
		behind.setVisibility(behindShowing || x > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The behind view is only as wide as the part the slid-aside above view uncovers.
		behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - dp(ABOVE_LEFT_SHOWING_DP)), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A menu opened before the first layout, or across a size change, sits at the new width.
		if (above != null && slide == null && !dragging) {
			place(behindShowing ? openOffset() : 0);
		}
	}

	private boolean mayDrag() {
		if (behindShowing) {
			return downX >= above.getTranslationX();
		}
		return touchModeAbove == TOUCHMODE_FULLSCREEN || (touchModeAbove == TOUCHMODE_MARGIN && downX <= dp(MARGIN_DP));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (above == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			dragging = false;
			// While the menu is open, the strip of the above view takes every touch.
			return behindShowing && mayDrag();
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			if (mayDrag() && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
				startDrag();
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private void startDrag() {
		dragging = true;
		dragStart = above.getTranslationX();
		if (slide != null) {
			slide.cancel();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (above == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			dragging = false;
			return mayDrag();
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			if (!dragging && Math.abs(dx) > touchSlop) {
				startDrag();
			}
			if (dragging) {
				behind.setVisibility(VISIBLE);
				place(Math.max(0, Math.min(openOffset(), dragStart + dx)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				if (above.getTranslationX() > openOffset() / 2) {
					showBehind();
				} else {
					showAbove(true);
				}
			} else if (behindShowing) {
				showAbove(true);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				slideTo(behindShowing ? openOffset() : 0, true);
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (above == null) {
			return more;
		}
		float edge = above.getLeft() + above.getTranslationX();
		if (child == behind && fadeEnabled && openOffset() > 0) {
			float open = Math.min(1f, above.getTranslationX() / openOffset());
			fadePaint.setAlpha(Math.round(170 * (1 - open)));
			canvas.drawRect(0, 0, edge, getHeight(), fadePaint);
		}
		if (child == above && shadow != null && edge > 0) {
			int width = shadow.getIntrinsicWidth() > 0 ? shadow.getIntrinsicWidth() : dp(SHADOW_DP);
			shadow.setBounds(Math.round(edge) - width, above.getTop(), Math.round(edge), above.getBottom());
			shadow.draw(canvas);
		}
		return more;
	}
}
