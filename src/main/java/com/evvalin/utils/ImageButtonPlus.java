/*
 * An ImageButton that shades its image, not its background, with a colour filter chosen by its
 * state: none when normal, with translucent black added when focused, pressed or disabled. Every
 * image setter recaptures the current drawable. drawableStateChanged then applies the filter for
 * the current state through the change methods.
 */
package com.evvalin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonPlus extends ImageButton {

  public ImageButtonPlus(Context context) {
    super(context);
  }

  public ImageButtonPlus(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  public ImageButtonPlus(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

  }

  protected Drawable originalImage;
  /**
   * The last state whose filter was applied. Comparing against it skips reapplying an unchanged
   * filter.
   */
  protected State previousState = State.NORMAL;

  protected enum State { UNDEFINED, NORMAL, DISABLED, FOCUSED, PRESSED }

  /**
   * Priority is disabled, then pressed, then focused, else normal. super runs afterwards, so the
   * usual drawable state update still happens.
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
  public void setImageBitmap(Bitmap bm) {
    // super wraps the bitmap in a drawable, which captureImage then reads back with getDrawable.
    super.setImageBitmap(bm);
    captureImage();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    captureImage();
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    captureImage();
  }

  /**
   * Each image setter captures the new drawable so later state filters apply to the current
   * image, in the current state. mutate keeps the filter from affecting other users of the same
   * resource. A null drawable or resource id 0 clears the image.
   */
  private void captureImage() {
    originalImage = getDrawable();
    if (originalImage != null)
      originalImage.mutate();
    previousState = State.UNDEFINED;
    refreshDrawableState();
  }

  protected void changeToNormalState() {
    // Clearing the filter restores the image as it was set; invalidate redraws with the new
    // filter.
    if (originalImage != null)
      originalImage.setColorFilter(null);
    previousState = State.NORMAL;
    invalidate();
  }

  protected void changeToFocusedState() {
    // SRC_ATOP tints only the image's opaque pixels with translucent black, so transparent areas
    // around the icon stay clear.
    if (originalImage != null)
      originalImage.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
    previousState = State.FOCUSED;
    invalidate();
  }

  protected void changeToPressedState() {
    if (originalImage != null)
      originalImage.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
    previousState = State.PRESSED;
    invalidate();
  }

  protected void changeToDisabledState() {
    if (originalImage != null)
      originalImage.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
    previousState = State.DISABLED;
    invalidate();
  }
}
