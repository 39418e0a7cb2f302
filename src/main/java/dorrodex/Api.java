/*
 * Bridges Lua scripts to the Java aiming code: each public static method is registered as a Lua
 * global and either copies loosely typed Lua arguments into static state on ADS, AimClick, Pip,
 * Presence, Rest and OpticProfiles, or reads that state back out. Setters convert every Object
 * argument through bool, num and the table readers f, b and str, so a wrong type or nil quietly
 * becomes the stated default, and most numbers are then clamped to a range. Getters write into a
 * caller-supplied KahluaTable and return that same table, so Lua can reuse one table across
 * frames. setProfile is the heaviest path: it rebuilds ADS.P from a Lua table, including per-mesh
 * glass and iron variant arrays, then bumps the serial and sets valid only after every field is
 * written.
 */
package dorrodex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.zed_0xff.zombie_buddy.Exposer;

import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.KahluaTable;

import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.textures.Texture;
import zombie.scripting.objects.ModelAttachment;

// Entry points the Lua side calls, one static method per Lua global.
@Exposer.LuaClass(name = "PVADSJ")
public final class Api {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private Api() {}

    @LuaMethod(name="DORRODEX_version", global=true)  public static String version() { return Main.VERSION; }
    @LuaMethod(name="DORRODEX_available", global=true) public static Boolean available() { return VP.ok; }
    @LuaMethod(name="DORRODEX_viewOn", global=true)    public static Boolean viewOn() { return VP.viewOn(); }
    @LuaMethod(name="DORRODEX_firstPerson", global=true) public static Boolean firstPerson() { return VP.firstPerson(); }

    /**
     * Only a real Boolean counts; a Lua number such as 1, or nil, becomes false.
     */
    @LuaMethod(name="DORRODEX_setWant", global=true) public static void setWant(Object v) { ADS.setWant(bool(v, false)); }
    @LuaMethod(name="DORRODEX_setSuspended", global=true) public static void setSuspended(Object v) { ADS.suspended = bool(v, false); }
    @LuaMethod(name="DORRODEX_setClickAim", global=true) public static void setClickAim(Object v) {
        AimClick.enabled = bool(v, false);
        // Switching click-aim off also drops any held lock, so a lock cannot stay set while the
        // feature is disabled.
        if (!AimClick.enabled) AimClick.clear();
    }
    @LuaMethod(name="DORRODEX_setAimAllowed", global=true) public static void setAimAllowed(Object allow, Object why) {
        // A null reason is stored as an empty string, so readers of blockedWhy never see null.
        AimClick.blockedWhy = why == null ? "" : why.toString();
        AimClick.allowed = bool(allow, false);
    }
    @LuaMethod(name="DORRODEX_optionsReady", global=true) public static Boolean optionsReady() { return Options.init(); }
    @LuaMethod(name="DORRODEX_getOptions", global=true) public static KahluaTable getOptions(KahluaTable out) { Options.fill(out); return out; }
    @LuaMethod(name="DORRODEX_optionsSignature", global=true) public static Double optionsSignature() { return Options.signature(); }
    @LuaMethod(name="DORRODEX_aimLocked", global=true) public static Boolean aimLocked() { return AimClick.locked; }
    @LuaMethod(name="DORRODEX_clearAimLock", global=true) public static void clearAimLock() { AimClick.clear(); }
    @LuaMethod(name="DORRODEX_canAds", global=true) public static Boolean canAds() { return ADS.canAds(); }
    @LuaMethod(name="DORRODEX_setDeveloper", global=true) public static void setDeveloper(Object v) { Log.dev = bool(v, false); }
    @LuaMethod(name="DORRODEX_setSwayFactor", global=true) public static void setSwayFactor(Object v) {
        // A missing or non-numeric value gives 1.0, then the result is held to 0..4; for example 6
        // becomes 4.0 and -1 becomes 0.0.
        ADS.swayFactor = (float) Math.max(0.0, Math.min(4.0, num(v, 1.0)));
    }

