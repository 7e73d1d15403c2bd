/*
 * Fixed list of Murciélago's five skills, linking each ability id to a title, key label,
 * description and the Move it starts. byId and isMurcielagoAbility normalise the given id first:
 * double quotes are stripped, the result is trimmed and lowercased, then matched by a linear scan.
 */
package net.mcreator.bleachcraft.ability.arrancar.murcielago;

import java.util.List;
import java.util.Locale;

/** Ability identity and presentation: ids, titles, keys and descriptions of
 *  Murciélago's skills and the move each one starts. */
public final class MurcielagoSkills {

    public static final String ID_C = "murcielago_c";
    public static final String ID_X = "murcielago_x";
    public static final String ID_Z = "murcielago_z";
    public static final String ID_G = "murcielago_g";
    public static final String ID_R = "murcielago_r";

    /**
     * key is the label shown for the skill; move is the MurcielagoMoves entry it starts.
     */
    public record Skill(String id, String title, String key, String desc, MurcielagoMoves.Move move) {}

    public static final List<Skill> LIST = List.of(
            new Skill(ID_C, "Luz de la Luna", "C",
                    "Forms a lance for 20 s or 3 throws. M1 strikes with it; C throws it.",
                    MurcielagoMoves.Move.LUZ_FORM),
            new Skill(ID_X, "Alas Cortantes", "X",
                    "The wings throw three blades in a fan that cut through everything in their path.",
                    MurcielagoMoves.Move.ALAS),
            new Skill(ID_Z, "Moon Landing", "Z",
                    "Flies up; press Z again to slam down at the aimed point, up to 3 times.",
                    MurcielagoMoves.Move.MOON_RISE),
            new Skill(ID_G, "Luz de la Luna, el Gigante", "G",
                    "Leaps back with a giant lance; press G again to throw it into a large blast.",
                    MurcielagoMoves.Move.GIGANTE_LEAP),
            new Skill(ID_R, "Enhanced Regeneration", "R",
                    "Dashes ahead; on a hit, grabs and slams the target, regrows the arm, heals and stabs a blast.",
                    MurcielagoMoves.Move.REGEN_DASH));

    private MurcielagoSkills() {}

    public static boolean isMurcielagoAbility(String id) {
        return byId(id) != null;
    }

    /**
     * For example, "\" Murcielago_X \"" normalises to "murcielago_x" and returns the ALAS skill; a
     * null or blank id returns null.
     */
    public static Skill byId(String id) {
        String normalized = normalize(id);
        if (normalized.isEmpty()) return null;
        for (Skill skill : LIST) {
            if (skill.id().equals(normalized)) return skill;
        }
        return null;
    }

    public static String normalize(String id) {
        // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
        return id == null ? "" : id.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }
}
