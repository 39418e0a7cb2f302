// Stand-in for Viewpoint's viewpoint.render.FarRelief: only its Lift, the height the relief lifts
// the scene by at a scene x/z (world x / world y), here a plane: base + slopeX*x + slopeZ*z metres.
package viewpoint.render;

public final class FarRelief {
    private FarRelief() {}

    public static final class Lift {
        private final float base, slopeX, slopeZ;

        public Lift(float base, float slopeX, float slopeZ) {
            this.base = base;
            this.slopeX = slopeX;
            this.slopeZ = slopeZ;
        }

        public Float scene(double x, double z) {
            return (float) (base + slopeX * x + slopeZ * z);
        }
    }
}
