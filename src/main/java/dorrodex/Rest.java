package dorrodex;

import java.util.List;
import java.util.Locale;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;

// Weapon rest detection: whether the gun sits on a surface, a window sill or a low
// wall / fence in front of the eye, or the player is prone. Taking and leaving a
// rest only count once the probe has agreed for a short while.
final class Rest {
    /**
     * State codes are indexes into NAMES and the keys swayCut and recoilMul compare against; keep
     * the three in step.
     */
    static final int NONE = 0;
    static final int PRONE = 1;   // lying prone
    static final int SURFACE = 2; // gun resting on a support
    static final int BIPOD = 3;   // bipod deployed while resting or prone

    static final String[] NAMES = {"none", "prone", "surface", "bipod"};

    // Where between the two gun points the support is sampled.
    static final float SUPPORT_AT = 0.62F;
    // How far below the sampled point the gun is taken to rest.
    static final float GUN_BELOW = 0.05F;
    // Accepted band around a support height: this far below ...
    static final float TOO_LOW = 0.03F;
    // ... and this far above.
    static final float TOO_HIGH = 0.12F;
    static final float WINDOW_SILL_H = 0.85F;

    static final long ENTER_NS = 150_000_000L;
    static final long LEAVE_NS = 120_000_000L;

    /**
     * Written by tick on one thread and read elsewhere, hence volatile; surface flips only after
     * the debounce below.
     */
    static volatile boolean surface;
    static volatile boolean prone;
    static volatile boolean bipodDeployed;
    static volatile float surfaceH = -1;
    static volatile String surfaceKind = "";

    /**
     * Debounce timestamps: seenNs marks when the raw probe turned true, lostNs when it turned
     * false.
     */
    private static long seenNs;
    private static long lostNs;
    private static boolean raw;

    /**
     * p holds eye x,y,z then the two gun points x,y,z each (nine floats). A null p means no gun
     * pose: the probe result counts as false and the shown height and kind are reset.
     */
    static void tick(float[] p) {
        prone = VpCompat.amProne();
        boolean now = false;
        if (p != null) {
            try {
                now = probe(p);
            } catch (Throwable t) {
                Log.error("weapon rest probe", t);
            }
        } else {
            surfaceH = -1;
            surfaceKind = "";
        }
        long t = System.nanoTime();
        // Timers restart only on a change of the raw result, so a probe that keeps agreeing lets
        // the elapsed time grow.
        if (now != raw) {
            raw = now;
            if (now) {
                seenNs = t;
            } else {
                lostNs = t;
            }
        }
        // Taking a rest needs 150 ms of steady contact; leaving needs 120 ms of steady loss, so
        // brief flicker in either direction is ignored.
        if (raw && !surface && t - seenNs >= ENTER_NS) {
            surface = true;
            Log.dev("rest: on " + surfaceKind + String.format(Locale.ROOT, " (%.2f m)", surfaceH));
        }
        if (!raw && surface && t - lostNs >= LEAVE_NS) {
            surface = false;
            Log.dev("rest: lifted");
        }
    }

    /**
     * Does not touch prone, bipodDeployed or the timers; the next tick re-reads prone and restarts
     * timing on the first raw change.
     */
    static void clear() {
        surface = false;
        raw = false;
        surfaceH = -1;
        surfaceKind = "";
    }

    // The steadiest applicable state; a deployed bipod only counts while resting or prone.
    static int state() {
        // Prone alone is enough cover for the bipod, so BIPOD can be returned with surface false.
        boolean cover = surface || prone;
        if (bipodDeployed && cover) return BIPOD;
        if (surface) return SURFACE;
        if (prone) return PRONE;
        return NONE;
    }

    // Per-state multipliers: a more stable platform sways less and kicks less.
    static float swayCut(int s) {
        // Fraction of sway removed, 0 for NONE; with recoilMul an unknown code falls through to
        // the no-rest value.
        return s == BIPOD ? 0.95F : s == SURFACE ? 0.85F : s == PRONE ? 0.5F : 0;
    }

    static float recoilMul(int s) {
        // Multiplier on recoil, 1 for NONE, so BIPOD halves it.
        return s == BIPOD ? 0.5F : s == SURFACE ? 0.75F : s == PRONE ? 0.85F : 1;
    }

