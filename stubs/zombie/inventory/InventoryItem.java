// Stand-in for the game's zombie.inventory.InventoryItem: an item with its full type
// ("Module.Type") and display name.
package zombie.inventory;

public class InventoryItem {
    private final String fullType;
    private String displayName;

    public InventoryItem(String fullType, String displayName) {
        this.fullType = fullType;
        this.displayName = displayName;
    }

    public String getFullType() {
        return fullType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public String toString() {
        return fullType;
    }
}
