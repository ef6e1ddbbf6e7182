/*
 * Maps animation progress from 0 to 1 through an exponential curve picked by mode: IN starts slow,
 * OUT ends slow and INOUT does both; a null mode gives 0 for every input.
 */
package com.galvidex.android.views;

import android.view.animation.Interpolator;

public class ExpoInterpolator implements Interpolator {
    private EasingType.Type type;

    public ExpoInterpolator(EasingType.Type type){
        this.type = type;
    }

    @Override
    public float getInterpolation(float input) {
        return type == EasingType.Type.IN?in(input):type == EasingType.Type.OUT?out(input):type == EasingType.Type.INOUT?inout(input):0;
    }

    private float in(float t) {
        // Forced to 0 at t=0, because 2^-10 is about 0.001.
        return (float) (t==0.0?0:Math.pow(2, 10 * (t - 1)));
    }

    private float out(float t) {
        return (float) (t >= 1.0?1:(-Math.pow(2,-10*t)+1));
    }

    private float inout(float t){
        float result = 0;
        if (t==0){
            result = 0;
        }else if (t>=1){
            result = 1;
        }else{
            // Doubling splits the range into two halves: t=0.25 gives 0.5*2^-5=0.015625, and
            // t=0.75 gives 0.5*(2-2^-5)=0.984375.
            t*=2.0;
            if (t<1){
                result = (float) (0.5*Math.pow(2,10*(t-1)));
            }else{
                result = (float) (0.5*(-Math.pow(2,-10*(t-1))+2));
            }
        }
        return result;
    }
}
