package net.mcreator.bleachcraft.ability.arrancar;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ResurreccionMoveDispatcher {
    /**
     * Outcome of one cast attempt. Only cast=true starts the cooldown and guard window; a
     * non-empty message is shown to the player when the cast fails.
     */
    public record Result(boolean cast, int cooldownTicks, int guardTicks, String message) {
        public static Result fail(String message) {
            // A null message becomes "" so callers can test isEmpty() without a null check.
            return new Result(false, 0, 0, message == null ? "" : message);
        }
    }

    @FunctionalInterface public interface Caster {
        Result cast(ServerPlayer player, int slot, String id);
    }

    /** One Resurreccion's staged-fire wiring: its activity check, owned move ids,
        caster, and optional per-move cooldown domain and cooldown bypass. */
    public record Kit(String release,
                      String cooldownDomain,
                      Predicate<ServerPlayer> active,
                      Predicate<String> owns,
                      Caster caster,
                      BiFunction<ServerPlayer, String, String> domainFor,
                      BiPredicate<ServerPlayer, String> bypassCooldown) {
        public Kit(String release, String cooldownDomain, Predicate<ServerPlayer> active,
                   Predicate<String> owns, Caster caster) {
            // Kits built this way have no per-move domain resolver and never bypass cooldowns.
            this(release, cooldownDomain, active, owns, caster, null, null);
        }

        /** Cooldown domain a specific move uses: the kit's resolver result when it gives
            a non-empty one, otherwise the single static domain. */
        public String domain(ServerPlayer player, String id) {
            String resolved = domainFor == null ? null : domainFor.apply(player, id);
            // A null or empty resolver result falls back to the static domain, so every move
            // always gets some domain string.
            return resolved == null || resolved.isEmpty() ? cooldownDomain : resolved;
        }

        public boolean bypasses(ServerPlayer player, String id) {
            // With no bypass predicate, every move goes through the global buffer and cooldown
            // check.
            return bypassCooldown != null && bypassCooldown.test(player, id);
        }
    }

    /**
     * Keys are normalized release names. Access goes through synchronized register/kit, except the
     * direct put in the static block, which runs before any other access.
     */
    private static final Map<String, Kit> KITS = new LinkedHashMap<>();

    static {
        register(new Kit("tiburon", "arrancar_tiburon",
                player -> TiburonUtils.hasTiburon(player) && TiburonResurreccionServer.isActive(player),
                TiburonSkills::isTiburonAbility,
                (player, slot, id) -> {
                    TiburonMovesServer.CastResult r = TiburonMovesServer.tryUse(player, slot, id);
                    return new Result(r.cast(), r.cooldownTicks(), r.guardTicks(), r.message());
                }));
        register(new Kit("pantera", "arrancar_pantera",
                player -> PanteraUtils.hasPantera(player) && PanteraResurreccionServer.isActive(player),
                PanteraSkills::isPanteraAbility,
                (player, slot, id) -> {
                    PanteraMovesServer.CastResult r = PanteraMovesServer.tryUse(player, slot, id);
                    return new Result(r.cast(), r.cooldownTicks(), r.guardTicks(), r.message());
                }));
        // LosLobos registers under two names ("los_lobos" and "loslobos"); one Kit
        // serves both, and its cooldown domain is resolved per move id.
        Kit losLobos = new Kit("los_lobos", "arrancar_los_lobos_gun",
                player -> LosLobosUtils.hasLosLobos(player) && LosLobosResurreccionServer.isActive(player),
                LosLobosSkills::isLosLobosAbility,
                (player, slot, id) -> {
                    LosLobosMovesServer.CastResult r = LosLobosMovesServer.tryUse(player, slot, id);
                    return new Result(r.cast(), r.cooldownTicks(), r.guardTicks(), r.message());
                },
                LosLobosMovesServer::cooldownDomain,
                LosLobosMovesServer::isCooldownBypassAllowed);
        register(losLobos);
        // Put directly under "loslobos" without normalizing, so the same Kit instance also answers
        // the spelling without the underscore.
        KITS.put("loslobos", losLobos);
    }

    private ResurreccionMoveDispatcher() {
    }

    /** Registers a Resurreccion's fire path. Last registration for a release wins. */
    public static synchronized void register(Kit kit) {
        if (kit == null || kit.release() == null) return;
        // Keys are normalized, so lookups by any spelling that normalizes the same way find this
        // kit.
        KITS.put(normalize(kit.release()), kit);
    }

    public static synchronized Kit kit(String release) {
        return KITS.get(normalize(release));
    }

    /**
     * Fires the Resurreccion ability staged hotbar slot {@code stagedIndex} points at.
     * Resolves the player's current release server-side, checks the player is in it,
     * builds the keyed move id and dispatches through {@link #use}.
     *
     * <p>Returns {@code true} when the hotbar click was consumed (ability fired,
     * buffered, on-cooldown or gated denial, or a failed cast), {@code false} to let
     * the vanilla attack action through untouched (no active Resurreccion, or a move
     * id the kit doesn't own).
     */
    public static boolean onStagedMove(ServerPlayer player, int stagedIndex) {
        // Dispatch is server-only; on the client the click always falls through to vanilla.
        if (player == null || player.level() == null || player.level().isClientSide()) return false;
        String key = BattleHotbarSlots.stagedKey(stagedIndex);
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (key == null || variables == null) return false;

        // CurrentResurreccion may hold a quoted string; normalize strips the quotes first.
        String release = normalize(variables.CurrentResurreccion);
        Kit kit = release.isEmpty() ? null : kit(release);
        if (kit == null || !kit.active().test(player)) return false;

        // For example, release "tiburon" with staged key "x" gives "tiburon_x", which the kit's
        // owns predicate checks.
        String id = release + "_" + key;
        if (!kit.owns().test(id)) return false; // hotbar empty -> leave vanilla attack alone
        return use(player, kit, BattleHotbarSlots.stagedSlot(stagedIndex), id);
    }

    /**
     * Gated Resurreccion cast: shared global buffer, this move's cooldown (the kit's
     * domain for the move, keyed by slot), the per-cast gate, then the kit's caster.
     */
    public static boolean use(ServerPlayer player, Kit kit, int slot, String id) {
        // Follow-up moves the kit allows skip the global buffer and the cooldown check.
        boolean followUp = kit.bypasses(player, id);
        // While the global buffer window is open the click is swallowed (true) without casting, so
        // it does not fall through to a vanilla attack.
        if (!followUp && BattleHotbarGlobalBuffer.isBuffered(player)) return true;
        String domain = kit.domain(player, id);
        // The cooldown is keyed by domain plus slot. Moves that resolve to the same domain and
        // slot share one cooldown.
        if (!followUp && BattleHotbarCooldownService.denyIfOnCooldown(player, domain, slot)) return true;
        String key = AbilityCastKeys.hotbar(domain, id);
        // The gate key uses the resolved domain, so the gate and the cooldown agree on which
        // domain a move belongs to.
        if (!AbilityCastGateService.canStart(player, key)) return true;

        // A null result counts as a failed cast with no message.
        Result result = kit.caster().cast(player, slot, id);
        if (result != null && result.cast()) {
            AbilityCastGateService.recordSuccessfulCast(player, key, result.guardTicks());
            if (result.cooldownTicks() > 0) {
                // A zero or negative cooldown from the caster means no cooldown is started.
                BattleHotbarCooldownService.start(player, domain, slot, result.cooldownTicks());
            }
            // Move fired cleanly: open the global buffer window.
            BattleHotbarGlobalBuffer.start(player);
        } else if (result != null && !result.message().isEmpty()) {
            // The true flag shows the message on the action bar, not in chat.
            player.sendSystemMessage(Component.literal(result.message()), true);
        }
        // Every path past onStagedMove's ownership check consumes the click, whether the move
        // cast, was denied, or failed.
        return true;
    }

    public static String normalize(String raw) {
        return TiburonUtils.normalize(raw == null ? "" : raw.replace("\"", ""));
    }
}
