package dorrodex;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pose solver that blends the weapon toward its lowered pose only as far as the free space allows.
 */
final class PresencePose {

    // Maximum horizontal swing.
    static final float YAW_MAX = (float) Math.toRadians(14.0);
    // Clearance taken off the blend start, by weapon class.
    static final float BODY_CLEAR = 0.14f;
    static final float HAND_CLEAR = 0.22f;

    // Sets the pull-back and depression limits for the current weapon; scale is clamped to [0.3, 1.8].
    void configure(float reach, float coaxialT, boolean pistol, float scale, float blendStart) {
        this.pistol = pistol;
        scale = Math.max(0.3f, Math.min(1.8f, scale));
        // Room is the blend start less the class clearance, floored at 0, so a blend start inside
        // the clearance leaves no travel from this term.
        float room = Math.max(0f, blendStart - (pistol ? HAND_CLEAR : BODY_CLEAR));
        if (pistol) {
            backMax = Math.min(0.4f, room) * scale;
            pitchMax = (float) Math.toRadians(60.0) * scale;
        } else {
            // Travel and depression grow with reach.
            float dia = clamp01((reach - 0.6f) / 0.6f);
            // The floor of BODY_CLEAR + 0.04*dia keeps some pull-back even when room is zero; e.g.
            // reach 1.2 gives dia 1 and a floor of 0.18 before scale.
            backMax = Math.max(BODY_CLEAR + 0.04f * dia, Math.min(0.30f, room)) * scale;
            pitchMax = (float) Math.toRadians(40.0f + 18.0f * dia) * scale;
        }
        // Depression never exceeds 75 degrees.
        pitchMax = Math.min(pitchMax, (float) Math.toRadians(75.0));
        yawMax = YAW_MAX;
        // The floor of 0.05 keeps the coaxial shrink term from vanishing when coaxialT is zero or
        // negative.
        coaxialLength = Math.max(0.05f, coaxialT);
    }

    // Travel shares of the ramp: pull-back completes by 45% progress, depression runs from 12% to the end.
    static float backShare(float t)  { return smooth(clamp01(t / 0.45f)); }
    /**
     * Depression starts at 12% progress, so small blends pull back without tilting; at t = 0.56
     * the share input is 0.5.
     */
    static float pitchShare(float t) { return smooth(clamp01((t - 0.12f) / 0.88f)); }

    // Length whose coaxial shrink (1 - cos(pitch)) adds to the hand retraction.
    float coaxialLength;

    // Hand retraction for blend t: scaled pull-back plus the shrink caused by depression.
    float reduction(float t, float power) {
        float pitch = pitchMax * pitchShare(t);
        // Both terms grow with t, so the result does not decrease, which the binary search in
        // solve relies on.
        return backMax * power * backShare(t) + coaxialLength * (1f - (float) Math.cos(pitch));
    }

    // Binary search for the blend at which the reduction reaches the budget.
    float solve(float budget, float power) {
        // Written as a negated comparison so that a NaN budget also returns 0.
        if (!(budget > 0f)) return 0f;
        // If even the full blend stays within budget, no search is needed.
        if (reduction(1f, power) <= budget) return 1f;
        float lo = 0f, hi = 1f;
        // Fourteen halvings narrow the interval to about 1/16384 of the blend range.
        for (int i = 0; i < 14; i++) {
            float mid = 0.5f * (lo + hi);
            if (reduction(mid, power) >= budget) hi = mid; else lo = mid;
        }
        // Returns the upper bound, so the reduction at the result is at least the budget unless
        // the loop never moved hi.
        return hi;
    }

    boolean pistol;

    private final Quaternionf rotation = new Quaternionf();
    private final Quaternionf rotBlend = new Quaternionf();
    private final Quaternionf rotIdentity = new Quaternionf();
    private final Vector3f forward = new Vector3f();
    private final Vector3f right = new Vector3f();
    private final Vector3f perp = new Vector3f();
    private final Vector3f tmp = new Vector3f();
    private final Vector3f up = new Vector3f(0f, 1f, 0f);

    float pitchMax;
    float backMax;
    float yawMax;
    private float lastPitch, lastYaw, lastBack;

