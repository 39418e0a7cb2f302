package dorrodex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Reflective bridge to Viewpoint: look angles, view switches, camera frame and eye state.
final class VP {
    /**
     * Square root of 6, used as the height of one level in the units compared here.
     */
    static final float SQRT6 = 2.4494896F;

    static boolean ok;
    static Field lookYaw, lookPitch;
    static Field viewEnabled;     // View.enabled
    static Field thirdPersonActive; // View.thirdPerson or ThirdPerson.active
    static Field freeCamActive;   // FreeCam.active
    static Field frameCamX, frameCamY, frameCamZ;
    // Viewpoint's own eye state, read reflectively; null when unavailable.
    static Object eyeMotion;
    static Field emOffX, emOffZ, emHeight, emLean;

    // Advanced Movement's CameraBridge lean, drop, dip and roll, reflected the same way.
    static Field amLeanX, amLeanY, amLeanDrop, amDip, amRoll;
    static boolean amTried;
    // When the bridge has an eyeMotion field, the lean is already in Viewpoint's eye
    // and only the roll is taken from the bridge.
    static boolean amWritesEye;

    // Relief.current()/scene(x,y), reflected. Null when not present.
    private static boolean reliefTried;
    private static Method reliefCurrent, liftScene;

    static Field lookCaptured;    // Look.captured: Viewpoint's mouse grab
    static Method tpFlip;         // ThirdPerson.flip()
    static Field tpFlipping;

    static void init() {
        try {
            Class<?> look = cls("viewpoint.input.Look");
            lookYaw = look.getField("yaw");
            lookPitch = look.getField("pitch");
            // Optional fields stay null when absent, and readers treat null as the default case.
            lookCaptured = optional(look, "captured");
            viewEnabled = optional(cls("viewpoint.core.View"), "enabled");
            Class<?> view = cls("viewpoint.core.View");
            thirdPersonActive = optional(view, "thirdPerson");
            if (thirdPersonActive != null) {
                try {
                    Class<?> tp = cls("viewpoint.camera.ThirdPerson");
                    tpFlip = tp.getMethod("flip");
                    tpFlipping = acc(tp.getDeclaredField("flipping"));
                } catch (Throwable e) {
                    tpFlip = null;
                    tpFlipping = null;
                    Log.warn("Viewpoint third-person switch not found (" + e
                        + "); ADS from third person stays in third person");
                }
            } else {
                // Otherwise the switch is looked up on the input module.
                try {
                    thirdPersonActive = optional(cls("viewpoint.input.ThirdPerson"), "active");
                } catch (Throwable e) {
                    thirdPersonActive = null;
                }
            }
            try {
                freeCamActive = optional(cls("viewpoint.input.FreeCam"), "active");
            } catch (Throwable e) {
                freeCamActive = null;
            }
            Class<?> frame = cls("viewpoint.core.Frame");
            frameCamX = frame.getField("camX");
            frameCamY = frame.getField("camY");
            frameCamZ = frame.getField("camZ");
            // ok is set before the eye lookup, so a missing eye state only loses that and keeps
            // the bridge.
            ok = true;
            try {
                Field eye;
                try {
                    eye = cls("viewpoint.input.Eye").getDeclaredField("eyeMotion");
                } catch (Throwable e) {
                    eye = cls("viewpoint.input.Controls").getDeclaredField("eyeMotion");
                }
                eye.setAccessible(true);
                Object em = eye.get(null);
                // The eye field holds an object read once here; its fields are read from that
                // object later.
                Class<?> emCls = em.getClass();
                emOffX = acc(emCls.getDeclaredField("offsetX"));
                emOffZ = acc(emCls.getDeclaredField("offsetZ"));
                emHeight = acc(emCls.getDeclaredField("height"));
                emLean = acc(emCls.getDeclaredField("lean"));
                eyeMotion = em;
            } catch (Throwable e) {
                eyeMotion = null;
                Log.warn("Viewpoint eye state not readable (" + e + ")"
                    + "; using the head-bone eye");
            }
            Log.info("Viewpoint camera bridge ready" + (eyeMotion != null ? " (eye from Viewpoint)" : ""));
        } catch (Throwable t) {
            ok = false;
            Log.warn("Viewpoint not found or incompatible (" + t + ")"
                + "; ADS stays disabled");
        }
    }

