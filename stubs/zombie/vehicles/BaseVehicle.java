// Stand-in for the game's zombie.vehicles.BaseVehicle: a vehicle hull, a rectangle of length by
// width (metres) around its centre, turned by angle (radians; its length along (cos, sin)).
package zombie.vehicles;

import org.joml.Vector2f;

public class BaseVehicle {
    private float x, y, z;
    private float angle;
    private final float halfLength, halfWidth;

    public BaseVehicle(float x, float y, float z, float angle, float length, float width) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.angle = angle;
        this.halfLength = length / 2f;
        this.halfWidth = width / 2f;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }

    /** The hull's corners, x,y pairs in order around it. */
    public float[] corners() {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        float[] out = new float[8];
        float[][] local = {{halfLength, halfWidth}, {-halfLength, halfWidth}, {-halfLength, -halfWidth}, {halfLength, -halfWidth}};
        for (int i = 0; i < 4; i++) {
            out[i * 2] = x + local[i][0] * c - local[i][1] * s;
            out[i * 2 + 1] = y + local[i][0] * s + local[i][1] * c;
        }
        return out;
    }

    /**
     * Whether the segment (x0, y0)-(x1, y1) meets the hull; out gets the first point where it does
     * (the start itself when it starts inside).
     */
    public boolean intersectLineWithPoly(float x0, float y0, float x1, float y1, Vector2f out) {
        float[] p = corners();
        if (inside(p, x0, y0)) {
            out.set(x0, y0);
            return true;
        }
        float dx = x1 - x0, dy = y1 - y0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float ax = p[i * 2], ay = p[i * 2 + 1];
            float ex = p[(i * 2 + 2) % 8] - ax, ey = p[(i * 2 + 3) % 8] - ay;
            float den = dx * ey - dy * ex;
            if (Math.abs(den) < 1e-12f) continue; // parallel
            float t = ((ax - x0) * ey - (ay - y0) * ex) / den;
            float u = ((ax - x0) * dy - (ay - y0) * dx) / den;
            if (t >= 0f && t <= 1f && u >= 0f && u <= 1f && t < best) best = t;
        }
        if (best == Float.MAX_VALUE) return false;
        out.set(x0 + dx * best, y0 + dy * best);
        return true;
    }

    private static boolean inside(float[] p, float px, float py) {
        // The same side of all four edges (either winding).
        int pos = 0, neg = 0;
        for (int i = 0; i < 4; i++) {
            float ax = p[i * 2], ay = p[i * 2 + 1];
            float bx = p[(i * 2 + 2) % 8], by = p[(i * 2 + 3) % 8];
            float cr = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
            if (cr > 0) pos++; else if (cr < 0) neg++;
        }
        return pos == 0 || neg == 0;
    }
}
