// Stand-in for Viewpoint Advanced Movement's com.viewpointmovement.core.CameraBridge: the lean,
// drop, dip and roll it hands to Viewpoint's camera, its prone flag, and how much of the lean it
// writes into Viewpoint's eye itself.
package com.viewpointmovement.core;

import viewpoint.input.EyeMotion;

public final class CameraBridge {
    /** Lean offset of the eye along world x / world y (metres), its drop and the crouch dip (metres). */
    public static float leanX, leanY, leanDrop, dip;
    /** Lean roll in radians. */
    public static float roll;
    public static boolean prone;
    /** Share (0..1) of the lean written into Viewpoint's eye by the bridge itself. */
    public static float share = 1f;
    /** Unset here: the field's presence alone tells the mod the lean is already in Viewpoint's eye. */
    public static EyeMotion eyeMotion;

    private CameraBridge() {}

    public static float ownShare() {
        return share;
    }
}
