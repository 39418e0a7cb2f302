// Stand-in for the game's zombie.scripting.objects.ModelScript: a model's script entry, its full
// name ("Base.x4Scope") and its attachments.
package zombie.scripting.objects;

import java.util.ArrayList;
import java.util.List;

public class ModelScript {
    private final String name;
    private final List<ModelAttachment> attachments = new ArrayList<>();

    public ModelScript(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ModelScript addAttachment(ModelAttachment a) {
        attachments.add(a);
        return this;
    }

    public int getAttachmentCount() {
        return attachments.size();
    }

    public ModelAttachment getAttachment(int i) {
        return attachments.get(i);
    }

    public ModelAttachment getAttachmentById(String id) {
        if (id == null) return null;
        for (ModelAttachment a : attachments) if (id.equals(a.getId())) return a;
        return null;
    }
}
