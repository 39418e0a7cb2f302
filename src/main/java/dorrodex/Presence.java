package dorrodex;

import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.core.math.PZMath;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;
import zombie.iso.Vector3;

/**
 * First person weapon presence.
 *
 * Keeps the local player's aimed firearm from passing into geometry by
 * pulling the arm pose back from the contact the probe reports. It
 * publishes a snapshot of the weapon for the probe thread, smooths the
 * resulting amount, drives an optional low ready pose, and turns fired
 * shots back from the corrected barrel direction onto the intended one.
 */
public final class Presence {

    /** Runtime settings. */
    static final class Config {
        volatile boolean enabled = true;
        /** Extra distance, m, before contact at which engage begins. */
        volatile float startDist = 0.08f;
        volatile float strength = 1f;
        volatile float smoothing = 1f;
        volatile boolean lowReady = false;
        volatile float lowReadyAmount = 0.5f;
        volatile boolean debug = false;
        volatile boolean others = true;
    }

    static final Config C = new Config();

    // -------------------- per frame smoothing (render thread) --------------------

    private static float adsAmount;
    private static float adsAmountVel;  // spring velocity
    /** Spring target: rises at once, falls only past a 0.06 release margin. */
    private static float target;
    /** Public copies, written once per frame. */
    private static volatile float amountShared;
    private static volatile float viewBlockShared;
    private static volatile boolean adsBlockedShared;
    /** Smoothed viewport block level. 0 = normal aim. */
    private static float viewBlockLevel;

    // -------------------- low ready pose, smoothed like ADS --------------------

    private static float lowReadyAmt, lowReadyVel;
    private static boolean lowReadyPose;

    // -------------------- log debouncing --------------------

    private static boolean announced;
    private static int lastLoggedType = -1;
    private static boolean lastLoggedBlock;

    /** Smoothed local presence amount, 0..1. */
    public static float amount() { return amountShared; }
    /** Whether the barrel blocks aiming; latched on above 0.4, off below 0.22. */
    public static boolean adsBlocked() { return adsBlockedShared; }
    /** Smoothed viewport block, 0 normal aim, 1 fully blocked. */
    public static float viewBlock() { return viewBlockShared; }

    // -------------------- snapshot published to the probe thread --------------------
    //
    // Eleven floats: player position, world rear and muzzle points (z scaled
    // by 2.4494896), probe radius and start distance.

    private static final float[] snapWorld = new float[11];
    private static final float[] snapRead = new float[11];
    private static long snapNanos;
    private static boolean snapActive;
    /** Set by frame() while presence is active; gates the probe and Rest in tick(). */
    private static volatile boolean wantProbe;

    // -------------------- render-time working locals --------------------

    private static final Vector3f anchor = new Vector3f();
    private static final Vector3f forward = new Vector3f();
    private static final Vector3f muzzle = new Vector3f();
    private static final Vector3f rear = new Vector3f();
    private static final Vector3f normal = new Vector3f();
    private static final Vector3f tmpVec = new Vector3f();
    private static final Matrix4f correction = new Matrix4f();
    private static final Matrix4f tmpMat = new Matrix4f();
    private static final Vector3 worldVec = new Vector3();

    static final PresencePose POSE = new PresencePose();
    static final WeaponDims DIMS = new WeaponDims();
    private static final WeaponDims.Info info = new WeaponDims.Info();

    private static WeaponDims.Info localInfo() {
        final ADS.Profile p = ADS.P;
        info.key = p.weaponId;
        info.family = p.family;
        info.genLength = p.genLength;
        info.genMuzzleY = p.genMuzzleY;
        info.overrideM = p.lengthOverrideM;
        info.muzzleOffsetM = p.muzzleOffsetM;
        return info;
    }
    private static boolean poseReady;
    /** Reduced by recoil; 1 at rest. */
    private static float backFactor = 1f;

    // -------------------- shot correction data --------------------

    private static volatile boolean shotFix;
    /** World muzzle position, z unscaled. */
    private static volatile float muzX, muzY, muzZ;
    /** Uncorrected world barrel direction. */
    private static volatile float dirX, dirY, dirZ;
    /** Corrected world barrel direction. */
    private static volatile float corrDirX, corrDirY, corrDirZ;

