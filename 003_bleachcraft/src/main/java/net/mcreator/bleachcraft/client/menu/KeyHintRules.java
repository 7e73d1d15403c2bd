/*
 * Holds the rules behind the control hints. These cover which mappings to show in battle or normal
 * mode, how several ability keys collapse into one entry, how opacity falls off after the last
 * input, and how mouse button names are shortened. Key lookup is passed in as a function, so the
 * rules read no game options themselves.
 */
package net.mcreator.bleachcraft.client.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class KeyHintRules {
    public static final long HOLD_MS = 6000L;
    public static final long FADE_MS = 600L;
    public static final int FADE_STEPS = 4;

    static final String COMBAT_MODE = "key.bleachcraft.CombatMode";
    static final String SHEATHE = "key.bleachcraft.WeaponSheath";
    static final String MEDITATE = "key.bleachcraft.meditate";
    static final String FLASHSTEP = "key.bleachcraft.flashstep";
    static final String AWAKEN = "key.bleachcraft.Awaken";
    /**
     * Slot 6 gets its own hint, while slots 1 to ABILITIES are built from ABILITY_PREFIX and
     * merged into one entry.
     */
    static final String SPECIAL = "key.bleachcraft.battle_hotbar_6";
    static final String ABILITY_PREFIX = "key.bleachcraft.battle_hotbar_";

    static final int ABILITIES = 5;

    static final String USE = "key.use";

    public record Hint(String key, String label) {
    }

    private KeyHintRules() {
    }

    public static List<Hint> select(boolean battle, Function<String, String> bound) {
        // List order is drawing order from top to bottom. Unbound keys are skipped, so the list
        // may be empty.
        List<Hint> out = new ArrayList<>();
        if (battle) {

            List<String> abilities = new ArrayList<>();
            for (int slot = 1; slot <= ABILITIES; slot++) {
                String name = bound.apply(ABILITY_PREFIX + slot);
                if (name != null) {
                    abilities.add(name);
                }
            }
            if (!abilities.isEmpty()) {
                // All bound ability keys share one hint. For example, keys 1 2 3 become 1-3, but Z
                // X stays Z X.
                out.add(new Hint(range(abilities), "bleachcraft.hints.abilities"));
            }
            add(out, bound, SPECIAL, "bleachcraft.hints.special");
            add(out, bound, FLASHSTEP, "bleachcraft.hints.flashstep");
            add(out, bound, USE, "bleachcraft.hints.guard");
            add(out, bound, AWAKEN, "bleachcraft.hints.awaken");
            add(out, bound, COMBAT_MODE, "bleachcraft.hints.leave_battle");
        } else {
            add(out, bound, COMBAT_MODE, "bleachcraft.hints.battle");
            add(out, bound, SHEATHE, "bleachcraft.hints.draw");
            add(out, bound, MEDITATE, "bleachcraft.hints.meditate");
        }
        return out;
    }

    private static void add(List<Hint> out, Function<String, String> bound, String mapping, String label) {
        String name = bound.apply(mapping);
        // Null or blank names mean unbound, and those hints are left out.
        if (name != null && !name.isBlank()) {
            out.add(new Hint(name, label));
        }
    }

    // Collapses consecutive single digits such as 1 2 3 4 5 into "1-5".
    static String range(List<String> names) {
        // A single key is returned as it is; the size check prevents output such as 1-1.
        if (names.size() > 1 && consecutiveDigits(names)) {
            return names.getFirst() + "-" + names.getLast();
        }
        return String.join(" ", names);
    }

    private static boolean consecutiveDigits(List<String> names) {
        for (int index = 0; index < names.size(); index++) {
            String name = names.get(index);
            if (name.length() != 1 || !Character.isDigit(name.charAt(0))) {
                return false;
            }
            // Each digit must be exactly one above the previous one, so 1 2 4 and 3 2 1 both fail
            // and are joined with spaces.
            if (index > 0 && name.charAt(0) != names.get(index - 1).charAt(0) + 1) {
                return false;
            }
        }
        return true;
    }

    // Fully visible during the hold time, then fades out in FADE_STEPS discrete steps.
    public static float alpha(long now, long lastInput) {
        if (lastInput < 0L) {
            return 0.0F;
        }
        long idle = now - lastInput;
        if (idle <= HOLD_MS) {
            return 1.0F;
        }
        if (idle >= HOLD_MS + FADE_MS) {
            return 0.0F;
        }
        // At idle 6300, left is 0.5 and the result is ceil(2) / 4 = 0.5. At idle 6100, left is
        // about 0.83, 3.33 rounds up to 4, and alpha stays 1.0.
        float left = 1.0F - (idle - HOLD_MS) / (float) FADE_MS;
        return (float) Math.ceil(left * FADE_STEPS) / FADE_STEPS;
    }

    public static String shortKey(String name) {
        if (name == null) {
            return "";
        }
        String n = name.strip();
        String lower = n.toLowerCase(Locale.ROOT);
        if (lower.equals("left button")) return "LMB";
        if (lower.equals("right button")) return "RMB";
        if (lower.equals("middle button")) return "MMB";
        // Other numbered buttons, for example Button 4, become MB4. The slice starts after the
        // seven characters of the prefix.
        if (lower.startsWith("button ")) return "MB" + n.substring(7).strip();
        return n;
    }
}
