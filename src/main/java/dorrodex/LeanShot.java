package dorrodex;

import zombie.characters.IsoPlayer;
import zombie.iso.Vector3;

/**
 * Shifts the local player's shot by the current lean offset: the shot origin and the
 * end point built by the ballistics controller both move by the same offset.
 */
public final class LeanShot {

    /**
     * Shared scratch for movementOffsets; originX, originY and afterMuzzle read it right after
     * lean() fills it, so it is not safe to use from several threads at once.
     */
    private static final float[] L = new float[4];
    private static volatile boolean broken = false;

    private static boolean lean(Object player) {
        // Only player slot 0, the local player, is shifted.
        if (broken || player == null || player != IsoPlayer.players[0]) return false;
        try {
            if (!VP.movementOffsets(L, true)) return false;
            // A zero x and y offset counts as no lean, and shots are left untouched.
            return L[0] != 0 || L[1] != 0;
        } catch (Throwable t) {
            broken = true;
            Log.error("lean shot", t);
            return false;
        }
    }

    /** Shot origin x, shifted by the lean offset for the local player. */
    public static float originX(Object player, float x) {
        return lean(player) ? x + L[0] : x;
    }

    public static float originY(Object player, float y) {
        return lean(player) ? y + L[1] : y;
    }

    /** After the ballistics controller builds the end point: shift it by the lean offset. */
    public static void afterMuzzle(Object ballistics, Object end) {
        IsoPlayer p = IsoPlayer.players[0];
        // The caller passes the ballistics controller, so it is matched against player 0's
        // controller rather than the player.
        if (p == null || ballistics == null || !(end instanceof Vector3) || p.getBallisticsController() != ballistics) return;
        if (!lean(p)) return;
        Vector3 e = (Vector3) end;
        e.x += L[0];
        e.y += L[1];
        // z moves by the opposite of the z offset, scaled down by the level height.
        e.z -= L[2] / VP.SQRT6;
    }

    private LeanShot() {}
}
