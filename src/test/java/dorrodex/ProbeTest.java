package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.World;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.core.Frame;
import viewpoint.input.Look;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare.Edge;
import zombie.iso.IsoObject;
import zombie.iso.Vector3;

// Job 26: the diagnostics, Api.probe's report and the debug fields of Api.getPresence, and the
// presence probe's hits as getPresence names them. The player at (10.5, 10.5) faces +x with the
// rifle at the hip, about 1.28 m high (lower when crouched), its muzzle 0.83 m ahead, so what
// stands on the near side of the next square is 0.5 m away along the probe's rays.
class ProbeTest {
    private IsoPlayer p;

    @AfterEach
    void reset() {
        Stage.reset();
    }

    private static KahluaTable presence() {
        return Api.getPresence(new KahluaTable());
    }

    /** A world point (z in levels) on the screen as the conventions measure it, from the frame's camera. */
    private static float[] screen(float x, float y, float z) {
        Frame f = Host.FRAME;
        double cy = Math.cos(Look.yaw), sy = Math.sin(Look.yaw), cp = Math.cos(Look.pitch), sp = Math.sin(Look.pitch);
        // z comes in levels and is scaled by SQRT6 so all three axes share a unit before rotating.
        double rx = x - f.camX, ry = y - f.camY, rz = (z - f.camZ) * VP.SQRT6;
        double depth = rx * cp * cy + ry * cp * sy + rz * sp;
        // fovOut is in degrees; dividing by depth times tan(fov/2) puts a point on the edge of the
        // view cone at ±1.
        double t = depth * Math.tan(Math.toRadians((Double) Api.getState(new KahluaTable()).rawget("fovOut")) / 2);
        // The vertical is negated, so screen y grows downward.
        return new float[] {(float) ((rx * sy - ry * cy) / t), (float) (-(-rx * cy * sp - ry * sy * sp + rz * cp) / t)};
    }

    private static void assertOnScreen(float[] want, KahluaTable t, String x, String y) {
        assertEquals(want[0], (Double) t.rawget(x), 2e-3, x);
        assertEquals(want[1], (Double) t.rawget(y), 2e-3, y);
    }

    @Test
    void probeReportsTheWeaponAndSightsAndGetPresenceItsDebugView() {
        // Before any local player exists, probe returns this fixed text.
        assertEquals("no local player", Api.probe());
        p = Stage.local(10.5f, 10.5f, true, "presenceDebug", true);
        Stage.raise();
        String r = Api.probe();
        // After raising, the sights are fully up, so t reads 1.00.
        assertTrue(r.startsWith("viewpoint=true firstPerson=true weaponModel=Base.AssaultRifle parentBone=Bip01_Prop1"
                + " attachSelf=world attachments=[world,muzzle,scope] parts=[Base.x4Scope@scope] optic=Base.x4Scope"
                + String.format(" state=2 t=%.2f misalign=", 1f)), r);

        Api.setWant(false);
        Stage.ticks(10);
        KahluaTable t = presence();
        assertEquals(true, t.rawget("debug"));
        assertEquals(true, t.rawget("valid"));
        // The reported length is the stock-to-muzzle distance, within 1 cm.
        assertEquals(World.MUZZLE_Y - World.STOCK_Y, (Double) t.rawget("length"), 0.01);
        assertEquals("carbine", t.rawget("family"));
        assertEquals("clear", t.rawget("type"));
        assertOnScreen(screen(World.muzzle(p)[0].x, World.muzzle(p)[0].y, World.muzzle(p)[0].z), t, "mx", "my");
        // -9999 marks no hit point while the way ahead is clear.
        assertEquals(-9999.0, t.rawget("hx"));

        World.edgeAhead(p, 1, Edge.WALL);
        Stage.ticks(10);
        t = presence();
        assertEquals("wall", t.rawget("type"));
        PresenceProbe.Result hit = PresenceProbe.LOCAL;
        // hitU is divided by SQRT6 to turn it back into levels, since screen takes z in levels.
        assertOnScreen(screen(hit.hitX, hit.hitY, hit.hitU / VP.SQRT6), t, "hx", "hy");
        // At the wall the gun is turned away, so at least one of pitch and yaw has left zero.
        assertTrue((Double) t.rawget("pitch") != 0.0 || (Double) t.rawget("yaw") != 0.0, "pose turned");

        // With presenceDebug off, getPresence reports invalid within two ticks.
        Api.setSettings(Stage.table("presenceDebug", false));
        Stage.ticks(2);
        assertEquals(false, presence().rawget("valid"));
    }

    // What stands ahead is named by its kind, 0.5 m along the rays; an open door lets the gun
    // through, a solid piece of furniture does not.
    @Test
    void wallDoorWindowFurnitureAndVehicleAreToldApart() {
        Object[][] cases = {
            {Edge.WALL, "wall"}, {Edge.DOOR, "door"}, {Edge.WINDOW, "window"}, {Edge.OPEN_DOOR, "clear"},
            {new IsoObject("shelf").setSolid(true), "furniture"}, {null, "vehicle"},
        };
        for (Object[] c : cases) {
            p = Stage.local(10.5f, 10.5f, false);
            // A 0.3 m crouch puts the gun at about 0.98 m, under the 1.15 m vehicle hull, so every
            // case can hit.
            Stage.crouch(p, 0.3f);
            if (c[0] instanceof Edge e) World.edgeAhead(p, 1, e);
            else if (c[0] instanceof IsoObject o) World.cell().object(11, 10, 0, o);
            else World.vehicleAhead(p, 0.5f);
            Stage.ticks(3);
            KahluaTable t = presence();
            assertEquals(c[1], t.rawget("type"), String.valueOf(c[0]));
            // A clear way has no hit distance to check.
            if (!"clear".equals(c[1])) assertEquals(0.5, (Double) t.rawget("hitDist"), 0.02, String.valueOf(c[0]));
            // Every case builds its own world, so the stage is reset before the next one.
            Stage.reset();
        }
    }

    // A fence blocks a gun under 1.05 m, a table's top (solid low down) one under 0.95 m and a
    // vehicle's hull one under 1.15 m: each stops the crouched gun (about 0.88 m) and lets the
    // standing one (1.28 m) pass over.
    @Test
    void lowThingsStopOnlyALowGun() {
        Runnable[] ahead = {
            () -> World.edgeAhead(p, 1, Edge.FENCE),
            () -> World.tableAhead(p, 1, 0.8f),
            () -> World.vehicleAhead(p, 0.5f),
        };
        String[] kind = {"wall", "furniture", "vehicle"};
        for (int i = 0; i < ahead.length; i++) {
            // Standing, the gun is at 1.28 m; a 0.4 m crouch brings it to about 0.88 m.
            for (float crouch : new float[] {0f, 0.4f}) {
                p = Stage.local(10.5f, 10.5f, false);
                Stage.crouch(p, crouch);
                ahead[i].run();
                Stage.ticks(3);
                // A fence is reported under the kind "wall".
                assertEquals(crouch > 0f ? kind[i] : "clear", presence().rawget("type"), kind[i] + " crouched " + crouch);
                Stage.reset();
            }
        }
    }
}
