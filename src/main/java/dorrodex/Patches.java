package dorrodex;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * The ZombieBuddy patches of the mod.
 *
 * Each patch is a hook plus a call into the mod's own classes, with no logic of its own.
 */
public final class Patches {

    /**
     * The class only holds patch classes and is never instantiated.
     */
    private Patches() {}

    /** After a skeleton is posed, hand it to ADS. */
    @Patch(className = "viewpoint.Hooks", methodName = "skeletonPosed")
    public static class Posed {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object skeleton) {
            ADS.posed(skeleton);
        }
    }

    /** Record the drawn eye. */
    @Patch(className = "viewpoint.input.Camera", methodName = "eye")
    public static class Eye {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object camera, @Patch.Argument(2) float[] out) {
            ADS.onEye(camera, out);
        }
    }

    /** Pass the computed vertical field of view to ADS. */
    @Patch(className = "viewpoint.core.View", methodName = "fovY")
    public static class Fov {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) boolean adsFov, @Patch.Return(readOnly = false) float v) {
            v = ADS.fov(v, adsFov);
        }
    }

    /** Skip crosshair drawing while ADS hides it. */
    @Patch(className = "viewpoint.SceneDrawer", methodName = "drawCrosshair")
    public static class Crosshair {
        /**
         * With skipOn true, returning true skips the whole original method body, and returning
         * false lets it run as usual. The same rule holds for every enter hook below that returns
         * a boolean.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return ADS.hideCrosshair();
        }
    }

    @Patch(className = "zombie.iso.sprite.IsoReticle", methodName = "render")
    public static class VanillaReticle {
        /**
         * This hook uses the same ADS check as the crosshair above, so both crosshairs are hidden
         * or shown together.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return ADS.hideCrosshair();
        }
    }

    /** After each pack draws, hand it to Focus. */
    @Patch(className = "viewpoint.render.PackStages", methodName = "draw")
    public static class PackDraw {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object pack) {
            Focus.afterDraw(pack);
        }
    }

    /** Before a model mesh finishes loading, let MeshGeo inspect the mesh and its data. */
    @Patch(className = "zombie.core.skinnedmodel.model.ModelMesh", methodName = "onLoadedX")
    public static class MeshLoaded {
        /**
         * This runs on entry, so MeshGeo inspects the mesh and its data before the original
         * onLoadedX body runs.
         */
        @Patch.OnEnter
        public static void enter(@Patch.This Object mesh, @Patch.Argument(0) Object data) {
            MeshGeo.onLoadedX(mesh, data);
        }
    }

    /**
     * Entry hands the steady and head-movement arguments to VpCompat; exit reports the
     * updated eye motion to EyeTap.
     */
    @Patch(className = "viewpoint.input.EyeMotion", methodName = "update")
    public static class EyeMotionUpdate {
        /**
         * The arguments are taken by index, 5 for the steady flag and 6 for the head movement. If the
         * target method's signature changes, these indices must change with it.
         */
        @Patch.OnEnter
        public static void enter(
            @Patch.Argument(value = 5, readOnly = false) boolean steady,
            @Patch.Argument(value = 6, readOnly = false) float headMovement) {
            // steadyEye is called before headFollow, and both run before the original update body.
            steady = VpCompat.steadyEye(steady);
            headMovement = VpCompat.headFollow(headMovement);
        }

        /**
         * The exit hook runs after update, so EyeTap sees the eye motion with this frame's update
         * applied.
         */
        @Patch.OnExit
        public static void exit(@Patch.This Object self) {
            EyeTap.updated(self);
        }
    }

    /** After a frame snapshot, update the near clip and picture-in-picture state. */
    @Patch(className = "viewpoint.FP", methodName = "snapshot")
    public static class NearProjection {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object result) {
            // NearClip handles the snapshot result before Pip sees the same object.
            NearClip.afterSnapshot(result);
            Pip.snapshotted(result);
        }
    }

    /** The near clip: after the frame camera is set. */
    @Patch(className = "viewpoint.render.FrameContext", methodName = "camera")
    public static class NearCamera {
        @Patch.OnExit
        public static void exit(@Patch.This Object self, @Patch.Argument(0) Object program) {
            NearClip.afterCamera(self, program);
        }
    }

    /** The near clip: after the pack uniforms are set. */
    @Patch(className = "viewpoint.render.PackStages", methodName = "uniforms")
    public static class NearPack {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object program, @Patch.Argument(1) Object ctx) {
            NearClip.afterPackUniforms(program, ctx);
        }
    }

    /** The near clip: after Iris's camera uniforms are set. */
    @Patch(className = "viewpoint.render.IrisUniforms", methodName = "camera")
    public static class NearIris {
        @Patch.OnExit
        public static void exit(@Patch.This Object self, @Patch.Argument(0) Object ctx) {
            NearClip.afterIrisCamera(self, ctx);
        }
    }

    /** The near clip: after Iris's matrix uniforms are set. */
    @Patch(className = "viewpoint.render.IrisUniforms", methodName = "matrices")
    public static class NearIrisMatrices {
        @Patch.OnExit
        public static void exit(@Patch.This Object self, @Patch.Argument(0) Object ctx) {
            NearClip.afterIrisMatrices(self, ctx);
        }
    }

    /** Wraps model capture so SkipRefused sees the ids while it runs. */
    @Patch(className = "viewpoint.models.ModelCapture", methodName = "capture")
    public static class CaptureRefused {
        /**
         * Enter and exit form a pair around the capture. SkipRefused sees the ids only between
         * these two calls, and exit takes no arguments, so it must undo whatever enter set up.
         */
        @Patch.OnEnter
        public static void enter(@Patch.Argument(1) Object ids) {
            SkipRefused.enter(ids);
        }

        @Patch.OnExit
        public static void exit() {
            SkipRefused.exit();
        }
    }

    /** The following passes are skipped while Pip says so. */
    @Patch(className = "viewpoint.render.ShadowPass", methodName = "draw")
    public static class PipShadows {
        /**
         * All six Pip pass hooks share one predicate. While Pip.skipInPass() is true, every one of
         * these passes is skipped at once, including the upscaler release.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return Pip.skipInPass();
        }
    }

    @Patch(className = "viewpoint.render.UpscalePass", methodName = "release")
    public static class PipKeepUpscaler {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return Pip.skipInPass();
        }
    }

    @Patch(className = "viewpoint.render.FrameGenPass", methodName = "capture")
    public static class PipFrameGenCapture {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return Pip.skipInPass();
        }
    }

    @Patch(className = "viewpoint.render.FrameGenPass", methodName = "midframe")
    public static class PipFrameGenMidframe {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return Pip.skipInPass();
        }
    }

    @Patch(className = "viewpoint.render.FarShadow", methodName = "draw")
    public static class PipFarShadow {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return Pip.skipInPass();
        }
    }

    @Patch(className = "viewpoint.render.MousePick", methodName = "read")
    public static class PipMousePick {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return Pip.skipInPass();
        }
    }

    /** Turn occlusion off during Pip's light pass. */
    @Patch(className = "viewpoint.render.IndirectPass", methodName = "draw")
    public static class PipOcclusion {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(value = 1, readOnly = false) boolean occlusion) {
            // The parameter is declared with readOnly set to false, so assigning false here writes
            // back into the intercepted call's own argument and the draw runs without occlusion.
            // The original value reaches the draw unchanged when occlusion was already off or Pip
            // is not in its light pass.
            if (occlusion && Pip.lightPass()) occlusion = false;
        }
    }

    /** Pip's scissor is on while each of these passes runs. */
    @Patch(className = "viewpoint.render.SurfacePass", methodName = "gbuffer")
    public static class PipScissorSurfaces {
        /**
         * Each scissor hook pairs scissorOn on entry with scissorOff on exit. The scissor stays on
         * only while the wrapped pass runs, and changing one side without the other would leave it
         * set for later passes.
         */
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object fbo) {
            Pip.scissorOn(fbo);
        }

        @Patch.OnExit
        public static void exit() {
            Pip.scissorOff();
        }
    }

    /**
     * This is the same scissor bracket as for surface gbuffer, applied to the light pass.
     */
    @Patch(className = "viewpoint.render.SurfacePass", methodName = "light")
    public static class PipScissorLight {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object fbo) {
            Pip.scissorOn(fbo);
        }

        @Patch.OnExit
        public static void exit() {
            Pip.scissorOff();
        }
    }

    /**
     * This is the same scissor bracket, applied to the model gbuffer pass.
     */
    @Patch(className = "viewpoint.render.ModelPass", methodName = "gbuffer")
    public static class PipScissorModels {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object fbo) {
            Pip.scissorOn(fbo);
        }

        @Patch.OnExit
        public static void exit() {
            Pip.scissorOff();
        }
    }

    /**
     * This is the same scissor bracket, applied to the far gbuffer pass.
     */
    @Patch(className = "viewpoint.render.FarPass", methodName = "gbuffer")
    public static class PipScissorFar {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object fbo) {
            Pip.scissorOn(fbo);
        }

        @Patch.OnExit
        public static void exit() {
            Pip.scissorOff();
        }
    }

    /** Before the crosshair aim snapshot, let AimPick prepare. */
    @Patch(className = "viewpoint.input.CrosshairAim", methodName = "snapshot")
    public static class AimSnapshot {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(1) Object character) {
            AimPick.beforeSnapshot(character);
        }
    }

    /** Pass both aim origin coordinates to LeanShot. */
    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "getAimOriginPosX")
    public static class LeanOriginX {
        /**
         * The exit hook sees the computed aim origin X, and LeanShot gets it together with the
         * character.
         */
        @Patch.OnExit
        public static void exit(@Patch.This Object self, @Patch.Return(readOnly = false) float v) {
            v = LeanShot.originX(self, v);
        }
    }

    @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "getAimOriginPosY")
    public static class LeanOriginY {
        /**
         * This is the Y counterpart of the hook above.
         */
        @Patch.OnExit
        public static void exit(@Patch.This Object self, @Patch.Return(readOnly = false) float v) {
            v = LeanShot.originY(self, v);
        }
    }

    /** After the muzzle position is computed, update Presence and LeanShot. */
    @Patch(className = "zombie.core.physics.BallisticsController", methodName = "calculateMuzzlePosition")
    public static class LeanMuzzle {
        @Patch.OnExit
        public static void exit(@Patch.This Object self, @Patch.Argument(0) Object out,
                                @Patch.Argument(1) Object target) {
            // Presence gets the muzzle output before LeanShot for the same call.
            Presence.afterMuzzle(self, out, target);
            LeanShot.afterMuzzle(self, out);
        }
    }

    /** Bracket the look input read with ADS. */
    @Patch(className = "viewpoint.input.Look", methodName = "read")
    public static class LookRead {
        /**
         * lookBefore runs before the look input is read, and lookAfter runs once the read returns.
         */
        @Patch.OnEnter
        public static void enter() {
            ADS.lookBefore();
        }

        @Patch.OnExit
        public static void exit() {
            ADS.lookAfter();
        }
    }

    /** Before a weapon fires, notify ADS. */
    @Patch(className = "zombie.CombatManager", methodName = "fireWeapon")
    public static class Fire {
        /**
         * This runs on entry, so ADS is notified before the original fireWeapon body executes.
         */
        @Patch.OnEnter
        public static void enter(@Patch.Argument(1) Object weapon) {
            ADS.onFire(weapon);
        }
    }

    /** Wrap the attack collision check for the hip-fire spread. */
    @Patch(className = "zombie.ai.states.SwipeStatePlayer", methodName = "OnAnimEvent_AttackCollisionCheck")
    public static class HipFire {
        /**
         * HipSpread is entered with the attacking character before the collision check and exited after
         * it, so its effect covers only that check.
         */
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object owner) {
            HipSpread.enter(owner);
        }

        @Patch.OnExit
        public static void exit() {
            HipSpread.exit();
        }
    }

    /** Forward mouse button events to AimClick. */
    @Patch(className = "org.lwjglx.input.Mouse", methodName = "addButtonEvent")
    public static class AimButton {
        /**
         * This runs before the mouse library queues the event, and every button event goes to
         * AimClick regardless of button index.
         */
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) int button, @Patch.Argument(1) boolean state) {
            AimClick.button(button, state);
        }
    }

    /** After the force-aim check, let AimClick see its result. */
    @Patch(className = "zombie.characters.component.CharacterInputComponent", methodName = "isForceAim")
    public static class AimLock {
        /**
         * AimClick sees the force-aim result after isForceAim returns, together with the input
         * component.
         */
        @Patch.OnExit
        public static void exit(
            @Patch.This Object input, @Patch.Return(readOnly = false) boolean aiming) {
            aiming = AimClick.forceAim(input, aiming);
        }
    }

    /** Picture-in-picture: after the frame is drawn. */
    @Patch(className = "viewpoint.SceneDrawer", methodName = "drawFrame")
    public static class PipFrame {
        @Patch.OnExit
        public static void exit(@Patch.This Object self) {
            Pip.afterDrawFrame(self);
        }
    }

    /** Skip viewpoint's shot kick when VpCompat says so. */
    @Patch(className = "viewpoint.camera.Impulses", methodName = "shot")
    public static class ViewpointKick {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return VpCompat.skipViewpointKick();
        }
    }

    /** The two sway reads, passed to VpCompat. */
    @Patch(className = "viewpoint.gunplay.Sway", methodName = "right")
    public static class SwayRight {
        /**
         * Both sway reads pass their returned value to the same VpCompat.sway call, with nothing
         * to mark which axis it came from.
         */
        @Patch.OnExit
        public static void exit(@Patch.Return(readOnly = false) double v) {
            v = VpCompat.sway(v);
        }
    }

    @Patch(className = "viewpoint.gunplay.Sway", methodName = "up")
    public static class SwayUp {
        /**
         * This is the up read, and it goes to the same call as the right read.
         */
        @Patch.OnExit
        public static void exit(@Patch.Return(readOnly = false) double v) {
            v = VpCompat.sway(v);
        }
    }

    /** After the eye is placed, notify VpCompat. */
    @Patch(className = "viewpoint.input.Eye", methodName = "place")
    public static class EyePlace {
        /**
         * VpCompat is notified only after the original place has positioned the eye.
         */
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object rig, @Patch.Argument(1) Object eye) {
            VpCompat.eyePlaced(rig, eye);
        }
    }
}
