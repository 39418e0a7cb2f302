package dorrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import viewpoint.models.ModelCapture;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.ModelSlotRenderData;
import zombie.core.skinnedmodel.model.VertexBufferObject;
import zombie.core.skinnedmodel.model.VertexBufferObject.VertexType;
import zombie.scripting.objects.ModelScript;

// Job 23: models Viewpoint cannot draw (meshes without texture coordinates) are left out of a
// slot's capture, so the rest of the character is still drawn, and put back after it.
class SkipRefusedTest {

    @BeforeEach
    void reset() {
        Patches.CaptureRefused.exit();   // nothing held over from another test
    }

    @AfterEach
    void restore() {
        // Runs exit again so that a test failing between enter and exit cannot leave models out of
        // a slot for the next test.
        Patches.CaptureRefused.exit();
    }

    private static ModelInstance model(String name, boolean texCoords) {
        // A mesh without TextureCoordArray is a refused one.
        VertexBufferObject.VertexFormat fmt = texCoords
            ? new VertexBufferObject.VertexFormat(VertexType.VertexArray, VertexType.NormalArray, VertexType.TextureCoordArray)
            : new VertexBufferObject.VertexFormat(VertexType.VertexArray, VertexType.NormalArray);
        ModelMesh mesh = new ModelMesh("media/models_X/" + name + ".X");
        mesh.onLoadedX(new ModelMesh.LoadedModel(new ModelMesh.LoadedMesh(new VertexBufferObject.VertexArray(fmt, 3))));
        return new ModelInstance(new Model(mesh), new ModelScript(name));
    }

    private static List<ModelInstance> instances(List<ModelInstanceRenderData> l) {
        List<ModelInstance> out = new ArrayList<>();
        // Compares model instances, because capture fills the list with render data.
        for (ModelInstanceRenderData md : l) out.add(md.modelInstance);
        return out;
    }

    @Test
    void refusedModelIsLeftOutOfTheCaptureAndPutBack() {
        ModelInstance body = model("Body", true), hat = model("Hat", false), gun = model("Rifle", true);
        ModelSlotRenderData slot = new ModelSlotRenderData().add(body).add(hat).add(gun);
        // Copied before enter, because enter edits slot.modelData itself.
        List<ModelInstanceRenderData> before = new ArrayList<>(slot.modelData);
        List<ModelInstanceRenderData> drawn = new ArrayList<>();

        Patches.CaptureRefused.enter(slot);
        boolean captured = ModelCapture.capture(drawn, slot);
        Patches.CaptureRefused.exit();

        assertTrue(captured);
        // Only the hat is left out. Body and rifle keep their order.
        assertEquals(List.of(body, gun), instances(drawn));
        // After exit, the slot's list is equal to the copy, including order.
        assertEquals(before, slot.modelData);
    }

    // Taking the models out would leave nothing to draw: the slot is left as it is.
    @Test
    void nothingIsTakenWhenNothingWouldBeLeft() {
        ModelSlotRenderData allRefused = new ModelSlotRenderData().add(model("A", false)).add(model("B", false));
        ModelSlotRenderData single = new ModelSlotRenderData().add(model("C", false));
        // Covers two refused models and a lone one. In both cases nothing would be left, so enter
        // changes nothing and capture returns false.
        for (ModelSlotRenderData slot : List.of(allRefused, single)) {
            List<ModelInstanceRenderData> before = new ArrayList<>(slot.modelData);
            Patches.CaptureRefused.enter(slot);
            assertEquals(before, slot.modelData);
            assertFalse(ModelCapture.capture(new ArrayList<>(), slot));
            Patches.CaptureRefused.exit();
            assertEquals(before, slot.modelData);
        }
    }

    // Refused models at both ends go back to their own places, and a capture that never reached
    // its exit gets its models back when the next one starts.
    @Test
    void modelsGoBackToTheirPlacesEvenWithoutAnExit() {
        ModelSlotRenderData first = new ModelSlotRenderData()
            .add(model("Bag", false)).add(model("Body", true)).add(model("Legs", true)).add(model("Cap", false));
        List<ModelInstanceRenderData> firstBefore = new ArrayList<>(first.modelData);
        ModelSlotRenderData second = new ModelSlotRenderData().add(model("Body2", true)).add(model("Mask", false));
        List<ModelInstanceRenderData> secondBefore = new ArrayList<>(second.modelData);

        Patches.CaptureRefused.enter(first);
        // subList(1, 3) is Body and Legs, so Bag at the front and Cap at the back were taken out.
        assertEquals(firstBefore.subList(1, 3), first.modelData);
        Patches.CaptureRefused.enter(second);               // the first capture's exit was lost
        // Entering for the second slot first puts back what the lost exit still held.
        assertEquals(firstBefore, first.modelData);
        // Only Body2 stays, because Mask is refused.
        assertEquals(secondBefore.subList(0, 1), second.modelData);
        // One exit restores only the second slot. The first was already restored at the enter
        // above.
        Patches.CaptureRefused.exit();
        assertEquals(secondBefore, second.modelData);
    }
}