    // -------------------- frame driver (render thread) --------------------

    static void frame(IsoPlayer p, float dt, boolean aimingValid) {
        if (!C.enabled || !aimingValid) { reset(); return; }
        if (!announced) {
            announced = true;
            Log.info("Physical Weapon Presence initialized");
        }

        // The probe sample counts only while fresh (250 ms); a stale sample
        // is treated as open.
        final boolean probeFresh = System.nanoTime() - PresenceProbe.LOCAL.stampNs
                < 250_000_000L;
        // A need of -1 tells the pose solver there is no contact, so a stale probe relaxes the
        // pose instead of freezing it.
        final float need = probeFresh ? PresenceProbe.LOCAL.need : -1f;
        final float forwardLimit = poseReady
                ? POSE.solve(need, backFactor) : 0f;
        // Limits under 0.02 count as zero so that tiny probe noise never starts an engage.
        float replace = forwardLimit < 0.02f ? 0f : forwardLimit;
        // The limit is accepted immediately. It only reopens past the release
        // margin, preventing chatter.
        if (replace > target || replace < target - 0.06f) target = replace;
        // Smoothing is floored at 0.25, so the rate multiplier never exceeds 4; smoothing 2 halves
        // both spring rates.
        final float rateMul = 1f / Math.max(0.25f, C.smoothing);
        // Critically damped spring toward the target; faster when engaging.
        springState[0] = adsAmount;
        springState[1] = adsAmountVel;
        spring(springState, target,
                (target > adsAmount ? 30f : 12f) * rateMul, dt);
        adsAmountVel = springState[1];
        adsAmount = springState[0];
        if (!Float.isFinite(adsAmount) || !Float.isFinite(adsAmountVel)) {
            adsAmount = 0f; adsAmountVel = 0f;
        }
        // Keep the amount within 0..1.
        if (adsAmount < 0f) {
            adsAmount = 0f; adsAmountVel = Math.max(0f, adsAmountVel);
        }
        if (adsAmount > 1f) {
            adsAmount = 1f; adsAmountVel = Math.min(0f, adsAmountVel);
        }
        // Snaps to rest once nearly settled on a zero target, so the amount reaches exactly 0 and
        // prepare() stops correcting.
        if (target == 0f && adsAmount < 0.0001f && Math.abs(adsAmountVel) < 0.001f) {
            adsAmount = 0f; adsAmountVel = 0f;
        }

        // Aim block latches with hysteresis; the viewport block eases in
        // between amounts 0.12 and 0.42.
        final boolean rawBlock = adsBlockedShared
                ? adsAmount > 0.22f
                : adsAmount > 0.4f;
        final float viewTarget = PresencePose.smooth(
                PresencePose.clamp01((adsAmount - 0.12f) / 0.3f));
        // Exponential easing at rate 18 per second; frame-rate independent, and a negative dt
        // leaves the level unchanged.
        final float a = 1f - (float) Math.exp(-Math.max(0f, dt) * 18f);
        viewBlockLevel += (viewTarget - viewBlockLevel) * a;
        if (viewBlockLevel < 0.0001f && viewTarget == 0f) viewBlockLevel = 0f;

        // Shared copies are written only after all clamping, so other threads never read an
        // intermediate value.
        amountShared = adsAmount;
        viewBlockShared = viewBlockLevel;
        adsBlockedShared = rawBlock;
        // Cleared again by reset(), so tick() stops probing as soon as aiming is invalid.
        wantProbe = true;
        if (C.debug) debugLog(rawBlock);
    }

    /** Scratch for {@link #spring}; the GC must not see one per frame. */
    private static final float[] springState = new float[2];

