// Stand-in for the game's zombie.characters.CharacterInputMode: how a character is steered.
package zombie.characters;

public enum CharacterInputMode {
    KEYBOARD,
    CONTROLLER
}
