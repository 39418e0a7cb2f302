// Stand-in for the game's zombie.core.skinnedmodel.model.ModelSlotRenderData: one character slot's
// draw list, the model instances drawn for it in order.
package zombie.core.skinnedmodel.model;

import java.util.ArrayList;
import java.util.List;

public class ModelSlotRenderData {
    public final List<ModelInstanceRenderData> modelData = new ArrayList<>();

    public ModelSlotRenderData add(ModelInstance mi) {
        modelData.add(new ModelInstanceRenderData(mi));
        return this;
    }
}