    @LuaMethod(name="DORRODEX_setOpticShape", global=true)
    public static void setOpticShape(Object name, Object h, Object win, Object pos) {
        // A nil name is ignored, and nothing is stored.
        if (name == null) return;
        // The entry is keyed by ADS.shortName of the name and holds height, window and position in
        // that order, with defaults of 0.03, 0.12 and 0.0.
        ADS.opticShapes.put(ADS.shortName(name.toString()),
            new float[]{ (float) num(h,0.03), (float) num(win,0.12), (float) num(pos,0.0) });
    }

    @LuaMethod(name="DORRODEX_setScopeMag", global=true)
    public static void setScopeMag(Object mag, Object instant) {
        // Magnification is held to 0..25 with a default of 0, and a non-Boolean instant flag means
        // false.
        ADS.setMagLevel((float) Math.max(0.0, Math.min(25.0, num(mag, 0.0))), bool(instant, false));
    }
    @LuaMethod(name="DORRODEX_setZero", global=true)
    public static void setZero(Object z) { ADS.zeroLive = (float) Math.max(0.0, Math.min(1000.0, num(z, 0.0))); }

    // Invalidates the profile and drops cached sight and optic state.
    @LuaMethod(name="DORRODEX_clearProfile", global=true)
    public static void clearProfile() { ADS.P.valid = false; Sight.clear(); OpticProfiles.forget(); }

