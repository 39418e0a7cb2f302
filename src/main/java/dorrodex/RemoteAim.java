package dorrodex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.util.vector.Matrix4f;

import zombie.characters.IsoPlayer;
import zombie.core.math.PZMath;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.network.GameClient;

/**
 * Other players' aiming pitch, kept in sync. Each received row sets a target pitch for that player;
 * every frame the bones of that player's Remote Presence binding are rotated (smoothed) about the
 * shoulder midpoint so the weapon's line follows the target.
 */
final class RemoteAim {
    private RemoteAim() { }

    static final class State {
        final IsoPlayer pl;
        final int id;
        volatile float targetDeg;
        volatile boolean aiming;
        volatile long stampNs;
        float cur;
        long lastNs;

        // scratch — see pose()
        final org.joml.Matrix4f W = new org.joml.Matrix4f();
        final org.joml.Matrix4f A = new org.joml.Matrix4f();
        final org.joml.Matrix4f X = new org.joml.Matrix4f();
        final org.joml.Matrix4f B = new org.joml.Matrix4f();
        final Vector3f F = new Vector3f();
        final Vector3f R = new Vector3f();
        final Vector3f piv = new Vector3f();
        final Vector3f t = new Vector3f();
        final Quaternionf q = new Quaternionf();

        State(IsoPlayer pl, int id) {
            this.pl = pl;
            this.id = id;
        }
    }

    private static final HashMap<Integer, State> byId = new HashMap<>();
    /** Replaced wholesale on set()/clear() and never modified after publishing, so the render hook never locks. */
    private static volatile Map<Object, State> byAnim = new IdentityHashMap<>();

    /** Consume one received aim row. */
    static void set(int onlineId, float deg, boolean aiming) {
        if (!Float.isFinite(deg)) return;
        IsoPlayer pl = find(onlineId);
        if (pl == null) return;
        State s = byId.get(onlineId);
        boolean swap = false;
        // A new player object behind the same online id gets fresh State, so smoothing and scratch
        // are not carried across.
        if (s == null || s.pl != pl) {
            s = new State(pl, onlineId);
            byId.put(onlineId, s);
            swap = true;
        }
        // Incoming pitch is clamped to ±75 degrees; non-finite values were already rejected above.
        s.targetDeg = Math.max(-MAX_DEG, Math.min(MAX_DEG, deg));
        s.aiming = aiming;
        s.stampNs = System.nanoTime();
        received++;
        long now = System.nanoTime();
        if (byId.size() > 1) {
            // Players unheard for 60 s are dropped, and the lookup is rebuilt so their animation
            // players are not held.
            if (byId.values().removeIf(v -> v != null && now - v.stampNs > 60_000_000_000L)) {
                swap = true;
            }
        }
        Map<Object, State> cur = byAnim;
        // Animation players can be replaced on a player, so the published map is rebuilt whenever
        // any entry no longer matches.
        if (!swap) {
            for (State v : byId.values()) {
                AnimationPlayer ap = v.pl.getAnimationPlayer();
                if (ap != null && cur.get(ap) != v) {
                    swap = true;
                    break;
                }
            }
        }
        if (swap) {
            // A fresh map is built and swapped in rather than changing the published one, so
            // posed() can read it without a lock.
            IdentityHashMap<Object, State> m = new IdentityHashMap<>();
            for (State v : byId.values()) {
                AnimationPlayer ap = v.pl.getAnimationPlayer();
                if (ap != null) m.put(ap, v);
            }
            byAnim = m;
            if (!announced) {
                announced = true;
                Log.info("aim sync: other players' aim pitch received");
            }
        }
    }

    static void clear() {
        byId.clear();
        byAnim = new IdentityHashMap<>();
    }

    /** Best-effort lookup of the player with this onlineId in the GameClient player list. */
    private static IsoPlayer find(int onlineId) {
        try {
            if (GameClient.client && GameClient.instance != null) {
                ArrayList<IsoPlayer> ps = GameClient.instance.getPlayers();
                for (int i = 0; i < ps.size(); i++) {
                    IsoPlayer p = ps.get(i);
                    if (p != null && p.getOnlineID() == onlineId) return p;
                }
                return null;
            }
        } catch (Throwable t) {
            Log.error("aim sync: player lookup", t);
        }
        return null;
    }

    /** Render hook: {@code anim} is the AnimationPlayer that was just posed. */
    static void posed(Object anim) {
        Map<Object, State> map = byAnim;
        if (map.isEmpty()) return; // no-op most of the time
        State s = map.get(anim);
        if (s == null) return;
        try {
            pose(s, (AnimationPlayer) anim);
        } catch (Throwable t) {
            Log.error("aim sync pose", t);
            // After a failure the smoothed correction restarts from none.
            s.cur = 0f;
        }
    }

