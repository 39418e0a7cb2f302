package dorrodex;

import java.util.ArrayList;

import org.joml.Vector2f;

import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.vehicles.BaseVehicle;

/**
 * Grid ray probe: walks a center ray and two side rays through the iso grid on one level and
 * reports the blocking face (wall, door, window, furniture or vehicle) that needs the most pull-back.
 */
final class PresenceProbe {

    // Published probe result.
    static final class Result {
        /**
         * Fields are volatile so that another thread can read the latest published values; a
         * reader may still see fields from two different publishes.
         */
        volatile float need = -1f;        // allowance needed (-1 = clear)
        volatile int hitType;             // 0 clear, 1 wall, 2 door, 3 window, 4 furniture, 5 vehicle
        volatile float hitX, hitY, hitU;  // hit position; hitU is the height at the hit
        volatile float normX, normY;      // normal of the crossed face
        volatile float hitDist;           // distance along the ray to the hit
        volatile long stampNs;            // time the result was published
    }

    /**
     * Shared result slot; run and the best* fields are static, so probes must not run at the same
     * time.
     */
    static final Result LOCAL = new Result();

    static final int NONE = 0, WALL = 1, DOOR = 2, WINDOW = 3, FURNITURE = 4, VEHICLE = 5;
    static final String[] TYPE_NAMES = {"clear", "wall", "door", "window", "furniture", "vehicle"};

    // Solid-trans squares only block rays below this height above the level.
    static final float SOLIDTRANS_H = 0.95f;
    // Vehicle hulls only block rays below this height above the level.
    static final float VEHICLE_H = 1.15f;
    // Hoppable edges do not block rays at or above this height.
    static final float LOW_EDGE_H = 1.05f;

    static final float MAX_SEG = 3.0f;

    /**
     * Static scratch state is reset at the start of each run.
     */
    private static float curStart;
    private static final Vector2f vtmp = new Vector2f();
    private static final ArrayList<BaseVehicle> nearVehicles = new ArrayList<>();

    private static float bestNeed;
    private static int bestType;
    private static float bestX, bestY, bestU, bestNx, bestNy, bestD;

    // Runs the probe for the request values in rq and publishes into `into`.
    static void run(float[] rq, Result into) {
        bestNeed = -1f;
        bestType = NONE;
        bestD = 0f;

        float ax = rq[0], ay = rq[1], az = rq[2];
        float hx = rq[3], hy = rq[4], hz = rq[5];
        float dx = rq[6], dy = rq[7], muzzZ = rq[8];
        float fan = rq[9], start = rq[10];
        curStart = start;

        float sx = dx - hx, sy = dy - hy;
        float sxy = (float) Math.sqrt(sx * sx + sy * sy);
        // Written as a negated comparison so that a NaN length also counts as too short to give an
        // axis direction.
        if (!(sxy > 0.02f)) { publish(into); return; }
        float axn = sx / sxy, ayn = sy / sxy;
        // Left normal of the horizontal axis, used to offset the side rays.
        float lx = -ayn, ly = axn;

        // The small epsilon stops a height sitting exactly on a level from flooring to the level
        // below through float error.
        int bZ = (int) Math.floor(az + 0.0001f);
        // The base height of level bZ in the same units as the ray heights; heights are compared
        // relative to this.
        float blockH = bZ * VP.SQRT6;
        IsoCell cell = IsoWorld.instance != null ? IsoWorld.instance.currentCell : null;
        if (cell == null) { publish(into); return; }

        gatherVehicles(cell, ax, ay, bZ);

        // The far end of each ray lies start past (dx, dy) along the axis.
        float fex = dx + axn * start, fey = dy + ayn * start;
        segment(cell, ax, ay, hz, fex, fey, muzzZ, bZ, blockH, dx, dy, axn, ayn);
        // Side rays, offset by fan on either side, only when reachable from the center.
        for (int s = -1; s <= 1; s += 2) {
            float ox = lx * fan * s, oy = ly * fan * s;
            // Side rays only run if their start is not cut off from the center start by a wall.
            if (reachable(cell, ax, ay, hx + ox, hy + oy, bZ)) {
                segment(cell, hx + ox, hy + oy, hz, fex + ox, fey + oy, muzzZ, bZ, blockH,
                        dx + ox, dy + oy, axn, ayn);
            }
        }
        publish(into);
    }

    private static void publish(Result into) {
        into.need = bestNeed;
        into.hitType = bestType;
        into.hitX = bestX;
        into.hitY = bestY;
        into.hitU = bestU;
        into.normX = bestNx;
        into.normY = bestNy;
        into.hitDist = bestD;
        into.stampNs = System.nanoTime();
    }