    // Copies the weapon/optic profile table built in Lua into ADS.P; missing fields take the defaults below.
    @LuaMethod(name="DORRODEX_setProfile", global=true)
    public static void setProfile(KahluaTable T) {
        // A nil table marks the profile invalid and forgets optic state, but unlike clearProfile
        // it leaves Sight untouched.
        if (T == null) { ADS.P.valid = false; OpticProfiles.forget(); return; }
        ADS.Profile P = ADS.P;
        String wid = str(T, "weaponId", "");
        String oid = str(T, "opticId", "");
        // The ids are compared before they are overwritten on the next line, so optic state is
        // forgotten only when the weapon or optic actually changes; resending the same profile
        // keeps it.
        if (!wid.equals(P.weaponId) || !oid.equals(P.opticIdStr)) OpticProfiles.forget();
        P.opticIdStr = oid; P.weaponId = wid;
        String mode = str(T, "mode", "iron");
        // "scope" maps to 2 and "reflex" maps to 1; any other string, including a misspelling,
        // falls back to 0, the iron-sight mode.
        P.mode = "scope".equals(mode) ? 2 : ("reflex".equals(mode) ? 1 : 0);
        P.sx=f(T,"sx",0f); P.sy=f(T,"sy",0f); P.sz=f(T,"sz",0.03f);
        P.dx=f(T,"dx",0f); P.dy=f(T,"dy",1f); P.dz=f(T,"dz",0f);
        P.opticHeight=f(T,"opticHeight",0.03f); P.opticWindow=f(T,"opticWindow",0.012f);
        P.opticLength=f(T,"opticLength",0.12f);
        P.adjX=f(T,"adjX",0f); P.adjY=f(T,"adjY",0f); P.adjZ=f(T,"adjZ",0f);
        P.adjPitch=f(T,"adjPitch",0f); P.adjYaw=f(T,"adjYaw",0f); P.adjRoll=f(T,"adjRoll",0f);
        // Every field is re-read on each call, so a key that is absent from the table resets to
        // its default instead of keeping the earlier profile's value.
        P.relief=f(T,"relief",0.12f); P.minRelief=clamp(f(T,"minRelief",0f),0f,0.40f);
        P.ironAuto=b(T,"ironAuto",true);
        // adsTime has only a floor: 0 or a negative value becomes 0.05, and there is no upper
        // bound.
        P.adsTime=Math.max(0.05f,f(T,"adsTime",0.25f));
        P.fovMul=clamp(f(T,"fovMul",0.90f),0.30f,1.20f);
        // The profile magnification has a floor of 1, while setScopeMag accepts values down to 0.
        P.mag=clamp(f(T,"mag",1f),1f,25f);
        P.swayMul=f(T,"swayMul",1f);
        P.recoilMul=f(T,"recoilMul",1f);
        P.kickMul=f(T,"kickMul",1f);
        P.climb=f(T,"climb",1f); P.side=f(T,"side",0.5f); P.recover=f(T,"recover",0.4f);
        P.gunKick=f(T,"gunKick",3f); P.gunBack=f(T,"gunBack",0.02f); P.hipCone=f(T,"hipCone",2.5f);
        P.bead=b(T,"bead",false);
        float gx0 = f(T,"glassX0", Float.NaN);
        // NaN is the sentinel for a missing glassX0, and only then is the rectangle left null. The
        // array layout is x0, x1, z0, z1, y and a round flag stored as 1 or 0.
        P.glass = Float.isNaN(gx0) ? null : new float[]{ gx0, f(T,"glassX1",0f), f(T,"glassZ0",0f), f(T,"glassZ1",0f), f(T,"glassY",0f), b(T,"glassRound",false)?1f:0f };
        // The variant arrays are cleared first, so a profile without glassVariants never inherits
        // the previous weapon's arrays.
        P.glassMesh = null; P.glassVar = null; P.glassVarPip = null; P.glassVarPoly = null;
        // floats returns null for an absent or malformed table, so glassPoly is null unless a
        // valid polygon was supplied.
        P.glassPoly = floats(T.rawget("glassPoly"));
        P.pipLocked = b(T,"pipLocked",false);

        // The variants form a 1-based Lua array. The four lists are appended together, so index i
        // in glassMesh lines up with the same index in glassVar, glassVarPip and glassVarPoly.
        if (T.rawget("glassVariants") instanceof KahluaTable gvArr) {
            List<String> keys = new ArrayList<>(); List<float[]> vals = new ArrayList<>();
            List<float[]> pvals = new ArrayList<>();
            List<float[]> polys = new ArrayList<>();
            for (int i = 1; i <= gvArr.len(); i++) {
                Object gvo = gvArr.rawget(i); if (!(gvo instanceof KahluaTable gv)) continue;
                Object mesh = gv.rawget("mesh"), glass = gv.rawget("glass");
                // An entry is skipped unless mesh is a string and glass has at least five
                // elements; non-table entries are also skipped at the line above.
                if (mesh instanceof String && glass instanceof KahluaTable g && g.len() >= 5) {
                    // The first five glass values are copied, and any non-numeric value becomes 0.
                    float[] g6=new float[6]; for (int k=0;k<5;k++){Object o=g.rawget(k+1);g6[k]=o instanceof Number?((Number)o).floatValue():0f;}
                    // The round flag is set only when the sixth element is exactly true.
                    g6[5]=Boolean.TRUE.equals(g.rawget(6))?1f:0f;
                    // Each pip override defaults to NaN, which marks it as not set. The order is
                    // scale, x, y, corner, aspect.
                    float[] pv = new float[5];
                    pv[0]=f(gv,"pipScale",Float.NaN); pv[1]=f(gv,"pipX",Float.NaN); pv[2]=f(gv,"pipY",Float.NaN);
                    pv[3]=f(gv,"pipCorner",Float.NaN); pv[4]=f(gv,"pipAspect",Float.NaN);
                    pvals.add(pv);
                    keys.add(meshKey((String) mesh)); vals.add(g6);
                    // The polygon may be null for an individual variant while its other arrays are
                    // filled.
                    polys.add(floats(gv.rawget("poly")));
                }
            }
            // The arrays are published only if at least one entry passed validation; otherwise
            // they stay null from the earlier reset.
            if (!keys.isEmpty()) { P.glassMesh=keys.toArray(new String[0]); P.glassVar=vals.toArray(new float[0][]); P.glassVarPip=pvals.toArray(new float[0][]); P.glassVarPoly=polys.toArray(new float[0][]); }
        }
        P.ironMesh = null; P.ironVar = null;
        P.ironLocked = b(T,"ironLocked",false);
        if (T.rawget("ironVariants") instanceof KahluaTable ivArr) {
            List<String> keys = new ArrayList<>(); List<float[]> vals = new ArrayList<>();
            for (int i = 1; i <= ivArr.len(); i++) {
                Object o = ivArr.rawget(i); if (!(o instanceof KahluaTable iv)) continue;
                Object mesh = iv.rawget("mesh");
                // Each iron variant holds adjX, adjY, adjZ, adjPitch, adjYaw and minRelief. There
                // is no roll value, and minRelief here is not clamped, unlike the top-level one.
                if (mesh instanceof String) { keys.add(meshKey((String) mesh)); vals.add(new float[]{f(iv,"adjX",0f),f(iv,"adjY",0f),f(iv,"adjZ",0f),f(iv,"adjPitch",0f),f(iv,"adjYaw",0f),f(iv,"minRelief",0f)}); }
            }
            if (!keys.isEmpty()) { P.ironMesh=keys.toArray(new String[0]); P.ironVar=vals.toArray(new float[0][]); }
        }
        P.lensScale=f(T,"lensScale",1f); P.windowScale=f(T,"windowScale",1f);
        // Held to the same 0..1000 range as setZero.
        P.zero=clamp(f(T,"zero",0f),0f,1000f);
        P.family=str(T,"family","carbine");
        // Weapon dimension inputs; 0 where Lua supplies none.
        P.genLength=clamp(f(T,"genLength",0f),0f,5.0f);
        // Like genLength, this is held to 0..5.
        P.genMuzzleY=clamp(f(T,"genMuzzleY",0f),0f,5.0f);
        // Lua's key is weaponLength; the value is stored as lengthOverrideM and held to 0..2.5.
        P.lengthOverrideM=clamp(f(T,"weaponLength",0f),0f,2.5f);
        // This is the only dimension here that may be negative, with a range of -0.5..0.8.
        P.muzzleOffsetM=clamp(f(T,"muzzleOffset",0f),-0.5f,0.8f);
        P.collisionRadiusM=clamp(f(T,"collisionRadius",0f),0f,0.20f);
        P.poseScale=clamp(f(T,"compressedPoseScale",1f),0.30f,1.80f);
        P.pipX=clamp(f(T,"pipX",0f),-1f,1f); P.pipY=clamp(f(T,"pipY",0f),-1f,1f);
        P.pipScale=clamp(f(T,"pipScale",1f),0.3f,2f); P.pipZoom=clamp(f(T,"pipZoom",1f),0.3f,3f);
        P.pipRetX=clamp(f(T,"pipRetX",0f),-1f,1f); P.pipRetY=clamp(f(T,"pipRetY",0f),-1f,1f);
        P.pipDepth=clamp(f(T,"pipDepth",0f),-0.3f,0.5f);
        P.pipZ=clamp(f(T,"pipZ",0f),-0.3f,0.3f);
        // The default of -1 is also the lower bound of the range.
        P.pipCorner=clamp(f(T,"pipCorner",-1f),-1f,1f);
        P.pipAspect=clamp(f(T,"pipAspect",1f),0.4f,2.5f);
        P.reticleRoll=clamp(f(T,"reticleRoll",0f),-180f,180f);

        // User optic overrides for this weapon; kept only when Lua supplied at least one numeric field.
        P.opticRear = null; P.opticFront = null; P.userWeapon = null;
        // Any field name that Lua omits keeps the value from OpticProfiles.blank(). Only Number
        // values are copied; strings and booleans are ignored.
        Object uw = T.rawget("userWeapon");
        if (uw instanceof KahluaTable u) {
            float[] usr = OpticProfiles.blank(); boolean anyU = false;
            for (int i = 0; i < OpticProfiles.N; i++) {
                Object o = u.rawget(OpticProfiles.FIELDS[i]);
                if (o instanceof Number) { usr[i] = ((Number) o).floatValue(); anyU = true; }
            }
            if (anyU) P.userWeapon = usr;
        }
        // pipLocked is snapshotted before OpticProfiles.read receives the whole profile, so read
        // sees every field assigned above.
        P.basePipLocked = P.pipLocked;
        P.base = OpticProfiles.read(P);
        // The serial rises by one for every accepted profile, even one identical to the last.
        P.serial++;
        Presence.DIMS.invalidate();
        // Magnification is reset to 0 instantly and the live zero is reset to 0, so earlier scope
        // adjustments do not carry over to the new profile.
        ADS.setMagLevel(0.0f, true); ADS.zeroLive = 0;
        // valid is set only after all fields and derived state are in place.
        P.valid = true;
        Log.dev("profile " + P.weaponId + " mode=" + mode + " relief=" + P.relief + " mag=" + P.mag);
    }