    // Build the rotation for a combat blend (0 = hip pose, 1 = fully eased).
    boolean prepare(float blend, Vector3f forward, Vector3f normal, float power) {
        // A NaN or near-zero blend clears the reported angles, so pitchDeg and yawDeg read 0 while
        // no pose is prepared.
        if (!(blend > 1e-4f)) {
            lastBack = lastYaw = lastPitch = 0f;
            return false;
        }

        this.forward.set(forward.x, 0f, forward.z);
        // With a vertical forward the horizontal part vanishes, so the raw vector is used instead.
        if (this.forward.lengthSquared() < 1e-6f) this.forward.set(forward);
        else this.forward.normalize();
        // Uses the caller's forward, not the flattened copy, so right follows the unflattened
        // direction.
        forward.cross(up, right);
        // A forward parallel to up has no cross product, so world X stands in as the tilt axis.
        if (right.lengthSquared() < 1e-6f) right.set(1f, 0f, 0f);
        else right.normalize();

        float pitch = pitchMax * pitchShare(blend);
        float yaw = 0f;

        if (normal.lengthSquared() > 1e-6f) {
            // Part of the contact normal perpendicular to forward decides the yaw side and amount.
            perp.set(normal).fma(-normal.dot(forward), forward);
            float len = Math.min(1f, perp.length());
            // Normals with less than 0.05 across forward give no yaw, which avoids jitter from tiny
            // lateral input.
            if (len > 0.05f) {
                up.cross(forward, tmp);
                float side = tmp.dot(perp);
                // Yaw reaches full strength at 60% blend.
                float ramp = clamp01(blend / 0.6f);
                yaw = Math.signum(side) * yawMax * len * ramp;
            }
        }

        // Pistols tilt the opposite way.
        if (pistol) pitch = -pitch;
        rotation.identity()
                .rotateAxis(yaw, 0f, 1f, 0f)
                .rotateAxis(pitch, right.x, right.y, right.z);
        lastPitch = pitch;
        lastYaw = yaw;
        // Pull-back is stored already scaled by power and divided by 1.5; correction then
        // multiplies it by combatBlend.
        lastBack = backMax * power * backShare(blend) / 1.5f;
        return true;
    }

    // Prepares a plain downward tilt by lead radians, with no yaw and no pull-back.
    void prepareLowered(Vector3f forward, float lead) {
        this.forward.set(forward.x, 0f, forward.z);
        if (this.forward.lengthSquared() < 1e-6f) this.forward.set(forward);
        else this.forward.normalize();
        forward.cross(up, right);
        if (right.lengthSquared() < 1e-6f) right.set(1f, 0f, 0f);
        else right.normalize();
        // A negative angle tilts the opposite way to a positive pitch about the same right axis.
        rotation.identity().rotateAxis(-lead, right.x, right.y, right.z);
        lastPitch = -lead;
        lastYaw = 0f;
        lastBack = 0f;
    }

    // Apply the prepared rotation about pivot, scaled by combatBlend, pulled back along forward.
    // Writes into `out` and returns it.
    Matrix4f correction(Vector3f pivot, float combatBlend, Matrix4f out) {
        // Near 1 the prepared rotation is copied directly instead of slerping.
        if (combatBlend >= 0.999f) {
            rotBlend.set(rotation);
        } else {
            rotIdentity.identity();
            rotIdentity.slerp(rotation, combatBlend, rotBlend);
        }
        float back = lastBack * combatBlend;
        // The rotation is applied about pivot, and the pull-back translation is applied last in
        // world terms, after the rotation.
        return out.identity()
                .translate(-forward.x * back, -forward.y * back, -forward.z * back)
                .translate(pivot)
                .rotate(rotBlend)
                .translate(-pivot.x, -pivot.y, -pivot.z);
    }

    float pitchDeg() { return (float) Math.toDegrees(lastPitch); }
    float yawDeg() { return (float) Math.toDegrees(lastYaw); }

    // Extra start distance that grows with the weapon length; none for a handgun.
    static float extraStart(float length, boolean handgun) {
        if (handgun) return 0f;
        // Grows linearly from 0.03 at length 0.5 to 0.07 at length 1.2 and stays there.
        return 0.03f + 0.04f * clamp01((length - 0.5f) / 0.7f);
    }

    static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    static float smooth(float t) {
        // Smoothstep: 0 at t = 0 and 1 at t = 1, with zero slope at both ends; expects t already
        // clamped.
        return t * t * (3f - 2f * t);
    }
}
