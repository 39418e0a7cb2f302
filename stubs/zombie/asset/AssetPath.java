// Stand-in for the game's zombie.asset.AssetPath: the file path an asset (a mesh) was loaded from.
package zombie.asset;

public final class AssetPath {
    private final String path;

    public AssetPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
