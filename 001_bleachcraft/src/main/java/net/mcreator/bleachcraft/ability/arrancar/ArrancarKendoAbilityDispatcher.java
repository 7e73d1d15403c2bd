/*
 * Routes a player's press of a battle-hotbar slot to one of nine Arrancar sword techniques on the
 * server. handleUse reads the skill id stored in the player's variables for that slot, then checks
 * race, weapon, recast windows, the shared global buffer, the per-slot cooldown in the
 * "arrancar_hotbar" domain and the cast gate. After those checks, tryCastAbility runs the
 * technique and starts its slot cooldown. The cooldown domain and the global buffer are per-player
 * state shared with the cooldown and hotbar services. clearAllCooldowns wipes both, together with
 * each technique's runtime state, on logout, dimension change and respawn.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ArrancarKendoAbilityDispatcher {
    /**
     * Cooldowns are in server ticks at 20 per second: 140 ticks is 7s, matching the "[7s CD]" in
     * Wild Cut's entry in ArrancarKendoSkills, and 260 is Bite's 13s.
     */
    private static final int CD_WILD_CUT = 140;
    private static final int CD_BITE = 260;
    private static final int CD_EL_RECHAZO = 420;
    private static final int CD_LA_FLEBOTOMIA = 160;
    private static final int CD_LA_ESTOCADA = 300;
    private static final int CD_DIA_DE_LA_LUNA = 480;
    private static final int CD_DESGARRO_CARMESI = 320;
    private static final int CD_CORTE_DEL_SILENCIO = 900;
    private static final int CD_FILO_DEL_CERO = 1200;
    /**
     * Domain key that keeps these slot cooldowns apart from other hotbar tracks in
     * BattleHotbarCooldownService; every start, reduce, deny check and clear in this class uses
     * it.
     */
    private static final String COOLDOWN_DOMAIN = "arrancar_hotbar";

    private ArrancarKendoAbilityDispatcher() {
    }

    /**
     * Entry point for a slot press; returns false when the press is not an Arrancar kendo skill,
     * and true when this dispatcher claimed it, whether or not anything was cast.
     */
    public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
        return handleUse(player, slot1to9);
    }

    /**
     * A null player does nothing; otherwise the domain cooldowns and global buffer are cleared
     * first, then each of the nine technique classes is asked to drop its per-player runtime
     * state.
     */
    public static void clearAllCooldowns(ServerPlayer player) {
        if (player == null) {
            return;
        }

        clearAllCooldownsByUUID(player.getUUID());
        ArrancarWildCut.clearRuntimeState(player);
        ArrancarBite.clearRuntimeState(player);
        ArrancarElRechazo.clearRuntimeState(player);
        ArrancarLaFlebotomia.clearRuntimeState(player);
        ArrancarLaEstocada.clearRuntimeState(player);
        ArrancarDiaDeLaLuna.clearRuntimeState(player);
        ArrancarDesgarroCarmesi.clearRuntimeState(player);
        ArrancarCorteDelSilencio.clearRuntimeState(player);
        ArrancarFiloDelCero.clearRuntimeState(player);
    }

    /**
     * Looks up a cooldown by skill id. A null or unknown id gets 200 ticks.
     */
    public static int cooldownTicks(String id) {
        // Matching is exact and case-sensitive, so "Wild_Cut" falls to the default; unlike
        // handleUse, no normalize step runs here.
        return switch (id == null ? "" : id) {
            case "wild_cut" -> CD_WILD_CUT;
            case "bite" -> CD_BITE;
            case "el_rechazo" -> CD_EL_RECHAZO;
            case "la_flebotomia" -> CD_LA_FLEBOTOMIA;
            case "la_estocada" -> CD_LA_ESTOCADA;
            case "dia_de_la_luna" -> CD_DIA_DE_LA_LUNA;
            case "desgarro_carmesi" -> CD_DESGARRO_CARMESI;
            case "corte_del_silencio" -> CD_CORTE_DEL_SILENCIO;
            case "filo_del_cero" -> CD_FILO_DEL_CERO;
            default -> 200;
        };
    }

    public static void startCooldownExternal(ServerPlayer player, int slot1to9, int ticks) {
        // Ignores a null player, a slot outside the basic range, and a zero or negative duration,
        // so callers can pass computed values without checking them first.
        if (player != null && BattleHotbarSlots.isBasicSlot(slot1to9) && ticks > 0) {
            BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, ticks);
        }
    }

    /**
     * Same guards as startCooldownExternal; how far the remaining time can drop is decided by
     * BattleHotbarCooldownService.reduce.
     */
    public static void reduceCooldown(ServerPlayer player, int slot1to9, int ticks) {
        if (player != null && BattleHotbarSlots.isBasicSlot(slot1to9) && ticks > 0) {
            BattleHotbarCooldownService.reduce(player, COOLDOWN_DOMAIN, slot1to9, ticks);
        }
    }

    /**
     * Needs only the UUID, so it works without a ServerPlayer, but unlike clearAllCooldowns it
     * leaves each technique's runtime state untouched.
     */
    public static void clearAllCooldownsByUUID(UUID uuid) {
        if (uuid == null) {
            return;
        }

        BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
        BattleHotbarGlobalBuffer.clear(uuid);
    }

    /**
     * Each of these three listeners resets the whole track for a server-side player; entities that
     * are not a ServerPlayer fail the instanceof check and are skipped.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearAllCooldowns(player);
        }
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearAllCooldowns(player);
        }
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearAllCooldowns(player);
        }
    }

    private static boolean handleUse(ServerPlayer player, int slot1to9) {
        // Only the server acts; a null level or a client-side level rejects the press with false.
        if (player == null || player.level() == null || player.level().isClientSide()) {
            return false;
        }
        if (!BattleHotbarSlots.isBasicSlot(slot1to9)) {
            return false;
        }

        // The slot label is normalized before lookup: "\" Wild_Cut\"" loses its quotes, is trimmed
        // to "Wild_Cut" and lowercased to "wild_cut".
        String id = normalize(getMoveLabel(player, slot1to9));
        if (id.isEmpty() || ArrancarKendoSkills.byId(id) == null) {
            return false;
        }

        // From here on every path returns true: the slot holds a kendo skill, so the press is
        // consumed even when race or weapon rules block it.
        if (!isArrancar(player) || !isArrancarBladeAvailable(player)) {
            return true;
        }

        // Recasts of La Estocada and Dia de la Luna are checked before the busy state, the global
        // buffer, the slot cooldown and the cast gate, so a press inside the recast window skips
        // all of them; only a result of 2 starts the full cooldown and the global buffer here.
        if ("la_estocada".equals(id) && ArrancarLaEstocada.canRecast(player)) {
            int result = ArrancarLaEstocada.tryUse(player, slot1to9);
            if (result == 2) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_LA_ESTOCADA);
                BattleHotbarGlobalBuffer.start(player);
            }
            return true;
        }

        if ("dia_de_la_luna".equals(id) && ArrancarDiaDeLaLuna.canRecast(player)) {
            int result = ArrancarDiaDeLaLuna.tryUse(player, slot1to9);
            if (result == 2) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_DIA_DE_LA_LUNA);
                BattleHotbarGlobalBuffer.start(player);
            }
            return true;
        }

        // A busy kit, the per-player disable flag or combat control can each block the cast.
        if (!canUseArrancarKendo(player)) {
            return true;
        }

        // The global buffer, started after each successful cast, blocks every kendo slot for a
        // while, separately from each slot's own cooldown.
        if (BattleHotbarGlobalBuffer.isBuffered(player)) {
            return true;
        }

        if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) {
            return true;
        }

        // The gate key is built from the domain and the skill id, not the slot number.
        String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
        if (!AbilityCastGateService.canStart(player, abilityKey)) {
            return true;
        }

        // The slot cooldown is started inside tryCastAbility. Only when the cast succeeded does
        // this method record the cast with the gate, using the technique's guard ticks, and start
        // the global buffer.
        boolean cast = tryCastAbility(player, slot1to9, id);
        if (cast) {
            int guardTicks = guardTicksFor(id);
            AbilityCastGateService.recordSuccessfulCast(player, abilityKey, guardTicks);
            BattleHotbarGlobalBuffer.start(player);
        }
        return true;
    }

    /**
     * Each branch calls the technique, starts its slot cooldown only on success, and returns
     * whether it cast.
     */
    private static boolean tryCastAbility(ServerPlayer player, int slot1to9, String id) {
        if ("wild_cut".equals(id)) {
            boolean cast = ArrancarWildCut.tryUse(player);
            if (cast) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_WILD_CUT);
            }
            return cast;
        }
        if ("bite".equals(id)) {
            boolean cast = ArrancarBite.tryUse(player, slot1to9);
            if (cast) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_BITE);
            }
            return cast;
        }
        if ("el_rechazo".equals(id)) {
            boolean cast = ArrancarElRechazo.tryUse(player);
            if (cast) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_EL_RECHAZO);
            }
            return cast;
        }
        if ("la_flebotomia".equals(id)) {
            boolean cast = ArrancarLaFlebotomia.tryUse(player);
            if (cast) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_LA_FLEBOTOMIA);
            }
            return cast;
        }
        if ("la_estocada".equals(id)) {
            // Two-stage techniques return an int: 1 counts as a cast without starting the slot
            // cooldown, 2 counts as a cast and starts it, and any other value is a failure.
            int result = ArrancarLaEstocada.tryUse(player, slot1to9);
            if (result == 1) {
                return true;
            }
            if (result == 2) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_LA_ESTOCADA);
                return true;
            }
            return false;
        }
        if ("dia_de_la_luna".equals(id)) {
            int result = ArrancarDiaDeLaLuna.tryUse(player, slot1to9);
            if (result == 1) {
                return true;
            }
            if (result == 2) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_DIA_DE_LA_LUNA);
                return true;
            }
            return false;
        }
        if ("desgarro_carmesi".equals(id)) {
            boolean cast = ArrancarDesgarroCarmesi.tryUse(player);
            if (cast) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_DESGARRO_CARMESI);
            }
            return cast;
        }
        if ("corte_del_silencio".equals(id)) {
            boolean cast = ArrancarCorteDelSilencio.tryUse(player);
            if (cast) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_CORTE_DEL_SILENCIO);
            }
            return cast;
        }
        if ("filo_del_cero".equals(id)) {
            boolean cast = ArrancarFiloDelCero.tryUse(player);
            if (cast) {
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_FILO_DEL_CERO);
            }
            return cast;
        }

        // Reached only for an id with no branch above; the player gets an action-bar notice, and
        // returning false skips the gate and the buffer.
        ArrancarKendoSkills.Skill skill = ArrancarKendoSkills.byId(id);
        String title = skill == null ? id : skill.title;
        player.sendSystemMessage(Component.literal(title + " is waiting on its 26.2 ability port."), true);
        return false;
    }

    /**
     * Gives the gate guard for a cast skill from its technique class; handleUse calls this only
     * after one of the nine ids cast, so the -1 fallback does not come from there.
     */
    private static int guardTicksFor(String id) {
        if ("wild_cut".equals(id)) return ArrancarWildCut.getGuardTicks();
        if ("bite".equals(id)) return ArrancarBite.getGuardTicks();
        if ("el_rechazo".equals(id)) return ArrancarElRechazo.getGuardTicks();
        if ("la_flebotomia".equals(id)) return ArrancarLaFlebotomia.getGuardTicks();
        if ("la_estocada".equals(id)) return ArrancarLaEstocada.getGuardTicks();
        if ("dia_de_la_luna".equals(id)) return ArrancarDiaDeLaLuna.getGuardTicks();
        if ("desgarro_carmesi".equals(id)) return ArrancarDesgarroCarmesi.getGuardTicks();
        if ("corte_del_silencio".equals(id)) return ArrancarCorteDelSilencio.getGuardTicks();
        if ("filo_del_cero".equals(id)) return ArrancarFiloDelCero.getGuardTicks();
        return -1;
    }

    private static boolean canUseArrancarKendo(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // A missing bc_disable_arrancar_kendo key reads as false, so kendo is allowed unless that
        // flag is set to true.
        return !ArrancarKendoKit.isBusy(player)
                && !Boolean.TRUE.equals(data.getBoolean("bc_disable_arrancar_kendo").orElse(false))
                && CombatControlService.canAct(player, CombatAction.KENDO);
    }

    private static boolean isArrancar(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        return variables != null && CeroSkills.isArrancar(variables);
    }

    private static boolean isArrancarBladeAvailable(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        ItemStack weapon = ItemStack.EMPTY;

        // A drawn weapon takes precedence over the main hand, and copy() leaves the manager's
        // stored stack untouched here; an empty drawn stack falls back to the main-hand item.
        if (WeaponDrawStateManager.isDrawn(player.getUUID())) {
            weapon = WeaponDrawStateManager.getDrawnWeapon(player.getUUID()).copy();
        }
        if (weapon.isEmpty()) {
            weapon = player.getMainHandItem();
        }
        if (weapon.isEmpty()) {
            return false;
        }

        Identifier id = BuiltInRegistries.ITEM.getKey(weapon.getItem());
        // An item that maps to the registry's default key is treated as no blade.
        if (id == null || id == BuiltInRegistries.ITEM.getDefaultKey()) {
            return false;
        }

        String itemId = id.toString();
        // Four named zanpakuto ids and any item id starting with resurreccion_ count as a blade;
        // any other item passes only while the player's Resurreccion flag is set.
        if (itemId.equals("bleachcraft:zanpakuto_los_lobos")
                || itemId.equals("bleachcraft:zanpakuto_pantera")
                || itemId.equals("bleachcraft:zanpakuto_arrogante")
                || itemId.equals("bleachcraft:zanpakuto_custom")
                || itemId.startsWith("bleachcraft:resurreccion_")) {
            return true;
        }

        return variables != null && variables.Resurreccion;
    }

    private static String getMoveLabel(ServerPlayer player, int slot1to9) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) {
            return "";
        }
        // Only slots 1 to 5 carry a move label; any other slot number yields an empty id, which
        // handleUse rejects with false.
        return switch (slot1to9) {
            case 1 -> safe(variables.Move1);
            case 2 -> safe(variables.Move2);
            case 3 -> safe(variables.Move3);
            case 4 -> safe(variables.Move4);
            case 5 -> safe(variables.Move5);
            default -> "";
        };
    }

    private static String normalize(String value) {
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
