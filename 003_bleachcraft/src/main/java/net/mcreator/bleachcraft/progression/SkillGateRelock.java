package net.mcreator.bleachcraft.progression;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoSkills;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.ability.kendo.KendoSkills;
import net.mcreator.bleachcraft.ability.kido.ArrancarKidoSkills;
import net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoSkills;
import net.mcreator.bleachcraft.ability.quincy.QuincyKendoSkills;

/**
 * Relocks unlocked kendo, kido and cero skills whose stat requirement the player no longer meets,
 * and clears them from the move slots.
 */
public final class SkillGateRelock {

    /** Skills with a requirement below this are never relocked. */
    public static final int FLOOR = 20;

    private SkillGateRelock() {}

    /**
     * Keep a skill iff the stat reaches its requirement, or its requirement is below the floor.
     * Dropped ids are appended to {@code removed}.
     */
    public static List<String> kept(String csv, ToIntFunction<String> req, double stat, List<String> removed) {
        List<String> out = new ArrayList<>();
        for (String id : parse(csv)) {
            int need = req.applyAsInt(id);
            // The 1e-6 slack keeps a stat stored as 29.9999999 meeting a requirement of 30.
            if (need >= FLOOR && stat + 1e-6 < need) {
                removed.add(id);
            } else {
                out.add(id);
            }
        }
        return out;
    }

    /** Strip quotes and brackets, split on {@code ,} or {@code ;}, trim and lower-case. */
    static Set<String> parse(String csv) {
        // Insertion order is kept and duplicates collapse, so a repeated id is checked and
        // reported once.
        Set<String> out = new LinkedHashSet<>();
        // A null list parses as empty; quotes and brackets are removed so stored JSON-like lists
        // still split.
        String raw = csv == null ? "" : csv.replace("\"", "").replace("[", "").replace("]", "");
        for (String token : raw.split("[,;]")) {
            if (!token.isBlank()) {
                // Ids are lower-cased so lookups and slot matching ignore case.
                out.add(token.trim().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static String join(List<String> ids) {
        // An empty list is stored as two quote characters rather than an empty string; parse reads
        // both as empty.
        return ids.isEmpty() ? "\"\"" : String.join(",", ids);
    }

    /**
     * Re-gate every listed skill against the stats that back it, and strip what fails from the
     * slots too. Returns the stripped ids.
     */
    public static List<String> apply(BleachcraftModVariables.PlayerVariables vars) {
        List<String> removed = new ArrayList<>();
        if (vars == null) {return removed;}
        // Kendo and kido are read once; every tree in one call is judged against the same values.
        double kendo = vars.KendoStat;
        double kido = vars.KidoStat;

        vars.KendoUnlocked = join(kept(vars.KendoUnlocked, id -> {
            KendoSkills.Skill s = KendoSkills.byId(id); return s == null ? -1 : s.reqKendo;}, kendo, removed));
        vars.ArrancarKendoUnlocked = join(kept(vars.ArrancarKendoUnlocked, id -> {
            ArrancarKendoSkills.Skill s = ArrancarKendoSkills.byId(id); return s == null ? -1 : s.reqKendo;}, kendo, removed));
        vars.QuincyKendoUnlocked = join(kept(vars.QuincyKendoUnlocked, id -> {
            QuincyKendoSkills.Skill s = QuincyKendoSkills.byId(id); return s == null ? -1 : s.reqKendo;}, kendo, removed));

        vars.KidoUnlocked = join(kept(vars.KidoUnlocked, id -> {
            ShinigamiKidoSkills.Skill s = ShinigamiKidoSkills.byId(id); return s == null ? -1 : s.reqKido;}, kido, removed));
        vars.ArrancarKidoUnlocked = join(kept(vars.ArrancarKidoUnlocked, id -> {
            ArrancarKidoSkills.Skill s = ArrancarKidoSkills.byId(id); return s == null ? -1 : s.reqKido;}, kido, removed));
        vars.QuincyKidoUnlocked = join(kept(vars.QuincyKidoUnlocked, id -> {
            QuincyKidoSkills.Skill s = QuincyKidoSkills.byId(id); return s == null ? -1 : s.reqKido;}, kido, removed));
        // Cero skills gate on the kido stat.
        vars.CeroUnlocked = join(kept(vars.CeroUnlocked, id -> {
            CeroSkills.Skill s = CeroSkills.byId(id); return s == null ? -1 : s.reqKido;}, kido, removed));

        // Slots are left untouched when nothing was relocked.
        if (!removed.isEmpty()) {
            unslot(vars, removed);
        }
        return removed;
    }

    /** Clears every move slot that holds a relocked skill. */
    private static void unslot(BleachcraftModVariables.PlayerVariables vars, List<String> removed) {
        vars.Move1 = cleared(vars.Move1, removed);
        vars.Move2 = cleared(vars.Move2, removed);
        vars.Move3 = cleared(vars.Move3, removed);
        vars.Move4 = cleared(vars.Move4, removed);
        vars.Move5 = cleared(vars.Move5, removed);
        vars.Move6 = cleared(vars.Move6, removed);
        vars.Move7 = cleared(vars.Move7, removed);
        vars.Move8 = cleared(vars.Move8, removed);
        vars.Move9 = cleared(vars.Move9, removed);
    }

    private static String cleared(String slot, List<String> removed) {
        // The slot is compared trimmed and lower-cased, matching how parse normalised the removed
        // ids.
        return slot != null && removed.contains(slot.trim().toLowerCase(Locale.ROOT)) ? "" : slot;
    }
}