    /**
     * Critically damped spring. State is {position, velocity}, integrated in
     * fixed 240 Hz Euler steps so the constants mean the same thing at any
     * frame rate; dt is clamped to 0.1 s.
     */
    static void spring(final float[] state, final float to,
                       final float freq, final float dt) {
        // The dt clamp bounds the loop to at most 24 steps of 1/240 s, so a long hitch cannot
        // stall the frame or fling the amount; negative dt runs no steps.
        float remaining = Math.max(0f, Math.min(0.1f, dt));
        while (remaining > 0.000001f) {
            final float step = Math.min(remaining, 1f / 240f);
            // Velocity is updated before position (semi-implicit Euler), which keeps the stiff 30
            // Hz engage spring stable at the 240 Hz step.
            state[1] += (freq * freq * (to - state[0]) - 2f * freq * state[1]) * step;
            state[0] += state[1] * step;
            remaining -= step;
        }
    }

    static void reset() {
        lowReadyVel = 0f;
        lowReadyAmt = 0f;
        viewBlockLevel = 0f;
        target = 0f;
        adsAmountVel = 0f;
        adsAmount = 0f;
        amountShared = 0f;
        viewBlockShared = 0f;
        adsBlockedShared = false;
        poseReady = false;
        wantProbe = false;
        shotFix = false;
        // snapActive is guarded by snapWorld's lock, the same one tick() holds while copying the
        // snapshot.
        synchronized (snapWorld) { snapActive = false; }
        dbgValid = false;
    }

    /**
     * Drops the pose, the shot correction and the snapshot without resetting
     * the smoothed amounts.
     */
    static void idle() {
        poseReady = false;
        shotFix = false;
        synchronized (snapWorld) { snapActive = false; }
    }

    /** Primary item changed: reset the pose and the cached weapon data. */
    static void weaponChanged() {
        // reset() runs before invalidating DIMS so no pose built from the old weapon's dimensions
        // survives.
        reset();
        DIMS.invalidate();
        PresenceProbe.clear(PresenceProbe.LOCAL);
    }

    // -------------------- prepare --------------------

