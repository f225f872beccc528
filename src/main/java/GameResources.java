/**
 * Marks the classes that hold a level's resources: its map and its script.
 */
public interface GameResources {
}
