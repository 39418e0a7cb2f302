package dorrodex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import se.krka.kahlua.vm.KahluaTable;

import zombie.ZomboidFileSystem;
import zombie.core.skinnedmodel.model.ModelInstance;

// Identifies the mounted optic's model and keeps two sources of calibration for it:
//   * SHIPPED - optic tables supplied through setShipped / setShippedArray;
//   * USER    - your own calibrator work, saved to a small text file.
// applyCurrent rebuilds the 28 optic fields as
//      Profile.base  <-  shipped for this optic  <-  yours (optic-wide, then per gun model)  <-  this gun's own values.
public final class OpticProfiles {
  private OpticProfiles() {}

  // The 28 calibratable body-local optic fields (one float[] row). ORDER IS FROZEN.
  static final String[] FIELDS = {
      "adjX", "adjY", "adjZ", "adjPitch", "adjYaw", "adjRoll", "relief", "fovMul", "opticHeight", "lensScale", "windowScale",
      "pipX", "pipY", "pipZ", "pipScale", "pipZoom", "pipRetX", "pipRetY", "pipDepth", "pipCorner", "pipAspect", "reticleRoll",
      "rearX", "rearY", "rearZ", "frontX", "frontY", "frontZ",
  };
  static final int N = FIELDS.length;
  private static final java.util.Map<String, Integer> INDEX = new HashMap<>();

  static {
    for (int i = 0; i < N; i++) INDEX.put(FIELDS[i], i);
  }

  static int index(String f) { Integer i = INDEX.get(f); return i == null ? -1 : i; }
  static boolean isField(String f) { return INDEX.containsKey(f); }

  // A row with every field unset (NaN).
  static float[] blank() {
    float[] row = new float[N];
    Arrays.fill(row, Float.NaN);
    return row;
  }

  private static final Map<String, float[]> SHIPPED = new HashMap<>();
  private static final Map<String, float[]> USER = new LinkedHashMap<>();
  private static final ArrayDeque<Object[]> UNDO = new ArrayDeque<>(); // {key, priorRowOrNull}
  static final int UNDO_MAX = 30;
  private static boolean loaded = false;
  private static volatile boolean dirty = false;
  private static volatile int version = 0;

  // The current session's optic-binding identity (strings): model short name, mount
  // attachment, optional gun-model qualifier. Written by identify/identifyNames.
  static volatile String curModel = "", curMount = "", curWeaponModel = "";
  static volatile String curKey = "";       // "model@mount" (curModel empty -> "")
  static volatile String curUserKey = "";   // the USER key this session writes/reads
  static volatile String curSource = "";    // human description of what applied (HUD readout)

  private static String appliedKey = "\u0000";
  private static int appliedVersion = -1;
  private static int appliedSerial = -1;
  private static final Set<String> logged = new HashSet<>();

  // Trimmed, lower-case form of a name (null -> "").
  static String norm(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }

  // Derive the binding identity from the lifted guns.
  static boolean identify(ModelInstance aiming, ModelInstance mountGun) {
    if (mountGun == null || mountGun.modelScript == null) {
      curUserKey = ""; curKey = ""; curMount = ""; curModel = "";
      return false;
    }
    curModel = ADS.shortName(mountGun.modelScript.getName());
    curMount = norm(mountGun.attachmentNameParent);
    curWeaponModel = (aiming != null && aiming.modelScript != null) ? ADS.shortName(aiming.modelScript.getName()) : "";
    curKey = curModel + "@" + curMount;
    // Prefer an existing gun-model-specific USER row; otherwise use the optic-wide key.
    curUserKey = (USER.containsKey(curKey + "@" + curWeaponModel)) ? (curKey + "@" + curWeaponModel) : curKey;
    return true;
  }

  private static float[] find(Map<String, float[]> m, boolean sourceSpecific) {
    float[] row = m.get(curKey + "@" + curWeaponModel);   // this exact gun + scope pairing
    if (row == null) row = m.get(curKey);                  // this scope on this mount
    if (row == null && sourceSpecific) row = m.get(curModel + "@*"); // shipped model wildcard (any mount)
    return row;
  }

