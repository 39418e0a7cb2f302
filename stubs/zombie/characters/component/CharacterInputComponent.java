// Stand-in for the game's zombie.characters.component.CharacterInputComponent: a character's input
// mode and whether the input asks to aim (isForceAim, patched by the mod's click-to-aim).
package zombie.characters.component;

import zombie.characters.CharacterInputKeyBinding;
import zombie.characters.CharacterInputMode;

public class CharacterInputComponent {
    private volatile CharacterInputMode inputMode = CharacterInputMode.KEYBOARD;

    public CharacterInputMode getInputMode() {
        return inputMode;
    }

    public void setInputMode(CharacterInputMode mode) {
        inputMode = mode;
    }

    /** The game's own answer: aiming while the aim key is held. */
    public boolean isForceAim() {
        return CharacterInputKeyBinding.Aim.isKeyDownInWorld();
    }
}
