package dorrodex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.util.vector.Matrix4f;

import zombie.characters.IsoPlayer;
import zombie.core.math.PZMath;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.SkinningBone;
import zombie.core.skinnedmodel.model.SkinningData;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;
import zombie.iso.Vector3;
import zombie.network.GameClient;

/**
 * Other players' firearms: alignment, weapon awareness and prop suppression.
 * All computation is local to the viewer and only ever runs for players near
 * the viewer (nearest {@link #MAX} within {@link #RANGE}); no data leaves the
 * client.
 */
final class RemotePresence {

    /** Nearest-N budget: hard distance ring + count cap. */
    static final int MAX = 12;
    static final float RANGE = 40f;
    static final float RANGE2 = RANGE * RANGE;

    /** Per-player state; the snapshot and pose work are guarded by the state's monitor. */
    static final class State {
        final IsoPlayer owner;
        final PresencePose pose = new PresencePose();
        final WeaponDims dims = new WeaponDims();
        final WeaponDims.Info info = new WeaponDims.Info();
        final PresenceProbe.Result res = new PresenceProbe.Result();
        /** [playerX, playerY, playerZ, rearX, rearY, rearZ, muzzleX, muzzleY, muzzleZ, per-family value, start distance]; rear/muzzle z scaled by 2.4494896. */
        final float[] snap = new float[11];
        final float[] snapR = new float[11];
        final float[] spring = new float[2]; // position, velocity
        final org.joml.Matrix4f worldXf = new org.joml.Matrix4f();
        final org.joml.Matrix4f armXf = new org.joml.Matrix4f();
        final org.joml.Matrix4f corr = new org.joml.Matrix4f();
        final org.joml.Matrix4f tmp = new org.joml.Matrix4f();
        final org.joml.Vector3f pivot = new org.joml.Vector3f();
        final org.joml.Vector3f fwd = new org.joml.Vector3f();
        final org.joml.Vector3f muzzle = new org.joml.Vector3f();
        final org.joml.Vector3f rear = new org.joml.Vector3f();
        final org.joml.Vector3f norm = new org.joml.Vector3f();
        final org.joml.Vector3f tmpVec = new org.joml.Vector3f();
        final Vector3 worldVec = new Vector3();
        final org.joml.Vector3f scratchC = new org.joml.Vector3f();
        final org.joml.Vector3f scratchI = new org.joml.Vector3f();
        final org.joml.Vector3f scratchD = new org.joml.Vector3f();
        final org.joml.Quaternionf scratchQ = new org.joml.Quaternionf();
        /** Arm IK solver. */
        final ArmRig.Solver rig = new ArmRig.Solver();
        volatile boolean snapActive;
        volatile boolean shotFix;
        volatile boolean aimingNow;
        long snapNs, lastNs;
        float amount, target;
        boolean poseReady;
        Object item;
        /** Impact-axis inputs read by afterMuzzle. */
        volatile float impX, impY, impZ, dirX, dirY, dirZ, corrDirX, corrDirY, corrDirZ;

        State(IsoPlayer owner) {
            this.owner = owner;
        }
    }

    /** Copy-on-write animation player → state map; empty means nothing to do. */
    private static volatile Map<Object, State> byAnim = new IdentityHashMap<>();
    /** Main-thread mirror keyed by player; byAnim is replaced, never modified in place. */
    private static final HashMap<IsoPlayer, State> states = new HashMap<>();
    private static final ArrayList<IsoPlayer> cand = new ArrayList<>();
    private static final ArrayList<Object> lastKeys = new ArrayList<>();
    private static boolean announced;

