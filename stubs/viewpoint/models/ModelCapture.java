// Stand-in for Viewpoint's viewpoint.models.ModelCapture: takes one character slot's models into
// the frame's draw list. A slot holding a model Viewpoint cannot draw is refused whole.
package viewpoint.models;

import java.util.List;

import viewpoint.render.ModelDraws;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;

public final class ModelCapture {
    private ModelCapture() {}

    /** Appends the slot's models to drawn, in order; false (nothing appended) when one is refused. */
    public static boolean capture(List<ModelInstanceRenderData> drawn, ModelSlotRenderData slot) {
        for (ModelInstanceRenderData md : slot.modelData) {
            if (md != null && md.model != null && ModelDraws.refused(md.model.mesh)) return false;
        }
        drawn.addAll(slot.modelData);
        return true;
    }
}
