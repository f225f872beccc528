/**
 * Every live actor, grouped: 0 houses and map objects, 3 the player, 5 enemies, 9 fireballs and
 * vanish effects, 11 the other people.
 */
public final class CollisionGrid {

	public static Actor[][] buckets = new Actor[12][0];

	public final void add(int group, Actor actor) {
		int num = buckets[group].length;
		buckets[group] = Actor.expandArray(buckets[group], num, 1);
		buckets[group][num] = actor;
	}
}
