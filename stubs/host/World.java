// The game's side shared by the host example and the tests: a small world (a cell with a floor
// area) and players standing on it with a skeleton in a hip-aim stance and a rifle on the right
// hand's prop bone, plus helpers to lay out walls, windows, tables and vehicles in front of them.
package host;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.SkinningData;
import zombie.core.skinnedmodel.model.VertexBufferObject;
import zombie.core.math.PZMath;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.Vector3;
import zombie.scripting.objects.ModelAttachment;
import zombie.scripting.objects.ModelScript;
import zombie.vehicles.BaseVehicle;

public final class World {
    private World() {}

    /** The weapon hangs on this bone. */
    public static final String PROP = "Bip01_Prop1";
    public static final String HEAD = "Bip01_Head";

    // Metres of the rifle, in weapon space (+Y toward the muzzle, +Z up, origin at the grip).
    public static final float MUZZLE_Y = 0.55f, STOCK_Y = -0.30f, SIGHT_Z = 0.06f;

    // Weapon +Y along CMS +Z (forward), weapon +Z along CMS +Y (up), weapon +X along CMS -X:
    // a half turn about (0, 1, 1).
    private static final Quaternionf WEAPON_FRAME =
            new Quaternionf(0f, (float) Math.sqrt(0.5), (float) Math.sqrt(0.5), 0f);

    // The hip-aim stance: name, parent, position in CMS metres (x the character's left, y up,
    // z forward). Bones turn only where noted (the prop bone carries the weapon's frame).
    private static final Object[][] BONES = {
        {"Bip01", null, 0f, 0.95f, 0f},
        {"Bip01_Pelvis", "Bip01", 0f, 0.95f, 0f},
        {"Bip01_Spine", "Bip01_Pelvis", 0f, 1.05f, 0f},
        {"Bip01_Neck", "Bip01_Spine", 0f, 1.48f, 0f},
        {"Bip01_Head", "Bip01_Neck", 0f, 1.58f, 0.02f},
        {"Bip01_L_Clavicle", "Bip01_Neck", 0.03f, 1.45f, 0f},
        {"Bip01_L_UpperArm", "Bip01_L_Clavicle", 0.18f, 1.42f, 0f},
        {"Bip01_L_Forearm", "Bip01_L_UpperArm", 0.086f, 1.254f, 0.205f},
        {"Bip01_L_Hand", "Bip01_L_Forearm", -0.03f, 1.27f, 0.46f},
        {"Bip01_L_Finger0", "Bip01_L_Hand", -0.03f, 1.27f, 0.53f},
        {"Bip01_Prop2", "Bip01_L_Hand", -0.03f, 1.27f, 0.46f},
        {"Bip01_R_Clavicle", "Bip01_Neck", -0.03f, 1.45f, 0f},
        {"Bip01_R_UpperArm", "Bip01_R_Clavicle", -0.18f, 1.42f, 0f},
        {"Bip01_R_Forearm", "Bip01_R_UpperArm", -0.26f, 1.16f, 0.08f},
        {"Bip01_R_Hand", "Bip01_R_Forearm", -0.08f, 1.28f, 0.28f},
        {"Bip01_R_Finger0", "Bip01_R_Hand", -0.08f, 1.28f, 0.35f},
        {PROP, "Bip01_R_Hand", -0.08f, 1.28f, 0.28f},
    };

    // ------------------------------------------------------------------ world

    /** A fresh cell with a floor of w by h tiles from (x0, y0) on level 0, made the current cell. */
    public static IsoCell build(int x0, int y0, int w, int h) {
        IsoCell cell = new IsoCell().floor(x0, y0, w, h, 0);
        IsoWorld.instance.currentCell = cell;
        return cell;
    }

    public static IsoCell cell() {
        return IsoWorld.instance.currentCell;
    }

    /** Removes the cell and every player. */
    public static void clear() {
        IsoWorld.instance.currentCell = null;
        java.util.Arrays.fill(IsoPlayer.players, null);
    }

    // ------------------------------------------------------------------ players

    /** The local player (slot 0) on foot at (x, y, 0) facing angle (radians), aiming a rifle. */
    public static IsoPlayer local(float x, float y, float angle, boolean scope) {
        return player(0, x, y, 0f, angle, scope);
    }

    /** Another player (slot 1, online id 1) holding and aiming a rifle. */
    public static IsoPlayer other(float x, float y, float angle, boolean scope) {
        return player(1, x, y, 0f, angle, scope);
    }

    /** A player in that slot: skeleton posed in the hip-aim stance, rifle in hand, aiming. */
    public static IsoPlayer player(int slot, float x, float y, float z, float angle, boolean scope) {
        IsoPlayer p = new IsoPlayer();
        p.setPosition(x, y, z);
        p.setOnlineID(slot);
        p.setAiming(true);
        AnimationPlayer ap = new AnimationPlayer(skeleton());
        ap.setRenderedAngle(angle);
        p.setAnimationPlayer(ap);
        p.setPrimaryHandItem(HandWeapon.firearm("Base.AssaultRifle", "M16 Assault Rifle", "Rifle"));
        p.primaryHandModel = rifle(p, scope);
        IsoPlayer.players[slot] = p;
        return p;
    }

