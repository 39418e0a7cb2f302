// Stand-in for the game's zombie.core.textures.Texture: a GL texture name and its size, as the
// host made it.
package zombie.core.textures;

public class Texture {
    private final int id;
    private final int width, height;

    public Texture(int id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public int getID() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
