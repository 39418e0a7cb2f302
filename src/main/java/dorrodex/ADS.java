package dorrodex;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.math.PZMath;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.inventory.types.HandWeapon;
import zombie.iso.Vector3;
import zombie.scripting.objects.ModelAttachment;

/**
 * Aim down sights: the sights' blend, the weapon and optic profile, the settings the Lua side
 * sends, and the per-frame work that puts the sight line on the eye.
 */
final class ADS {

    /** The weapon and optic profile; the values are Api.setProfile's defaults. */
    static final class Profile {
        boolean valid;
        int serial;
        String weaponId = "", opticIdStr = "";
        int mode;
        float sx, sy, sz = 0.03f, dx, dy = 1f, dz;
        float opticHeight = 0.03f, opticWindow = 0.012f, opticLength = 0.12f;
        boolean opticHeightSet;
        float adjX, adjY, adjZ, adjPitch, adjYaw, adjRoll;
        float relief = 0.12f, minRelief;
        boolean ironAuto = true;
        float adsTime = 0.25f, fovMul = 0.90f, mag = 1f;
        float swayMul = 1f, recoilMul = 1f, kickMul = 1f;
        float climb = 1f, side = 0.5f, recover = 0.4f;
        float gunKick = 3f, gunBack = 0.02f, hipCone = 2.5f;
        boolean bead;
        float[] glass, glassPoly;
        String[] glassMesh;
        float[][] glassVar, glassVarPip, glassVarPoly;
        boolean pipLocked, basePipLocked;
        String[] ironMesh;
        float[][] ironVar;
        boolean ironLocked;
        float lensScale = 1f, windowScale = 1f;
        float zero;
        String family = "carbine";
        float genLength, genMuzzleY, lengthOverrideM, muzzleOffsetM, collisionRadiusM;
        float poseScale = 1f;
        float pipX, pipY, pipScale = 1f, pipZoom = 1f, pipRetX, pipRetY, pipDepth, pipZ;
        float pipCorner = -1f, pipAspect = 1f, reticleRoll;
        float[] opticRear, opticFront, userWeapon, base;
    }

    /** The settings; the values are Api.setSettings' defaults. */
    static final class Settings {
        boolean enabled = true, hideCrosshair = true, adsSharp = true, thirdAds = true, closeClip = true;
        boolean sway = true, cameraRecoil = true, eyeBox = true, inertia = true, steady = true, rest = true;
        float steadyZoom = 1.2f, speedMul = 1f, adsSens = 0.85f, scopeSens = 1f;
        float swayAmount = 1f, recoilAmount = 1f, lensSize = 0.84f, reliefMul = 1f, zoomMul = 1.5f;
        boolean pip = true, hipSpread = true;
    }

    static final Profile P = new Profile();
    static final Settings S = new Settings();

    /** Short optic model name -> {height, window, position}. */
    static final Map<String, float[]> opticShapes = new HashMap<>();

    static volatile float eShared;
    /** 0 down, 1 raising, 2 up, 3 lowering. */
    static volatile int state;
    static volatile boolean suspended;
    static volatile float swayFactor = 1f;
    static volatile float zeroLive;
    static volatile boolean steadyHeld;
    static volatile float steadyShared;
    static volatile float breathShared = 1f;
    static volatile float restShared;
    static volatile String lastIssue = "";

    // The overlay the Lua HUD draws.
    static volatile boolean ovVisible, lensUp;
    static volatile int ovMode;
    static volatile float ovDotX = -9999f, ovDotY = -9999f;
    static volatile float ovWinX = -9999f, ovWinY = -9999f, ovWinR;
    static volatile float ovLensX = -9999f, ovLensY = -9999f, ovLensR;
    static volatile float ovEyeBox, ovMisalign;
    // The PiP values of the glass variant the window came from, which Pip reads.
    private static volatile float[] glassPip;
    static volatile float fovIn, fovOut;

    // The lean the sights use, read by VpCompat.eyePlaced.
    static volatile boolean leanUsedValid;
    static volatile float leanUsedX, leanUsedY, leanUsedDrop;

    private ADS() {}

    // -------------------- intent, blend and the Lua-facing checks --------------------

    private static volatile boolean want;
    private static long lastNs;
    private static Object lastItem;
    /** Set when raising the sights switched a third-person view to first person. */
    private static boolean fromThird;
    private static volatile float magLevel, magCur = 1f;
    private static boolean mustRelease;
    private static float shakeT;

    static void setWant(boolean v) { want = v; }

    static boolean canAds() {
        String why = whyNot();
        lastIssue = why;
        return why.isEmpty();
    }

