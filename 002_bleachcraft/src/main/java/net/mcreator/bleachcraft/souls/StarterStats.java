package net.mcreator.bleachcraft.souls;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ClanSystem;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** One-time starter stat points for a new Arrancar: the build is topped up to
 *  {@value #STARTER_LEVELS} levels' worth, measured in levels rather than raw
 *  stored units. */
public final class StarterStats {
    /** Level-equivalent a finished Arrancar build is topped up to. */
    public static final int STARTER_LEVELS = 10;

    private StarterStats() {
    }

    /** Level-equivalent of the built sheet. Reiryoku counts above its base,
     *  Zanjutsu and Kido above the clan flats, Defense in full; unplaced
     *  starter points are added on top. */
    public static int builtLevels(double reiryoku, double zanjutsu, double kido, double defense,
            double clanZan, double clanKido, int unplacedStarterPoints) {
        // Each stat is divided by its step to get level-equivalents. The max(0, …) keeps a stat
        // below its baseline from cancelling the others.
        double built = Math.max(0, reiryoku - StatCaps.Capped.REIRYOKU.base())
                / StatCaps.Capped.REIRYOKU.step()
                + Math.max(0, zanjutsu - clanZan) / StatCaps.Capped.ZANJUTSU.step()
                + Math.max(0, kido - clanKido) / StatCaps.Capped.KIDO.step()
                + Math.max(0, defense) / StatCaps.Capped.DEFENSE.step();
        // The small epsilon lets a sum such as 2.9999999 from the divisions floor to 3. Unplaced
        // points count as whole levels.
        return (int) Math.floor(built + 1e-6) + Math.max(0, unplacedStarterPoints);
    }

    /** Points still missing to reach the starter level-equivalent. */
    public static int grantFor(int builtLevels) {
        // Example: built 7 gives 3, built 12 gives 0. A negative build counts as 0 and gives the
        // full 10.
        return Math.max(0, STARTER_LEVELS - Math.max(0, builtLevels));
    }

    /** Grants the one-shot allotment to an Arrancar with a finished character.
     *  The flag is sticky, so it is never granted twice. */
    public static void offer(ServerPlayer sp) {
        BleachcraftModVariables.PlayerVariables v = sp == null ? null : BleachcraftModVariables.get(sp);
        if (v == null || v.StarterStatsGiven || !ArrancarArc.arrancar(sp) || !Souls.characterComplete(sp))
            return;
        int built = builtLevels(v.MaxReiryoku, v.Zanjutsu, v.Kido, v.Defense,
                ClanSystem.getClanFlatZan(v.Clan), ClanSystem.getClanFlatKido(v.Clan),
                v.StarterStatPoints);
        int grant = grantFor(built);
        // Set even when the grant is 0, so later growth never triggers a second offer.
        v.StarterStatsGiven = true;
        // Added to the points already held, which builtLevels has already counted.
        v.StarterStatPoints += grant;
        // Synced after both fields change, so the client receives the flag and the points
        // together.
        v.syncPlayerVariables(sp);
        BleachcraftMod.LOGGER.info("Starter stats for {}: build of {} levels, {} free stat points given",
                sp.getGameProfile().name(), built, grant);
        // The chat message is sent only for a real grant. The log line above is written every
        // time.
        if (grant > 0) {
            sp.sendSystemMessage(Component.translatableWithFallback(
                    "bleachcraft.arrancar.ceniza", "[Ceniza]")
                    .withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(" "))
                    .append(Component.translatableWithFallback("bleachcraft.starter_stats.given",
                            "Your body is new, but the power you devoured is still in it. I have"
                            + " drawn out %s stat points: place them when you rest with me (Grow stronger).",
                            grant)
                            .withStyle(ChatFormatting.WHITE)));
        }
    }
}
