/*
 * A Button that shades its background drawable with a colour filter chosen by its state: none when
 * normal, with translucent black added when focused, pressed or disabled. drawableStateChanged
 * picks the state and the change methods apply the filter. The background setters capture each new
 * drawable so the filter follows it.
 */
package com.evvalin.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonPlus extends Button {

  public ButtonPlus(Context context) {
    super(context);
  }

  public ButtonPlus(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  public ButtonPlus(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

  }

  /**
   * The drawable the filters are applied to; null when the button has no background.
   */
  protected Drawable originalBackground;
  /**
   * The last state whose filter was applied. Comparing against it skips reapplying the same filter
   * on every drawable state change.
   */
  protected State previousState = State.NORMAL;

  protected enum State { UNDEFINED, NORMAL, DISABLED, FOCUSED, PRESSED }

  /**
   * States are checked in priority order: disabled wins over pressed, pressed over focused, and
   * anything else is normal. Example: a button that is both pressed and focused gets the pressed
   * filter.
   */
  @Override
  protected void drawableStateChanged() {
    if (!isEnabled()) {
      if (previousState != State.DISABLED) {
        changeToDisabledState();
      }
    } else if (isPressed()) {
      if (previousState != State.PRESSED) {
        changeToPressedState();
      }
    } else if (isFocused()) {
      if (previousState != State.FOCUSED) {
        changeToFocusedState();
      }
    } else {
      if (previousState != State.NORMAL) {
        changeToNormalState();
      }
    }
    super.drawableStateChanged();
  }

  @Override
  public void setBackgroundDrawable(Drawable d) {
    super.setBackgroundDrawable(d);
    captureBackground(d);
  }

  @Override
  public void setBackgroundResource(int resid) {
    super.setBackgroundResource(resid);
    // super resolves the resource, so the resulting drawable is read back with getBackground.
    captureBackground(getBackground());
  }

  private void captureBackground(Drawable background) {
    originalBackground = background;
    // mutate keeps the colour filter from reaching other views that share this drawable's state.
    // The state filter is applied afresh to the new background; null clears it.
    if (originalBackground != null)
      originalBackground.mutate();
    // UNDEFINED differs from every state tested in drawableStateChanged, so the refresh always
    // applies a filter to the newly captured background.
    previousState = State.UNDEFINED;
    refreshDrawableState();
  }

  protected void changeToNormalState() {
    if (originalBackground != null)
      originalBackground.setColorFilter(null);
    previousState = State.NORMAL;
    invalidate();
  }

  protected void changeToFocusedState() {
    // SRC_ATOP draws the translucent black only over the background's opaque pixels, so
    // transparent areas stay transparent.
    if (originalBackground != null)
      originalBackground.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
    previousState = State.FOCUSED;
    invalidate();
  }

  protected void changeToPressedState() {
    if (originalBackground != null)
      originalBackground.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
    previousState = State.PRESSED;
    invalidate();
  }

  protected void changeToDisabledState() {
    if (originalBackground != null)
      originalBackground.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
    previousState = State.DISABLED;
    invalidate();
  }
}