    /** The skeleton in the hip-aim stance as its rest pose. */
    public static SkinningData skeleton() {
        SkinningData sd = new SkinningData();
        Matrix4f[] global = new Matrix4f[BONES.length];
        for (int i = 0; i < BONES.length; i++) {
            Object[] b = BONES[i];
            global[i] = new Matrix4f().translation(cms((Float) b[2], (Float) b[3], (Float) b[4]));
            if (PROP.equals(b[0])) global[i].rotate(WEAPON_FRAME);
            Matrix4f local = new Matrix4f(global[i]);
            if (b[1] != null) {
                int parent = sd.getBoneIndex((String) b[1]);
                global[parent].invert(new Matrix4f()).mul(global[i], local);
            }
            sd.addBone((String) b[0], (String) b[1], local);
        }
        return sd;
    }

    /** The rifle model on the prop bone: "world" at the grip, "muzzle", "scope", optionally an x4 scope. */
    public static ModelInstance rifle(IsoPlayer holder, boolean scope) {
        ModelScript script = new ModelScript("Base.AssaultRifle")
                .addAttachment(new ModelAttachment("world", 0f, 0f, 0f))
                .addAttachment(new ModelAttachment("muzzle", 0f, MUZZLE_Y, 0f))
                .addAttachment(new ModelAttachment("scope", 0f, 0.05f, 0.03f));
        ModelInstance gun = new ModelInstance(
                new Model(new ModelMesh("media/models_X/weapons/firearm/AssaultRifle.X")), script);
        gun.character = holder;
        gun.parentBoneName = PROP;
        gun.attachmentNameSelf = "world";
        // The mesh is in metres; CMS units are 1.5 m.
        gun.scale = 1f / 1.5f;
        if (scope) {
            ModelInstance x4 = new ModelInstance(
                    new Model(new ModelMesh("media/models_X/weapons/parts/x4Scope.X")),
                    new ModelScript("Base.x4Scope").addAttachment(new ModelAttachment("world", 0f, 0f, 0f)));
            gun.addSub(x4, "scope", "world");
        }
        return gun;
    }

    /** Poses the player's skeleton from its animation pose again (start of a frame). */
    public static void pose(IsoPlayer p) {
        if (p != null && p.getAnimationPlayer() != null) p.getAnimationPlayer().pose();
    }

    /** Poses every player's skeleton. */
    public static void poseAll() {
        for (IsoPlayer p : IsoPlayer.players) pose(p);
    }

    /** A bone's origin in the world (x, y in tiles, z in levels), from its current model transform. */
    public static Vector3f boneWorld(IsoPlayer p, String bone) {
        AnimationPlayer ap = p.getAnimationPlayer();
        int i = ap.getSkinningBoneIndex(bone, -1);
        if (i < 0) throw new IllegalArgumentException("no bone " + bone);
        Vector3f t = PZMath.convertMatrix(ap.getModelTransformAt(i), new Matrix4f()).transpose()
                .getTranslation(new Vector3f());
        Vector3 v = new Vector3(t.x, t.y, t.z);
        Model.vectorToWorldCoords(p.getX(), p.getY(), p.getZ(), ap.getRenderedAngle(), v);
        return new Vector3f(v.x, v.y, v.z);
    }

    public static Vector3f headWorld(IsoPlayer p) {
        return boneWorld(p, HEAD);
    }

    /** The muzzle in the world and the barrel's world direction (z in levels), as a shot sees them. */
    public static Vector3[] muzzle(IsoPlayer p) {
        Vector3 at = new Vector3(), dir = new Vector3();
        p.getBallisticsController().calculateMuzzlePosition(at, dir);
        return new Vector3[]{at, dir};
    }

    // ------------------------------------------------------------------ layout ahead

    /**
     * The square `tiles` ahead of the player's square along the main axis of its facing
     * (tiles 1 is the next square), as {x, y, z}.
     */
    public static int[] squareAhead(IsoPlayer p, int tiles) {
        int[] d = ahead(p);
        int px = (int) Math.floor(p.getX()), py = (int) Math.floor(p.getY()), pz = (int) Math.floor(p.getZ());
        return new int[]{px + d[0] * tiles, py + d[1] * tiles, pz};
    }

    /**
     * Puts an edge (wall, window, door, fence...) on the near side of the square `tiles` ahead,
     * three squares wide (that square and one to each side).
     */
    public static void edgeAhead(IsoPlayer p, int tiles, IsoGridSquare.Edge kind) {
        int[] d = ahead(p);
        int[] s = squareAhead(p, tiles);
        char side = d[0] > 0 ? 'W' : d[0] < 0 ? 'E' : d[1] > 0 ? 'N' : 'S';
        for (int k = -1; k <= 1; k++) {
            cell().edge(s[0] + k * d[1], s[1] + k * d[0], s[2], side, kind);
        }
    }

