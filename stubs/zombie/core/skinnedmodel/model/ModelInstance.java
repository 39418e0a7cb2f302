// Stand-in for the game's zombie.core.skinnedmodel.model.ModelInstance: a model placed in the
// scene. A weapon hangs on a skeleton bone (parentBoneName) by its own attachment
// (attachmentNameSelf); its parts (sub) hang on one of its attachments (attachmentNameParent).
package zombie.core.skinnedmodel.model;

import java.util.ArrayList;

import zombie.characters.IsoGameCharacter;
import zombie.scripting.objects.ModelAttachment;
import zombie.scripting.objects.ModelScript;

public class ModelInstance {
    /** The character this model is drawn for (a held weapon's holder, also on its parts). */
    public IsoGameCharacter character;
    public Model model;
    public ModelScript modelScript;
    public final ArrayList<ModelInstance> sub = new ArrayList<>();
    public String parentBoneName;
    public String attachmentNameSelf;
    public String attachmentNameParent;
    public float scale = 1f;

    public ModelInstance(Model model, ModelScript modelScript) {
        this.model = model;
        this.modelScript = modelScript;
    }

    /** The attachment of this model's script with that id, or null. */
    public ModelAttachment getAttachmentById(String id) {
        return modelScript == null ? null : modelScript.getAttachmentById(id);
    }

    /** Hangs a part on this model at its attachment parentAttachment, by the part's own selfAttachment. */
    public ModelInstance addSub(ModelInstance part, String parentAttachment, String selfAttachment) {
        part.character = character;
        part.attachmentNameParent = parentAttachment;
        part.attachmentNameSelf = selfAttachment;
        sub.add(part);
        return part;
    }

    @Override
    public String toString() {
        return "ModelInstance(" + (modelScript != null ? modelScript.getName() : "?") + ")";
    }
}