    /**
     * Computes the weapon geometry and the pose correction before animation,
     * and publishes the snapshot for the probe thread.
     *
     * @return true when a correction should be applied to the arms
     */
    static boolean prepare(final IsoPlayer p, final ModelInstance instance,
                           final Matrix4f character, final float partial,
                           final float recoil) {
        poseReady = false;
        if (!C.enabled) return false;

        // Length of the transformed unit Y axis; it is the model scale that DIMS uses to convert
        // model units to metres.
        final float invScale = character.transformDirection(
                tmpVec.set(0f, 1f, 0f)).length();
        // The negated comparison also rejects NaN scale.
        if (!(invScale > 1e-6f) || !DIMS.resolve(instance, invScale, localInfo())) {
            shotFix = false;
            return false;
        }

        final float length = DIMS.lengthM(invScale);
        final float rearY = DIMS.rearY;
        // extraM is in metres; dividing by invScale * 1.5 turns it into model units, the same
        // factor used for frontCm and rearCm.
        final float muzzleYOffset = DIMS.muzzleY
                + DIMS.extraM / (invScale * 1.5f);
        // Anything shorter than 0.36 m is handled like a pistol whatever its family.
        final boolean handgunFrame = "pistol".equals(ADS.P.family) || length < 0.36f;

        // Anchor 35% of the way from rear to muzzle along the bore.
        character.transformPosition(
                tmpVec.set(DIMS.boreX, rearY + 0.35f * (muzzleYOffset - rearY), DIMS.boreZ),
                anchor);
        character.transformPosition(tmpVec.set(DIMS.boreX, muzzleYOffset, DIMS.boreZ), muzzle);
        character.transformPosition(tmpVec.set(DIMS.boreX, rearY, DIMS.boreZ), rear);
        forward.set(muzzle).sub(rear);
        // Checks for NaN as well as a degenerate barrel; forward is normalized just below.
        if (!(forward.lengthSquared() > 1e-10f) || !Float.isFinite(forward.x)
                || !Float.isFinite(anchor.x)) {
            shotFix = false;
            return false;
        }
        forward.normalize();
        if (handgunFrame) {
            // Short weapons move about their rear.
            anchor.set(rear);
        }
        // Horizontal reach of the muzzle from the anchor and of the rear from
        // the origin, scaled by 1.5.
        final float frontCm = (float) Math.sqrt(
                (muzzle.x - anchor.x) * (muzzle.x - anchor.x)
                        + (muzzle.z - anchor.z) * (muzzle.z - anchor.z)) * 1.5f;
        final float rearCm = (float) Math.sqrt(rear.x * rear.x + rear.z * rear.z) * 1.5f;
        POSE.configure(length, frontCm, handgunFrame,
                C.strength * ADS.P.poseScale, rearCm);

        // Example: recoil 0.5 gives backFactor 0.65; full recoil gives 0.3.
        backFactor = 1f - 0.7f * recoil;
        poseReady = true;

        // Snapshot for the probe thread. worldVec is reused by toWorld, so
        // each result is copied at once.
        final float x = p.getX();
        final float y = p.getY();
        final float z = p.getZ();
        // All eleven values and the stamp are written under one lock, so tick() copies a
        // consistent set.
        synchronized (snapWorld) {
            snapWorld[0] = x;
            snapWorld[1] = y;
            snapWorld[2] = z;
            toWorld(rear, x, y, z, partial);
            snapWorld[3] = worldVec.x;
            snapWorld[4] = worldVec.y;
            // Z is stored scaled by 2.4494896 so the probe works in a space where z is comparable
            // to x and y; muzZ below divides it back out.
            snapWorld[5] = worldVec.z * VP.SQRT6;
            toWorld(muzzle, x, y, z, partial);
            snapWorld[6] = worldVec.x;
            snapWorld[7] = worldVec.y;
            snapWorld[8] = worldVec.z * VP.SQRT6;
            snapWorld[9] = ADS.P.collisionRadiusM > 0f
                    ? ADS.P.collisionRadiusM
                    : (handgunFrame ? 0.05f : 0.045f);
            snapWorld[10] = C.startDist + PresencePose.extraStart(length, handgunFrame);
            snapNanos = System.nanoTime();
            snapActive = true;
        }

        // World muzzle and uncorrected direction, for undoing the correction
        // on shots.
        muzX = snapWorld[6];
        muzY = snapWorld[7];
        muzZ = snapWorld[8] / VP.SQRT6;
        worldVec.set(forward.x, forward.y, forward.z);
        // Zero origin: this converts a direction only, not a position.
        Model.vectorToWorldCoords(0f, 0f, 0f, partial, worldVec);
        dirX = worldVec.x;
        dirY = worldVec.y;
        dirZ = worldVec.z;

        // No correction while the amount is zero.
        if (!(adsAmount > 0.0001f)) {
            shotFix = false;
            recordDebug(p, partial, length, false);
            return false;
        }

        // Contact normal from the latest probe result; zero when none.
        final float nx = PresenceProbe.LOCAL.normX;
        // The probe's normY is the second horizontal world axis; it is passed as the second
        // component to worldToCms.
        final float nz = PresenceProbe.LOCAL.normY;
        if (nx != 0f || nz != 0f) {
            ADS.worldToCms(nx, nz, 0f, partial, normal);
            if (normal.lengthSquared() > 1e-8f) normal.normalize();
        } else {
            normal.set(0f, 0f, 0f);
        }
        // Cleared before solving so applyToBones spreads the correction per the ADS pose unless
        // prepareLowReady sets it again later.
        lowReadyPose = false;
        final boolean solved = POSE.prepare(adsAmount, forward, normal, backFactor);
        if (solved) {
            // Corrected world direction, for undoing the correction on shots.
            POSE.correction(anchor, 1f, correction);
            correction.transformDirection(tmpVec.set(forward));
            worldVec.set(tmpVec.x, tmpVec.y, tmpVec.z);
            Model.vectorToWorldCoords(0f, 0f, 0f, partial, worldVec);
            corrDirX = worldVec.x;
            corrDirY = worldVec.y;
            corrDirZ = worldVec.z;
            // Set only after all corrected direction fields are written, since afterMuzzle reads
            // them once shotFix is true.
            shotFix = true;
        } else {
            shotFix = false;
        }
        recordDebug(p, partial, length, solved);
        return solved;
    }

    /** Writes vec, converted to world coordinates, into worldVec. */
    private static void toWorld(final Vector3f vec, final float x, final float y,
                                final float z, final float partial) {
        worldVec.set(vec.x, vec.y, vec.z);
        Model.vectorToWorldCoords(x, y, z, partial, worldVec);
    }