    private static String whyNot() {
        if (!S.enabled) return "mod disabled";
        if (!VP.ok) return "Viewpoint not found";
        if (!VP.viewOn()) return "Viewpoint view off";
        if (VP.freeCam()) return "free camera";
        if (suspended) return "suspended";
        if (!P.valid) return "no weapon profile";
        IsoPlayer p = IsoPlayer.players[0];
        if (p == null || p.isDead()) return "no living player";
        if (p.getVehicle() != null) return "in a vehicle";
        if (!(p.getPrimaryHandItem() instanceof HandWeapon w) || !w.isAimedFirearm()) return "no aimed firearm in hand";
        // Third person needs Viewpoint's switch, which raising the sights uses.
        if (VP.thirdPerson() && !(S.thirdAds && VP.thirdPersonActive != null)) return "third person";
        if (Presence.adsBlocked()) return "gun blocked";
        return "";
    }

    /** The eased intent, held back while presence blocks the view. */
    static float viewE() {
        float e = eShared;
        // Smoothstep of the raw blend: 0.25 → 0.156, 0.5 → 0.5; a full viewBlock drops it to 0.
        return e * e * (3f - 2f * e) * (1f - Presence.viewBlock());
    }

    static void setMagLevel(float level, boolean instant) {
        magLevel = level;
        if (instant) magCur = magTarget();
    }

    private static float magTarget() { return magLevel > 0f ? magLevel : P.mag; }

    static float magNow() { return magCur; }

    static float zeroNow() { return zeroLive > 0f ? zeroLive : P.zero; }

    static boolean pipNow() { return S.enabled && S.pip && P.valid && P.mode != 0 && !Pip.broken; }

    private static boolean up() { return S.enabled && viewE() > 0.5f; }

    static boolean pipActive() { return pipNow() && up(); }

    /** A PiP value (scale, x, y, corner, aspect) of the glass variant in use, unless locked. */
    static float pipVal(int field, float base) {
        float[] g = glassPip;
        // NaN in a variant means "use the base value".
        float x = P.pipLocked || g == null ? Float.NaN : g[field];
        return Float.isNaN(x) ? base : x;
    }

    static boolean hideCrosshair() { return S.hideCrosshair && up(); }

    static boolean sharpFocus() { return S.adsSharp && up(); }

    static boolean restWanted() { return S.rest && up(); }

