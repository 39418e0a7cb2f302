package dorrodex;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3f;

import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.VertexBufferObject;

/**
 * Runtime weapon-mesh geometry analysis.
 *
 *  <ul>
 *   <li><b>Vertex capture</b> in {@link #onLoadedX}: for a weapon {@link ModelMesh}, the first entry of the
 *       model's {@code staticMeshes} list is read reflectively and the position floats of its
 *       {@code verticesUnskinned} array are decoded with
 *       {@link VertexBufferObject.VertexArray#getElementFloat(int, int, int)}. The result is cached per
 *       {@link ModelMesh} (WeakHashMap).</li>
 *   <li><b>Derivation</b> from the cache: iron-sight lines, tube axes, sight-window panels and flip
 *       guesses.</li>
 *  </ul>
 *
 * Capture is best-effort: the first failure is logged and disables capture from then on.
 */
public final class MeshGeo {

    /**
     * Captured vertex arrays are keyed weakly by the ModelMesh, so an entry is dropped once the
     * mesh itself is no longer referenced. The synchronized wrapper guards single calls only, not
     * check-then-act sequences.
     */
    private static final Map<Object, float[]> VERTS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, float[]> IRONS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Sentinel stored in the iron caches for "scanned, nothing found". It tells a negative result
     * apart from "never scanned", so a failed scan is not repeated on every call.
     */
    private static final float[] NONE = new float[0];

    private static Field fStatic; // Model.staticMeshes
    private static Field fVerts;  // Mesh.verticesUnskinned
    /**
     * Set on the first capture failure and never cleared, so one bad reflection lookup stops all
     * later captures.
     */
    private static boolean broken;
    static volatile int captured;

    private MeshGeo() {
    }

    // ---------------------------------------------------------------- capture

    public static void onLoadedX(Object asset, Object model) {
        if (broken || !(asset instanceof ModelMesh) || model == null) return;
        try {
            ModelMesh mm = (ModelMesh) asset;
            String file = mm.getPath() != null ? mm.getPath().getPath() : null;
            // Only meshes whose path contains "weapon" in any letter case are captured. Everything
            // else returns without touching the cache.
            if (file == null || !file.toLowerCase(Locale.ROOT).contains("weapon")) return;

            // The Field objects are resolved once, from the first weapon model and mesh seen, and
            // reused for all later ones. This assumes every model and mesh passed here shares
            // those classes.
            if (fStatic == null) {
                Field f = model.getClass().getDeclaredField("staticMeshes");
                f.setAccessible(true);
                fStatic = f;
            }
            @SuppressWarnings("unchecked") List<Object> meshes = (List<Object>) fStatic.get(model);
            if (meshes == null || meshes.isEmpty()) return;
            // Only the first static mesh is read. Any further entries in the list are ignored.
            Object mesh = meshes.get(0);
            if (fVerts == null) {
                Field f = mesh.getClass().getDeclaredField("verticesUnskinned");
                f.setAccessible(true);
                fVerts = f;
            }
            VertexBufferObject.VertexArray va = (VertexBufferObject.VertexArray) fVerts.get(mesh);
            if (va == null) return;
            int posIdx = va.format.indexOf(VertexBufferObject.VertexType.VertexArray);
            int n = va.numVertices;
            // Returns silently when the format has no position element or the vertex count is 0 or
            // above 250,000. This caps the array at 750,000 floats.
            if (posIdx < 0 || n <= 0 || n > 250_000) return;

            float[] v = new float[n * 3];
            for (int i = 0; i < n; i++) {
                v[i * 3] = va.getElementFloat(i, posIdx, 0);
                v[i * 3 + 1] = va.getElementFloat(i, posIdx, 1);
                v[i * 3 + 2] = va.getElementFloat(i, posIdx, 2);
            }
            VERTS.put(mm, v);
            // New vertices make any cached iron scan for this mesh stale, merged scans it took part
            // in included, so they are dropped here and recomputed on the next request.
            IRONS.remove(mm);
            MERGED_FOR.entrySet().removeIf(e -> e.getKey() == mm || e.getValue()[0] == mm);
            captured++;
            Log.dev("mesh captured: " + file + " (" + n + " vertices)");
        } catch (Throwable t) {
            // Any Throwable counts, including errors thrown by reflection or by vertex decoding.
            // After this point every later call returns at the first check.
            broken = true;
            Log.error("mesh capture (runtime iron sights disabled, offline profiles used)", t);
        }
    }

