/**
 * Map names of the levels, in level order: level n plays /scene/sceneNames[n].bin with script n.
 */
public interface Levels {

    public static final String sceneNames[] = {
        "village",
        "road",
        "forest",
        "castle",
    };
}
