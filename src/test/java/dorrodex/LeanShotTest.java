package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.viewpointmovement.core.CameraBridge;

import host.World;
import zombie.characters.IsoPlayer;
import zombie.iso.Vector3;

// Job 17: while Advanced Movement leans the eye, the local player's shot starts from the leaned
// place: the aim origin (the getAimOriginPosX/Y hooks, whose value the loader hands back) and the
// muzzle the ballistics controller works out (the calculateMuzzlePosition hook) move by the lean,
// the muzzle also down by the drop and the crouch dip.
class LeanShotTest {
    private IsoPlayer p, other;

    @BeforeEach
    void setUp() {
        p = Stage.local(10.5f, 10.5f, false);
        other = World.other(12.5f, 10.5f, 0f, false);
        Stage.ticks(1);
    }

    @AfterEach
    void reset() {
        Stage.reset();
    }

    private static void lean(float x, float y, float drop, float dip) {
        CameraBridge.leanX = x;
        CameraBridge.leanY = y;
        CameraBridge.leanDrop = drop;
        CameraBridge.dip = dip;
    }

    /** The shot's {origin x, origin y, muzzle x, y, z, direction x, y, z} with the hooks applied. */
    private static float[] shot(IsoPlayer who) {
        Vector3[] s = World.muzzle(who);
        // The hook changes the muzzle and direction vectors in place, so they are read only after
        // it has run.
        Patches.LeanMuzzle.exit(who.getBallisticsController(), s[0], s[1]);
        return new float[] {LeanShot.originX(who, who.getAimOriginPosX()), LeanShot.originY(who, who.getAimOriginPosY()),
            s[0].x, s[0].y, s[0].z, s[1].x, s[1].y, s[1].z};
    }

    private static void assertMoved(float[] from, float[] to, float dx, float dy, float dz, String what) {
        // The direction entries stay 0, because a lean moves where the shot starts, never where it
        // points; the origin moves only across, with no z.
        float[] d = {dx, dy, dx, dy, dz, 0f, 0f, 0f};
        for (int i = 0; i < d.length; i++) assertEquals(from[i] + d[i], to[i], 1e-5f, what + " [" + i + "]");
    }

    @Test
    void leanMovesTheLocalPlayersShotOriginAndMuzzle() {
        float[] still = shot(p);
        lean(0.3f, -0.2f, 0.1f, 0.05f);
        // The muzzle drops by drop plus dip, 0.1 + 0.05 = 0.15, divided by VP.SQRT6.
        assertMoved(still, shot(p), 0.3f, -0.2f, -0.15f / VP.SQRT6, "leaning");
    }

    // Another player's shot keeps its place whatever the local lean; with no sideways lean a
    // drop or dip alone leaves the local shot where it is too.
    @Test
    void onlyASidewaysLeanOfTheLocalPlayerMovesTheShot() {
        float[] theirs = shot(other), mine = shot(p);
        lean(0.3f, -0.2f, 0.1f, 0.05f);
        assertMoved(theirs, shot(other), 0f, 0f, 0f, "other player");
        lean(0f, 0f, 0.1f, 0.05f);
        // The muzzle z is unchanged here, so the drop and dip only move the shot along with a
        // sideways lean.
        assertMoved(mine, shot(p), 0f, 0f, 0f, "drop and dip only");
    }
}
