/*
 * A fixed set of RGB multipliers, each channel between 0 and 1; the private constructor limits
 * instances to the four constants. Because the fields are not final, a change to one alters that
 * shared constant everywhere.
 */
package com.prinedex.regina;

public class TouchedColor {
    public static final TouchedColor NORMAL = new TouchedColor(1.0f, 1.0f, 1.0f);
    public static final TouchedColor RED = new TouchedColor(1.0f, 0.0f, 0.0f);
    public static final TouchedColor ORANGE = new TouchedColor(1.0f, 0.5f, 0.0f);
    public static final TouchedColor YELLOW = new TouchedColor(1.0f, 1.0f, 0.0f);
    
    public float mRedMask;
    public float mGreenMask;
    public float mBlueMask;
    
    private TouchedColor(float redMask, float greenMask, float blueMask) {
        mRedMask = redMask;
        mGreenMask = greenMask;
        mBlueMask = blueMask;
    }
}
