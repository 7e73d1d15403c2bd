/*
 * Gives a player a Schrift letter derived from their UUID, stores it in their player variables,
 * syncs them and announces it in chat. Both public entry points go through assignIfNeeded. assign
 * always overwrites the letter, while the migration path acts only on players flagged with a
 * Schrift whose current letter is blank after normalization. Letters are compared only after
 * normalizeLetter trims them, strips one pair of surrounding double quotes and upper-cases them.
 */
package net.mcreator.bleachcraft.quincy;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SchriftAssignment {
    /**
     * Pool the UUID-based selection draws from; index 0 doubles as the fallback letter.
     */
    private static final String[] IMPLEMENTED_LETTERS = {"D", "E", "V"};
    /**
     * Letters applyAssignment accepts as given; any other input is replaced by
     * IMPLEMENTED_LETTERS[0].
     */
    private static final String[] ASSIGNABLE_LETTERS = {"D", "E", "V", "U", "Z"};

    private SchriftAssignment() {
    }

    public static boolean assign(ServerPlayer player) {
        return assignIfNeeded(player, true);
    }

    public static boolean migrateBlankCurrentSchrift(ServerPlayer player, String reason) {
        return assignIfNeeded(player, false);
    }

    public static String selectDeterministicLetter(UUID playerId) {
        if (playerId == null) return IMPLEMENTED_LETTERS[0];
        // floorMod keeps the index in 0..2 even for a negative hash, so the same UUID always
        // yields the same letter; e.g. a hash of -4 gives floorMod(-4, 3) = 2, which is "V".
        return IMPLEMENTED_LETTERS[Math.floorMod(playerId.hashCode(), IMPLEMENTED_LETTERS.length)];
    }

    public static boolean needsCurrentSchriftAssignment(BleachcraftModVariables.PlayerVariables variables) {
        // A null or whitespace-only letter counts as blank, as does a quoted value with only
        // spaces inside.
        return variables != null && variables.Schrift && isBlankSchrift(variables.CurrentSchrift);
    }

    public static void applyAssignment(BleachcraftModVariables.PlayerVariables variables, String letter) {
        if (variables == null) return;
        String normalized = normalizeLetter(letter);
        // An unknown or blank letter becomes "D" rather than leaving CurrentSchrift empty, and the
        // Schrift flag is set together with the letter.
        if (!isImplementedLetter(normalized)) normalized = IMPLEMENTED_LETTERS[0];
        variables.Schrift = true;
        variables.CurrentSchrift = normalized;
    }

    public static String nameForLetter(String letter) {
        // Unlisted input, including blank strings, returns null, and notifyPlayer then shows only
        // the bare letter.
        return switch (normalizeLetter(letter)) {
            case "A" -> "The Antithesis";
            case "B" -> "The Balance";
            case "C" -> "The Compulsory";
            case "D" -> "The Deathdealing";
            case "E" -> "The Explode";
            case "F" -> "The Fear";
            case "G" -> "The Glutton";
            case "H" -> "The Heat";
            case "I" -> "The Iron";
            case "J" -> "The Jail";
            case "K" -> "The Knowledge";
            case "L" -> "The Love";
            case "M" -> "The Miracle";
            case "N" -> "The Nightmare";
            case "O" -> "The Overkill";
            case "P" -> "The Power";
            case "Q" -> "The Question";
            case "R" -> "The Roar";
            case "S" -> "The Superstar";
            case "T" -> "The Thunderbolt";
            case "U" -> "The Underbelly";
            case "V" -> "The Visionary";
            case "W" -> "The Wind";
            case "X" -> "The X-axis";
            case "Y" -> "The Yourself";
            case "Z" -> "The Zombie";
            default -> null;
        };
    }

    private static boolean assignIfNeeded(ServerPlayer player, boolean alwaysAssign) {
        if (player == null) return false;
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) return false;
        // When not forced, a player who has no Schrift flag or already has a letter is left
        // untouched, and false is returned.
        if (!alwaysAssign && !needsCurrentSchriftAssignment(variables)) return false;

        String letter = selectDeterministicLetter(player.getUUID());
        // The variables are changed before the sync so the client receives the new letter, and the
        // chat message is sent only after both steps.
        applyAssignment(variables, letter);
        variables.syncPlayerVariables(player);
        notifyPlayer(player, letter);
        return true;
    }

    private static void notifyPlayer(ServerPlayer player, String letter) {
        String name = nameForLetter(letter);
        String display = name == null ? letter : letter + " - " + name;
        player.sendSystemMessage(Component.literal("You have obtained your Schrift: " + display + "!"));
    }

    private static boolean isBlankSchrift(String raw) {
        String normalized = normalizeLetter(raw);
        return normalized.isEmpty();
    }

    private static String normalizeLetter(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        // Example: " "e" " is trimmed to ""e"", its quotes are removed, and "E" is returned; a
        // lone quote character is shorter than 2 and is kept as is.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value.toUpperCase(Locale.ROOT);
    }

    private static boolean isImplementedLetter(String letter) {
        for (String implemented : ASSIGNABLE_LETTERS) {
            if (implemented.equals(letter)) return true;
        }
        return false;
    }
}