    // Resets a result to clear.
    static void clear(Result into) {
        into.need = -1f;
        into.hitType = NONE;
        into.normX = into.normY = 0f;
        into.hitDist = 0f;
        into.stampNs = System.nanoTime();
    }

    // Walks the grid from (ex, ey) to (gx, gy) on level bZ and records the first blocking face.
    private static void segment(IsoCell cell, float ex, float ey, float ez, float gx, float gy, float gz,
                                int bZ, float blockH, float dx, float dy, float axn, float ayn) {
        float adx = gx - ex, ady = gy - ey;
        float len = (float) Math.sqrt(adx * adx + ady * ady);
        // Segments longer than MAX_SEG are skipped rather than clamped.
        if (!(len > 0.0001f) || len > MAX_SEG) return;

        int cx = (int) Math.floor(ex), cy = (int) Math.floor(ey);
        int tx = (int) Math.floor(gx), ty = (int) Math.floor(gy);
        int stepX = adx > 0 ? 1 : (adx < 0 ? -1 : 0);
        int stepY = ady > 0 ? 1 : (ady < 0 ? -1 : 0);
        // tMax holds the ray fraction at the first crossing of each axis; tD is the fraction per
        // whole tile.
        float tMaxX = stepX == 0 ? Float.MAX_VALUE : ((stepX > 0 ? cx + 1 - ex : ex - cx) / Math.abs(adx));
        float tMaxY = stepY == 0 ? Float.MAX_VALUE : ((stepY > 0 ? cy + 1 - ey : ey - cy) / Math.abs(ady));
        float tDx = stepX == 0 ? Float.MAX_VALUE : (1f / Math.abs(adx));
        float tDy = stepY == 0 ? Float.MAX_VALUE : (1f / Math.abs(ady));

        IsoGridSquare prev = cell.getGridSquare(cx, cy, bZ);
        // Vehicles are tested once per segment, before the grid walk, so a vehicle can also record
        // a hit when a wall ends the walk.
        vehicles(ex, ey, ez, gx, gy, gz, blockH, dx, dy, axn, ayn);
        int iter = 0;
        // The walk is capped at 16 crossings, which guards against float drift that misses the
        // target tile.
        while ((cx != tx || cy != ty) && iter++ < 16) {
            int nx = cx, ny = cy;
            float nnx, nny;
            float t;
            // On ties, Y is stepped first.
            if (tMaxX < tMaxY) {
                t = tMaxX; nx += stepX; tMaxX += tDx; nnx = -stepX; nny = 0;
            } else {
                t = tMaxY; ny += stepY; tMaxY += tDy; nnx = 0; nny = -stepY;
            }
            // A crossing past the segment end is outside the ray.
            if (t > 1f) break;
            IsoGridSquare next = cell.getGridSquare(nx, ny, bZ);
            float hx = ex + adx * t, hy = ey + ady * t;
            float hz = ez + (gz - ez) * t;
            if (prev != null && next != null) {
                int type = NONE;
                // Wall-type edges take precedence; furniture is only checked when the edge itself
                // is open.
                if (prev.isBlockedTo(next) && !lowEdgeUnder(prev, next, hz - blockH)) {
                    type = prev.isDoorTo(next) ? DOOR
                            : (prev.isWindowTo(next) ? WINDOW : WALL);
                } else if (!next.HasTree() && (next.isSolid()
                        || (next.isSolidTrans() && hz - blockH < SOLIDTRANS_H))) {
                    type = FURNITURE;
                }
                if (type != NONE) {
                    // Only the first blocking face on a segment counts; hit keeps the largest need
                    // across all rays.
                    hit(type, hx, hy, hz, nnx, nny, dx, dy, axn, ayn, len * t);
                    return;
                }
            }
            prev = next;
            cx = nx; cy = ny;
        }
    }

    // A hoppable edge that is neither a window nor a door does not block at or above LOW_EDGE_H.
    private static boolean lowEdgeUnder(IsoGridSquare from, IsoGridSquare next, float z) {
        // Below the threshold a hoppable edge still blocks.
        if (z < LOW_EDGE_H) return false;
        return from.isHoppableTo(next) && !from.isWindowTo(next) && !from.isDoorTo(next);
    }