    /** "Base.x4Scope" or "weapons/parts/x4Scope" -> "x4scope". */
    static String shortName(String name) {
        if (name == null) return "";
        String n = name.trim();
        // With no slash, lastIndexOf is −1 and the whole name is kept; likewise with no '.' below.
        n = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
        return n.substring(n.indexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    static float wrap(float a) {
        double w = Math.IEEEremainder(a, 2 * Math.PI);
        // IEEEremainder gives [−π, π]; −π is moved to π, so the result lies in (−π, π]. 3π/2 →
        // −π/2.
        return (float) (w <= -Math.PI ? w + 2 * Math.PI : w);
    }

    static ModelInstance findOptic(ModelInstance hand) {
        if (hand == null || hand.sub == null) return null;
        String id = shortName(P.opticIdStr);
        for (int i = 0; i < hand.sub.size(); i++) {
            ModelInstance s = hand.sub.get(i);
            if (s == null || s.modelScript == null) continue;
            String n = shortName(s.modelScript.getName());
            // The first sub-model matching the profile's optic id or any known shape wins.
            if ((!id.isEmpty() && id.equals(n)) || opticShapes.containsKey(n)) return s;
        }
        return null;
    }

    /** Clavicle a little, the upper arm more, the forearm most; hand and fingers whole. */
    static float presenceWeight(String bone) {
        String b = bone == null ? "" : bone.toLowerCase(Locale.ROOT);
        if (b.contains("clavicle")) return 0.25f;
        if (b.contains("upperarm") || b.contains("uparm")) return 0.5f;
        if (b.contains("forearm")) return 0.75f;
        return 1f;
    }

    // -------------------- per frame --------------------

    static void posed(Object skeleton) {
        if (!(skeleton instanceof AnimationPlayer anim)) return;
        IsoPlayer p = IsoPlayer.players[0];
        // Other characters' skeletons go to the remote handlers only.
        if (p == null || p.getAnimationPlayer() != anim) {
            RemoteAim.posed(anim);
            RemotePresence.posed(anim);
            return;
        }
        try {
            long now = System.nanoTime();
            // The step is clamped to 0–0.1 s so a stall cannot jump the blend; the first frame
            // assumes 1/60 s.
            float dt = lastNs == 0 ? 1f / 60f : Math.max(0f, Math.min(0.1f, (now - lastNs) / 1e9f));
            lastNs = now;
            HipSpread.failsafe();
            Object item = p.getPrimaryHandItem();
            if (item != lastItem) {
                lastItem = item;
                Presence.weaponChanged();
                Sight.clear();
                Rest.clear();
            }
            blend(canAds() && want, dt);
            steady(dt);
            restShared = restWanted() ? Rest.state() : 0;
            pose(p, anim, dt);
        } catch (Throwable t) {
            Log.error("ADS pose", t);
        }
    }

    private static void blend(boolean go, float dt) {
        // Defaults give 1 / 0.25 = 4 per second, a full raise in 0.25 s.
        float rate = S.speedMul / P.adsTime;
        float e = go ? Math.min(1f, eShared + rate * dt) : Math.max(0f, eShared - rate * dt);
        eShared = e;
        state = e <= 0f ? 0 : e >= 1f ? 2 : go ? 1 : 3;
        // Third person comes back only once fully lowered, and only if raising switched it off.
        if (go && S.thirdAds && VP.thirdPerson()) {
            if (VP.setThirdPerson(false)) fromThird = true;
        } else if (fromThird && !go && e <= 0f) {
            fromThird = false;
            VP.setThirdPerson(true);
        }
        // A frame-rate-independent ease with rate 10/s: about 15% of the gap per frame at 60 fps.
        float k = 1f - (float) Math.exp(-dt * 10f);
        magCur += (magTarget() - magCur) * k;
        // The visible kick and push-back settle.
        float d = (float) Math.exp(-dt / 0.12f);
        kickDeg *= d;
        backM *= d;
    }

    /** Holding breath: 5 s of steady aim, a short shake, then the key must be let go; 6 s to refill. */
    private static void steady(float dt) {
        if (!steadyHeld) mustRelease = false;
        // Steadying works only at a full raise. Breath drains in 5 s; steadying ramps in 0.25 s.
        boolean on = S.enabled && S.steady && eShared >= 1f && steadyHeld && !mustRelease;
        if (on) {
            breathShared = Math.max(0f, breathShared - dt / 5f);
            steadyShared = Math.min(1f, steadyShared + dt * 4f);
            if (breathShared <= 0f) {
                // Holding stays off until the key is released; the shake lasts 0.6 s.
                mustRelease = true;
                shakeT = 0.6f;
            }
        } else {
            steadyShared = Math.max(0f, steadyShared - dt * 4f);
            breathShared = Math.min(1f, breathShared + dt / 6f);
        }
        shakeT = Math.max(0f, shakeT - dt);
    }

    // Scratch for the pose, render thread only.
    private static final Matrix4f W = new Matrix4f(), A = new Matrix4f(), X = new Matrix4f(), T1 = new Matrix4f();
    private static final Vector3f rear = new Vector3f(), dir = new Vector3f(), eye = new Vector3f();
    private static final Vector3f view = new Vector3f(), gunView = new Vector3f(), tv = new Vector3f();
    private static final Vector3f rw = new Vector3f(), dw = new Vector3f(), uw = new Vector3f(), to = new Vector3f();
    private static final Quaternionf q = new Quaternionf(), q2 = new Quaternionf(), qe = new Quaternionf();
    private static final float[] es = new float[4], lean = new float[4], scr = new float[4];
    private static final Vector3 wv = new Vector3(), cmsScratch = new Vector3();
    private static float minRelief, roll;
    private static boolean sightOk;

    private static void pose(IsoPlayer p, AnimationPlayer anim, float dt) {
        ModelInstance hand = p.primaryHandModel;
        float angle = anim.getRenderedAngle();
        RemotePresence.Binding b = RemotePresence.binding(anim);
        if (hand == null || b == null || !weaponXfrm(hand, W, A)) {
            // The reason from canAds is not overwritten.
            if (want && lastIssue.isEmpty()) lastIssue = hand == null ? "no weapon model" : "weapon not on the skeleton";
            sightOk = false;
            leanUsedValid = false;
            Presence.frame(p, dt, false);
            publish(p, hand, angle);
            return;
        }
        sightOk = P.valid && sightLine(hand);
        if (!sightOk && want && lastIssue.isEmpty()) lastIssue = "no sight line";
        float e = viewE();
        eyeCms(p, anim, angle);
        if (sightOk && e > 0f) {
            align(anim, b, e, angle);
            // The bones moved, so W is rebuilt; publish must use the posed weapon.
            weaponXfrm(hand, W, A);
        }
        boolean ok = Presence.allowed(p, hand);
        Presence.frame(p, dt, ok);
        // The kick share reaches 1 at 5° of kick.
        if (ok && (Presence.prepare(p, hand, W, angle, Math.min(1f, kickDeg / 5f))
                || Presence.prepareLowReady(hand, W, eShared <= 0f && !p.isAiming(), dt))) {
            Presence.applyToBones(anim, b.rig, b.bones, b.weights);
            // Presence moved the bones too, so W is rebuilt again.
            weaponXfrm(hand, W, A);
        }
        publish(p, hand, angle);
    }

    /** The sight line in weapon space into rear/dir; false when it has no direction. */
    private static boolean sightLine(ModelInstance hand) {
        ModelInstance optic = findOptic(hand);
        OpticProfiles.apply(hand, optic != null ? optic : hand);
        rear.set(P.sx, P.sy, P.sz);
        dir.set(P.dx, P.dy, P.dz);
        float ax = P.adjX, ay = P.adjY, az = P.adjZ, pitch = P.adjPitch, yaw = P.adjYaw;
        minRelief = P.minRelief;
        Object mesh = hand.model != null ? hand.model.mesh : null;
        if (P.mode == 0) {
            int v = variant(P.ironMesh, mesh);
            if (v >= 0) {
                float[] iv = P.ironVar[v];
                ax = iv[0]; ay = iv[1]; az = iv[2]; pitch = iv[3]; yaw = iv[4]; minRelief = iv[5];
            }
            if (P.ironAuto && !P.ironLocked && mesh != null && MeshGeo.captured(mesh)) {
                // An unknown build direction is guessed once and kept for the mesh.
                if (MeshGeo.flipOf(mesh) == null) {
                    Boolean f = MeshGeo.guessFlip(mesh, rear);
                    if (f != null) MeshGeo.setFlip(mesh, f);
                }
                float[] r = MeshGeo.irons(mesh, rear);
                if (r != null) {
                    rear.set(r[0], r[1], r[2]);
                    dir.set(r[3], r[4], r[5]);
                }
            }
        } else if (P.opticRear != null && P.opticFront != null) {
            // The calibrated points are the optic body's own; carried into weapon space.
            T1.identity();
            // With no optic, T1 stays identity and the calibrated points are read as weapon-space
            // already.
            if (optic != null) chain(optic, hand.getAttachmentById(optic.attachmentNameParent), T1);
            T1.transformPosition(rear.set(P.opticRear[0], P.opticRear[1], P.opticRear[2]));
            T1.transformPosition(dir.set(P.opticFront[0], P.opticFront[1], P.opticFront[2])).sub(rear);
        } else {
            float[] shape = optic != null && optic.modelScript != null
                ? opticShapes.get(shortName(optic.modelScript.getName())) : null;
            // An explicitly set opticHeight, or no known shape, uses P.opticHeight; otherwise the
            // shape's height.
            rear.z += P.opticHeightSet || shape == null ? P.opticHeight : shape[0];
        }
        // The negated test also rejects a NaN length.
        if (!(dir.lengthSquared() > 1e-12f)) return false;
        // Pitch is applied about X before yaw about Z, both in degrees; swapping the order gives a
        // different line.
        dir.normalize().rotateX((float) Math.toRadians(pitch)).rotateZ((float) Math.toRadians(yaw));
        rear.add(ax, ay, az);
        return rear.isFinite() && dir.isFinite();
    }

    /** Index of the variant whose mesh key the mesh's path ends with, else -1. */
    private static int variant(String[] keys, Object mesh) {
        if (keys == null || !(mesh instanceof zombie.core.skinnedmodel.model.ModelMesh m) || m.getPath() == null) return -1;
        String path = Api.meshKey(m.getPath().getPath());
        for (int i = 0; i < keys.length; i++) {
            // Empty keys are skipped because every path ends with "". A key matches as a suffix or
            // before a '.', and the first match wins.
            if (!keys[i].isEmpty() && (path.endsWith(keys[i]) || path.contains(keys[i] + "."))) return i;
        }
        return -1;
    }

    private static long eyeNs;
    private static final float[] drawn = new float[3];
    private static volatile Object camera;

    /** The eye in CMS (relative to the feet) into eye, the lean into leanUsed and roll. */
    private static void eyeCms(IsoPlayer p, AnimationPlayer anim, float angle) {
        float px = p.getX(), py = p.getY(), pz = p.getZ();
        float ex, ey, ez;
        // Viewpoint's reported eye is used if it arrived within the last 250 ms.
        boolean fromDrawn = System.nanoTime() - eyeNs < 250_000_000L;
        if (fromDrawn) {
            ex = drawn[0]; ey = drawn[1]; ez = drawn[2];
        } else if (VP.eyeState(es) || tapped()) {
            // Vertical values here are world z times VP.SQRT6, the scale Sight.publish is given;
            // dividing converts back.
            ex = px + es[0]; ey = py + es[1]; ez = pz + es[2] / VP.SQRT6;
        } else {
            int head = anim.getSkinningBoneIndex("Bip01_Head", -1);
            // Without a head bone, a fixed CMS point stands in.
            if (head < 0) { eye.set(0f, 1.1f, 0.1f); } else origin(anim, head, eye);
            wv.set(eye.x, eye.y, eye.z);
            Model.vectorToWorldCoords(px, py, pz, angle, wv);
            ex = wv.x; ey = wv.y; ez = wv.z;
        }
        // Viewpoint's drawn eye already stands on the relief and leans; the others do not.
        if (!fromDrawn) {
            Object relief = VP.relief();
            float lift = relief != null ? VP.reliefScene(relief, ex, ey) : Float.NaN;
            if (Float.isFinite(lift)) ez += lift / VP.SQRT6;
        }
        boolean am = VP.movementOffsets(lean);
        roll = am ? lean[3] : 0f;
        // The sights carry their own lean only when Advanced Movement leaves it out of Viewpoint's eye.
        leanUsedValid = am && !VP.amWritesEye;
        if (leanUsedValid) {
            leanUsedX = lean[0];
            leanUsedY = lean[1];
            leanUsedDrop = lean[2];
            // A drawn eye already includes the lean, so only the other sources get it added.
            if (!fromDrawn) { ex += lean[0]; ey += lean[1]; ez -= lean[2] / VP.SQRT6; }
        }
        worldToCms(ex - px, ey - py, ez - pz, angle, eye);
    }

    private static boolean tapped() {
        if (!EyeTap.valid) return false;
        es[0] = EyeTap.offX; es[1] = EyeTap.offZ; es[2] = EyeTap.height;
        return true;
    }

    /** Bone origin in CMS. */
    private static void origin(AnimationPlayer anim, int bone, Vector3f out) {
        PZMath.convertMatrix(anim.getModelTransformAt(bone), T1);
        T1.transpose().getTranslation(out);
    }

    /** A world direction from yaw and pitch, in CMS, unit length. */
    private static Vector3f lookCms(float yaw, float pitch, float angle, Vector3f out) {
        float cp = (float) Math.cos(pitch);
        // The vertical part is scaled before conversion, so the result is normalized afterwards.
        worldToCms(cp * (float) Math.cos(yaw), cp * (float) Math.sin(yaw), (float) Math.sin(pitch) / VP.SQRT6, angle, out);
        return out.normalize();
    }

    /** Rear sight onto the eye's view ray at the relief distance, the line along the view. */
    private static void align(AnimationPlayer anim, RemotePresence.Binding b, float e, float angle) {
        lookCms(VP.yaw(), VP.pitch(), angle, view);
        // The gun part of the camera: kick, sway and inertia move the gun off the view a little.
        float kick = (float) Math.toRadians(kickDeg * P.kickMul);
        lookCms(VP.yaw() + inertiaYaw + gunSwayYaw, VP.pitch() + kick + inertiaPitch + gunSwayPitch, angle, gunView);
        float reliefM = P.relief * ("pistol".equals(P.family) ? 1f : S.reliefMul);
        // Pistols ignore reliefMul. Relief is floored at minRelief, then recoil push-back brings
        // the gun nearer: 0.12 × 1.5 = 0.18, minus backM 0.02, gives 0.16.
        reliefM = Math.max(minRelief, reliefM) - backM;
        float cp = (float) Math.cos(VP.pitch());
        worldToCms(cp * (float) Math.cos(VP.yaw()) * reliefM, cp * (float) Math.sin(VP.yaw()) * reliefM,
            (float) Math.sin(VP.pitch()) * reliefM / VP.SQRT6, angle, to);
        to.add(eye);
        W.transformPosition(rw.set(rear));
        W.transformDirection(dw.set(dir)).normalize();
        W.transformDirection(uw.set(0f, 0f, 1f));
        // Turns the gun's line onto gunView rather than view, so kick, sway and inertia show as
        // the gun leaving the eye's line.
        q.rotationTo(dw, gunView);
        // Roll: the gun's up, turned with it, onto the view's up turned by the calibration and lean roll.
        q.transform(uw);
        // Both up vectors are projected onto the plane across gunView, so the roll is measured
        // about the line itself. CMS up is y.
        uw.fma(-uw.dot(gunView), gunView);
        tv.set(0f, 1f, 0f).fma(-gunView.y, gunView);
        // When the line is near vertical or the gun's up lies along it, the projection vanishes
        // and no roll is applied.
        if (uw.lengthSquared() > 1e-10f && tv.lengthSquared() > 1e-10f) {
            tv.normalize().rotateAxis((float) Math.toRadians(P.adjRoll) + roll, gunView.x, gunView.y, gunView.z);
            q2.rotationTo(uw.normalize(), tv);
            // The roll acts after the first turn.
            q.premul(q2);
        }
        if (b.rig != null && b.rig.complete) {
            blended(e, 1f);
            // If the solver declines, the per-bone fallback below still runs.
            if (ARMS.apply(anim, b.rig, X)) return;
        }
        // An incomplete rig: each bound bone takes its own share.
        for (int i = 0; i < b.bones.length; i++) {
            // Also skips zero, negative and NaN weights.
            if (!(b.weights[i] > 0f)) continue;
            blended(e, b.weights[i]);
            org.lwjgl.util.vector.Matrix4f m = anim.getModelTransformAt(b.bones[i]);
            PZMath.convertMatrix(m, T1);
            T1.transpose();
            // T1 = X · T1, so the alignment is applied in CMS after the bone's own transform;
            // transposed back to the game's layout before writing.
            X.mul(T1, T1);
            T1.transpose();
            PZMath.convertMatrix(T1, m);
        }
    }

    private static final ArmRig.Solver ARMS = new ArmRig.Solver();

    /** X = the alignment taken by share e * w: about the rear sight, toward the target. */
    private static void blended(float e, float w) {
        float s = e * w;
        qe.identity().slerp(q, s);
        tv.set(rw).lerp(to, s);
        // The rear sight is the pivot. At s = 0 X is identity; at s = 1 the rear sight lands on
        // `to` with the full turn q; at 0.5 both are half done.
        X.translation(tv).rotate(qe).translate(-rw.x, -rw.y, -rw.z);
    }

    /** Weapon transform in CMS: W the bone's model transform times the weapon's attachment chain. */
    static boolean weaponXfrm(ModelInstance model, Matrix4f W, Matrix4f A) {
        IsoGameCharacter c = model == null ? null : model.character;
        AnimationPlayer anim = c != null ? c.getAnimationPlayer() : null;
        if (anim == null || model.parentBoneName == null) return false;
        int bone = anim.getSkinningBoneIndex(model.parentBoneName, -1);
        if (bone < 0) return false;
        PZMath.convertMatrix(anim.getModelTransformAt(bone), A);
        A.transpose();
        W.set(A);
        chain(model, null, W);
        return W.isFinite();
    }

    private static final Matrix4f CHAIN = new Matrix4f();

    /** Multiplies out by a part's attachment chain, in WeaponDims.partTransform's order. */
    private static void chain(ModelInstance part, ModelAttachment anchor, Matrix4f out) {
        Matrix4f t = CHAIN;
        // Order: anchor, then the part's own attachment (inverted if the game inverts it), then
        // the mesh transform, then scale. A scale of 0 is taken as unset.
        if (anchor != null) out.mul(ModelInstanceRenderData.makeAttachmentTransform(anchor, t));
        ModelAttachment self = part.getAttachmentById(part.attachmentNameSelf);
        if (self == null && part.parentBoneName != null) self = part.getAttachmentById(part.parentBoneName);
        if (self != null) {
            ModelInstanceRenderData.makeAttachmentTransform(self, t);
            if (ModelInstanceRenderData.invertAttachmentSelfTransform) t.invert();
            out.mul(t);
        }
        if (part.model != null) ModelInstanceRenderData.postMultiplyMeshTransform(out, part.model.mesh);
        if (part.scale != 0f && part.scale != 1f) out.scale(part.scale);
    }

    /** The sight ray for the camera and the overlay for the HUD. */
    private static void publish(IsoPlayer p, ModelInstance hand, float angle) {
        float e = viewE();
        if (!sightOk) {
            Sight.clear();
            ovVisible = lensUp = false;
            // −9999 marks a point with no screen position; readers test for values below −9000.
            ovDotX = ovDotY = ovWinX = ovWinY = ovLensX = ovLensY = -9999f;
            return;
        }
        W.transformPosition(rw.set(rear));
        W.transformDirection(dw.set(dir)).normalize();
        wv.set(rw.x, rw.y, rw.z);
        Model.vectorToWorldCoords(p.getX(), p.getY(), p.getZ(), angle, wv);
        float x = wv.x, y = wv.y, z = wv.z;
        wv.set(dw.x, dw.y, dw.z);
        Model.vectorToWorldCoords(0f, 0f, 0f, angle, wv);
        Sight.publish(x, y, z * VP.SQRT6, wv.x, wv.y, wv.z * VP.SQRT6, zeroNow(), eShared);
        // Misalignment: the angle between the gun's line and the view.
        lookCms(VP.yaw(), VP.pitch(), angle, view);
        ovMisalign = (float) Math.toDegrees(dw.angle(view));
        ovVisible = S.enabled && e > 0.02f;
        ovMode = P.mode;
        // The dot: where the line points at the zero distance (or far off).
        float far = (zeroNow() > 0f ? zeroNow() : 100f) / 1.5f;
        screenOfCms(tv.set(rw).fma(far, dw), p, angle, scr, 0);
        ovDotX = scr[0]; ovDotY = scr[1];
        boolean optic = P.mode != 0;
        lensUp = P.mode == 2 && e > 0.5f;
        if (optic) {
            // Window: the glass of the optic (its mesh's variant first), else the optic's front;
            // lens: a circle of the screen, both shown as the sights come up.
            ModelInstance o = findOptic(hand);
            int v = variant(P.glassMesh, o != null && o.model != null ? o.model.mesh : null);
            if (v < 0) v = variant(P.glassMesh, hand.model != null ? hand.model.mesh : null);
            glassPip = v >= 0 ? P.glassVarPip[v] : null;
            float[] g = v >= 0 ? P.glassVar[v] : P.glass;
            // g holds an x range in g[0..1], a z range in g[2..3] and the y plane in g[4]. The
            // window is half the wider span: x −0.01..0.01 and z 0..0.03 give 0.015.
            float win = (g != null ? 0.5f * Math.max(Math.abs(g[1] - g[0]), Math.abs(g[3] - g[2])) : P.opticWindow)
                * P.windowScale;
            if (g != null) uw.set(0.5f * (g[0] + g[1]), g[4], 0.5f * (g[2] + g[3]));
            else uw.set(rear).fma(P.opticLength, dir);
            W.transformPosition(tv.set(uw));
            screenOfCms(tv, p, angle, scr, 0);
            W.transformPosition(tv.set(uw).add(0f, 0f, win));
            screenOfCms(tv, p, angle, scr, 2);
            ovWinX = scr[0]; ovWinY = scr[1];
            // The radius is the screen distance from the window centre to a point win up along the
            // weapon's z; 0 when either point is off screen.
            ovWinR = scr[0] < -9000f || scr[2] < -9000f ? 0f : (float) Math.hypot(scr[2] - scr[0], scr[3] - scr[1]);
            screenOfCms(rw, p, angle, scr, 0);
            ovLensX = scr[0]; ovLensY = scr[1];
            ovLensR = S.lensSize * P.lensScale * e;
        } else {
            ovWinX = ovWinY = ovLensX = ovLensY = -9999f;
            ovWinR = ovLensR = 0f;
        }
        // 1.5° or more of misalignment gives a full eye box; 0.75° gives half, scaled by the
        // blend.
        ovEyeBox = S.eyeBox && optic ? Math.min(1f, ovMisalign / 1.5f) * e : 0f;
    }

    // -------------------- coordinates --------------------

    static void worldToCms(float x, float y, float z, float angle, Vector3f out) {
        worldToCmsSafe(x, y, z, angle, out, cmsScratch);
    }

    /** The CMS vector whose image under the game's own CMS-to-world conversion is (x, y, z). */
    static void worldToCmsSafe(float x, float y, float z, float angle, Vector3f out, Vector3 s) {
        s.set(1f, 0f, 0f);
        Model.vectorToWorldCoords(0f, 0f, 0f, angle, s);
        float a = s.x, b = s.y, c = s.z;
        s.set(0f, 1f, 0f);
        Model.vectorToWorldCoords(0f, 0f, 0f, angle, s);
        float d = s.x, e = s.y, f = s.z;
        s.set(0f, 0f, 1f);
        Model.vectorToWorldCoords(0f, 0f, 0f, angle, s);
        // The images of the three CMS axes become the matrix columns, and the inverse undoes
        // whatever the game's conversion does at this angle, so this matches
        // Model.vectorToWorldCoords exactly.
        new Matrix3f(a, b, c, d, e, f, s.x, s.y, s.z).invert().transform(out.set(x, y, z));
    }

    /**
     * Screen position of a CMS point of the player through the last frame's camera, as the overlay
     * gives it to Lua: from the screen centre in half screen heights, x right, y down.
     */
    static void screenOfCms(Vector3f point, IsoPlayer player, float angle, float[] out, int at) {
        Vector3 v = new Vector3();
        v.set(point.x, point.y, point.z);
        Model.vectorToWorldCoords(player.getX(), player.getY(), player.getZ(), angle, v);
        Object cam = camera;
        float cx = cam != null ? VP.camX(cam) : drawn[0];
        float cy = cam != null ? VP.camY(cam) : drawn[1];
        float cz = cam != null ? VP.camZ(cam) : drawn[2];
        float yaw = VP.yaw(), pitch = VP.pitch();
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        float cyw = (float) Math.cos(yaw), syw = (float) Math.sin(yaw);
        float rx = v.x - cx, ry = v.y - cy, rz = (v.z - cz) * VP.SQRT6;
        float depth = rx * cp * cyw + ry * cp * syw + rz * sp;
        // Until a field of view is reported, 70° is assumed; tan 35° ≈ 0.700.
        double t = Math.tan(Math.toRadians(fovOut > 0f ? fovOut : 70f) / 2);
        // Points behind or within 1 mm of the camera, or a non-finite camera position, get no
        // screen position.
        if (!(depth > 1e-3f) || !Float.isFinite(cx)) {
            out[at] = out[at + 1] = -9999f;
            return;
        }
        // Right is (sin yaw, -cos yaw, 0); up is right x forward.
        float right = rx * syw - ry * cyw;
        float upv = -rx * cyw * sp - ry * syw * sp + rz * cp;
        // A point 10 deep and 7 to the right at tan 0.7 lands at x = 1, one half screen height
        // right of centre.
        out[at] = (float) (right / (depth * t));
        out[at + 1] = (float) (-upv / (depth * t));
    }

    // -------------------- camera side --------------------

    static void onEye(Object cam, float[] out) {
        camera = cam;
        if (out == null || out.length < 3) return;
        // A short or null array leaves the last drawn eye and its time unchanged.
        drawn[0] = out[0]; drawn[1] = out[1]; drawn[2] = out[2];
        eyeNs = System.nanoTime();
    }

    static float fov(float v, boolean adsFov) {
        fovIn = v;
        float out = v;
        if (S.enabled && P.valid) {
            float e = viewE();
            // At a full raise with fovMul 0.9, the view is 90% of the given field before zoom.
            out = v * (1f + (P.fovMul - 1f) * e);
            float zoom = 1f;
            // A magnified scope without PiP zooms the whole view. With PiP on and mag above 1,
            // neither branch runs: the view stays at zoom 1 and steadying adds no zoom.
            if (P.mode == 2 && !pipNow() && magNow() > 1f) zoom = magNow() * S.zoomMul;
            else if (P.mode != 2 || magNow() <= 1f) zoom = 1f + (S.steadyZoom - 1f) * steadyShared;
            zoom = 1f + (zoom - 1f) * e;
            // Magnification narrows the tangent of the half angle, not the angle.
            out = (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(out) / 2) / zoom));
        }
        fovOut = out;
        return out;
    }