    // Registers a shipped optic model profile under the given name.
    @LuaMethod(name="DORRODEX_setOpticModelProfile", global=true)
    public static void setOpticModelProfile(Object name, KahluaTable prof) {
        // A nil name is ignored; the profile table is passed through as given, even when it is
        // nil.
        if (name == null) return;
        OpticProfiles.setShipped(name.toString(), prof);
    }

    @LuaMethod(name="DORRODEX_opticKey", global=true)
    public static String opticKey() { return OpticProfiles.curKey; }
    @LuaMethod(name="DORRODEX_opticLabel", global=true)
    public static String opticLabel() { return OpticProfiles.label(); }
    @LuaMethod(name="DORRODEX_opticSource", global=true)
    public static String opticSource() { return OpticProfiles.curSource; }

    @LuaMethod(name="DORRODEX_isOpticField", global=true)
    public static Boolean isOpticField(Object f) { return f != null && OpticProfiles.isField(f.toString()); }
    @LuaMethod(name="DORRODEX_effective", global=true)
    public static Double effective(Object f) {
        // Both a nil field name and a NaN result come back as null, which Lua sees as nil.
        float v = f == null ? Float.NaN : OpticProfiles.effective(f.toString());
        return Float.isNaN(v) ? null : (double) v;
    }
    @LuaMethod(name="DORRODEX_userOpticSet", global=true)
    public static Boolean userOpticSet(Object f, Object v) {
        // This returns false without calling userSet when the field is nil or the value is not a
        // number.
        return f != null && v instanceof Number && OpticProfiles.userSet(f.toString(), ((Number) v).floatValue());
    }
    @LuaMethod(name="DORRODEX_userOpticClear", global=true)
    public static Boolean userOpticClear() { return OpticProfiles.userClear(); }
    @LuaMethod(name="DORRODEX_userOpticUndo", global=true)
    public static String userOpticUndo() { return OpticProfiles.undo(); }
    @LuaMethod(name="DORRODEX_userOpticSave", global=true)
    public static Boolean userOpticSave() { return OpticProfiles.save(); }
    @LuaMethod(name="DORRODEX_userOpticDirty", global=true)
    public static Boolean userOpticDirty() { return OpticProfiles.dirty(); }