    /** Per client frame: refresh the nearest aiming players and run their probes. */
    static void tick(IsoPlayer self) {
        if (!Presence.C.enabled || !Presence.C.others || self == null) { clear(); return; }
        cand.clear();
        try {
            if (GameClient.client && GameClient.instance != null) {
                ArrayList<IsoPlayer> ns = GameClient.instance.getPlayers();
                for (int i = 0; i < ns.size(); i++) {
                    consider(ns.get(i), self);
                }
            } else {
                // Index 0 is skipped; only the other local player slots are considered.
                for (int i = 1; i < IsoPlayer.players.length; i++) {
                    consider(IsoPlayer.players[i], self);
                }
            }
        } catch (Throwable t) { Log.error("weapon presence (other players)", t); clear(); return; }
        if (cand.size() > MAX) {
            // Keep the nearest MAX players.
            float cx = self.getX(), cy = self.getY();
            // Distances are recomputed inside the comparator; with at most a few dozen candidates
            // this stays cheap.
            cand.sort((a, b) -> Float.compare(distSq(a, cx, cy), distSq(b, cx, cy)));
            while (cand.size() > MAX) cand.remove(cand.size() - 1);
        }
        // States for players who left the candidate set are dropped here, so their blend and
        // spring restart from zero if they return.
        states.keySet().removeIf(p -> !cand.contains(p));
        for (int i = 0; i < cand.size(); i++) {
            IsoPlayer p = cand.get(i);
            if (!states.containsKey(p)) states.put(p, new State(p));
        }
        // Rebuild the copy-on-write map only when membership changed.
        int nonNull = 0;
        for (State s : states.values()) {
            if (s.owner.getAnimationPlayer() != null) nonNull++;
        }
        // Identity of the animation players matters, not just the count: a player whose animation
        // player was replaced keeps the same count but fails the contains check below.
        boolean changed = lastKeys.size() != nonNull;
        if (!changed) {
            for (State s : states.values()) {
                AnimationPlayer a = s.owner.getAnimationPlayer();
                if (a != null && !lastKeys.contains(a)) { changed = true; break; }
            }
        }
        if (changed) {
            IdentityHashMap<Object, State> m = new IdentityHashMap<>();
            lastKeys.clear();
            for (State s : states.values()) {
                AnimationPlayer a = s.owner.getAnimationPlayer();
                if (a != null) { m.put(a, s); lastKeys.add(a); }
            }
            // Publishing a fresh map keeps readers in posed and afterMuzzle lock-free; they only
            // ever see a complete map.
            byAnim = m;
            if (!announced && !m.isEmpty()) {
                announced = true;
                Log.info("Physical Weapon Presence: other players' guns handled locally (no network traffic)");
            }
        }
        // Probe fresh snapshots; clear results that have gone stale.
        for (State s : states.values()) {
            final boolean active;
            synchronized (s) {
                // A snapshot older than 200 ms counts as stale, so a player who stopped being
                // posed (out of view, stopped aiming) is no longer probed even if snapActive was
                // left set.
                active = s.snapActive && (System.nanoTime() - s.snapNs) < 200_000_000L;
                // The copy is taken under the lock so the probe below works on a consistent set of
                // eleven values while the pose hook may be rewriting snap on another thread.
                if (active) System.arraycopy(s.snap, 0, s.snapR, 0, s.snapR.length);
                // The result is written under the same lock, as the pose hook reads and clears it.
                try {
                    if (active) {
                        PresenceProbe.run(s.snapR, s.res);
                    } else if (s.res.need > 0f || s.res.hitType != 0) {
                        PresenceProbe.clear(s.res);
                    }
                } catch (Throwable t) {
                    Log.error("weapon presence probe (other players)", t);
                    PresenceProbe.clear(s.res);
                }
            }
        }
    }

    private static float distSq(IsoPlayer p, float x, float y) {
        float dx = p.getX() - x, dy = p.getY() - y;
        return dx * dx + dy * dy;
    }

    /** Adds {@code p} to the candidates if it is a nearby player aiming a firearm. */
    private static void consider(IsoPlayer p, IsoPlayer self) {
        if (p == null || p == self || p.isDead() || p.getVehicle() != null) return;
        // Players more than one and a half levels above or below are ignored even inside the ring.
        if (Math.abs(p.getZ() - self.getZ()) > 1.5f) return;
        float dx = p.getX() - self.getX(), dy = p.getY() - self.getY();
        if (dx * dx + dy * dy > RANGE2) return;
        InventoryItem it = p.getPrimaryHandItem();
        if (!(it instanceof HandWeapon w) || !w.isAimedFirearm()) return;
        cand.add(p);
    }

    static void clear() {
        if (!states.isEmpty()) states.clear();
        if (!byAnim.isEmpty()) byAnim = new IdentityHashMap<>();
        lastKeys.clear();
    }

    /** Hook after an animation player is posed; applies the correction for tracked players. */
    static void posed(Object ap) {
        Map<Object, State> m = byAnim;
        if (m.isEmpty()) return;
        State s = m.get(ap);
        if (s == null) return;
        try {
            synchronized (s) {
                pose(s, (AnimationPlayer) ap);
            }
        } catch (Throwable t) {
            Log.error("weapon presence pose (other players)", t);
            s.amount = 0;
            s.spring[0] = 0;
            s.spring[1] = 0;
            s.shotFix = false;
        }
    }

