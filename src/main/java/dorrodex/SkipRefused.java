package dorrodex;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;

// Models whose mesh Viewpoint refuses to draw (no texture coordinates) are taken
// out of a slot's draw list between enter and exit and put back afterwards, so the
// rest of the character is still drawn. Viewpoint's check is resolved reflectively
// on first use.
public final class SkipRefused {
    /**
     * tried makes the lookup happen once even if it fails; broken stops all work after any error
     * so the list is not touched again.
     */
    private static boolean tried;
    private static boolean broken;
    private static Method refused;

    // Removed models in pull order, with the index each left at, and the list they
    // were pulled from.
    private static final ArrayList<ModelInstanceRenderData> held = new ArrayList<>();
    private static final ArrayList<Integer> at = new ArrayList<>();
    private static List<ModelInstanceRenderData> heldFrom;
    private static final Set<String> logged = new HashSet<>();

    public static void enter(Object slot) {
        if (broken) return;
        try {
            // Anything still held from an enter with no exit goes back first, so models are never
            // lost across slots.
            restore();
            if (!(slot instanceof ModelSlotRenderData)) return;
            if (!tried) {
                tried = true;
                refused = VP.cls("viewpoint.render.ModelDraws")
                    .getMethod("refused", ModelMesh.class);
            }
            if (refused == null) return;
            List modelData = ((ModelSlotRenderData) slot).modelData;
            // A single model is left alone; removing it would leave nothing to draw.
            if (modelData == null || modelData.size() < 2) return;
            int keep = 0;
            for (int i = 0; i < modelData.size(); i++) {
                if (!isRefused((ModelInstanceRenderData) modelData.get(i))) keep++;
            }
            // When every model is refused they all stay, since taking them out would draw nothing.
            if (keep == 0 || keep == modelData.size()) return; // nothing to do, or nothing would draw
            // Walking from the end keeps the lower indices valid while removing; inserting at 0
            // keeps held in ascending index order.
            for (int i = modelData.size() - 1; i >= 0; i--) {
                ModelInstanceRenderData md = (ModelInstanceRenderData) modelData.get(i);
                if (isRefused(md)) {
                    held.add(0, md);
                    at.add(0, i);
                    modelData.remove(i);
                    String id = md.modelInstance != null && md.modelInstance.modelScript != null
                        ? md.modelInstance.modelScript.getName() : String.valueOf(md.model);
                    // Each model id is logged only once.
                    if (logged.add(id)) Log.info("model " + id
                        + " cannot be drawn by Viewpoint (mesh without texture"
                        + " coordinates): left out so the character is still drawn");
                }
            }
            heldFrom = modelData;
        } catch (Throwable t) {
            broken = true;
            Log.error("skip undrawable models", t);
        }
    }

    public static void exit() {
        if (broken) return;
        try {
            restore();
        } catch (Throwable t) {
            broken = true;
            Log.error("skip undrawable models (restore)", t);
        }
    }

    private static void restore() {
        if (heldFrom == null) return;
        for (int i = 0; i < held.size(); i++) {
            // Ascending order restores each model to its old index; the clamp covers a list that
            // shrank meanwhile.
            heldFrom.add(Math.min(at.get(i), heldFrom.size()), held.get(i));
        }
        held.clear();
        at.clear();
        heldFrom = null;
    }

    private static boolean isRefused(ModelInstanceRenderData md) throws Exception {
        return md != null && md.model != null && md.model.mesh != null
            && ((Boolean) refused.invoke(null, md.model.mesh)).booleanValue();
    }
}