    // -------------------- consumers --------------------

    /** Full correction about the anchor. */
    static Matrix4f fullCorrection() { return POSE.correction(anchor, 1f, correction); }

    private static final ArmRig.Solver rigSolver = new ArmRig.Solver();

    /**
     * Apply the correction to the arm bones. For a pistol outside low ready
     * every bone takes the full correction, otherwise each its weight.
     */
    static void applyToBones(final AnimationPlayer anim, final ArmRig.Rig rig,
                             final int[] ids, final float[] weights) {
        // The rig solver goes first; false means no valid chain, and control
        // falls through to the per bone weighting below.
        if (rigSolver.apply(anim, rig, POSE.correction(anchor, 1f, correction))) return;
        final boolean spreadAll = POSE.pistol && !lowReadyPose;
        for (int link = 0; link < ids.length; ++link) {
            final float fraction = spreadAll ? 1f : weights[link];
            // The negated comparison skips zero, negative and NaN weights.
            if (!(fraction > 0f)) continue;
            POSE.correction(anchor, fraction, correction);
            final org.lwjgl.util.vector.Matrix4f m = anim.getModelTransformAt(ids[link]);
            PZMath.convertMatrix(m, tmpMat);
            // The transposes account for the row/column order difference between the LWJGL matrix
            // and the JOML one; the correction is applied on the left, in model space.
            tmpMat.transpose();
            correction.mul(tmpMat, tmpMat);
            tmpMat.transpose();
            PZMath.convertMatrix(tmpMat, m);
        }
    }

    /**
     * Smooths the low ready amount and, while it is nonzero, prepares the
     * lowered pose.
     *
     * @return true when the lowered pose applies
     */
    static boolean prepareLowReady(final ModelInstance instance, final Matrix4f character,
                                   final boolean aimingValid, final float dt) {
        // This target is a local that shadows the ADS spring target field.
        final float target = C.enabled && C.lowReady && aimingValid
                ? C.lowReadyAmount : 0f;
        springState[0] = lowReadyAmt;
        springState[1] = lowReadyVel;
        spring(springState, target, 9f, dt);
        lowReadyAmt = springState[0];
        lowReadyVel = springState[1];
        if (!Float.isFinite(lowReadyAmt)) { lowReadyAmt = 0f; lowReadyVel = 0f; }
        if (target == 0f && Math.abs(lowReadyAmt) < 0.0001f
                && Math.abs(lowReadyVel) < 0.001f) {
            lowReadyAmt = 0f; lowReadyVel = 0f;
        }
        // A null character matrix keeps the smoothing running but skips the pose.
        if (Math.abs(lowReadyAmt) <= 0.0001f || character == null) return false;

        final float invScale = character.transformDirection(tmpVec.set(0f, 1f, 0f)).length();
        if (!(invScale > 1e-6f) || !DIMS.resolve(instance, invScale, localInfo())) return false;
        final float rearY = DIMS.rearY;
        final float muzzleY = DIMS.muzzleY;
        // The anchor sits 30% along the bore here, against 35% in prepare().
        character.transformPosition(tmpVec.set(DIMS.boreX, rearY + 0.3f * (muzzleY - rearY), DIMS.boreZ), anchor);
        character.transformPosition(tmpVec.set(DIMS.boreX, muzzleY, DIMS.boreZ), muzzle);
        character.transformPosition(tmpVec.set(DIMS.boreX, rearY, DIMS.boreZ), rear);
        forward.set(muzzle).sub(rear);
        if (!(forward.lengthSquared() > 1e-10f)) return false;
        forward.normalize();
        lowReadyPose = true;
        // 28 degrees at full amount.
        POSE.prepareLowered(forward, (float) Math.toRadians(28f) * lowReadyAmt);
        return true;
    }