    static boolean captured(Object mm) {
        return mm != null && VERTS.containsKey(mm);
    }

    /** Captured position array (x,y,z triples) for a mesh, or null. */
    static float[] verts(Object mm) {
        return mm == null ? null : VERTS.get(mm);
    }

    /**
     * Upright tube heuristic: reads the cap rings at both ends of the Y span and fits the axis through
     * per-slice median centres. Returns {@code [ox,oy,oz, ux,uy,uz, radius, height]} (base point at the
     * lowest y, {@code height} = Y span) or null. A tube must be handheld-scale (diameter 0.6&ndash;12cm,
     * ring-to-ring distance &gt;3cm, height 5&ndash;60cm) and near-vertical to classify at all.
     */
    static float[] tube(float[] v) {
        int n = v.length / 3;
        if (n < 12) return null;
        float miny = Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float y = v[i * 3 + 1];
            if (y < miny) miny = y;
            if (y > maxy) maxy = y;
        }
        float height = maxy - miny;
        // Height must lie in (5cm, 60cm]. These bounds and the others in this method assume vertex
        // units are metres.
        if (height <= 0.05f || height > 0.6f) return null;
        float[] bot = endRing(v, n, miny, height, true);
        float[] top = endRing(v, n, maxy, height, false);
        if (bot == null || top == null) return null;
        // the bottom ring must be tube-scale
        float r = 0.5f * Math.min(bot[3], bot[4]);
        if (r <= 0.003f || r > 0.06f) return null;
        float dx = top[0] - bot[0], dy = top[1] - bot[1], dz = top[2] - bot[2];
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len <= 0.03f) return null;
        // dy/len is the cosine of the angle to +Y. 0.97 allows roughly 14 degrees of tilt, and a
        // downward axis fails outright.
        if (dy / len < 0.97f) return null; // axis must be near-vertical (upright)
        // centre curve: per-slice median XZ, fitted for its axis
        float[] axis = axisFit(v, n, miny, height, bot);
        float ox = bot[0], oy = miny, oz = bot[2];
        float ux, uy, uz;
        if (axis != null) {
            ux = axis[0]; uy = axis[1]; uz = axis[2];
        } else {
            ux = dx; uy = dy; uz = dz; // endpoint fallback
        }
        // Any axis whose unit y falls below 0.999 (about 2.6 degrees of tilt) is replaced by pure
        // +Y. The endpoint fallback is not unit length, but it reaches this check with uy below 1
        // unless it is exactly vertical.
        if (uy < 0.999f) { ux = 0; uy = 1; uz = 0; }     // final upright clamp
        return new float[]{ox, oy, oz, ux, uy, uz, r, height};
    }

    /**
     * Fits the tube axis through the per-slice median centres of eight slices between 12% and 88% of
     * the height: least-squares slopes of x and z against y, normalized. Slices wider than 1.5x the
     * narrowest one are dropped; null when fewer than three slices remain or the slices share one y.
     */
    private static float[] axisFit(float[] v, int n, float miny, float height, float[] bot) {
        final int S = 8;
        float[] px = new float[S], py = new float[S], pz = new float[S], diam = new float[S];
        boolean[] good = new boolean[S];
        float minDiam = Float.MAX_VALUE;
        for (int s = 0; s < S; s++) {
            // Slice centres run from 12% to 88% of the height in 7 equal steps. For a height of
            // 0.2 the first is at miny+0.024 and the last at miny+0.176.
            float y = miny + height * (0.12f + 0.76f * s / (S - 1f));
            // Each slice takes ±3% of the height, so neighbouring slices (10.9% apart) never
            // overlap.
            float band = 0.03f * height;
            float[] med = medianSlice(v, n, y - band, y + band);
            if (med == null) continue;
            good[s] = true;
            px[s] = med[0]; py[s] = med[1]; pz[s] = med[2]; diam[s] = med[3];
            if (med[3] < minDiam) minDiam = med[3];
        }
        double ax = 0, ay = 0, az = 0;
        int cnt = 0;
        for (int s = 0; s < S; s++) {
            // Slices wider than 1.5x the narrowest are treated as flanges or fittings rather than
            // tube wall and are left out of the fit.
            if (!good[s] || diam[s] > 1.5f * minDiam) { good[s] = false; continue; }
            ax += px[s]; ay += py[s]; az += pz[s]; cnt++;
        }
        if (cnt < 3) return null;
        float mx = (float) (ax / cnt), my = (float) (ay / cnt), mz = (float) (az / cnt);
        double syy = 0, sxy = 0, szy = 0;
        for (int s = 0; s < S; s++) {
            if (!good[s]) continue;
            double dyv = py[s] - my; // y relative to mean-y
            syy += dyv * dyv; sxy += (px[s] - mx) * dyv; szy += (pz[s] - mz) * dyv;
        }
        // Near-zero y variance means the slopes would be undefined, so no axis is fitted.
        if (syy <= 1.0e-8) return null;
        // These are the least-squares slopes dx/dy and dz/dy. The direction (slope, 1, slope) is
        // always upward before it is normalised.
        float ux = (float) (sxy / syy), uz = (float) (szy / syy), uy = 1f;
        float len = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        return new float[]{ux / len, uy / len, uz / len};
    }

    /** Slice with y in [lo,hi]: median x/z (centre), mean y, max axis span; null below six vertices. */
    private static float[] medianSlice(float[] v, int n, float lo, float hi) {
        int cnt = 0;
        for (int i = 0; i < n; i++) {
            float y = v[i * 3 + 1];
            if (y >= lo && y <= hi) cnt++;
        }
        if (cnt < 6) return null;
        float[] xs = new float[cnt], zs = new float[cnt];
        double ys = 0;
        int k = 0;
        for (int i = 0; i < n; i++) {
            float y = v[i * 3 + 1];
            if (y < lo || y > hi) continue;
            xs[k] = v[i * 3]; zs[k] = v[i * 3 + 2]; ys += y; k++;
        }
        Arrays.sort(xs);
        Arrays.sort(zs);
        float width = Math.max(xs[cnt - 1] - xs[0], zs[cnt - 1] - zs[0]);
        // The upper-middle element is used as the median for both even and odd counts.
        return new float[]{xs[cnt / 2], (float) (ys / cnt), zs[cnt / 2], width};
    }

    /** Cap-ring at {@code edge}: returns [cx,cy,cz, spanX,spanZ, count], or null. Widens the band until the ring is populated and wide enough. */
    private static float[] endRing(float[] v, int n, float edge, float height, boolean fromBottom) {
        // The first band is an absolute 1.5mm; the wider ones scale with the height. For a 0.2
        // height the bands are 1.5mm, 4mm, 10mm and 30mm.
        float[] bands = {0.0015f, 0.02f * height, 0.05f * height, 0.15f * height};
        for (float band : bands) {
            // The 1m margin on the open side makes the band one-sided, measured inward from the
            // edge, so every vertex beyond the edge is also included.
            float[] s = fromBottom ? slice(v, n, edge - 1f, edge + band) : slice(v, n, edge - band, edge + 1f);
            // A ring needs at least 6 vertices and must be over 4mm across in both X and Z.
            if (s != null && s[5] >= 6 && Math.min(s[3], s[4]) > 0.004f) return s;
        }
        return null;
    }

    private static float[] slice(float[] v, int n, float lo, float hi) {
        float minx = Float.MAX_VALUE, maxx = -Float.MAX_VALUE, minz = Float.MAX_VALUE, maxz = -Float.MAX_VALUE;
        double sy = 0;
        int cnt = 0;
        for (int i = 0; i < n; i++) {
            float y = v[i * 3 + 1];
            if (y < lo || y > hi) continue;
            float x = v[i * 3], z = v[i * 3 + 2];
            if (x < minx) minx = x;
            if (x > maxx) maxx = x;
            if (z < minz) minz = z;
            if (z > maxz) maxz = z;
            sy += y;
            cnt++;
        }
        // Fewer than four vertices in the band gives no slice.
        if (cnt < 4) return null;
        return new float[]{0.5f * (minx + maxx), (float) (sy / cnt), 0.5f * (minz + maxz),
                maxx - minx, maxz - minz, cnt};
    }

    // ------------------------------------------------------------ derivation

    /**
     * Derived iron-sight line for a captured mesh (layout as returned by {@link #scan}). Cached &mdash; the
     * scan runs once per mesh; a mesh flagged as flipped is mirrored in X and Z before the scan and the
     * result mirrored back.
     *
     * <p>{@code aim}, when it lies near the top of the mesh, anchors the sight channel at its x and depth.</p>
     *
     * <p>{@code secondPass} additionally lets the scan look for an over-the-top sight feature on bodies the
     * default over-the-top search does not cover.</p>
     */
    static float[] irons(Object mm, Vector3f aim) {
        return irons(mm, aim, false);
    }

    static float[] irons(Object mm, Vector3f aim, boolean secondPass) {
        if (mm == null) return null;
        float[] cached = IRONS.get(mm);
        // A cached NONE maps back to null. The aim and secondPass arguments of later calls are
        // ignored while an entry is cached.
        if (cached != null) return cached.length == 0 ? null : cached;
        float[] v = VERTS.get(mm);
        if (v == null) return null;
        // A mesh with no flip entry is scanned unflipped.
        float[] r = scanFlipAware(v, aim, Boolean.TRUE.equals(FLIP.get(mm)), secondPass);
        IRONS.put(mm, r == null ? NONE : r);
        return r;
    }

    // merged-scan cache keyed by the grip mesh; the stored pair records which weapon mesh + flip it was
    // computed for, so a stale scan is never returned after the grip moves to another weapon or the flip changes.
    private static final Map<Object, float[]> IRONS_MERGED = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, Object[]> MERGED_FOR = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Iron scan over the concatenated weapon and grip vertex arrays, run once and cached per grip mesh.
     * Uses the weapon's flip flag. Falls back to the plain weapon scan when the grip mesh or its vertices
     * are missing; null when the weapon mesh was never captured.
     */
    static float[] ironsWith(Object weapon, Object gripMesh, float[] gripVerts, Vector3f aim, boolean secondPass) {
        if (weapon == null || gripMesh == null || gripVerts == null) return irons(weapon, aim, secondPass);
        boolean flip = Boolean.TRUE.equals(FLIP.get(weapon));
        Object[] key = MERGED_FOR.get(gripMesh);
        // A cached merged result is reused only if it was computed for this same weapon object
        // (identity) and the same flip value.
        float[] hit = key != null && key[0] == weapon && key[1].equals(flip)
                ? IRONS_MERGED.get(gripMesh) : null;
        if (hit != null) return hit.length == 0 ? null : hit;
        float[] base = VERTS.get(weapon);
        if (base == null) return null;
        // Weapon vertices come first, then grip vertices. Both are assumed to be in the same local
        // frame.
        float[] merged = new float[base.length + gripVerts.length];
        System.arraycopy(base, 0, merged, 0, base.length);
        System.arraycopy(gripVerts, 0, merged, base.length, gripVerts.length);
        float[] r = scanFlipAware(merged, aim, flip, secondPass);
        IRONS_MERGED.put(gripMesh, r == null ? NONE : r);
        MERGED_FOR.put(gripMesh, new Object[]{weapon, flip});
        return r;
    }

    /** Flip-aware scan over a local-frame vertex array (mirror -> scan -> mirror). */
    private static float[] scanFlipAware(float[] v, Vector3f aim, boolean flip, boolean secondPass) {
        float[] r = null;
        try {
            if (flip) {
                float[] d = new float[v.length];
                for (int i = 0; i < v.length; i += 3) {
                    d[i] = -v[i]; d[i + 1] = v[i + 1]; d[i + 2] = -v[i + 2];
                }
                Vector3f m = aim != null ? new Vector3f(-aim.x, aim.y, -aim.z) : null;
                r = scan(d, m, secondPass);
                // Mirroring back negates x of the base point and the uz component. It also negates
                // index 3 (ux), which scan always sets to 0.
                if (r != null) { r[0] = -r[0]; r[2] = -r[2]; r[3] = -r[3]; r[5] = -r[5]; }
            } else {
                r = scan(v, aim, secondPass);
            }
        } catch (Throwable t) {
            Log.error("iron scan", t);
        }
        return r;
    }

    /**
     * Sight-window panel estimated from a scope mesh's bounds. Returns
     * {@code [cx, miny, cz, halfW, halfH, midY]} or null. {@code cz} lies 67% of the depth in from the
     * max-Z end ({@code lens=true}) or from the min-Z end ({@code lens=false}). Bounds of 4mm or less, or
     * over 20cm, in X or Z are rejected.
     */
    static float[] window(float[] v, boolean lens) {
        int n = v.length / 3;
        if (n < 8) return null;
        float minx = Float.MAX_VALUE, maxx = -Float.MAX_VALUE, miny = Float.MAX_VALUE, maxy = -Float.MAX_VALUE,
                minz = Float.MAX_VALUE, maxz = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float x = v[i * 3], y = v[i * 3 + 1], z = v[i * 3 + 2];
            minx = Math.min(minx, x); maxx = Math.max(maxx, x);
            miny = Math.min(miny, y); maxy = Math.max(maxy, y);
            minz = Math.min(minz, z); maxz = Math.max(maxz, z);
        }
        float dz = maxz - minz, dx = maxx - minx;
        // Dimensions of 4mm or less, or over 20cm, are rejected; y is not checked.
        if (dz <= 0.004f || dx <= 0.004f || dz > 0.2f || dx > 0.2f) return null; // not scope-scale
        float cz = lens ? (maxz - 0.67f * dz) : (minz + 0.67f * dz);
        float cx = 0.5f * (minx + maxx);
        // Half-width is 40% of the X span and half-height is 28% of the Z span. A 5cm by 10cm
        // bound gives halfW 0.02 and halfH 0.028.
        return new float[]{cx, miny, cz, 0.4f * dx, 0.28f * dz, 0.5f * (miny + maxy)};
    }

    // -------------------------------------------------- auto-flip (scope side)
    /**
     * Per-mesh "build is flipped" flag (X and Z mirrored). Set explicitly via {@link #setFlip}; absent means
     * unknown.
     */
    private static final Map<Object, Boolean> FLIP = Collections.synchronizedMap(new WeakHashMap<>());

    static Boolean flipOf(Object mm) {
        return mm == null ? null : FLIP.get(mm);
    }

    /**
     * Installs an explicit flip value for a mesh. Invalidates the cached iron scan when the value is new
     * or changes.
     */
    static void setFlip(Object mm, boolean flip) {
        if (mm == null) return;
        Boolean prev = FLIP.put(mm, flip);
        // prev != flip unboxes prev, which is non-null here, so the comparison is by value, not by
        // reference.
        if (prev == null || prev != flip) IRONS.remove(mm);
    }

    /**
     * Flip guess for a short (&le;35cm tall) body with a positive top: compares the &plusmn;Z protrusion of
     * the lower body against the mean depth of the top ridge, needing a 2.5x margin. When the aim lies at
     * the top, the same test against the aim depth must agree. Null when unsure.
     */
    static Boolean shapeFlipShort(float[] v, Vector3f aim) {
        // Fewer than 8 vertices (24 floats) gives no guess.
        if (v == null || v.length < 24) return null;
        int n = v.length / 3;
        float miny = Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float y = v[i * 3 + 1];
            miny = Math.min(miny, y);
            maxy = Math.max(maxy, y);
        }
        // Bodies taller than 35cm, or with their top at or below y=0, are not judged.
        if (maxy - miny > 0.35f || maxy <= 0f) return null;
        // anchor: mean depth of the top ridge vertices
        double ridgeZ = 0;
        int ridgeN = 0;
        for (int i = 0; i < n; i++) {
            // The ridge is every vertex within 1cm of the top.
            if (v[i * 3 + 1] >= maxy - 0.01f) {
                ridgeZ += v[i * 3 + 2];
                ridgeN++;
            }
        }
        if (ridgeN == 0) return null;
        Boolean f = flipAt(v, n, miny, maxy, (float) (ridgeZ / ridgeN), 2.5f);
        if (f == null) return null;
        // an aim at ridge height must give the same answer
        if (aim != null && Math.abs(aim.y - maxy) <= 0.06f) {
            // If the aim-anchored test disagrees or is unsure, the whole guess becomes null.
            if (!f.equals(flipAt(v, n, miny, maxy, aim.z, 2.5f))) return null;
        }
        return f;
    }

    /** Widest protrusion on either side of the anchor in the lower body (&lt;60% up); null when
     *  neither side clears {@code ratio} (a symmetric body is unverifiable). */
    private static Boolean flipAt(float[] v, int n, float miny, float maxy, float ref, float ratio) {
        // Both protrusions start at 0, so one side that never goes past the anchor counts as zero
        // extent. That side loses against any positive extent on the other.
        float pos = 0f, neg = 0f, ymid = miny + 0.6f * (maxy - miny);
        for (int i = 0; i < n; i++) {
            if (v[i * 3 + 1] > ymid) continue; // ignore the top strip
            float d = v[i * 3 + 2] - ref;
            if (d > pos) pos = d;
            if (-d > neg) neg = -d;
        }
        // With ratio 2.5, a +Z reach of 3cm against a -Z reach of 1cm gives TRUE.
        if (pos > neg * ratio) return Boolean.TRUE;
        if (neg > pos * ratio) return Boolean.FALSE;
        return null;
    }

    static Boolean guessFlip(Object mm, Vector3f aim) {
        // A null or uncaptured mesh gives null through guessFlipV.
        return guessFlipV(VERTS.get(mm), aim);
    }

    static Boolean guessFlipV(float[] v, Vector3f aim) {
        if (v == null) return null;
        int n = v.length / 3;
        float miny = Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float y = v[i * 3 + 1];
            miny = Math.min(miny, y);
            maxy = Math.max(maxy, y);
        }
        // Without an aim the anchor is z=0. The threshold here is 1.5, looser than the 2.5 used by
        // shapeFlipShort.
        float ref = aim != null ? aim.z : 0f;
        float pos = 0f, neg = 0f, ymid = miny + 0.6f * (maxy - miny);
        for (int i = 0; i < n; i++) {
            if (v[i * 3 + 1] > ymid) continue; // ignore the top strip
            float d = v[i * 3 + 2] - ref;
            if (d > pos) pos = d;
            if (-d > neg) neg = -d;
        }
        if (pos > neg * 1.5f) return Boolean.TRUE;  // +Z protrusion dominates
        if (neg > pos * 1.5f) return Boolean.FALSE; // -Z protrusion dominates
        return null;
    }

    static float[] scan(float[] v, Vector3f aim) {
        return scan(v, aim, false);
    }

    /**
     * Iron-sight scan of an upright receiver. Returns {@code [x, baseY, baseZ, 0, uy, uz, kind, drop, len]}:
     * the sight line from its base point along the unit direction (0,uy,uz) over {@code len}, where
     * {@code kind} is 2 for a line through a found rear aperture and 1 for the structural fallback.
     * Null when the mesh is not an upright receiver or no sight is found. {@code secondPass} also runs the
     * over-the-top search from 30% of the height when the default one does not apply.
     */
    static float[] scan(float[] v, Vector3f aim, boolean secondPass) {
        int n = v.length / 3;
        if (n < 8) return null;
        float miny = Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float y = v[i * 3 + 1];
            if (y < miny) miny = y;
            if (y > maxy) maxy = y;
        }
        // An upright receiver needs a positive top at least 1.5x as far above 0 as the bottom is
        // from it. miny=-0.1 needs maxy ≥ 0.15.
        if (maxy <= 0f || maxy < 1.5f * Math.abs(miny)) return null; // not an upright receiver

        float cx;
        float topY;
        float maxz;
        // The aim anchors the channel only when its y lies within 6cm of the mesh top.
        if (aim != null && Math.abs(aim.y - maxy) <= 0.06f) {
            // channel on the aim line
            cx = aim.x;
            topY = aim.y;
            maxz = aim.z;
            // on short bodies, re-anchor x to the top vertices when it disagrees with the aim x
            int cxOn = 0;
            double sx = 0;
            for (int i = 0; i < n; i++) {
                if (v[i * 3 + 1] >= maxy - 0.01f) {
                    sx += v[i * 3];
                    cxOn++;
                }
            }
            // The x is re-anchored only for bodies under 25cm tall and when the top-vertex mean
            // differs from the aim x by more than 3mm.
            if (cxOn > 0 && Math.abs(sx / cxOn - cx) > 0.003f && maxy - miny < 0.25f)
                cx = (float) (sx / cxOn);
        } else {
            topY = maxy; // geometry top
            int cnt = 0;
            double sx = 0;
            for (int i = 0; i < n; i++) {
                if (v[i * 3 + 1] >= topY - 0.01f) {
                    sx += v[i * 3];
                    cnt++;
                }
            }
            if (cnt == 0) return null;
            float[] zs = new float[cnt];
            int k = 0;
            for (int i = 0; i < n; i++) {
                if (v[i * 3 + 1] >= topY - 0.01f) zs[k++] = v[i * 3 + 2];
            }
            Arrays.sort(zs);
            cx = (float) (sx / cnt);
            // Without an aim, the reference depth is the upper-middle median z of the vertices
            // within 1cm of the top.
            maxz = zs[cnt / 2]; // median depth of the top vertices
        }

        float H = topY - miny;
        if (H <= 0.05f) return null;

        // the top-centerline channel: strict lateral window first, relaxed when nothing lies in it
        float tol = 0.006f;
        // The window is ±6mm, doubled to ±12mm only when no vertex at all lies within 6mm of cx,
        // at any height.
        if (!anyNear(v, n, cx, tol)) tol = 0.012f;
        int B = -1;
        for (int i = 0; i < n; i++) {
            float x = v[i * 3], y = v[i * 3 + 1], z = v[i * 3 + 2];
            if (Math.abs(x - cx) > tol) continue;
            if (y < miny + 0.58f * H) continue; // upper part of the body only
            if (y > topY - 0.004f) continue;    // below the very top
            // The front sight is the channel vertex with the largest z between 58% of H and 4mm
            // under the top. Ties keep the first index.
            if (B < 0 || z > v[B * 3 + 2]) B = i; // largest z
        }
        if (B < 0) return null;
        float sy0 = v[B * 3 + 1], sz0 = v[B * 3 + 2], drop = sz0 - maxz;
        // The sight must stand 3mm to 12cm in front of the reference depth, in +z.
        if (drop < 0.003f || drop > 0.12f) return null;

        // rear aperture on the same channel in the lower-middle body, at nearly the sight depth: an exact
        // depth match (within 3mm) beats a near one (within 6mm), the higher one wins among exact matches
        int A = -1;
        boolean exact = false;
        for (int i = 0; i < n; i++) {
            float x = v[i * 3], y = v[i * 3 + 1], z = v[i * 3 + 2];
            if (Math.abs(x - cx) > tol) continue;
            if (y < miny + 0.15f * H || y > miny + 0.6f * H) continue;
            float dz = Math.abs(z - sz0);
            if (dz > 0.006f) continue;
            boolean e = dz <= 0.003f;
            // The first candidate is always taken. After that an exact match replaces a near one,
            // or a lower exact one. Near matches never displace the first candidate.
            if (A < 0 || e && (!exact || y > v[A * 3 + 1])) {
                A = i;
                exact = e;
            }
        }
        float[] r;
        // The aperture line is used only if the sight is more than 2cm above the aperture. This
        // keeps len well above zero.
        if (A >= 0 && sy0 > v[A * 3 + 1] + 0.02f) {
            float ay = v[A * 3 + 1], az = v[A * 3 + 2];
            float dy = sy0 - ay, dz = sz0 - az;
            float len = (float) Math.sqrt(dy * dy + dz * dz);
            r = new float[]{cx, ay, az, 0f, dy / len, dz / len, 2f, drop, len};
        } else {
            // The structural line is vertical, starting 45% of H below the sight. With H=0.2 it
            // starts at sy0-0.09 and has len 0.09.
            r = new float[]{cx, sy0 - 0.45f * H, sz0, 0f, 1f, 0f, 1f, drop, 0.45f * H}; // structural: 45% of H
        }
        // On bodies under 0.25 tall with overTheTopOn set, the floor comes from r. Otherwise
        // secondPass uses a floor at 30% of H. A null result keeps r.
        float[] top = overTheTopOn && H < SHORT_GUN ? overTheTop(v, n, cx, tol, miny, sy0, sz0, r, Float.NaN)
                : secondPass ? overTheTop(v, n, cx, tol, miny, sy0, sz0, r, miny + 0.3f * H) : null;
        return top != null ? top : r;
    }

    // Enables the over-the-top search on short bodies in scan.
    static volatile boolean overTheTopOn = true;

    /** Height limit of a short body for the over-the-top search. */
    static final float SHORT_GUN = 0.25f;

    /** @see #overTheTop(float[], int, float, float, float, float, float, float[], float) */
    static float[] overTheTop(float[] v, int n, float cx, float tol, float miny, float sy0, float sz0, float[] r) {
        return overTheTop(v, n, cx, tol, miny, sy0, sz0, r, Float.NaN);
    }

    /**
     * Over-the-top sight: when a channel vertex between {@code floorY} and the sight top lies in front of
     * the sight line {@code r}, returns a two-point sight line from the channel vertex whose depth rises
     * most steeply toward the sight top ({@code |slope| <= 0.07}), else null. A NaN {@code floorY} derives
     * the floor from {@code r}.
     */
    static float[] overTheTop(float[] v, int n, float cx, float tol, float miny, float sy0, float sz0, float[] r, float floorY) {
        float ry = r[1], rz = r[2], Uy = r[4], Uz = r[5];
        // The derived floor is 6cm below the aperture for kind 2, or 20cm below the sight for kind
        // 1, never below miny.
        float floor = Float.isNaN(floorY) ? Math.max(miny, r[6] == 2f ? ry - 0.06f : sy0 - 0.2f) : floorY;
        boolean over = false;
        for (int i = 0; i < n && !over; i++) {
            float x = v[i * 3], y = v[i * 3 + 1], z = v[i * 3 + 2];
            if (Math.abs(x - cx) > tol) continue;
            if (y < floor) continue;
            if (y > sy0 - 0.004f) continue;
            // Uy is at least 0.447 for a kind-2 line (sight over 2cm above the aperture, drop at
            // most 12cm... z offset bounded by 6mm+drop), and it is 1 for kind 1, so the division
            // is defined. The 0.5mm margin ignores vertices that sit on the line.
            if (z > rz + (y - ry) * (Uz / Uy) + 5e-4f) over = true;
        }
        if (!over) return null;
        int B = -1;
        float slope = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            float x = v[i * 3], y = v[i * 3 + 1], z = v[i * 3 + 2];
            if (Math.abs(x - cx) > tol) continue;
            if (y < floor) continue;
            // Vertices within 2cm under the sight are excluded, which keeps sy0-y at least 0.02
            // and the slope finite.
            if (y > sy0 - 0.02f) continue;
            float s = (z - sz0) / (sy0 - y);
            if (s > slope) {
                slope = s;
                B = i;
            }
        }
        // A slope magnitude above 0.07 (about 4 degrees from vertical) rejects the feature.
        if (B < 0 || Math.abs(slope) > 0.07f) return null;
        float syA = v[B * 3 + 1], szA = v[B * 3 + 2];
        float ay = sy0 - syA, az = sz0 - szA, dd = (float) Math.sqrt(ay * ay + az * az);
        // The drop is carried over from r unchanged.
        return new float[]{cx, syA, szA, 0f, ay / dd, az / dd, 2f, r[7], dd};
    }

    private static boolean anyNear(float[] v, int n, float cx, float tol) {
        for (int i = 0; i < n; i++) {
            if (Math.abs(v[i * 3] - cx) <= tol) return true;
        }
        return false;
    }

}