    private static void pose(State s, AnimationPlayer ap) {
        final IsoPlayer p = s.owner;
        final long now = System.nanoTime();
        // The first frame assumes about 60 fps; later steps are capped at 0.1 s so a stall cannot
        // make the spring jump.
        final float dt = s.lastNs == 0 ? 0.016f : Math.min(0.1f, (now - s.lastNs) / 1_000_000_000f);
        s.lastNs = now;
        final ModelInstance mi = p.primaryHandModel;
        final InventoryItem weapon = p.getPrimaryHandItem();
        // Compared by reference, so re-equipping a different instance of the same weapon type also
        // resets.
        if (weapon != s.item) {
            // Item swap: reset the blend, cached dims and probe result.
            s.item = weapon;
            s.amount = 0;
            s.target = 0;
            s.spring[0] = 0;
            s.spring[1] = 0;
            s.dims.invalidate();
            PresenceProbe.clear(s.res);
        }
        final boolean aiming = mi != null && p.isAiming() && !p.isDead() && Presence.C.enabled && Presence.C.others;
        s.aimingNow = aiming;
        // The probe result only biases the solve for 250 ms after it was stamped; after that -1
        // means no contact.
        final float need = (now - s.res.stampNs) < 250_000_000L ? s.res.need : -1f;
        float solveTarget = aiming && s.poseReady ? s.pose.solve(need, 1f) : 0f;
        // Tiny targets snap to zero so the blend can fully settle instead of hovering near it.
        if (solveTarget < 0.02f) solveTarget = 0f;
        // The target rises at once but only falls once it drops more than 0.06 below, which keeps
        // small solve jitter from pulsing the blend.
        if (solveTarget > s.target || solveTarget < s.target - 0.06f) s.target = solveTarget;
        // Smoothing below 0.25 is clamped, so the spring rate is at most four times its base.
        // Example: smoothing 0.5 gives rateMul = 2, so rising runs at 60 and falling at 24.
        final float rateMul = 1f / Math.max(0.25f, Presence.C.smoothing);
        Presence.spring(s.spring, s.target, (s.target > s.amount ? 30f : 12f) * rateMul, dt);
        float value = s.spring[0];
        // A non-finite spring state is reset rather than propagated into bone matrices.
        if (!Float.isFinite(value) || !Float.isFinite(s.spring[1])) { value = 0f; s.spring[1] = 0f; }
        // Clamping also kills velocity pointing further out of range so the spring does not keep
        // pushing against the bound.
        if (value < 0f) { value = 0f; s.spring[1] = Math.max(0f, s.spring[1]); }
        if (value > 1f) { value = 1f; s.spring[1] = Math.min(0f, s.spring[1]); }
        // Once the target is zero and the spring has nearly stopped, it is parked exactly at rest
        // so later frames skip the correction path.
        if (s.target == 0f && value < 0.0001f && Math.abs(s.spring[1]) < 0.001f) {
            value = 0f;
            s.spring[1] = 0f;
        }
        s.spring[0] = value;
        s.amount = value;
        // Cleared before rebuilding; it becomes true only if dims, pivot and direction all resolve
        // this frame, so the next solve never uses a stale configuration.
        s.poseReady = false;
        // Rebuild the tip rig only when it can be used (alignment or visible
        // blend) or must be disengaged.
        if (mi != null && ADS.weaponXfrm(mi, s.worldXf, s.armXf)) {
            if (!aiming && !(value > 1e-4f)) {
                s.shotFix = false;
                s.snapActive = false;
                return;
            }
            // Length of the transformed unit Y axis is the bone's world scale; dims are resolved
            // against it.
            final float boneScale = s.worldXf.transformDirection(s.tmpVec.set(0f, 1f, 0f)).length();
            s.info.key = weapon != null ? weapon.getFullType() : "?";
            s.info.family = familyOf(weapon);
            if (!(boneScale > 1e-6f) || !s.dims.resolve(mi, boneScale, s.info)) {
                s.shotFix = false;
                return;
            }
            final WeaponDims d = s.dims;
            final float lengthM = d.lengthM(boneScale);
            final float rearBoneY = d.rearY;
            final float muzzleBoneY = d.muzzleY;
            // Any weapon shorter than 0.36 m is handled as a pistol whatever its family.
            final boolean pistol = "pistol".equals(s.info.family) || lengthM < 0.36f;
            // The pivot sits 35% of the way from rear to muzzle along the bore; pistols move it to
            // the rear point below.
            s.worldXf.transformPosition(s.tmpVec.set(d.boreX, rearBoneY + 0.35f * (muzzleBoneY - rearBoneY), d.boreZ), s.pivot);
            s.worldXf.transformPosition(s.tmpVec.set(d.boreX, muzzleBoneY, d.boreZ), s.muzzle);
            s.worldXf.transformPosition(s.tmpVec.set(d.boreX, rearBoneY, d.boreZ), s.rear);
            s.fwd.set(s.muzzle).sub(s.rear);
            if (!(s.fwd.lengthSquared() > 1e-10f) || !Float.isFinite(s.fwd.x) || !Float.isFinite(s.pivot.x)) {
                s.shotFix = false;
                return;
            }
            s.fwd.normalize();
            if (pistol) s.pivot.set(s.rear);
            // Horizontal distance from pivot to muzzle, enlarged by half; rearCm measures
            // the rear point from the model origin the same way.
            final float frontCm = (float) Math.sqrt((s.muzzle.x - s.pivot.x) * (s.muzzle.x - s.pivot.x) + (s.muzzle.z - s.pivot.z) * (s.muzzle.z - s.pivot.z)) * 1.5f;
            final float rearCm = (float) Math.sqrt(s.rear.x * s.rear.x + s.rear.z * s.rear.z) * 1.5f;
            s.pose.configure(lengthM, frontCm, pistol, Presence.C.strength, rearCm);
            s.poseReady = true;
            final float aRad = ap.getRenderedAngle();
            final float ox = p.getX(), oy = p.getY(), oz = p.getZ();
            if (aiming) {
                // Snapshot for the probe, written under the state's lock.
                synchronized (s) {
                    s.snap[0] = ox;
                    s.snap[1] = oy;
                    s.snap[2] = oz;
                    world(s, s.rear, ox, oy, oz, aRad);
                    s.snap[3] = s.worldVec.x;
                    s.snap[4] = s.worldVec.y;
                    // z is stored scaled by 2.4494896 as documented on snap; impZ below divides it
                    // back out.
                    s.snap[5] = s.worldVec.z * VP.SQRT6;
                    world(s, s.muzzle, ox, oy, oz, aRad);
                    s.snap[6] = s.worldVec.x;
                    s.snap[7] = s.worldVec.y;
                    s.snap[8] = s.worldVec.z * VP.SQRT6;
                    s.snap[9] = pistol ? 0.05f : 0.045f;
                    s.snap[10] = Presence.C.startDist + PresencePose.extraStart(lengthM, pistol);
                    s.snapNs = now;
                    s.snapActive = true;
                }
            } else {
                s.snapActive = false;
            }
            // Impact-axis inputs for afterMuzzle; impZ undoes the snap's z scaling.
            s.impX = s.snap[6];
            s.impY = s.snap[7];
            s.impZ = s.snap[8] / VP.SQRT6;
            s.worldVec.set(s.fwd.x, s.fwd.y, s.fwd.z);
            // Zero origin converts a direction only, without translating it.
            Model.vectorToWorldCoords(0, 0, 0, aRad, s.worldVec);
            s.dirX = s.worldVec.x;
            s.dirY = s.worldVec.y;
            s.dirZ = s.worldVec.z;
            if (!(value > 1e-4f)) {
                s.shotFix = false;
                return;   // snap computed; correction stays identity
            }
            // Build this frame's correction.
            final float nx = s.res.normX, nz = s.res.normY;
            // A zero probe normal stays zero rather than being normalized into NaN.
            if (nx == 0f && nz == 0f) s.norm.set(0f, 0f, 0f);
            else {
                ADS.worldToCmsSafe(nx, nz, 0, aRad, s.norm, s.worldVec);
                if (s.norm.lengthSquared() > 1e-8f) s.norm.normalize();
            }
            if (!s.pose.prepare(value, s.fwd, s.norm, 1f)) {
                s.shotFix = false;
                return;
            }
            // Corrected barrel direction in world space, used at shot time.
            s.pose.correction(s.pivot, 1f, s.corr).transformDirection(s.tmpVec.set(s.fwd));
            s.worldVec.set(s.tmpVec.x, s.tmpVec.y, s.tmpVec.z);
            Model.vectorToWorldCoords(0, 0, 0, aRad, s.worldVec);
            s.corrDirX = s.worldVec.x;
            s.corrDirY = s.worldVec.y;
            s.corrDirZ = s.worldVec.z;
            s.shotFix = true;
            // Apply the correction to each bound bone, scaled by its weight
            // (pistols take it fully).
            final Binding b = binding(ap);
            if (b == null) return;
            // Arm IK first; if it does not apply, fall back to the per-bone correction.
            if (s.rig.apply(ap, b.rig, s.pose.correction(s.pivot, 1f, s.corr))) return;
            for (int i = 0; i < b.bones.length; i++) {
                final float w = s.pose.pistol ? 1f : b.weights[i];
                if (!(w > 0f)) continue;
                s.pose.correction(s.pivot, w, s.corr);
                // Each bone's model transform is converted, transposed, pre-multiplied by the
                // correction and written back in place.
                final Matrix4f dst = ap.getModelTransformAt(b.bones[i]);
                PZMath.convertMatrix(dst, s.tmp);
                s.tmp.transpose();
                s.corr.mul(s.tmp, s.tmp);
                s.tmp.transpose();
                PZMath.convertMatrix(s.tmp, dst);
            }
        } else {
            s.shotFix = false;
            s.snapActive = false;
        }
    }