    /** Runs remote presence, then the local probe and Rest from the latest snapshot. */
    public static void tick() {
        try {
            // Remote presence runs first and its failures are contained, so they never block the
            // local probe.
            RemotePresence.tick(IsoPlayer.players[0]);
        } catch (Throwable e) {
            Log.error("weapon presence (other players)", e);
            RemotePresence.clear();
        }
        if (!C.enabled || !wantProbe) {
            Rest.tick(null);
            // Clears only when there is something to clear, avoiding needless writes.
            if (PresenceProbe.LOCAL.need > 0f || PresenceProbe.LOCAL.hitType != 0) {
                PresenceProbe.clear(PresenceProbe.LOCAL);
            }
            return;
        }
        final boolean snapped;
        synchronized (snapWorld) {
            snapped = snapActive
                    && System.nanoTime() - snapNanos < 200_000_000L;
            // The snapshot is copied under the lock, so the probe then runs on snapRead without
            // holding it.
            if (snapped) System.arraycopy(snapWorld, 0, snapRead, 0, snapRead.length);
        }
        Rest.tick(snapped && ADS.restWanted() ? snapRead : null);
        if (!snapped) {
            PresenceProbe.clear(PresenceProbe.LOCAL);
            return;
        }
        try {
            PresenceProbe.run(snapRead, PresenceProbe.LOCAL);
        } catch (Throwable e) {
            Log.error("weapon presence probe", e);
            PresenceProbe.clear(PresenceProbe.LOCAL);
        }
    }

    /** True for a living player in first person, outside vehicles, holding an aimed firearm. */
    static boolean allowed(final IsoPlayer p, final ModelInstance instance) {
        if (!C.enabled || p == null || instance == null || p.isDead()) return false;
        if (!VP.viewOn() || VP.freeCam()) return false;
        if (p.getVehicle() != null) return false;
        final InventoryItem primary = p.getPrimaryHandItem();
        return primary instanceof HandWeapon && ((HandWeapon) primary).isAimedFirearm();
    }

    /**
     * Shot hook. For the local player's shot, turns the shot from the
     * corrected barrel direction back onto the intended one; other shots go
     * to RemotePresence. Any throw is caught and logged.
     */
    public static void afterMuzzle(final Object ballistics, final Object muzzleLos, final Object impactLos) {
        if (!C.enabled) return;
        if (!(muzzleLos instanceof Vector3) || !(impactLos instanceof Vector3)) return;
        try {
            final IsoPlayer p = IsoPlayer.players[0];
            // Matches on the ballistics controller, so a shot from any other controller, or when
            // there is no local player, goes to remote handling.
            if (p == null || p.getBallisticsController() != ballistics) {
                // Not the local player's shot.
                RemotePresence.afterMuzzle(ballistics, muzzleLos, impactLos);
                return;
            }
            // Without a solved correction the shot already follows the intended barrel direction.
            if (!shotFix) return;
            undoShot(p, (Vector3) muzzleLos, (Vector3) impactLos,
                    corrDirX, corrDirY, corrDirZ, dirX, dirY, dirZ,
                    muzX, muzY, muzZ, scratchC, scratchI, scratchD, scratchQ);
        } catch (Throwable e) {
            Log.error("weapon presence shot", e);
        }
    }

    /** Scratch for {@link #undoShot}. */
    private static final Vector3f scratchC = new Vector3f();
    private static final Vector3f scratchI = new Vector3f();
    private static final Vector3f scratchD = new Vector3f();
    private static final Quaternionf scratchQ = new Quaternionf();

    /** Debug overlay data, written by recordDebug. */
    static volatile boolean dbgValid;
    static volatile float dbgLen, dbgPitch, dbgYaw;
    static volatile String dbgSrc = "";
    /** Screen x,y pairs {rear, muzzle, hit, anchor}; -9999 when not shown. */
    static final float[] dbgScreen = new float[8];