    // True when the straight path from (ex, ey) to (hx, hy) crosses no blocking edge.
    private static boolean reachable(IsoCell cell, float ex, float ey, float hx, float hy, int bZ) {
        int cx = (int) Math.floor(ex), cy = (int) Math.floor(ey);
        int tx = (int) Math.floor(hx), ty = (int) Math.floor(hy);
        if (cx == tx && cy == ty) return true;
        float adx = hx - ex, ady = hy - ey;
        int stepX = adx > 0 ? 1 : (adx < 0 ? -1 : 0);
        int stepY = ady > 0 ? 1 : (ady < 0 ? -1 : 0);
        float tMaxX = stepX == 0 ? Float.MAX_VALUE : ((stepX > 0 ? cx + 1 - ex : ex - cx) / Math.abs(adx));
        float tMaxY = stepY == 0 ? Float.MAX_VALUE : ((stepY > 0 ? cy + 1 - ey : ey - cy) / Math.abs(ady));
        float tDx = stepX == 0 ? Float.MAX_VALUE : (1f / Math.abs(adx));
        float tDy = stepY == 0 ? Float.MAX_VALUE : (1f / Math.abs(ady));
        IsoGridSquare prev = cell.getGridSquare(cx, cy, bZ);
        int iter = 0;
        while ((cx != tx || cy != ty) && iter++ < 8) {
            if (tMaxX < tMaxY) { cx += stepX; tMaxX += tDx; }
            else { cy += stepY; tMaxY += tDy; }
            IsoGridSquare next = cell.getGridSquare(cx, cy, bZ);
            if (prev != null && next != null && prev.isBlockedTo(next)
                    && !lowEdgeUnder(prev, next, LOW_EDGE_H)) {
                return false;
            }
            prev = next;
        }
        return true;
    }

    private static void hit(int type, float hx, float hy, float hz, float nx, float ny,
                            float dx, float dy, float axn, float ayn, float from) {
        // Depth of the hit behind (dx, dy) along the axis, plus the start offset; the largest wins.
        float need = (dx - hx) * axn + (dy - hy) * ayn + curStart;
        // Negated so that a NaN need never replaces the stored best.
        if (!(need > bestNeed)) return;
        bestNeed = need;
        bestType = type;
        bestX = hx;
        bestY = hy;
        bestU = hz;
        bestNx = nx;
        bestNy = ny;
        bestD = from;
    }

    // Collects vehicles on level bZ from the chunks covering 4 tiles around (ex, ey).
    private static void gatherVehicles(IsoCell cell, float ex, float ey, int bZ) {
        nearVehicles.clear();
        // Chunks are 8 tiles across; the range covers ±4 tiles, and the end is exclusive.
        int cx0 = (int) Math.floor((ex - 4f) / 8f), cy0 = (int) Math.floor((ey - 4f) / 8f);
        int cx1 = (int) Math.ceil((ex + 4f) / 8f), cy1 = (int) Math.ceil((ey + 4f) / 8f);
        for (int cy = cy0; cy < cy1; cy++) {
            for (int cx = cx0; cx < cx1; cx++) {
                IsoChunk ch = cell.getChunk(cx, cy);
                if (ch == null || ch.vehicles == null) continue;
                for (int i = 0; i < ch.vehicles.size(); i++) {
                    BaseVehicle v = (BaseVehicle) ch.vehicles.get(i);
                    if (v == null) continue;
                    // Floor the height the same way as the level index.
                    if ((int) Math.floor(v.getZ() + 0.0001f) == bZ && !nearVehicles.contains(v))
                        nearVehicles.add(v);
                }
            }
        }
    }

    // Records a hit for each nearby vehicle hull the segment crosses below VEHICLE_H.
    private static void vehicles(float ex, float ey, float ez, float gx, float gy, float gz,
                                 float blockH, float dx, float dy, float axn, float ayn) {
        if (nearVehicles.isEmpty()) return;
        float ax = gx - ex, ay = gy - ey;
        float alen2 = ax * ax + ay * ay;
        if (!(alen2 > 1e-8f)) return;
        for (int i = 0; i < nearVehicles.size(); i++) {
            BaseVehicle v = nearVehicles.get(i);
            if (!v.intersectLineWithPoly(ex, ey, gx, gy, vtmp)) continue;
            // Projects the intersection point onto the segment to get its fraction along it.
            float t = ((vtmp.x - ex) * ax + (vtmp.y - ey) * ay) / alen2;
            if (t < 0f || t > 1f) continue;
            float hz = ez + (gz - ez) * t;
            if (hz - blockH >= VEHICLE_H) continue;
            // Vehicle normals point back along the axis, not out from the hull face.
            hit(VEHICLE, vtmp.x, vtmp.y, hz, -axn, -ayn, dx, dy, axn, ayn,
                    (float) Math.sqrt(alen2) * t);
        }
    }

    private PresenceProbe() {}
}