    // Fills the given table with the user's optic fields.
    @LuaMethod(name="DORRODEX_userOpticFields", global=true)
    public static KahluaTable userOpticFields(KahluaTable out) { OpticProfiles.fillUser(out); return out; }

    @LuaMethod(name="DORRODEX_opticProfileFile", global=true)
    public static String opticProfileFile() {
        // Any Throwable, including one from file(), is reported to Lua as the string "?".
        try { return OpticProfiles.file().getPath(); } catch (Throwable t) { return "?"; }
    }

    @LuaMethod(name="DORRODEX_setSettings", global=true)
    public static void setSettings(KahluaTable st) {
        // A nil table leaves every setting as it was. A partial table, though, resets each missing
        // key to its default.
        if (st == null) return;
        ADS.Settings S = ADS.S;
        S.enabled=b(st,"enabled",true);
        S.hideCrosshair=b(st,"hideCrosshair",true);
        S.adsSharp=b(st,"adsSharp",true); S.thirdAds=b(st,"thirdAds",true); S.closeClip=b(st,"closeClip",true);
        S.sway=b(st,"sway",true); S.cameraRecoil=b(st,"cameraRecoil",true);
        S.eyeBox=b(st,"eyeBox",true); S.inertia=b(st,"inertia",true);
        S.steady=b(st,"steady",true); S.rest=b(st,"rest",true);
        S.steadyZoom=clamp(f(st,"steadyZoom",1.2f),1f,1.6f);
        S.speedMul=clamp(f(st,"speedMul",1f),0.25f,4f);
        S.adsSens=clamp(f(st,"adsSens",0.85f),0.1f,2f);
        S.scopeSens=clamp(f(st,"scopeSens",1f),0.1f,3f);
        S.swayAmount=clamp(f(st,"swayAmount",1f),0f,3f); S.recoilAmount=clamp(f(st,"recoilAmount",1f),0f,3f);
        S.lensSize=clamp(f(st,"lensSize",0.84f),0.3f,1.2f);
        S.reliefMul=clamp(f(st,"ironDistance",1f),0.8f,1.6f); S.zoomMul=clamp(f(st,"scopeZoom",1.5f),1f,2.5f);
        S.pip=b(st,"pip",true);
        S.hipSpread=b(st,"hipSpread",true);
        // The value is truncated toward zero and then held to 0..2; for example 1.9 becomes 1, 5
        // becomes 2, and -1.5 becomes -1 and then 0.
        Pip.quality=Math.max(0, Math.min(2, (int) f(st,"pipQuality",1f)));
        // Turning presence off resets its state.
        Presence.Config PC = Presence.C;
        // The previous flag is captured before it is overwritten, so the reset below fires only on
        // an on-to-off change, not when presence stays off or is switched on.
        boolean wasOn = PC.enabled;
        PC.enabled       = b(st,"presence", true);
        PC.startDist     = clamp(f(st,"presenceStart", 0.08f), 0f, 0.30f);
        PC.strength      = clamp(f(st,"presenceStrength", 1f), 0.5f, 1.5f);
        PC.smoothing     = clamp(f(st,"presenceSmoothing", 1f), 0.5f, 2f);
        PC.lowReady      = b(st,"lowReady", false);
        PC.lowReadyAmount= clamp(f(st,"lowReadyAmount", 0.5f), 0.1f, 1f);
        PC.debug         = b(st,"presenceDebug", false);
        PC.others        = b(st,"presenceOthers", true);
        if (wasOn && !PC.enabled) Presence.reset();
    }