    private static void world(State s, org.joml.Vector3f model, float ox, float oy, float oz, float aRad) {
        s.worldVec.set(model.x, model.y, model.z);
        Model.vectorToWorldCoords(ox, oy, oz, aRad, s.worldVec);
    }

    static String familyOf(Object weaponObj) {
        // Anything that is not a hand weapon is treated as a carbine.
        if (!(weaponObj instanceof HandWeapon w)) return "carbine";
        if ("Handgun".equals(w.getSwingAnim())) return "pistol";
        // Root locale keeps lowercasing independent of the user's language settings.
        String meta = (w.getFullType() + " " + w.getDisplayName()).toLowerCase(Locale.ROOT);
        if (meta.contains("shotgun")) return "shotgun";
        if (meta.contains("sniper")) return "sniper";
        return "carbine";
    }

    /** Bones under the clavicles and prop bones, with correction weights, for one skeleton. */
    static final class Binding {
        int[] bones;
        float[] weights;
        ArmRig.Rig rig;
    }

    private static final HashMap<SkinningData, Binding> bindings = new HashMap<>();

    static Binding binding(AnimationPlayer ap) {
        SkinningData sd = ap.getSkinningData();
        if (sd == null) return null;
        synchronized (bindings) {
            Binding b = bindings.get(sd);
            if (b != null) return b;
            // Every bone whose ancestor chain reaches one of these seeds is bound; seeds missing
            // from the skeleton (index -1) are skipped.
            final String[] seeds = new String[]{"Bip01_L_Clavicle", "Bip01_R_Clavicle", "Bip01_Prop1", "Bip01_Prop2"};
            int[] seedIdx = new int[seeds.length];
            for (int i = 0; i < seedIdx.length; i++) {
                seedIdx[i] = ap.getSkinningBoneIndex(seeds[i], -1);
            }
            final int n = sd.numBones();
            int[] bones = new int[n];
            float[] weights = new float[n];
            int m = 0;
            for (int i = 0; i < n; i++) {
                int group = -1;   // 0 = left arm, 1 = right arm, 2 = Prop1, 3 = Prop2
                // The walk starts at the bone itself, so a seed bone belongs to its own group, and
                // stops at the first seed found.
                for (SkinningBone bb = sd.getBoneAt(i); bb != null && group < 0; bb = bb.parent) {
                    for (int g = 0; g < seedIdx.length; g++) {
                        if (seedIdx[g] >= 0 && bb.index == seedIdx[g]) {
                            group = g;
                            break;
                        }
                    }
                }
                if (group < 0) continue;
                bones[m] = i;
                // Prop bones always take the full correction.
                weights[m] = group >= 2 ? 1f : ADS.presenceWeight(sd.getBoneAt(i).name);
                m++;
            }
            b = new Binding();
            b.bones = Arrays.copyOf(bones, m);
            b.weights = Arrays.copyOf(weights, m);
            b.rig = ArmRig.build(ap, b.bones);
            // The cache is simply emptied once it passes 16 skeletons, bounding memory without
            // eviction order.
            if (bindings.size() > 16) bindings.clear();
            bindings.put(sd, b);
            return b;
        }
    }

    /** Adjusts the shot of a tracked player whose correction is active. No-op when empty. */
    static void afterMuzzle(Object ballistics, Object muzzleLos, Object impactLos) {
        Map<Object, State> m = byAnim;
        if (m.isEmpty() || !(muzzleLos instanceof Vector3 muzzle) || !(impactLos instanceof Vector3 impact)) return;
        for (State s : m.values()) {
            // Only the player whose ballistics controller fired is adjusted, and only if this
            // frame built a correction.
            if (!s.shotFix || s.owner.getBallisticsController() != ballistics) continue;
            synchronized (s) {
                Presence.undoShot(s.owner, muzzle, impact, s.corrDirX, s.corrDirY, s.corrDirZ,
                        s.dirX, s.dirY, s.dirZ, s.impX, s.impY, s.impZ,
                        s.scratchC, s.scratchI, s.scratchD, s.scratchQ);
            }
            // One shot belongs to one controller, so the search stops at the first match.
            return;
        }
    }

    private RemotePresence() {
    }
}
