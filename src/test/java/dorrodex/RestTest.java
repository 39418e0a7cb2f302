package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.viewpointmovement.core.CameraBridge;

import host.World;
import se.krka.kahlua.vm.KahluaTable;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare.Edge;
import zombie.iso.IsoObject;

// Job 13: the weapon rest and the bipod. The player stands 0.2 m short of the next square facing
// +x, so the rested point of the gun (62% along it) lies over that square; with the sights up the
// bore is about 1.6 m above the floor, lowered by a crouch where a lower support is wanted.
class RestTest {
    private IsoPlayer p;

    @AfterEach
    void reset() {
        Stage.reset();
    }

    // The supports are put down once the sights are up: a gun raised through a fence is pushed back.
    private IsoPlayer upAt(float crouch) {
        // At x = 10.8 the player is 0.2 m short of square 11.
        p = Stage.local(10.8f, 10.5f, false);
        Stage.crouch(p, crouch);
        // The crouch comes before raising, because the supports are put down once the sights are
        // up.
        Stage.raise();
        return p;
    }

    private static KahluaTable rest() {
        return Api.getRest(new KahluaTable());
    }

    @Test
    void sightsUpOverATableRestTheGunAndADeployedBipodCounts() {
        World.tableAhead(upAt(0f), 1, 1.5f);
        Stage.ticks(15);

        KahluaTable r = rest();
        assertEquals(true, r.rawget("surface"));
        assertEquals("surface", r.rawget("kind"));
        assertEquals(1.5, (Double) r.rawget("surfaceH"), 1e-3);
        assertEquals(true, r.rawget("sightsUp"));
        assertEquals((double) Rest.SURFACE, r.rawget("state"));
        assertEquals((double) Rest.SURFACE, r.rawget("used"));

        Api.setBipod(true);
        Stage.ticks(1);
        assertEquals((double) Rest.BIPOD, rest().rawget("state"));
        assertEquals((double) Rest.BIPOD, rest().rawget("used"));
    }

    // The raw probe agrees at once, but the rest is taken after 150 ms of steady contact and left
    // after 120 ms of steady loss; a blink either way changes nothing.
    @Test
    void restIsTakenAndLeftOnlyAfterItsDebounce() {
        upAt(0f);
        IsoObject table = IsoObject.surface("table", 1.5f);
        // These are the objects of square (11, 10, 0), the one ahead.
        java.util.List<IsoObject> on = World.cell().getGridSquare(11, 10, 0).getObjects();

        on.add(table);
        Stage.ticks(1);
        // A single tick of contact, then loss; 12 ticks later the rest must still be untaken.
        on.remove(table);
        Stage.ticks(12);
        assertEquals(false, rest().rawget("surface"), "a blink of contact");

        on.add(table);
        // Timing starts on the tick the table returns; the probe names it at once, but the surface
        // flag lags.
        long t0 = System.nanoTime();
        Stage.ticks(1);
        assertEquals("surface", rest().rawget("kind"));
        assertEquals(false, rest().rawget("surface"));
        // The loop polls up to 40 ticks and stops as soon as the rest is taken.
        for (int i = 0; i < 40 && !Rest.surface; i++) Stage.ticks(1);
        long took = System.nanoTime() - t0;
        // 250 ms of slack above ENTER_NS allows for tick granularity.
        assertTrue(took >= Rest.ENTER_NS && took < Rest.ENTER_NS + 250_000_000L, "taken after " + took / 1e6 + " ms");

        on.remove(table);
        Stage.ticks(1);
        on.add(table);
        Stage.ticks(12);
        assertEquals(true, rest().rawget("surface"), "a blink of loss");

        on.remove(table);
        t0 = System.nanoTime();
        Stage.ticks(1);
        assertEquals(true, rest().rawget("surface"));
        for (int i = 0; i < 40 && Rest.surface; i++) Stage.ticks(1);
        took = System.nanoTime() - t0;
        assertTrue(took >= Rest.LEAVE_NS && took < Rest.LEAVE_NS + 250_000_000L, "left after " + took / 1e6 + " ms");
        // With no support, surfaceH reads -1.
        assertEquals(-1.0, (Double) rest().rawget("surfaceH"));
    }

    // A window sill (0.85 m) takes a gun about 0.9 m high, a low wall or fence (1.05 m) one about
    // 1.1 m high; neither takes the other's.
    @Test
    void windowSillAndFenceEachTakeTheGunOnlyAtTheirOwnHeight() {
        Object[][] cases = {
            {Edge.OPEN_WINDOW, 0.65f, "window sill", 0.85},
            {Edge.FENCE, 0.45f, "low wall / fence", 1.05},
            {Edge.OPEN_WINDOW, 0.45f, "", -1.0},
        };
        for (Object[] c : cases) {
            World.edgeAhead(upAt((Float) c[1]), 1, (Edge) c[0]);
            Stage.ticks(15);
            String what = c[0] + " with the gun lowered " + c[1] + " m";
            assertEquals(c[2], rest().rawget("kind"), what);
            assertEquals((Double) c[3], (Double) rest().rawget("surfaceH"), 1e-3, what);
            assertEquals(!"".equals(c[2]), rest().rawget("surface"), what);
            Stage.reset();
        }
    }

    // Of the supports that fit the gun's height the highest holds it.
    @Test
    void theHighestFittingSupportHoldsTheGun() {
        // A 1.0 m table lies below the 1.05 m fence, so the fence holds; a 1.08 m table lies
        // above, so the table holds.
        for (float h : new float[] {1.0f, 1.08f}) {
            World.edgeAhead(upAt(0.45f), 1, Edge.FENCE);
            World.tableAhead(p, 1, h);
            Stage.ticks(15);
            assertEquals(h > 1.05f ? "surface" : "low wall / fence", rest().rawget("kind"), "table " + h);
            assertEquals(Math.max(h, 1.05f), (Double) rest().rawget("surfaceH"), 1e-3, "table " + h);
            Stage.reset();
        }
    }

    // Prone is a rest by itself; the bipod counts only on a rest or prone; what the sights use is
    // nothing while they are down.
    @Test
    void bipodCountsOnlyOnARestOrProneAndNothingIsUsedWithTheSightsDown() {
        Stage.local(10.8f, 10.5f, false);
        Api.setBipod(true);
        Stage.ticks(2);
        // A deployed bipod standing with no rest gives NONE.
        assertEquals((double) Rest.NONE, rest().rawget("state"));

        CameraBridge.prone = true;
        Stage.ticks(2);
        assertEquals(true, rest().rawget("prone"));
        assertEquals((double) Rest.BIPOD, rest().rawget("state"));
        // While the sights are down, used reads 0 even though the state is BIPOD.
        assertEquals(0.0, rest().rawget("used"));

        Api.setBipod(false);
        Stage.ticks(1);
        // Folding the bipod while prone falls back to PRONE.
        assertEquals((double) Rest.PRONE, rest().rawget("state"));
    }
}
