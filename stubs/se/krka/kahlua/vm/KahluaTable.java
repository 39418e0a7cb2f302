// Stand-in for the Kahlua Lua VM's se.krka.kahlua.vm.KahluaTable: a Lua table over a plain map.
package se.krka.kahlua.vm;

import java.util.HashMap;
import java.util.Map;

/**
 * A Lua table. Keys are strings or Lua numbers; every number key is kept as a Double, as Lua
 * numbers are, so rawget(1), rawget(1.0) and rawget(Integer 1) find the same entry. Setting a
 * value to null removes the key, as assigning nil does in Lua.
 */
public class KahluaTable {
    /**
     * Kahlua's KahluaTable is an interface, while this stub is a concrete class backed by a single
     * HashMap.
     */
    private final Map<Object, Object> map = new HashMap<>();

    public Object rawget(Object key) {
        return key == null ? null : map.get(norm(key));
    }

    /** Lua arrays are 1-based: rawget(1) is the first element. */
    public Object rawget(int index) {
        return map.get(Double.valueOf(index));
    }

    public void rawset(Object key, Object value) {
        if (key == null) throw new IllegalArgumentException("table index is nil");
        Object k = norm(key);
        if (value == null) map.remove(k); else map.put(k, value);
    }

    public void rawset(int index, Object value) {
        rawset(Double.valueOf(index), value);
    }

    /** A border of the sequence: n such that t[n] is set and t[n+1] is not (0 when t[1] is nil). */
    public int len() {
        int n = 0;
        while (map.containsKey(Double.valueOf(n + 1))) n++;
        return n;
    }

    /** Number of entries of any key, for the host's checks. */
    public int size() {
        return map.size();
    }

    // Integers, floats and longs all become the Double a Lua number is.
    private static Object norm(Object key) {
        return key instanceof Number && !(key instanceof Double) ? Double.valueOf(((Number) key).doubleValue()) : key;
    }

    @Override
    public String toString() {
        return "KahluaTable" + map;
    }
}
