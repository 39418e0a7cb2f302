// Stand-in for the game's zombie.ui.UIManager: whether the mouse is over an inventory window,
// set by the host.
package zombie.ui;

public final class UIManager {
    private static volatile boolean mouseOverInventory;

    private UIManager() {}

    public static boolean isMouseOverInventory() {
        return mouseOverInventory;
    }

    public static void setMouseOverInventory(boolean over) {
        mouseOverInventory = over;
    }
}
