package unnamed;

/**
 * Reuses bullets. The bullets in use sit in pool[0..count); UpdateThread swaps a dead one behind
 * them and lowers count, so obtain takes it up again. GameManager.dispose drops the pool.
 */
public final class ActorPool {
    public static int count;
    public static Bullet[] pool;

    public static Bullet obtain(Tower tower, Soldier target, int damage) {
        if (pool == null) {
            pool = new Bullet[10];
        }
        Bullet bullet;
        if (count < pool.length && pool[count] != null) {
            bullet = pool[count];
            bullet.init(tower, target, damage);
        } else {
            bullet = new Bullet(tower, target, damage);
            if (count >= pool.length) {
                Bullet[] bigger = new Bullet[pool.length << 1];
                System.arraycopy(pool, 0, bigger, 0, pool.length);
                pool = bigger;
            }
            pool[count] = bullet;
        }
        count++;
        return bullet;
    }
}