    private static boolean probe(float[] p) {
        float ex = p[0], ey = p[1], ez = p[2];
        // Sample point 62% of the way from the first gun point to the second, e.g. from x 10.0 to
        // 11.0 gives 10.62.
        float gx = p[3] + (p[6] - p[3]) * SUPPORT_AT;
        float gy = p[4] + (p[7] - p[4]) * SUPPORT_AT;
        float gz = p[5] + (p[8] - p[5]) * SUPPORT_AT;
        // The small nudge keeps an eye exactly on a floor boundary from flooring to the level
        // below through float error.
        int eyeZ = (int) Math.floor(ez + 0.001F);
        // Gun height above the eye's floor in the same units as the support heights; each level is
        // SQRT6 tall, so z 1.40 on level 1 gives about 1.40 - 0.05 - 2.45.
        float el = gz - GUN_BELOW - eyeZ * VP.SQRT6;
        IsoCell cell = IsoWorld.instance != null ? IsoWorld.instance.currentCell : null;
        if (cell == null) return false;
        float bestH = -1;
        String bestKind = "";
        IsoGridSquare gs = cell.getGridSquare((int) Math.floor(gx), (int) Math.floor(gy), eyeZ);
        if (gs != null) {
            List objs = gs.getObjects();
            for (int k = 0; objs != null && k < objs.size(); k++) {
                IsoObject o = (IsoObject) objs.get(k);
                if (o == null) continue;
                float off = o.getSurfaceOffsetNoTable();
                // Objects with no surface offset offer nothing to rest on.
                if (off <= 0) continue;
                // Offset scaled so 96 maps to one level height, e.g. 48 gives about 1.22.
                float hh = off / 96F * VP.SQRT6;
                // Of all fitting supports the highest wins, here and for the edges below.
                if (fits(el, hh) && hh > bestH) {
                    bestH = hh;
                    bestKind = "surface";
                }
            }
        }
        IsoGridSquare eye = cell.getGridSquare((int) Math.floor(ex), (int) Math.floor(ey), eyeZ);
        // Edges between the eye's square and the sampled square are checked only when they differ.
        if (eye != null && gs != null && eye != gs) {
            IsoGridSquare cur = eye;
            // At most two steps toward the gun square, so a window or fence is found only near the
            // eye.
            for (int hop = 0; hop < 2 && cur != gs; hop++) {
                int cx = cur.getX(), cy = cur.getY();
                int sx = Integer.signum(gs.getX() - cx), sy = Integer.signum(gs.getY() - cy);
                IsoGridSquare next = sx != 0 ? cell.getGridSquare(cx + sx, cy, eyeZ) : cell.getGridSquare(cx, cy + sy, eyeZ);
                // On a diagonal, step along x only if the line from eye to gun leaves the current
                // square through its x edge; otherwise step along y.
                if (sx != 0 && sy != 0 && !lineCrossesX(ex, ey, gx, gy, cx, cy, sx)) {
                    next = cell.getGridSquare(cx, cy + sy, eyeZ);
                }
                if (next == null) break;
                float hh = -1;
                String kind = "";
                if (cur.isWindowTo(next)) {
                    hh = WINDOW_SILL_H;
                    kind = "window sill";
                } else if (cur.isHoppableTo(next)) {
                    hh = 1.05F;
                    kind = "low wall / fence";
                }
                if (hh > 0 && fits(el, hh) && hh > bestH) {
                    bestH = hh;
                    bestKind = kind;
                }
                cur = next;
            }
        }
        // Published even when nothing fits, leaving -1 and an empty kind.
        surfaceH = bestH;
        surfaceKind = bestKind;
        return bestH > 0;
    }

    private static boolean fits(float gunLevelH, float support) {
        // Gun level may sit 0.03 below or 0.12 above the support; e.g. a 0.85 sill accepts 0.82 to
        // 0.97.
        return gunLevelH >= support - TOO_LOW && gunLevelH <= support + TOO_HIGH;
    }

    // True when the segment from (x0,y0) to (x1,y1) meets the x edge of column cellX
    // on the sx side within row cellY.
    private static boolean lineCrossesX(float x0, float y0, float x1, float y1, int cellX, int cellY, int sx) {
        float edge = sx > 0 ? cellX + 1 : cellX;
        // With no x movement t is set to 2, past the segment end, so cy lands outside the usual
        // band.
        float t = Math.abs(x1 - x0) > 1e-6F ? (edge - x0) / (x1 - x0) : 2;
        float cy = y0 + (y1 - y0) * t;
        // The crossing must lie within the current square's row, edges included.
        return cy >= cellY && cy <= cellY + 1;
    }

    private Rest() {}
}