    private static void pose(State s, AnimationPlayer ap) {
        long now = System.nanoTime();
        // The first frame assumes 16 ms; later gaps are capped at 0.1 s, so a stall moves cur at
        // most 1 - exp(-0.1/0.12) ≈ 57% of the way.
        float dt = s.lastNs == 0 ? 0.016f : Math.min(0.1f, (now - s.lastNs) / 1e9f);
        s.lastNs = now;
        IsoPlayer pl = s.pl;
        boolean fresh = now - s.stampNs < STALE_NS;
        // The pitch is only followed while the row is under 2.5 s old, the sender reports aiming,
        // and the local copy is aiming, alive and on foot; otherwise cur relaxes toward 0.
        boolean follow = fresh && s.aiming && pl.isAiming() && !pl.isDead() && pl.getVehicle() == null;
        // Nothing to follow and no correction left: the bones keep their own pose, no lookups needed.
        if (!follow && s.cur == 0f) return;
        ModelInstance primary = pl.primaryHandModel;
        if (primary == null) return;
        if (!ADS.weaponXfrm(primary, s.W, s.A)) return;
        RemotePresence.Binding b = RemotePresence.binding(ap);
        if (b == null || b.rig == null || b.bones.length == 0) return;

        Vector3f F = s.W.transformDirection(s.F.set(0, 1, 0));
        if (!(F.lengthSquared() > 1e-10f) || !Float.isFinite(F.x)) return;
        F.normalize();
        float current = (float) Math.asin(Math.max(-1f, Math.min(1f, F.y))); // pitch of the ANIMATION's line (radians)
        // cur is the correction on top of the animation, in degrees: only the difference between the
        // wanted pitch and what the animation already shows is applied, so an animation that already
        // pitches the weapon is not rotated twice, and the gun turns smoothly from and back to it.
        float target = follow ? s.targetDeg - (float) Math.toDegrees(current) : 0f;
        // Exponential smoothing: with TAU 0.12 s and a 16 ms frame, alpha = 1 - exp(-0.016/0.12) ≈
        // 0.125, so cur covers about an eighth of the remaining gap per frame, at any frame rate.
        s.cur += (target - s.cur) * (1f - (float) Math.exp(-dt / TAU)); // frame-independent first-order lag
        if (!Float.isFinite(s.cur)) s.cur = 0f;

        // Below 0.3 degrees nothing is applied, and cur snaps to exactly 0 only when heading back to
        // the animation, so a small non-zero target still converges.
        if (Math.abs(s.cur) < 0.3f) {
            if (target == 0f) s.cur = 0f; // converged: identity, the bone keeps its own pose
            return;
        }
        float delta = (float) Math.toRadians(s.cur);                        // signed: rotate the shoulders this much about R
        float lim = (float) Math.toRadians(MAX_DEG);
        if (delta > lim) delta = lim;
        else if (delta < -lim) delta = -lim;

        // R is horizontal and perpendicular to the weapon's line; if the weapon points straight up
        // or down there is no such axis, so the frame is skipped.
        F.cross(0, 1, 0, s.R);
        if (s.R.lengthSquared() < 1e-8f) return;
        s.R.normalize();

        // Clavicles are preferred as the pivot, falling back to the upper arms.
        int clav = b.rig.clavL >= 0 ? b.rig.clavL : b.rig.upL;
        int clavR = b.rig.clavR >= 0 ? b.rig.clavR : b.rig.upR;
        if (clav < 0 || clavR < 0) return; // no shoulder pivot mapping — nothing safe to do
        // Pivot = the shoulder midpoint, in animation-root space.
        origin(ap, clav, s.piv, s.B);
        origin(ap, clavR, s.t, s.B);
        s.piv.add(s.t).mul(0.5f);
        s.q.identity().rotateAxis(delta, s.R.x, s.R.y, s.R.z);
        // Translate to the pivot, rotate, translate back, so the shoulder midpoint stays fixed
        // while the arms and weapon swing around it.
        s.X.identity().translate(s.piv).rotate(s.q).translate(-s.piv.x, -s.piv.y, -s.piv.z);
        // apply the rotation to every bone of the binding
        for (int i = 0; i < b.bones.length; i++) {
            Matrix4f bm = ap.getModelTransformAt(b.bones[i]);
            PZMath.convertMatrix(bm, s.B);
            // The converted matrix is transposed before and after the multiply so X acts on the
            // bone transform in column-vector form, and the result goes back in the player's
            // layout.
            s.B.transpose();
            s.X.mul(s.B, s.B);
            s.B.transpose();
            PZMath.convertMatrix(s.B, bm);
        }
        applied++;
    }

    /** Bone origin in animation-root space, taken from the animation player's model transform. */
    private static void origin(AnimationPlayer ap, int bone, Vector3f out, org.joml.Matrix4f scratch) {
        PZMath.convertMatrix(ap.getModelTransformAt(bone), scratch);
        scratch.transpose();
        scratch.getTranslation(out);
    }

    static final long STALE_NS = 2500000000L; // aim rows older than this are ignored
    static final float TAU = 0.12f; // smoothing time constant (s)
    static final float MAX_DEG = 75f; // cap on the target pitch and on any applied rotation (degrees)

    static volatile int received;
    static volatile int applied;
    private static boolean announced;
}
