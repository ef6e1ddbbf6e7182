/*
 * Lists the three easing modes that ExpoInterpolator can apply.
 */
package com.galvidex.android.views;

public class EasingType {
    public enum Type{
        IN,OUT,INOUT
    }
}
