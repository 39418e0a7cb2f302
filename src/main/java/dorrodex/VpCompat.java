package dorrodex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import zombie.characters.IsoPlayer;

/**
 * Bridges this mod's aiming to Viewpoint's camera and gunplay. Every public entry point swallows
 * failures and falls back to Viewpoint's own value, so an error here never stops Viewpoint's code.
 */
public final class VpCompat {

    private static volatile boolean kickLogged;
    private static volatile boolean swayLogged;
    private static volatile boolean hipLogged;

    /** True when this mod's recoil replaces Viewpoint's camera / weapon recoil. One-shot log. */
    public static boolean skipViewpointKick() {
        try {
            if (!ADS.S.enabled || !VP.ok) return false;
            // Our kick counts while the shared aim blend is above 0.02, or at any time when
            // recoilAmount is positive.
            boolean ourKick = ADS.eShared > 0.02f || ADS.S.recoilAmount > 0f;
            // The volatile flag makes the message appear once per session. Two threads racing here
            // could at worst both log it.
            if (ourKick && !kickLogged) {
                kickLogged = true;
                Log.info("Viewpoint 0.1.6 camera recoil / weapon recoil: replaced by this mod's recoil"
                    + (ADS.S.recoilAmount > 0f ? "" : " while the sights are up"));
            }
            return ourKick;
        } catch (Throwable e) {
            return false;
        }
    }

    public static double sway(double sway) {
        try {
            if (!ADS.S.enabled || !VP.ok) return sway;
            float e = ADS.viewE();
            // The negated test also sends a NaN blend back to Viewpoint's sway unchanged.
            if (!(e > 0f)) return sway;

            if (!swayLogged && e > 0.5f) {
                swayLogged = true;
                Log.info("Viewpoint 0.1.6 gunplay: crosshair sway off while the sights are up"
                    + " (shots go where the sights point)");
            }
            // Sway fades linearly with the blend. At e = 0.25 a sway of 4.0 becomes 3.0, and from
            // e = 1 on it is exactly zero.
            return e >= 1f ? 0.0 : sway * (1.0 - e);
        } catch (Throwable t) {
            return sway;
        }
    }

    /** Gunplay's aim ring already spreads hip fire, so our hip-fire cone is skipped. One-shot log. */
    static boolean viewpointSpreadsHip() {
        // Unlike the other entry points this has no try/catch, so any failure in VP.gunplayOn
        // reaches the caller.
        boolean gunplay = VP.gunplayOn();
        if (gunplay && !hipLogged) {
            hipLogged = true;
            Log.info("Viewpoint 0.1.6 gunplay is on: its aim ring spreads hip fire, so this mod's"
                + " hip-fire cone is not added");
        }
        return gunplay;
    }

    // -- steady eye while aiming ------------------

    /** Weight of the steady eye: the shared aim blend capped at 1, 0 when not aiming,
     *  when Viewpoint is absent or while the player is in a vehicle. */
    static float eyeE() {
        try {
            if (!ADS.S.enabled || !VP.ok) return 0f;
            IsoPlayer ap = IsoPlayer.players[0];
            // Only player 0 is checked. A missing player or one in a vehicle gets no steady eye.
            if (ap == null || ap.getVehicle() != null) return 0f;
            float e = ADS.eShared;
            return e > 0f ? Math.min(1f, e) : 0f;
        } catch (Throwable t) { return 0f; }
    }

    /** Keeps Viewpoint's own answer when it is already steady, otherwise steady while aiming. */
    public static boolean steadyEye(boolean steady) {
        // A true answer from Viewpoint is never overridden. Only a false one can be turned to true
        // while aiming.
        if (steady) return true;
        return eyeE() > 0f;
    }

    /** Scales Viewpoint's head movement down by the steady-eye weight. */
    public static float headFollow(float raw) {
        float e = eyeE();
        if (e <= 0f) return raw;
        if (!eyeLogged && e > 0.5f && raw > 0f) {
            eyeLogged = true;
            Log.info("eye: Viewpoint's 'Head movement' (" + raw + ") held at 0 while the sights are up"
                + " (steady eye, as Viewpoint 0.1.5)");
        }
        // At e = 0.5 a head movement of 0.8 becomes 0.4. At full blend it is 0.
        return raw * (1f - e);
    }

    private static volatile boolean eyeLogged;

    // -- weapon rest: Advanced Movement prone flag ----------

    private static Field fProneOnly;
    private static boolean proneTried;

    /** Whether Advanced Movement's CameraBridge reports prone. The lookup runs once; the
     *  cached field is dropped when it can no longer be read. */
    static boolean amProne() {
        // The latch is set before the lookup, so a class or field that is absent is not searched
        // for again.
        if (!proneTried) {
            proneTried = true;
            try {
                fProneOnly = acc(VP.cls("com.viewpointmovement.core.CameraBridge").getDeclaredField("prone"));
                Log.info("weapon rest: Advanced Movement prone found");
            } catch (Throwable ignored) { fProneOnly = null; }
        }
        if (fProneOnly == null) return false;
        try {
            return fProneOnly.getBoolean(null);
        } catch (Throwable t) {
            // Dropping the field means later calls return false at once without logging again.
            fProneOnly = null;
            Log.error("weapon rest (prone flag)", t);
            return false;
        }
    }

