package com.galvidex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.evvalin.utils.DIPConvertor;

/**
 * Seek bar with two thumbs picking a range between an absolute minimum and maximum. A touch takes
 * the nearer thumb and drags it, never past the other one; the listener hears the range when the
 * finger lifts.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int NONE = 0, MIN = 1, MAX = 2;

    private final T absoluteMinValue, absoluteMaxValue;
    private final double absoluteMin, absoluteMax;
    // Thumb positions, 0 at the absolute minimum and 1 at the absolute maximum.
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private int pressedThumb = NONE;
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius = DIPConvertor.dptopx(10);

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Moves the lower thumb, kept between the absolute minimum and the upper thumb. The listener
     * is not called.
     */
    public void setSelectedMinValue(T value) {
        normalizedMin = Math.max(0d, Math.min(normalizedMax, toNormalized(value.doubleValue())));
        invalidate();
    }

    /**
     * Moves the upper thumb, kept between the lower thumb and the absolute maximum. The listener
     * is not called.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.min(1d, Math.max(normalizedMin, toNormalized(value.doubleValue())));
        invalidate();
    }

    private double toNormalized(double value) {
        return (value - absoluteMin) / (absoluteMax - absoluteMin);
    }

    /**
     * Turns a thumb position back into a value of the bar's own number type.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer)
            return (T) Integer.valueOf((int) Math.round(value));
        if (absoluteMinValue instanceof Long)
            return (T) Long.valueOf(Math.round(value));
        if (absoluteMinValue instanceof Float)
            return (T) Float.valueOf((float) value);
        return (T) Double.valueOf(value);
    }

    private float toScreenX(double normalized) {
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalizedFromX(float x) {
        double width = getWidth() - 2 * thumbRadius;
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? DIPConvertor.dptopx(200) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(DIPConvertor.dptopx(40), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float minX = toScreenX(normalizedMin);
                float maxX = toScreenX(normalizedMax);
                // With both thumbs on one spot, a touch right of it takes the upper thumb.
                if (Math.abs(x - minX) < Math.abs(x - maxX) || (minX == maxX && x < minX))
                    pressedThumb = MIN;
                else
                    pressedThumb = MAX;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(x);
                break;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                break;
            case MotionEvent.ACTION_UP:
                moveThumb(x);
                pressedThumb = NONE;
                if (listener != null)
                    listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
                break;
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = NONE;
                break;
        }
        return true;
    }

    private void moveThumb(float x) {
        if (pressedThumb == MIN)
            normalizedMin = Math.min(normalizedMax, toNormalizedFromX(x));
        else if (pressedThumb == MAX)
            normalizedMax = Math.max(normalizedMin, toNormalizedFromX(x));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);

        // Whole track in grey; the selected range and both thumbs in blue.
        paint.setColor(0xFFCCCCCC);
        paint.setStrokeWidth(DIPConvertor.dptopx(2));
        canvas.drawLine(thumbRadius, centerY, getWidth() - thumbRadius, centerY, paint);
        paint.setColor(0xFF33B5E5);
        paint.setStrokeWidth(DIPConvertor.dptopx(4));
        canvas.drawLine(minX, centerY, maxX, centerY, paint);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }
}