    /**
     * Rotates the shot direction (renderEnd) from the corrected direction to
     * the intended one, then places renderStart at the muzzle moved along the
     * new direction onto the plane through the player perpendicular to it.
     * The z axis is scaled by 2.4494896 while rotating.
     */
    static void undoShot(final IsoPlayer p, final Vector3 renderStart,
                         final Vector3 renderEnd, final float fwdX,
                         final float fwdY, final float fwdZ,
                         final float aimX, final float aimY, final float aimZ,
                         final float originX, final float originY, final float originZ,
                         final Vector3f scratchCorrected, final Vector3f scratchIntended,
                         final Vector3f scratchDelta, final Quaternionf scratchRotation) {
        // Both directions are scaled like renderEnd so the rotation is computed in the same space
        // it is applied in.
        scratchCorrected.set(fwdX, fwdY, fwdZ * VP.SQRT6);
        scratchIntended.set(aimX, aimY, aimZ * VP.SQRT6);
        if (!(scratchCorrected.lengthSquared() > 1e-12f)
                || !(scratchIntended.lengthSquared() > 1e-12f)) {
            return;
        }
        scratchCorrected.normalize();
        scratchIntended.normalize();
        // rotationTo gives the shortest arc; parallel directions give the identity rotation.
        scratchRotation.rotationTo(scratchCorrected, scratchIntended);
        scratchDelta.set(renderEnd.x, renderEnd.y, renderEnd.z * VP.SQRT6);
        if (!(scratchDelta.lengthSquared() > 1e-12f)) return;
        scratchRotation.transform(scratchDelta);
        renderEnd.x = scratchDelta.x;
        renderEnd.y = scratchDelta.y;
        // The rotation preserves the length of renderEnd in scaled space, not in unscaled world
        // space.
        renderEnd.z = scratchDelta.z / VP.SQRT6;
        final float length = (float) Math.sqrt(renderEnd.x * renderEnd.x
                + renderEnd.y * renderEnd.y + renderEnd.z * renderEnd.z);
        if (!(length > 1e-6f)) return;
        final float directionX = renderEnd.x / length;
        final float directionY = renderEnd.y / length;
        final float directionZ = renderEnd.z / length;
        // parameter is the signed distance of the muzzle along the new direction from the plane
        // through the player's position.
        final float parameter = directionX * originX + directionY * originY
                + directionZ * originZ + -(p.getX() * directionX
                + p.getY() * directionY + p.getZ() * directionZ);
        renderStart.x = originX - directionX * parameter;
        renderStart.y = originY - directionY * parameter;
        renderStart.z = originZ - directionZ * parameter;
    }

    private static void recordDebug(final IsoPlayer p, final float partial,
                                    final float lengthM, final boolean solved) {
        if (!C.debug) { dbgValid = false; return; }
        dbgLen = lengthM;
        dbgSrc = DIMS.source;
        dbgPitch = solved ? POSE.pitchDeg() : 0f;
        dbgYaw = solved ? POSE.yawDeg() : 0f;
        if (!VP.firstPerson()) {
            for (int i = 0; i < 8; ++i) dbgScreen[i] = -9999f;
            dbgValid = true;
            return;
        }
        final float[] s = dbgScreen;
        ADS.screenOfCms(rear, p, partial, s, 0);
        ADS.screenOfCms(muzzle, p, partial, s, 2);
        ADS.screenOfCms(anchor, p, partial, s, 6);
        if (PresenceProbe.LOCAL.hitType != 0) {
            final float ox = p.getX();
            final float oy = p.getY();
            final float oz = p.getZ();
            ADS.worldToCms(PresenceProbe.LOCAL.hitX - ox, PresenceProbe.LOCAL.hitY - oy,
                    PresenceProbe.LOCAL.hitU / VP.SQRT6 - oz, partial, tmpVec);
            ADS.screenOfCms(tmpVec, p, partial, s, 4);
        } else {
            s[4] = s[5] = -9999f;
        }
        dbgValid = true;
    }

    private static void debugLog(final boolean block) {
        final int type = PresenceProbe.LOCAL.hitType;
        // Logs only on a change of hit type or block state, so a steady contact logs once.
        if (type == lastLoggedType && block == lastLoggedBlock) return;
        lastLoggedType = type;
        lastLoggedBlock = block;
        Log.info(String.format(Locale.ROOT,
                "presence: %s need %.2f m, amount %.2f, sight %s, length %.2f m (%s)",
                PresenceProbe.TYPE_NAMES[Math.max(0, Math.min(5, type))],
                PresenceProbe.LOCAL.need, adsAmount, block ? "blocked" : "free", dbgLen, DIMS.source));
    }

    private Presence() {}
}