    private static float yaw0, pitch0;
    private static long lookNs;
    // Offsets this mod has put into the view and still owns, so each frame adds only the change.
    private static float swayYaw, swayPitch, gunSwayYaw, gunSwayPitch, inertiaYaw, inertiaPitch;
    private static float climbLeft, sideLeft, settlePitch, settleYaw, kickDeg, backM;
    private static double swayT;

    static void lookBefore() {
        yaw0 = VP.yaw();
        pitch0 = VP.pitch();
    }

    static void lookAfter() {
        try {
            long now = System.nanoTime();
            float dt = lookNs == 0 ? 1f / 60f : Math.max(0f, Math.min(0.1f, (now - lookNs) / 1e9f));
            lookNs = now;
            float e = S.enabled ? viewE() : 0f;
            // Wrapped so that crossing ±π counts as a small turn, not a full circle.
            float dYaw = wrap(VP.yaw() - yaw0), dPitch = VP.pitch() - pitch0;
            // A magnified scope scales look speed by scopeSens / (mag × zoomMul); mag 4 with
            // zoomMul 1.5 gives 1/6 of the raw turn.
            float sens = P.mode == 2 && magNow() > 1f ? S.scopeSens / (magNow() * S.zoomMul) : S.adsSens;
            float k = 1f + (sens - 1f) * e;
            dYaw *= k;
            dPitch *= k;
            float yaw = yaw0 + dYaw, pitch = pitch0 + dPitch;
            // Breathing sway, cut by a rest and by steadying, with a shake when the breath runs out.
            swayT += dt;
            float amp = S.sway && S.enabled ? 0.006f * S.swayAmount * swayFactor * P.swayMul * e
                * (1f - Rest.swayCut((int) restShared)) * (1f - 0.9f * steadyShared) * (1f + 4f * shakeT) : 0f;
            float sy = amp * (float) (Math.sin(swayT * 1.1) + 0.5 * Math.sin(swayT * 2.3 + 1.0));
            float sp = amp * 0.8f * (float) (Math.sin(swayT * 0.7 + 0.5) + 0.4 * Math.sin(swayT * 1.9));
            // Only the change in sway since last frame is added, since the view still holds last
            // frame's sway.
            yaw += sy - swayYaw;
            pitch += sp - swayPitch;
            swayYaw = sy;
            swayPitch = sp;
            gunSwayYaw = sy * 0.5f;
            gunSwayPitch = sp * 0.5f;
            // Recoil: the climb comes in fast, then the part to recover settles back slowly.
            float in = 1f - (float) Math.exp(-dt / 0.04f), out = 1f - (float) Math.exp(-dt / 0.3f);
            float cp = climbLeft * in, cs = sideLeft * in;
            climbLeft -= cp;
            sideLeft -= cs;
            // Only the recover share of each climb step returns later. With recover 0.4, 60% of
            // the climb stays in the view and 40% settles back.
            settlePitch += cp * P.recover;
            settleYaw += cs * P.recover;
            float bp = settlePitch * out, bs = settleYaw * out;
            settlePitch -= bp;
            settleYaw -= bs;
            pitch += cp - bp;
            yaw += cs - bs;
            // Inertia: the gun lags a turn a little.
            float lag = S.inertia && dt > 0f ? 1f : 0f;
            float ki = 1f - (float) Math.exp(-dt * 8f);
            // The lag target is the turn rate × −0.02, clamped to ±0.05 rad, eased at rate 8/s.
            inertiaYaw += (lag * clampAbs(-dYaw / Math.max(dt, 1e-3f) * 0.02f, 0.05f) * e - inertiaYaw) * ki;
            inertiaPitch += (lag * clampAbs(-dPitch / Math.max(dt, 1e-3f) * 0.02f, 0.05f) * e - inertiaPitch) * ki;
            VP.setYaw(wrap(yaw));
            VP.setPitch(pitch);
        } catch (Throwable t) {
            Log.error("ADS look", t);
        }
        // Runs even when the look work above throws.
        HipSpread.failsafe();
    }

    private static float clampAbs(float v, float lim) { return Math.max(-lim, Math.min(lim, v)); }

    static void onFire(Object weapon) {
        try {
            IsoPlayer p = IsoPlayer.players[0];
            if (!S.enabled || !VP.ok || p == null || !(weapon instanceof HandWeapon w) || !w.isRanged()
                || p.getPrimaryHandItem() != w) return;
            float m = S.recoilAmount * P.recoilMul * Rest.recoilMul((int) restShared);
            if (S.cameraRecoil) {
                climbLeft += (float) Math.toRadians(P.climb * m);
                // The side kick is uniform in [−side·m, side·m) degrees.
                sideLeft += (float) Math.toRadians(P.side * m * (Math.random() * 2 - 1));
            }
            kickDeg += P.gunKick * m;
            backM += P.gunBack * m;
        } catch (Throwable t) {
            Log.error("ADS recoil", t);
        }
    }
}
