package com.galvidex.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.galvidex.android.R;

/**
 * Bottom sliding panel: a vertical layout holding a handle (R.id.panelHandle) and a content
 * (R.id.panelContent). It starts closed, with the content gone; tapping the handle toggles it.
 */
public class Panel extends LinearLayout {

    public interface OnPanelListener {
        void onPanelClosed(Panel panel);

        void onPanelOpened(Panel panel);
    }

    private static final int DURATION = 300;

    private View handle;
    private View content;
    private boolean open = false;
    private Interpolator interpolator;
    private OnPanelListener listener;

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(R.id.panelHandle);
        content = findViewById(R.id.panelContent);
        content.setVisibility(View.GONE);
        handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpen(!open, true);
            }
        });
    }

    public void setOnPanelListener(OnPanelListener listener) {
        this.listener = listener;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public View getContent() {
        return content;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * The state changes at once and the listener is told at once. With animate the content slides
     * its own height up from below (open) or down out of sight (close); a closing content stays
     * visible until its slide ends, unless the panel was opened again meanwhile.
     */
    public void setOpen(boolean open, boolean animate) {
        if (this.open == open)
            return;
        this.open = open;

        content.clearAnimation();
        if (open || !animate)
            content.setVisibility(open ? View.VISIBLE : View.GONE);

        if (animate) {
            // Offsets are in content heights: 1 is just below the panel's bottom edge.
            TranslateAnimation slide = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, open ? 1 : 0, Animation.RELATIVE_TO_SELF, open ? 0 : 1);
            slide.setDuration(DURATION);
            if (interpolator != null)
                slide.setInterpolator(interpolator);
            if (!open) {
                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!Panel.this.open)
                            content.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            content.startAnimation(slide);
        }

        if (listener != null) {
            if (open)
                listener.onPanelOpened(this);
            else
                listener.onPanelClosed(this);
        }
    }
}