    // view pitch in degrees
    @LuaMethod(name="DORRODEX_viewPitchDeg", global=true)
    public static Double viewPitchDeg() { return Math.toDegrees(VP.pitch()); }

    // Applies another player's aim state; failures are logged.
    @LuaMethod(name="DORRODEX_setRemoteAim", global=true)
    public static void setRemoteAim(Object onlineId, Object frac, Object aiming) {
        // Defaults are id -1, fraction 0 and not aiming. A Throwable is not rethrown, so the Lua
        // caller never sees an error.
        try { RemoteAim.set((int) num(onlineId, -1), (float) num(frac, 0), bool(aiming, false)); }
        catch (Throwable t) { Log.error("aim sync", t); }
    }

    @LuaMethod(name="DORRODEX_setSteady", global=true)
    public static void setSteady(Object held) { ADS.steadyHeld = bool(held, false); }
    @LuaMethod(name="DORRODEX_getSteady", global=true)
    public static KahluaTable getSteady(KahluaTable out) {
        // A nil table returns nil without reading any state. Floats are widened to double because
        // Kahlua represents Lua numbers as Double.
        if (out == null) return null;
        out.rawset("steady", (double) ADS.steadyShared);
        out.rawset("breath", (double) ADS.breathShared);
        return out;
    }
    @LuaMethod(name="DORRODEX_setBipod", global=true)
    public static void setBipod(Object on) { Rest.bipodDeployed = bool(on, false); }
    @LuaMethod(name="DORRODEX_getRest", global=true)
    public static KahluaTable getRest(KahluaTable out) {
        if (out == null) return null;
        out.rawset("state", (double) Rest.state());
        out.rawset("used", (double) ADS.restShared);
        out.rawset("prone", Rest.prone);
        out.rawset("surface", Rest.surface);
        out.rawset("surfaceH", (double) Rest.surfaceH);
        out.rawset("kind", Rest.surfaceKind);
        // sightsUp is true only once eShared is above 0.9.
        out.rawset("sightsUp", ADS.eShared > 0.9f);
        return out;
    }
    @LuaMethod(name="DORRODEX_presenceTick", global=true)
    public static void presenceTick() { Presence.tick(); }