    // -- eye placement while leaning and aiming -----------------------
    //
    // Moves Viewpoint's eye by the lean share Viewpoint did not apply itself, and while the
    // sights use their own lean, by the difference to Viewpoint's lean and drop.
    private static Field fKept, fEyeX, fEyeY, fEyeZ, fAmProne;
    private static Method mAmShare;
    /** One-shot latch for the reflective lookups. */
    private static boolean placeTried;

    public static void eyePlaced(Object rig, Object eye) {
        try {
            IsoPlayer p = IsoPlayer.players[0];
            // Only player 0's own eye is moved, and never while in a vehicle.
            if (rig == null || rig != p || eye == null || p.getVehicle() != null) return;
            // Each lookup fails on its own, so one missing field disables only the steps that need
            // it.
            if (!placeTried) {
                placeTried = true;
                try { fKept = acc(VP.cls("viewpoint.input.Eye").getDeclaredField("kept")); } catch (Throwable t) { fKept = null; }
                try {
                    Class<?> ce = eye.getClass();
                    // One catch covers both lookups. If eyeZ is missing, fEyeX is cleared so that
                    // eyeZ is never used without its pair.
                    fEyeX = ce.getField("eyeX"); fEyeZ = ce.getField("eyeZ");
                } catch (Throwable t) { fEyeX = null; }
                try { fEyeY = eye.getClass().getField("eyeY"); } catch (Throwable t) { fEyeY = null; }
                try {
                    Class<?> cb = VP.cls("com.viewpointmovement.core.CameraBridge");
                    mAmShare = cb.getDeclaredMethod("ownShare"); mAmShare.setAccessible(true);
                    fAmProne = acc(cb.getDeclaredField("prone"));
                } catch (Throwable t) { mAmShare = null; fAmProne = null; }
            }
            // offset of the player from Viewpoint's kept eye anchor
            if (fKept != null) {
                try {
                    float[] kept = (float[]) fKept.get(null);
                    // kept[0] being finite is the sign that an anchor is set. kept[1] is the Y of
                    // the anchor in world terms.
                    if (kept != null && kept.length >= 2 && Float.isFinite(kept[0])) {
                        EyeTap.offX = p.getX() - kept[0];
                        EyeTap.offZ = p.getY() - kept[1];
                    }
                } catch (Throwable t) { fKept = null; Log.error("eye placement (Eye.kept)", t); }
            }
            float e = eyeE();
            if (e <= 0f || mAmShare == null || fEyeX == null || VP.amLeanX == null) return;
            // no eye shift while Advanced Movement is prone
            if (fAmProne != null) {
                try { if (fAmProne.getBoolean(null)) return; }
                catch (Throwable t) { fAmProne = null; Log.error("eye placement (prone flag)", t); }
            }
            // The share is the part of the lean that Advanced Movement applies itself. A share
            // above 1 is clamped so the unowned part is 0, never negative.
            float share = ((Number) mAmShare.invoke(null)).floatValue();
            float unowned = Math.max(0f, 1f - share);
            float leanX = VP.amLeanX.getFloat(null);
            float leanY = VP.amLeanY.getFloat(null);
            // Example: e = 1, share = 0.25, leanX = 0.4 gives a shift of 0.3.
            float ex = e * unowned * leanX;
            float ez = e * unowned * leanY;
            // drop of the sights' lean against Viewpoint's whole drop (lean drop + dip)
            float ey = 0f;
            // While the sights use their own lean, the eye is also moved by the gap between that
            // lean and Viewpoint's.
            if (ADS.leanUsedValid) {
                ex += e * (ADS.leanUsedX - leanX);
                ez += e * (ADS.leanUsedY - leanY);
                if (fEyeY != null && VP.amLeanDrop != null && VP.amDip != null) {
                    float vy = VP.amLeanDrop.getFloat(null) + VP.amDip.getFloat(null);
                    ey = e * (ADS.leanUsedDrop - vy);
                }
            }
            // Skipping zero shifts avoids reflective writes on frames that would not change
            // anything.
            if (ex == 0f && ez == 0f && ey == 0f) return;
            fEyeX.setFloat(eye, fEyeX.getFloat(eye) - ex);
            fEyeZ.setFloat(eye, fEyeZ.getFloat(eye) - ez);
            if (ey != 0f) fEyeY.setFloat(eye, fEyeY.getFloat(eye) - ey);
        } catch (Throwable t) { mAmShare = null; Log.error("eye placement (lean while aiming)", t); }
    }

    private static Field acc(Field f) { f.setAccessible(true); return f; }

    private VpCompat() {}
}
