// Stand-in for the game's zombie.characters.CharacterInputKeyBinding: the character's key bindings
// and whether each is held in the world; the host sets the held state.
package zombie.characters;

public enum CharacterInputKeyBinding {
    Aim;

    private volatile boolean downInWorld;

    public boolean isKeyDownInWorld() {
        return downInWorld;
    }

    public void setKeyDownInWorld(boolean down) {
        downInWorld = down;
    }
}
