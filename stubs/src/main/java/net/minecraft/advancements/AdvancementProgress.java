// Stand-in for the host (net.minecraft.advancements): the members the mods call; not the real library.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Which criteria of an advancement a player has met. */
public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Collection<String> criteria) {
        for (String name : criteria) this.criteria.put(name, false);
    }

    /**
     * Every criterion is required here; the game groups criteria into requirements, where meeting
     * any one criterion of a group is enough.
     */
    public boolean isDone() { return !criteria.isEmpty() && !criteria.containsValue(false); }

    /** Marks the criterion met; false if it is unknown or was met already. */
    public boolean grantProgress(String name) {
        Boolean met = criteria.get(name);
        if (met == null || met) return false;
        criteria.put(name, true);
        return true;
    }

    public Iterable<String> getRemainingCriteria() { return select(false); }

    private List<String> select(boolean met) {
        List<String> out = new ArrayList<>();
        criteria.forEach((name, value) -> { if (value == met) out.add(name); });
        return out;
    }
}
