// Part of the plain stand-in for the game server (see GameServer.java); not a rebuild of the real server.
// A small world generated deterministically: free ground, walls, attack targets, doors and two units.
package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Level 0 (outdoors) around the start (100,100):
 * <pre>
 *   y\x  96 97 98 99 100 101 102 103 104
 *    96   .  .  .  .  .   .   .   .   .
 *    97   .  W  .  .  .   .   .   W   .        W wall, T attack target, D door,
 *    98   .  .  .  .  N   .   .   .   .        N Trader (unit 1, NPC rank 3),
 *    99   .  .  .  .  .   i   .   .   .        P Wanderer (unit 2, player rank 1),
 *   100   .  .  T  .  @   .   P   .   .        @ the start (an Apple lies there), i a Herb.
 *   101   .  .  .  .  .   .   .   .   .
 *   102   .  .  .  .  D   .   .   .   .
 *   103   .  W  .  .  .   .   .   W   .
 * </pre>
 * Outside that square walls and targets are spread by a hash. The door (100,102) leads into the house (level 1,
 * floor 45..55 x 45..55, player set to (50,55)); the house door (50,56) leads back out to (100,103).
 */
final class GameWorld {
    static final int FREE = 0, WALL = 1, TARGET = 2, DOOR = 3, FLOOR = 4;

    /**
     * Cell values sent on the wire (the cell format Map.java reads): bits 12-15 = class (1 grass, 3 floor: walkable;
     * 5 wall, 6 tree/target: blocked, bumping sends 3017; 7 door; 9 item lying there), bits 0-11 = tile picture id.
     * A cell is a list of values, ground first; all low bytes stay under 0x80. These are symbols of the
     * shipped dictionary.dat (tools/MapTable.java).
     */
    static final int V_GRASS = 0x1001, V_WALL = 0x5005, V_TARGET = 0x6006, V_DOOR = 0x7007, V_FLOOR = 0x3003,
            V_ITEM = 0x9009;
    static final int[] ALL_VALUES = {V_GRASS, V_WALL, V_TARGET, V_DOOR, V_FLOOR, V_ITEM};

    static final int START_X = 100, START_Y = 100;
    static final int TARGET_HP = 40;

    static final class Unit {
        final int id, rank, look;
        final String name;
        final int level, x, y, facing;

        Unit(int id, String name, int rank, int look, int level, int x, int y, int facing) {
            this.id = id;
            this.name = name;
            this.rank = rank;
            this.look = look;
            this.level = level;
            this.x = x;
            this.y = y;
            this.facing = facing;
        }
    }

    static final Unit TRADER = new Unit(1, "Trader", 3, 2, 0, 100, 98, 2);
    static final Unit WANDERER = new Unit(2, "Wanderer", 1, 3, 0, 102, 100, 3);
    static final Unit[] UNITS = {TRADER, WANDERER};

    /** Items: slot value = id (1..8). */
    static final String[] ITEM_NAMES = {"", "Apple", "Potion", "Sword", "Shield", "Helmet", "Ring", "Herb", "Lamp"};
    static final String[] ITEM_TEXT = {"", "A red apple. Heals 10.", "A small potion. Heals 30.", "A short sword.",
            "A wooden shield.", "An iron helmet.", "A silver ring.", "A healing herb. Heals 5.", "An oil lamp."};
    static final int[] ITEM_HEAL = {0, 10, 30, 0, 0, 0, 0, 5, 0};
    static final int[] ITEM_PRICE = {0, 5, 20, 60, 45, 50, 120, 3, 15};

    /** Target hit points left, keyed by level/x/y; shared by all connections. */
    private final Map<Long, Integer> targetHp = new HashMap<Long, Integer>();

    /** Items lying on the ground (item id), keyed by level/x/y; shared by all connections. */
    private final Map<Long, Integer> ground = new HashMap<Long, Integer>();