  // Identify from lifted guns, then apply (the common entry-time call).
  static synchronized void apply(ModelInstance aiming, ModelInstance mountGun) {
    if (ADS.P.base == null) return;
    ensureLoaded();
    applyCurrent(identify(aiming, mountGun));
  }

  // Identify from names; does not load the user file (ensureLoaded).
  static void identifyNames(String model, String mount, String weaponModel) {
    curModel = norm(model); curMount = norm(mount); curWeaponModel = norm(weaponModel);
    curKey = curModel.isEmpty() ? "" : (curModel + "@" + curMount);
    curUserKey = curKey.isEmpty() ? "" : ((USER.containsKey(curKey + "@" + curWeaponModel)) ? (curKey + "@" + curWeaponModel) : curKey);
  }

  static synchronized void applyCurrent(boolean identified) {
    final ADS.Profile P = ADS.P;
    if (P.base == null) return;

    String key = identified ? (curKey + "@" + curWeaponModel) : "";
    // Cheap fingerprint skip (version = optic data changed; serial = a reset/swap
    // rebuilt the profile).
    if (key.equals(appliedKey) && version == appliedVersion && P.serial == appliedSerial) return;
    appliedKey = key; appliedVersion = version; appliedSerial = P.serial;

    float[] merged = P.base.clone();
    StringBuilder src = new StringBuilder();
    // Each authoring layer marks the PiP fields it carries; user data only ever touches
    // fields ITS layer actually saved (no Profile.base leakage).
    boolean pipLocked = P.basePipLocked;
    boolean heightSet = false; // set when any applied layer carries an optic height

    if (identified) {
      // 1) Shipped tables: the wildcard model row first,
      // then this exact mount, then the exact gun+mount pairing.
      boolean used = false;
      for (String k : new String[] {curModel + "@*", curKey, curKey + "@" + curWeaponModel}) {
        float[] row = SHIPPED.get(k);
        if (row != null) {
          pipLocked |= overlay(merged, row);
          used = true;
          if (!Float.isNaN(row[8])) heightSet = true;
        }
      }
      if (used) src.append("shipped optic");

      migrate(P);
      // 2) Your optic-wide calibration, then the gun-model-specific one.
      boolean fromOptic = false;
      for (String k : new String[] {curKey, curKey + "@" + curWeaponModel}) {
        float[] row = USER.get(k);
        if (row != null) { pipLocked |= overlay(merged, row); fromOptic = true;
          if (!Float.isNaN(row[8])) heightSet = true; }
      }
      if (fromOptic) src.append(src.length() > 0 ? " + " : "").append("your optic calibration");
    }
    // 3) THIS gun's own values.
    if (P.userWeapon != null) {
      boolean anySet = false;
      for (int i = 0; i < N; i++) {
        if (!Float.isNaN(P.userWeapon[i])) { merged[i] = P.userWeapon[i]; anySet = true;
          if (i >= 11 && i <= 20) pipLocked = true; if (i == 8) heightSet = true; }
      }
      if (anySet) {
        src.append(src.length() > 0 ? " + " : "").append("this gun's own calibration");
        // A per-gun tune can make this gun DISAGREE with others on the same optic -
        // say so once, with the fix.
        String lk = P.weaponId + "|" + curKey;
        float[] userOpt = identified ? find(USER, false) : null;
        boolean differs = false;
        if (userOpt != null) for (int i = 0; i < N; i++) {
          if (!Float.isNaN(P.userWeapon[i])
              && Math.abs(P.userWeapon[i] - (Float.isNaN(userOpt[i]) ? Float.MAX_VALUE : userOpt[i])) > 1e-5f) differs = true;
        }
        if (differs && logged.add("keep|" + lk))
          Log.info("optic profile: " + P.weaponId + " keeps its own calibration on " + label()
              + " (" + fieldsSet(P.userWeapon) + "); the other guns use the optic's. Change a value"
              + " in the calibrator to move it to the optic.");
      }
    }

    write(P, merged);
    P.pipLocked = pipLocked;
    P.opticHeightSet = heightSet;
    curSource = (src.length() == 0) ? (identified ? "measured / weapon values" : "") : src.toString();
    if (identified && logged.add("use|" + key + "|" + curSource)) {
      Log.info("optic profile: " + label() + (curWeaponModel.isEmpty() ? "" : (" (gun model " + curWeaponModel + ")")) + " -> " + curSource);
    }
  }

