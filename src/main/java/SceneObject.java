/**
 * One object record of a scene file; the game scene places an actor of its kind for each.
 */
public final class SceneObject {

	public String name;
	public byte kind;
	public short x;
	public short y;
	public byte facing;
	public byte layer;

	public SceneObject(String name, byte kind, short x, short y, byte facing, byte layer) {
		this.name = name;
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.facing = facing;
		this.layer = layer;
	}
}
