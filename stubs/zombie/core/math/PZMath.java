// Stand-in for the game's zombie.core.math.PZMath: only the matrix conversion between LWJGL 2 and
// JOML, a copy of the sixteen fields by name (mCR -> mCR) either way, with no transpose.
package zombie.core.math;

public final class PZMath {
    private PZMath() {}

    public static org.joml.Matrix4f convertMatrix(org.lwjgl.util.vector.Matrix4f s, org.joml.Matrix4f d) {
        // JOML's set takes the fields in m00, m01, m02, m03, m10, ... order.
        return d.set(s.m00, s.m01, s.m02, s.m03,
                s.m10, s.m11, s.m12, s.m13,
                s.m20, s.m21, s.m22, s.m23,
                s.m30, s.m31, s.m32, s.m33);
    }

    public static org.lwjgl.util.vector.Matrix4f convertMatrix(org.joml.Matrix4f s, org.lwjgl.util.vector.Matrix4f d) {
        d.m00 = s.m00(); d.m01 = s.m01(); d.m02 = s.m02(); d.m03 = s.m03();
        d.m10 = s.m10(); d.m11 = s.m11(); d.m12 = s.m12(); d.m13 = s.m13();
        d.m20 = s.m20(); d.m21 = s.m21(); d.m22 = s.m22(); d.m23 = s.m23();
        d.m30 = s.m30(); d.m31 = s.m31(); d.m32 = s.m32(); d.m33 = s.m33();
        return d;
    }
}