  // Merge a saved row over the running one; NaN = not this layer's value to touch.
  // Returns true when the row carries any PiP calibration (the lock-controller marker).
  private static boolean overlay(float[] merged, float[] row) {
    boolean pip = false;
    for (int i = 0; i < N; i++) {
      if (Float.isNaN(row[i])) continue;
      merged[i] = row[i];
      if (i >= 11 && i <= 20) pip = true;
    }
    return pip;
  }

  static String label() { return curModel.isEmpty() ? "" : (curModel + " on mount " + (curMount.isEmpty() ? "?" : curMount)); }

  private static String fieldsSet(float[] r) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < N; i++) {
      if (!Float.isNaN(r[i])) b.append(b.length() > 0 ? ", " : "").append(FIELDS[i]);
    }
    return b.toString();
  }

  // When a tuned gun turns up on a mount whose optic has no USER row (neither optic-wide
  // nor gun-model-specific), copy that gun's own tune to the optic-wide key, log and save.
  private static void migrate(ADS.Profile P) {
    if (P.userWeapon == null) return;
    if (USER.containsKey(curKey) || USER.containsKey(curKey + "@" + curWeaponModel)) return;
    boolean any = false; for (float f : P.userWeapon) if (!Float.isNaN(f)) { any = true; break; }
    if (!any) return;
    USER.put(curKey, P.userWeapon.clone());
    curUserKey = curKey; // future edits from this gun extend the optic's row
    version++;
    Log.info("optic profile: your calibration of " + P.weaponId + " with this optic was copied to "
        + label() + " (" + fieldsSet(P.userWeapon) + ") and applies to every other gun that mounts it;"
        + " " + P.weaponId + " keeps its own values until you change one of them in the calibrator");
    save();
  }

  // ---- calibrator read/write bridge -----------------------------------------------

  static float[] read(ADS.Profile P) { return readInto(P, blank()); }

  static float[] readInto(ADS.Profile P, float[] r) {
    Arrays.fill(r, Float.NaN);
    r[0] = P.adjX; r[1] = P.adjY; r[2] = P.adjZ; r[3] = P.adjPitch; r[4] = P.adjYaw; r[5] = P.adjRoll;
    r[6] = P.relief; r[7] = P.fovMul; r[8] = P.opticHeight; r[9] = P.lensScale; r[10] = P.windowScale;
    r[11] = P.pipX; r[12] = P.pipY; r[13] = P.pipZ; r[14] = P.pipScale; r[15] = P.pipZoom;
    r[16] = P.pipRetX; r[17] = P.pipRetY; r[18] = P.pipDepth; r[19] = P.pipCorner; r[20] = P.pipAspect;
    r[21] = P.reticleRoll;
    if (P.opticRear != null) { r[22] = P.opticRear[0]; r[23] = P.opticRear[1]; r[24] = P.opticRear[2]; }
    if (P.opticFront != null) { r[25] = P.opticFront[0]; r[26] = P.opticFront[1]; r[27] = P.opticFront[2]; }
    return r;
  }

  private static void write(ADS.Profile P, float[] r) {
    P.adjX = r[0]; P.adjY = r[1]; P.adjZ = r[2]; P.adjPitch = r[3]; P.adjYaw = r[4]; P.adjRoll = r[5];
    P.relief = Api.clamp(r[6], 0.02f, 1.5f); P.fovMul = Api.clamp(r[7], 0.3f, 1.2f); P.opticHeight = r[8];
    P.lensScale = r[9]; P.windowScale = r[10];
    P.pipX = Api.clamp(r[11], -1f, 1f); P.pipY = Api.clamp(r[12], -1f, 1f); P.pipZ = Api.clamp(r[13], -0.3f, 0.3f);
    P.pipScale = Api.clamp(r[14], 0.3f, 2f); P.pipZoom = Api.clamp(r[15], 0.3f, 3f);
    P.pipRetX = Api.clamp(r[16], -1f, 1f); P.pipRetY = Api.clamp(r[17], -1f, 1f);
    P.pipDepth = Api.clamp(r[18], -0.3f, 0.5f); P.pipCorner = Api.clamp(r[19], -1f, 1f);
    P.pipAspect = Api.clamp(r[20], 0.4f, 2.5f);
    P.reticleRoll = Float.isNaN(r[21]) ? 0f : Api.clamp(r[21], -180f, 180f);
    boolean optics = !Float.isNaN(r[22]) && !Float.isNaN(r[23]) && !Float.isNaN(r[24])
                  && !Float.isNaN(r[25]) && !Float.isNaN(r[26]) && !Float.isNaN(r[27]);
    P.opticRear = optics ? new float[] {r[22], r[23], r[24]} : null;
    P.opticFront = optics ? new float[] {r[25], r[26], r[27]} : null;
  }

  // The held scope's EFFECTIVE value of a field (post-merge) - the calibrator's displays.
  static float effective(String field) {
    int i = index(field);
    if (i < 0) return Float.NaN;
    synchronized (EFF) { readInto(ADS.P, EFF); return EFF[i]; }
  }
  private static final float[] EFF = new float[N];

  // ---- source hooks ---------------------------------------------------------------

  // A shipped optic table (fields plus optional rear/front triples) under the given key.
  static synchronized void setShipped(String key, KahluaTable t) {
    if (key == null || t == null) return;
    float[] row = blank();
    for (int i = 0; i < N; i++) {
      Object v = t.rawget(FIELDS[i]);
      if (v instanceof Number) row[i] = ((Number) v).floatValue();
    }
    Object rear = t.rawget("rear");
    Object front = t.rawget("front");
    if (rear instanceof KahluaTable && front instanceof KahluaTable) {
      for (int i = 0; i < 3; i++) {
        Object a = ((KahluaTable) rear).rawget(i + 1);
        Object b = ((KahluaTable) front).rawget(i + 1);
        if (a instanceof Number) row[22 + i] = ((Number) a).floatValue();
        if (b instanceof Number) row[25 + i] = ((Number) b).floatValue();
      }
    }
    SHIPPED.put(norm(key), row);
    version++;
  }

  // A shipped row given directly as an array.
  static synchronized void setShippedArray(String key, float[] row) {
    SHIPPED.put(norm(key), row.clone());
    version++;
  }

  // ---- the calibrator workspace's own edits (to the current USER row) --------------

  static synchronized float userValue(String field) {
    int i = index(field);
    float[] row = curUserKey.isEmpty() ? null : USER.get(curUserKey);
    return (i < 0 || row == null) ? Float.NaN : row[i];
  }

  static synchronized boolean userSet(String field, float v) {
    ensureLoaded();
    int i = index(field);
    if (i < 0 || curKey.isEmpty() || !Float.isFinite(v)) return false;
    String key = curUserKey.isEmpty() ? curKey : curUserKey;
    float[] row = USER.get(key);
    pushUndo(key, row);
    if (row == null) { row = blank(); USER.put(key, row); }
    row[i] = v;
    curUserKey = key;
    // The per-gun layer must not shadow a value edited here.
    ADS.Profile P = ADS.P;
    if (P.userWeapon != null) P.userWeapon[i] = Float.NaN;
    dirty = true; version++;
    return true;
  }

  static synchronized boolean userClear() {
    ensureLoaded();
    if (curKey.isEmpty()) return false;
    String key = curUserKey.isEmpty() ? curKey : curUserKey;
    float[] row = USER.get(key);
    if (row == null) return false;
    pushUndo(key, row);
    USER.remove(key);
    dirty = true; version++;
    return true;
  }

  // Revert one row to its state before the last edit/clear; empty string when nothing to undo.
  static synchronized String undo() {
    Object[] e = UNDO.pollFirst();
    if (e == null) return "";
    String key = (String) e[0];
    float[] prior = (float[]) e[1];
    if (prior == null) USER.remove(key); else USER.put(key, prior);
    dirty = true; version++;
    return key;
  }

  private static void pushUndo(String key, float[] row) {
    UNDO.addFirst(new Object[] {key, row == null ? null : row.clone()});
    while (UNDO.size() > UNDO_MAX) UNDO.pollLast();
  }

  // Fill a Lua table with your (USER) values for this optic.
  static synchronized void fillUser(KahluaTable out) {
    float[] row = curUserKey.isEmpty() ? null : USER.get(curUserKey);
    if (row == null || out == null) return;
    for (int i = 0; i < N; i++) {
      if (!Float.isNaN(row[i])) out.rawset(FIELDS[i], (double) row[i]);
    }
  }

  // ---- persistence ----------------------------------------------------------------

  static File file() {
    return fileOverride != null ? fileOverride
        : new File(ZomboidFileSystem.instance.getCacheDir() + File.separator + "Lua" + File.separator + "DORRODEX_OpticProfiles.txt");
  }

  static File fileOverride = null;

  // Clear the current binding; the next session must identify again.
  static synchronized void forget() {
    curKey = ""; curUserKey = ""; curModel = ""; curMount = ""; curWeaponModel = ""; curSource = "";
    appliedKey = "\u0000";
  }

  // Test-only: drop all in-memory state (next use re-reads the file).
  static synchronized void resetForTest() {
    loaded = false; USER.clear(); SHIPPED.clear(); UNDO.clear();
    appliedKey = "\u0000"; version++;
  }

  // Lazily load the user table on first use.
  static synchronized void ensureLoaded() {
    if (loaded) return;
    loaded = true;
    try {
      File f = file();
      if (!f.isFile()) return;
      int count = 0;
      try (java.io.BufferedReader r = java.nio.file.Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
        String line;
        while ((line = r.readLine()) != null) {
          line = line.trim();
          if (line.isEmpty() || line.startsWith("#")) continue;
          int eq = line.indexOf("=>");
          if (eq <= 0) continue;
          float[] row = blank();
          for (String pair : line.substring(eq + 2).split(";")) {
            int p = pair.indexOf('=');
            if (p <= 0) continue;
            int i = index(pair.substring(0, p).trim());
            if (i < 0) continue;
            try { row[i] = Float.parseFloat(pair.substring(p + 1).trim()); } catch (NumberFormatException ignore) { }
          }
          USER.put(norm(line.substring(0, eq)), row);
          count++;
        }
      }
      version++;
      Log.info("optic profiles: " + count + " of your optic calibrations loaded from " + f);
    } catch (Throwable t) {
      Log.error("optic profiles: reading your optic calibrations", t);
    }
  }

  static boolean dirty() { return dirty; }

  // Atomic write with a rolling last-3 backup.
  static synchronized boolean save() {
    try {
      File f = file();
      File dir = f.getParentFile();
      if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("cannot create " + dir);
      Path dst = f.toPath();
      Path tmp = new File(f.getPath() + ".tmp").toPath();
      try (java.io.BufferedWriter w = java.nio.file.Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
        w.write("# Project Viewpoint ADS - your optic calibrations (one optic model + mount per line; applies to every gun that mounts it)\r\n");
        w.write("# Format: opticmodel@mount[@gunmodel]=>field=value;...\r\n");
        for (Map.Entry<String, float[]> e : USER.entrySet()) {
          StringBuilder sb = new StringBuilder(e.getKey()).append("=>");
          float[] row = e.getValue();
          for (int i = 0; i < N; i++) {
            if (Float.isNaN(row[i])) continue;
            sb.append(FIELDS[i]).append('=').append(String.format(Locale.ROOT, "%.5f", row[i])).append(';');
          }
          w.write(sb.append("\r\n").toString());
        }
      }
      if (f.isFile()) {
        for (int i = 3; i > 1; i--) { // .bak2 -> .bak3, .bak1 -> .bak2
          File older = new File(f.getPath() + ".bak" + (i - 1));
          if (older.isFile()) java.nio.file.Files.move(older.toPath(), new File(f.getPath() + ".bak" + i).toPath(),
              java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        java.nio.file.Files.copy(dst, new File(f.getPath() + ".bak1").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
      try {
        java.nio.file.Files.move(tmp, dst, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            java.nio.file.StandardCopyOption.ATOMIC_MOVE);
      } catch (java.nio.file.AtomicMoveNotSupportedException e) {
        java.nio.file.Files.move(tmp, dst, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
      dirty = false;
      return true;
    } catch (Throwable t) {
      Log.error("optic profiles: saving your optic calibrations", t);
      return false;
    }
  }
}
