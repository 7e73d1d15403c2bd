/*
 * Static checks for the explode ability: whether a player holds the Quincy "E" Schrift, whether
 * their Vollstandig flag is set, and whether a target should be left unharmed. The player checks
 * read mod variables through vars, which yields null for a null player, so each check then returns
 * false.
 */
package net.mcreator.bleachcraft.ability.explode;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ExplodeUtils {
    private static final String TOUCH_PASSIVE_SUPPRESS_UNTIL_KEY = "bc_explode_touch_suppress_until";
    private ExplodeUtils() {}

    public static BleachcraftModVariables.PlayerVariables vars(ServerPlayer sp) {
        return sp == null ? null : BleachcraftModVariables.get(sp);
    }

    public static boolean hasExplode(ServerPlayer sp) {
        return hasExplode(vars(sp));
    }

    /**
     * Race must equal "quincy" ignoring case and outer spaces, and Schrift must be on.
     * CurrentSchrift is trimmed and upper-cased before the compare, so " e " passes and null
     * fails.
     */
    public static boolean hasExplode(BleachcraftModVariables.PlayerVariables v) {
        if (v == null) return false;
        if (v.Race == null || !v.Race.trim().equalsIgnoreCase("quincy")) return false;
        if (!v.Schrift) return false;
        String sh = v.CurrentSchrift == null ? "" : v.CurrentSchrift.trim().toUpperCase(Locale.ROOT);
        return "E".equals(sh);
    }

    public static boolean isVollstandigActive(ServerPlayer sp) {
        BleachcraftModVariables.PlayerVariables v = vars(sp);
        return v != null && v.Vollstandig;
    }

    public static boolean isSameTeamOrSelf(ServerPlayer sp, LivingEntity target) {
        // The cast selects the LivingEntity overload; without it this call would recurse into
        // itself.
        return isSameTeamOrSelf((LivingEntity) sp, target);
    }

    /**
     * True covers every reason to leave the target unharmed: a null side, self, CombatGeometry
     * refusing the target, same party, or vanilla alliance. Only a targetable non-ally yields
     * false.
     */
    public static boolean isSameTeamOrSelf(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null) return true;
        if (caster == target) return true;
        if (!CombatGeometry.canTarget(caster, target)) return true;
        if (PartyRelations.isSameParty(caster, target)) return true;
        return caster.isAlliedTo(target);
    }
}