    GameWorld() {
        ground.put(key(0, START_X, START_Y), 1);
        ground.put(key(0, START_X + 1, START_Y - 1), 7);
    }

    private static long key(int level, int x, int y) {
        return ((long) level << 40) | ((long) (x & 0xfffff) << 20) | (y & 0xfffff);
    }

    private static int hash(int x, int y) {
        int h = x * 73856093 ^ y * 19349663;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        return (h ^ h >>> 15) & 0x7fffffff;
    }

    synchronized int kind(int level, int x, int y) {
        int k = baseKind(level, x, y);
        if (k == TARGET && targetHp.containsKey(key(level, x, y)) && targetHp.get(key(level, x, y)) <= 0) {
            return FREE;
        }
        return k;
    }

    private static int baseKind(int level, int x, int y) {
        if (x < 1 || y < 1 || x > 65534 || y > 65534) {
            return WALL;
        }
        if (level == 1) {
            if (x == 50 && y == 56) {
                return DOOR;
            }
            return x >= 45 && x <= 55 && y >= 45 && y <= 55 ? FLOOR : WALL;
        }
        int dx = x - START_X, dy = y - START_Y;
        if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
            if (dx == 0 && dy == 2) {
                return DOOR;
            }
            if (dx == -2 && dy == 0) {
                return TARGET;
            }
            if (Math.abs(dx) == 3 && Math.abs(dy) == 3) {
                return WALL;
            }
            return FREE;
        }
        int h = hash(x, y) % 100;
        return h < 6 ? WALL : h < 8 ? TARGET : FREE;
    }

    synchronized int[] cell(int level, int x, int y) {
        int k = kind(level, x, y);
        int ground = level == 1 ? V_FLOOR : V_GRASS;
        int[] c;
        switch (k) {
            case WALL:
                return new int[] {V_WALL};
            case TARGET:
                return new int[] {ground, V_TARGET};
            case DOOR:
                c = new int[] {ground, V_DOOR};
                break;
            default:
                c = new int[] {ground};
        }
        if (itemAt(level, x, y) != 0) {
            int[] d = new int[c.length + 1];
            System.arraycopy(c, 0, d, 0, c.length);
            d[c.length] = V_ITEM;
            return d;
        }
        return c;
    }

    synchronized int itemAt(int level, int x, int y) {
        Integer item = ground.get(key(level, x, y));
        return item == null ? 0 : item;
    }

    /** Takes the item lying there (0 if none). */
    synchronized int takeItem(int level, int x, int y) {
        Integer item = ground.remove(key(level, x, y));
        return item == null ? 0 : item;
    }

    /** Lays an item down; false when something already lies there. */
    synchronized boolean dropItem(int level, int x, int y, int item) {
        Long k = key(level, x, y);
        if (ground.containsKey(k)) {
            return false;
        }
        ground.put(k, item);
        return true;
    }

    static boolean walkable(int kind) {
        return kind == FREE || kind == FLOOR || kind == DOOR;
    }

    /** Where a door leads: {level, x, y}, or null. */
    static int[] doorTarget(int level, int x, int y) {
        if (level == 0 && x == START_X && y == START_Y + 2) {
            return new int[] {1, 50, 55};
        }
        if (level == 1 && x == 50 && y == 56) {
            return new int[] {0, START_X, START_Y + 3};
        }
        return null;
    }

    /** Deals damage to a target; returns the hit points left (<= 0: broken). */
    synchronized int hitTarget(int level, int x, int y, int damage) {
        Long k = key(level, x, y);
        Integer hp = targetHp.get(k);
        int left = (hp == null ? TARGET_HP : hp) - damage;
        targetHp.put(k, left);
        return left;
    }

    static Unit unit(int id) {
        for (Unit u : UNITS) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    static Unit unitNamed(String name) {
        for (Unit u : UNITS) {
            if (u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    static String itemName(int id) {
        return id > 0 && id < ITEM_NAMES.length ? ITEM_NAMES[id] : "Item " + id;
    }
}