    static Class<?> cls(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name, false, VP.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Falls back to the thread context loader when this class's loader cannot see
            // Viewpoint.
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        }
    }

    private static Field acc(Field f) {
        f.setAccessible(true);
        return f;
    }

    // The current Viewpoint terrain relief, resolved lazily; null when absent or
    // after a failure.
    static Object relief() {
        if (!reliefTried) {
            reliefTried = true;
            try {
                reliefCurrent = cls("viewpoint.far.Relief").getMethod("current");
                liftScene = cls("viewpoint.render.FarRelief$Lift").getMethod("scene", double.class, double.class);
                Log.info("Viewpoint terrain relief found: sights are kept on the eye on slopes");
            } catch (Throwable e) {
                reliefCurrent = null;
                Log.info("Viewpoint terrain relief not present (" + e + ")");
            }
        }
        if (reliefCurrent == null) return null;
        try {
            return reliefCurrent.invoke(null);
        } catch (Throwable e) {
            // Clearing reliefCurrent makes every later call return null without retrying the
            // lookup.
            reliefCurrent = null; // stop trying after a failure
            Log.error("relief", e);
            return null;
        }
    }

    // Viewpoint's relief lift at a scene x/z. NaN on failure, which also turns the
    // relief off.
    static float reliefScene(Object relief, double sceneX, double sceneZ) {
        try {
            return ((Float) liftScene.invoke(relief, sceneX, sceneZ)).floatValue();
        } catch (Throwable e) {
            reliefCurrent = null;
            Log.error("relief lift", e);
            return Float.NaN;
        }
    }

    // Advanced Movement's offsets into out[0..3] (leanX, leanY, drop + dip, roll);
    // the lean is skipped when it is already in Viewpoint's eye. Returns false when
    // the mod is absent or unreadable.
    static boolean movementOffsets(float[] out) {
        if (!amTried) movementOffsets(out, false); // look the bridge up before amWritesEye is read
        return movementOffsets(out, !amWritesEye);
    }

    // Same, with the lean parts read only when peek is set; the roll is always read.
    static boolean movementOffsets(float[] out, boolean peek) {
        // Zeroed first so every failure path leaves neutral offsets.
        out[0] = out[1] = out[2] = out[3] = 0;
        if (!amTried) {
            amTried = true;
            try {
                Class<?> bridge = cls("com.viewpointmovement.core.CameraBridge");
                amLeanX = acc(bridge.getDeclaredField("leanX"));
                amLeanY = acc(bridge.getDeclaredField("leanY"));
                amLeanDrop = acc(bridge.getDeclaredField("leanDrop"));
                amDip = acc(bridge.getDeclaredField("dip"));
                amRoll = acc(bridge.getDeclaredField("roll"));
                try {
                    bridge.getDeclaredField("eyeMotion");
                    amWritesEye = true;
                } catch (NoSuchFieldException e) {
                    amWritesEye = false;
                }
                Log.info("Viewpoint Advanced Movement found: ADS follows its lean"
                    + (amWritesEye ? " (lean already in Viewpoint's eye; roll taken from it)" : " (lean added to the eye here)"));
            } catch (ClassNotFoundException e) {
                // Absence is silent; an unreadable class is warned about.
                amLeanX = null;
            } catch (Throwable t) {
                amLeanX = null;
                Log.warn("Viewpoint Advanced Movement found but its lean is not"
                    + " readable (" + t + ")");
            }
        }
        if (amLeanX == null) return false;
        try {
            if (peek) {
                out[0] = amLeanX.getFloat(null);
                out[1] = amLeanY.getFloat(null);
                out[2] = amLeanDrop.getFloat(null) + amDip.getFloat(null);
            }
            out[3] = amRoll.getFloat(null);
            return true;
        } catch (Throwable t) {
            // Any read failure disables the mod's offsets for the rest of the run.
            amLeanX = null;
            Log.error("movement offsets", t);
            return false;
        }
    }

    // Fetches Viewpoint's eye state into out[0..3] (offsetX, offsetZ, height, lean).
    // Returns false when unavailable: the caller falls back to the head-bone eye.
    static boolean eyeState(float[] out) {
        if (eyeMotion == null) return false;
        try {
            out[0] = emOffX.getFloat(eyeMotion);
            out[1] = emOffZ.getFloat(eyeMotion);
            out[2] = emHeight.getFloat(eyeMotion);
            out[3] = emLean.getFloat(eyeMotion);
            // An eye height of 0.2 or less, or non-finite x or height, counts as unavailable.
            return Float.isFinite(out[0]) && Float.isFinite(out[2]) && out[2] > 0.2F;
        } catch (Throwable t) {
            eyeMotion = null;
            Log.error("eye state", t);
            return false;
        }
    }

    private static Field optional(Class<?> c, String name) {
        try {
            return c.getField(name);
        } catch (Throwable t) {
            return null;
        }
    }

    static boolean mouseCaptured() {
        try {
            // With no captured field, the mouse is taken as captured; a read error also counts as
            // captured.
            return lookCaptured == null || lookCaptured.getBoolean(null);
        } catch (Throwable t) {
            return true;
        }
    }

    static float yaw() {
        try {
            return lookYaw.getFloat(null);
        } catch (Throwable t) {
            return 0;
        }
    }

    static float pitch() {
        try {
            return lookPitch.getFloat(null);
        } catch (Throwable t) {
            return 0;
        }
    }

    static void setYaw(float v) {
        try {
            lookYaw.setFloat(null, v);
        } catch (Throwable t) {
            Log.error("setYaw", t);
        }
    }

    static void setPitch(float v) {
        try {
            lookPitch.setFloat(null, v);
        } catch (Throwable t) {
            Log.error("setPitch", t);
        }
    }

    // First person: Viewpoint's view is enabled and not in third person.
    static boolean firstPerson() {
        if (!ok) return false;
        try {
            if (viewEnabled != null && !viewEnabled.getBoolean(null)) return false;
            if (thirdPersonActive != null && thirdPersonActive.getBoolean(null)) return false;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // Is Viewpoint's view enabled at all?
    static boolean viewOn() {
        if (!ok) return false;
        try {
            return viewEnabled == null || viewEnabled.getBoolean(null);
        } catch (Throwable t) {
            return false;
        }
    }

    static boolean freeCam() {
        try {
            return freeCamActive != null && freeCamActive.getBoolean(null);
        } catch (Throwable t) {
            return false;
        }
    }

    // Pending flip: -1 none, 0 = first person, 1 = third person.
    private static volatile int flipTo = -1;
    private static volatile long flipNs;
    static final long FLIP_WAIT_NS = 500_000_000L;

    static boolean thirdPerson() {
        try {
            if (thirdPersonActive == null) return false;
            boolean active = thirdPersonActive.getBoolean(null);
            int want = flipTo;
            if (want < 0) return active;
            // A pending flip ends once the flag shows the target or 500 ms pass, whichever comes
            // first.
            if (active == (want == 1) || System.nanoTime() - flipNs > FLIP_WAIT_NS) {
                flipTo = -1;  // arrived, or the flip never landed
                return active;
            }
        } catch (Throwable t) {
            return false;
        }
        // While in transit the requested side is reported, so callers do not flip again.
        return flipTo == 1;  // in transit: the camera has not caught up yet
    }

    static boolean setThirdPerson(boolean on) {
        if (thirdPersonActive == null) return false;
        try {
            if (tpFlip != null) {
                if (thirdPerson() == on) return true;               // already there
                // A flip already under way is treated as heading to the wanted side.
                if (tpFlipping != null && tpFlipping.getBoolean(null)) return true; // going there
                flipTo = on ? 1 : 0;
                flipNs = System.nanoTime();
                tpFlip.invoke(null);
                return true;
            }
            // Without the flip method the flag is written directly.
            thirdPersonActive.setBoolean(null, on);
            return true;
        } catch (Throwable t) {
            Log.error("setThirdPerson", t);
            return false;
        }
    }

    // Viewpoint's gunplay setting (viewpoint.gunplay.Gunplay.ON), resolved on first use.
    private static Object gunplayToggle;
    private static Method gunplayGet;
    private static boolean gunplayTried;

    static boolean gunplayOn() {
        if (!gunplayTried) {
            gunplayTried = true;
            try {
                Object toggle = acc(cls("viewpoint.gunplay.Gunplay").getDeclaredField("ON")).get(null);
                Method get = toggle.getClass().getMethod("get");
                get.setAccessible(true);
                gunplayGet = get;
                gunplayToggle = toggle;
            } catch (ClassNotFoundException e) {
                gunplayToggle = null; // setting not present
            } catch (Throwable t) {
                gunplayToggle = null; // present but unreadable: treated as off
                Log.warn("Viewpoint gunplay setting not readable (" + t + ")");
            }
        }
        // A failed lookup or call leaves gunplay treated as off from then on.
        if (gunplayToggle == null) return false;
        try {
            return Boolean.TRUE.equals(gunplayGet.invoke(gunplayToggle));
        } catch (Throwable t) {
            gunplayToggle = null;
            return false;
        }
    }

    // The camera position held by a Viewpoint Frame; NaN when it cannot be read.
    static float camX(Object frame) {
        try {
            return frameCamX.getFloat(frame);
        } catch (Throwable t) {
            return Float.NaN;
        }
    }

    static float camY(Object frame) {
        try {
            return frameCamY.getFloat(frame);
        } catch (Throwable t) {
            return Float.NaN;
        }
    }

    static float camZ(Object frame) {
        try {
            return frameCamZ.getFloat(frame);
        } catch (Throwable t) {
            return Float.NaN;
        }
    }

    private VP() {}
}