    // Presence diagnostics for the HUD, filled into one table.
    @LuaMethod(name="DORRODEX_getPresence", global=true)
    public static KahluaTable getPresence(KahluaTable out) {
        if (out == null) return null;
        out.rawset("enabled", Presence.C.enabled);
        out.rawset("debug", Presence.C.debug);
        out.rawset("amount", (double) Presence.amount());
        out.rawset("viewBlock", (double) Presence.viewBlock());
        out.rawset("adsBlocked", Presence.adsBlocked());
        out.rawset("need", (double) PresenceProbe.LOCAL.need);
        // hitType is held to 0..5 before indexing, so an out-of-range value reads the first or
        // sixth name; TYPE_NAMES needs at least six entries.
        out.rawset("type", PresenceProbe.TYPE_NAMES[Math.max(0, Math.min(5, PresenceProbe.LOCAL.hitType))]);
        out.rawset("hitDist", (double) PresenceProbe.LOCAL.hitDist);
        out.rawset("valid", Presence.dbgValid);
        out.rawset("length", (double) Presence.dbgLen);
        out.rawset("source", Presence.dbgSrc);
        out.rawset("pitch", (double) Presence.dbgPitch);
        out.rawset("yaw", (double) Presence.dbgYaw);
        out.rawset("family", ADS.P.family);
        // dbgScreen is read as eight values in four x/y pairs, in the order r, m, h, p, so it
        // needs a length of at least eight.
        float[] s = Presence.dbgScreen;
        out.rawset("rx", (double) s[0]); out.rawset("ry", (double) s[1]);
        out.rawset("mx", (double) s[2]); out.rawset("my", (double) s[3]);
        out.rawset("hx", (double) s[4]); out.rawset("hy", (double) s[5]);
        out.rawset("px", (double) s[6]); out.rawset("py", (double) s[7]);
        return out;
    }
    // Reticle textures, colour and mode for the PiP.
    @LuaMethod(name="DORRODEX_setPipReticle", global=true)
    public static void setPipReticle(Object retTex, Object glowTex, Object mode, Object r, Object g, Object b,
                                     Object bright, Object dotPx) {
        // Any argument that is not a Texture, including nil, clears that texture to null.
        Pip.retTex = retTex instanceof Texture ? (Texture) retTex : null;
        Pip.glowTex = glowTex instanceof Texture ? (Texture) glowTex : null;
        // Defaults are red 1, green 0, blue 0, brightness 1, dot size 10 and mode 0; the mode is
        // truncated to an int.
        Pip.retR=(float)num(r,1); Pip.retG=(float)num(g,0); Pip.retB=(float)num(b,0);
        Pip.retBright=(float)num(bright,1); Pip.dotPx=(float)num(dotPx,10); Pip.retMode=(int)num(mode,0);
    }