    /** A table (a surface heightM metres high) on the square `tiles` ahead. */
    public static IsoObject tableAhead(IsoPlayer p, int tiles, float heightM) {
        int[] s = squareAhead(p, tiles);
        IsoObject t = IsoObject.surface("table", heightM);
        cell().object(s[0], s[1], s[2], t);
        return t;
    }

    /** A car (4.5 by 1.8 m) with its side to the player, its near side dist metres ahead of the feet. */
    public static BaseVehicle vehicleAhead(IsoPlayer p, float dist) {
        float a = p.getAnimationPlayer().getRenderedAngle();
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        float r = dist + 0.9f;
        BaseVehicle v = new BaseVehicle(p.getX() + c * r, p.getY() + s * r, p.getZ(),
                a + (float) Math.PI / 2f, 4.5f, 1.8f);
        cell().addVehicle(v);
        return v;
    }

    // Unit step along the main axis of the facing: {dx, dy}.
    private static int[] ahead(IsoPlayer p) {
        float a = p.getAnimationPlayer().getRenderedAngle();
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return Math.abs(c) >= Math.abs(s) ? new int[]{c >= 0 ? 1 : -1, 0} : new int[]{0, s >= 0 ? 1 : -1};
    }

    // ------------------------------------------------------------------ meshes

    /**
     * What the file loader gives for the rifle's mesh (metres, weapon space): barrel rings, a
     * receiver, stock and grip, a front sight post at y 0.44..0.45 and a rear sight at y 0..0.01,
     * both standing SIGHT_Z above the bore, with texture coordinates. For Patches.MeshLoaded and
     * ModelMesh.onLoadedX. (VertexBufferObject.VertexArray.positions makes a mesh without them.)
     */
    public static ModelMesh.LoadedModel rifleMeshData() {
        FloatList v = new FloatList();
        for (float y = 0.10f; y <= MUZZLE_Y + 1e-4f; y += 0.15f) v.ring(0f, y, 0f, 0.012f);
        v.box(-0.02f, 0.02f, -0.10f, 0.12f, -0.04f, 0.03f);         // receiver
        v.box(-0.02f, 0.02f, STOCK_Y, -0.10f, -0.08f, 0.01f);       // stock
        v.box(-0.015f, 0.015f, -0.04f, 0f, -0.12f, -0.04f);         // grip
        v.box(-0.002f, 0.002f, 0.44f, 0.45f, 0f, SIGHT_Z);           // front sight post
        v.box(-0.002f, 0.002f, 0f, 0.01f, 0.03f, SIGHT_Z);           // rear sight
        return v.model();
    }

    /** The x4 scope's mesh (metres, its own space): a tube along +Y, 4 cm wide, 4 cm above its mount. */
    public static ModelMesh.LoadedModel scopeMeshData() {
        FloatList v = new FloatList();
        for (float y = -0.08f; y <= 0.08f + 1e-4f; y += 0.04f) v.ring(0f, y, 0.04f, 0.02f);
        v.box(-0.01f, 0.01f, -0.02f, 0.02f, 0f, 0.02f);               // mount
        return v.model();
    }

    // Growing x,y,z list for the meshes above.
    private static final class FloatList {
        private float[] a = new float[64];
        private int n;

        void add(float x, float y, float z) {
            if (n + 3 > a.length) a = java.util.Arrays.copyOf(a, a.length * 2);
            a[n++] = x;
            a[n++] = y;
            a[n++] = z;
        }

        // Eight points around the Y axis at (x, z).
        void ring(float x, float y, float z, float r) {
            for (int i = 0; i < 8; i++) {
                double t = i * Math.PI / 4;
                add(x + (float) (r * Math.cos(t)), y, z + (float) (r * Math.sin(t)));
            }
        }

        void box(float x0, float x1, float y0, float y1, float z0, float z1) {
            for (int i = 0; i < 8; i++) add((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
        }

        // Positions and (zero) texture coordinates, so Viewpoint's model pass can draw the mesh.
        ModelMesh.LoadedModel model() {
            VertexBufferObject.VertexArray va = new VertexBufferObject.VertexArray(new VertexBufferObject.VertexFormat(
                    VertexBufferObject.VertexType.VertexArray, VertexBufferObject.VertexType.TextureCoordArray), n / 3);
            for (int i = 0; i < n / 3; i++) {
                for (int c = 0; c < 3; c++) va.setElementFloat(i, 0, c, a[i * 3 + c]);
            }
            return new ModelMesh.LoadedModel(new ModelMesh.LoadedMesh(va));
        }
    }

    private static Vector3f cms(float xm, float ym, float zm) {
        return new Vector3f(xm / 1.5f, ym / 1.5f, zm / 1.5f);
    }
}
