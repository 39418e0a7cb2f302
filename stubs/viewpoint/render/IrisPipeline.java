// Stand-in for Viewpoint's viewpoint.render.IrisPipeline: an active shader pack (Iris), its
// uniforms and its colour buffers (IrisPip reads both fields by reflection).
package viewpoint.render;

public final class IrisPipeline {
    public final IrisUniforms uniforms;
    public final IrisTargets targets;

    public IrisPipeline(IrisUniforms uniforms, IrisTargets targets) {
        this.uniforms = uniforms;
        this.targets = targets;
    }
}