    @LuaMethod(name="DORRODEX_getState", global=true)
    public static KahluaTable getState(KahluaTable out) {
        if (out == null) return null;
        // t is the view blend from viewE(), while tIntent is the raw eShared value.
        out.rawset("t", (double) ADS.viewE()); out.rawset("tIntent", (double) ADS.eShared);
        out.rawset("state", (double) ADS.state);
        out.rawset("visible", ADS.ovVisible);
        out.rawset("lensUp", ADS.lensUp);
        out.rawset("mode", (double) ADS.ovMode); out.rawset("mag", (double) ADS.P.mag);
        out.rawset("magNow", (double) ADS.magNow());
        out.rawset("zero", (double) ADS.zeroNow());
        out.rawset("dotX", (double) ADS.ovDotX); out.rawset("dotY", (double) ADS.ovDotY);
        out.rawset("winX", (double) ADS.ovWinX); out.rawset("winY", (double) ADS.ovWinY); out.rawset("winR", (double) ADS.ovWinR);
        out.rawset("lensX", (double) ADS.ovLensX); out.rawset("lensY", (double) ADS.ovLensY); out.rawset("lensR", (double) ADS.ovLensR);
        // pip = PiP active and drawn last frame; pipMode = PiP mode currently selected.
        out.rawset("pip", ADS.pipActive() && Pip.drewLastFrame);
        out.rawset("pipMode", ADS.pipNow());
        out.rawset("pipX", (double) Pip.lensCx);
        out.rawset("pipY", (double) Pip.lensCy); out.rawset("pipR", (double) Pip.lensR);
        out.rawset("eyeBox", (double) ADS.ovEyeBox);
        out.rawset("misalign", (double) ADS.ovMisalign);
        out.rawset("fovIn", (double) ADS.fovIn); out.rawset("fovOut", (double) ADS.fovOut);
        // lastIssue is passed through as a string; probe treats an empty string as no issue.
        out.rawset("issue", ADS.lastIssue);
        return out;
    }
    @LuaMethod(name="DORRODEX_probe", global=true)
    public static String probe() {
        StringBuilder sb = new StringBuilder();
        try {
            // Only the first local player slot is inspected.
            IsoPlayer p = IsoPlayer.players[0];
            if (p == null) return "no local player";
            ModelInstance h = p.primaryHandModel;
            sb.append("viewpoint=").append(VP.ok).append(" firstPerson=").append(VP.firstPerson());
            // With no hand model, the text holds only the viewpoint flags, followed by
            // weaponModel=none.
            if (h == null) return sb.append(" weaponModel=none").toString();
            sb.append(" weaponModel=").append(h.modelScript != null ? h.modelScript.getName() : "?");
            sb.append(" parentBone=").append(h.parentBoneName).append(" attachSelf=").append(h.attachmentNameSelf);
            // weapon model's attachment declarations
            if (h.modelScript != null) {
                sb.append(" attachments=[");
                for (int i = 0; i < h.modelScript.getAttachmentCount(); i++) {
                    ModelAttachment a = h.modelScript.getAttachment(i);
                    if (i > 0) sb.append(",");
                    sb.append(a.getId());
                }
                sb.append("]");
            }
            sb.append(" parts=[");
            // Each sub-model is listed as name@parent attachment, with "?" when it has no model
            // script.
            for (int i = 0; i < h.sub.size(); i++) {
                ModelInstance s = h.sub.get(i);
                if (i > 0) sb.append(",");
                sb.append(s.modelScript != null ? s.modelScript.getName() : "?").append("@").append(s.attachmentNameParent);
            }
            sb.append("] optic=");
            ModelInstance opt = ADS.findOptic(h);
            sb.append(opt != null && opt.modelScript != null ? opt.modelScript.getName() : "none");
            sb.append(" state=").append(ADS.state).append(" t=").append(String.format("%.2f", ADS.eShared));
            sb.append(" misalign=").append(String.format("%.2f", ADS.ovMisalign));
            if (!ADS.lastIssue.isEmpty()) sb.append(" issue=").append(ADS.lastIssue);
        } catch (Throwable t) { sb.append(" error=").append(t); }
        return sb.toString();
    }
    /**
     * Only genuine Boolean and Number values are accepted; Lua strings such as "true" or "1" fall
     * back to the default.
     */
    static boolean bool(Object v, boolean dflt) { return v instanceof Boolean ? ((Boolean) v).booleanValue() : dflt; }
    static double num(Object v, double dflt) { return v instanceof Number ? ((Number) v).doubleValue() : dflt; }

    // Normalises a mesh path: trimmed, forward slashes, lower case.
    static String meshKey(String m) { return m == null ? "" : m.trim().replace('\\', '/').toLowerCase(Locale.ROOT); }

    static float[] floats(Object o) {
        if (!(o instanceof KahluaTable t)) return null;
        int n = t.len();
        // Only even-length arrays of 6 to 48 numbers are accepted, which is 3 to 24 pairs. A
        // length of 4 or 7, or any non-number element, gives null.
        if (n < 6 || n > 48 || (n & 1) != 0) return null;
        float[] a = new float[n];
        for (int i = 0; i < n; i++) {
            Object v = t.rawget(i + 1);
            if (!(v instanceof Number)) return null;
            a[i] = ((Number) v).floatValue();
        }
        return a;
    }
    // Reads a numeric field; a missing or non-numeric value yields the default.
    static float f(KahluaTable t, String k, float d) {
        Object v = t.rawget(k);
        return v instanceof Number ? ((Number) v).floatValue() : d;
    }
    /**
     * Like f, but for Boolean values; a Lua number or string yields the default.
     */
    static boolean b(KahluaTable t, String k, boolean d) {
        Object v = t.rawget(k);
        return v instanceof Boolean ? ((Boolean) v).booleanValue() : d;
    }
    /**
     * Any non-null value is converted with toString, so a numeric id of 5 arrives as "5.0".
     */
    static String str(KahluaTable t, String k, String d) {
        Object v = t.rawget(k);
        return v != null ? v.toString() : d;
    }
    /**
     * NaN passes through unchanged, because both comparisons are false; for example clamp(NaN, 0,
     * 1) returns NaN.
     */
    static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
