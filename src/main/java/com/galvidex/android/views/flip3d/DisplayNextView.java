package com.galvidex.android.views.flip3d;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/**
 * Second half of a flip between two faces. The first half turns the face being left (tv1 when
 * isFirstView, else tv2) edge-on; when it ends, that face is gone, the other one shows and turns
 * on from edge-on to flat, the same way and for the same time.
 */
public class DisplayNextView implements Animation.AnimationListener {
    private final boolean isFirstView;
    private final TextView tv1;
    private final TextView tv2;

    public DisplayNextView(boolean isFirstView, TextView tv1, TextView tv2) {
        this.isFirstView = isFirstView;
        this.tv1 = tv1;
        this.tv2 = tv2;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        TextView leaving = isFirstView ? tv1 : tv2;
        TextView coming = isFirstView ? tv2 : tv1;
        float centerX = leaving.getWidth() / 2.0f;
        float centerY = leaving.getHeight() / 2.0f;

        leaving.setVisibility(View.GONE);
        coming.setVisibility(View.VISIBLE);

        // The first half ended at +90 or -90; going on the same way, the new face starts at the
        // opposite edge-on angle.
        Flip3dAnimation rotation = new Flip3dAnimation(-((Flip3dAnimation) animation).toDegrees, 0, centerX, centerY);
        rotation.setDuration(animation.getDuration());
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());
        coming.startAnimation(rotation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
