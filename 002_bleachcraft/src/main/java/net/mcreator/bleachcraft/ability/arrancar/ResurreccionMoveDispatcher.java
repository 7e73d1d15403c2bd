/*
 * Routes a player's staged hotbar move to the active resurrección kit and runs it through buffer,
 * cooldown and cast-gate checks before casting. A static registry maps normalized release names to
 * Kit records. Each Kit bundles a test for whether the release is active, an ownership test for
 * move ids, a Caster that copies a per-release tryUse result into the shared Result, and optional
 * hooks for choosing the cooldown domain and letting follow-up moves skip cooldowns. onStagedMove
 * reads the player's current release, looks up its kit, builds the move id and hands off to use.
 * On success, use records the cast and starts cooldowns and the global buffer; on failure it shows
 * the message.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaSkills;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaUtils;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoSkills;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoUtils;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreSkills;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreUtils;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ResurreccionMoveDispatcher {

   /**
    * Outcome of one cast attempt. cooldownTicks starts a slot cooldown only when positive.
    * guardTicks feeds the cast gate and, for chaining kits, also sets the global buffer length.
    */
   public record Result(boolean cast, int cooldownTicks, int guardTicks, String message) {

      /**
       * Builds a non-cast result with zero ticks; a null message becomes empty so use() can test
       * it with isEmpty() and skip the action-bar message.
       */
      public static Result fail(String message) {
         return new Result(false, 0, 0, message == null ? "" : message);
      }
   }

   @FunctionalInterface
   public interface Caster {

      /**
       * Performs the release-specific move for the given slot and id; returning null or a non-cast
       * result leaves all cooldown and buffer state untouched.
       */
      Result cast(ServerPlayer player, int slot, String id);
   }

   /**
    * release is the lookup name and cooldownDomain the default cooldown namespace. domainFor and
    * bypassCooldown may be null, and chainsAtCancel makes the global buffer last for the cast's
    * guard ticks.
    */
   public record Kit(String release, String cooldownDomain, Predicate<ServerPlayer> active, Predicate<String> owns, Caster caster, BiFunction<ServerPlayer, String, String> domainFor, BiPredicate<ServerPlayer, String> bypassCooldown, boolean chainsAtCancel) {

      /**
       * Shortest form: no domain override, no cooldown bypass and no chaining.
       */
      public Kit(String release, String cooldownDomain, Predicate<ServerPlayer> active, Predicate<String> owns, Caster caster) {
         this(release, cooldownDomain, active, owns, caster, null, null);
      }

      public Kit(String release, String cooldownDomain, Predicate<ServerPlayer> active, Predicate<String> owns, Caster caster, BiFunction<ServerPlayer, String, String> domainFor, BiPredicate<ServerPlayer, String> bypassCooldown) {
         this(release, cooldownDomain, active, owns, caster, domainFor, bypassCooldown, false);
      }

      /**
       * Uses the per-move domain when the override yields a non-empty string, otherwise the kit
       * default; for example, an override returning an empty string for a los_lobos move still
       * resolves to arrancar_los_lobos_gun.
       */
      public String domain(ServerPlayer player, String id) {
         String domain = this.domainFor == null ? null : this.domainFor.apply(player, id);
         return domain != null && !domain.isEmpty() ? domain : this.cooldownDomain;
      }

      /**
       * Without a bypass predicate, no move may skip the buffer and cooldown checks.
       */
      public boolean bypasses(ServerPlayer player, String id) {
         return this.bypassCooldown != null && this.bypassCooldown.test(player, id);
      }
   }

   /**
    * Keyed by normalized release name, with insertion order kept; one kit may sit under several
    * keys.
    */
   private static final Map<String, ResurreccionMoveDispatcher.Kit> KITS = new LinkedHashMap<>();


   static {
      // Each caster copies the release's own CastResult fields into the shared Result so use() can
      // treat every kit alike.
      register(
         new ResurreccionMoveDispatcher.Kit(
            "tiburon",
            "arrancar_tiburon",
            player -> TiburonUtils.hasTiburon(player) && TiburonResurreccionServer.isActive(player),
            TiburonSkills::isTiburonAbility,
            (player, slot, id) -> {
               TiburonMovesServer.CastResult r = TiburonMovesServer.tryUse(player, slot, id);
               return new ResurreccionMoveDispatcher.Result(r.cast(), r.cooldownTicks(), r.guardTicks(), r.message());
            }
         )
      );
      register(
         new ResurreccionMoveDispatcher.Kit(
            "pantera",
            "arrancar_pantera",
            player -> PanteraUtils.hasPantera(player) && PanteraResurreccionServer.isActive(player),
            PanteraSkills::isPanteraAbility,
            (player, slot, id) -> {
               PanteraMovesServer.CastResult r = PanteraMovesServer.tryUse(player, slot, id);
               return new ResurreccionMoveDispatcher.Result(r.cast(), r.cooldownTicks(), r.guardTicks(), r.message());
            }
         )
      );
      // This kit has both a per-move cooldown domain and a bypass hook, and it is held in a local
      // so the same instance can be stored under a second key.
      ResurreccionMoveDispatcher.Kit losLobos = new ResurreccionMoveDispatcher.Kit(
         "los_lobos",
         "arrancar_los_lobos_gun",
         player -> LosLobosUtils.hasLosLobos(player) && LosLobosResurreccionServer.isActive(player),
         LosLobosSkills::isLosLobosAbility,
         (player, slot, id) -> {
            LosLobosMovesServer.CastResult r = LosLobosMovesServer.tryUse(player, slot, id);
            return new ResurreccionMoveDispatcher.Result(r.cast(), r.cooldownTicks(), r.guardTicks(), r.message());
         },
         LosLobosMovesServer::cooldownDomain,
         LosLobosMovesServer::isCooldownBypassAllowed
      );
      register(losLobos);
      // Alias so the release also resolves without the underscore
      KITS.put("loslobos", losLobos);
      register(
         new ResurreccionMoveDispatcher.Kit(
            "tigre",
            "arrancar_tigre",
            player -> TigreUtils.hasTigre(player) && TigreResurreccionServer.isActive(player),
            TigreSkills::isTigreAbility,
            (player, slot, id) -> {
               TigreMovesServer.CastResult r = TigreMovesServer.tryUse(player, slot, id);
               return new ResurreccionMoveDispatcher.Result(r.cast(), r.cooldownTicks(), r.guardTicks(), r.message());
            },
            null,
            TigreMovesServer::isCooldownBypassAllowed
         )
      );
      // Giralda is the one registered kit with chainsAtCancel set, so its successful casts buffer
      // the hotbar for their guard ticks instead of the default length.
      register(
         new ResurreccionMoveDispatcher.Kit(
            "giralda",
            "arrancar_giralda",
            player -> GiraldaUtils.hasGiralda(player) && GiraldaResurreccionServer.isActive(player),
            GiraldaSkills::isGiraldaAbility,
            (player, slot, id) -> {
               GiraldaMovesServer.CastResult r = GiraldaMovesServer.tryUse(player, slot, id);
               return new ResurreccionMoveDispatcher.Result(r.cast(), r.cooldownTicks(), r.guardTicks(), r.message());
            },
            null,
            GiraldaMovesServer::isCooldownBypassAllowed,
            true
         )
      );
      register(
         new ResurreccionMoveDispatcher.Kit(
            "murcielago",
            "arrancar_murcielago",
            player -> MurcielagoUtils.hasMurcielago(player) && MurcielagoResurreccionServer.isActive(player),
            MurcielagoSkills::isMurcielagoAbility,
            (player, slot, id) -> {
               MurcielagoMovesServer.CastResult r = MurcielagoMovesServer.tryUse(player, slot, id);
               return new ResurreccionMoveDispatcher.Result(r.cast(), r.cooldownTicks(), r.guardTicks(), r.message());
            },
            null,
            MurcielagoMovesServer::isCooldownBypassAllowed
         )
      );
   }

   private ResurreccionMoveDispatcher() {
   }

   /**
    * Ignores null kits and kits without a release; a later registration under the same normalized
    * name replaces the earlier one.
    */
   public static synchronized void register(ResurreccionMoveDispatcher.Kit kit) {
      if (kit != null && kit.release() != null) {
         KITS.put(normalize(kit.release()), kit);
      }
   }

   /**
    * Returns null when no kit is stored under the normalized name.
    */
   public static synchronized ResurreccionMoveDispatcher.Kit kit(String release) {
      return KITS.get(normalize(release));
   }

   /**
    * Returns false only when the move is not a resurrección move for this player: client side,
    * unknown slot, no variables, no kit, inactive kit or an id the kit does not own. Once use() is
    * reached, the move counts as handled even if it was denied.
    */
   public static boolean onStagedMove(ServerPlayer player, int stagedIndex) {
      if (player != null && player.level() != null && !player.level().isClientSide()) {
         String key = BattleHotbarSlots.stagedKey(stagedIndex);
         BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
         if (key != null && variables != null) {
            String release = normalize(variables.CurrentResurreccion);
            ResurreccionMoveDispatcher.Kit kit = release.isEmpty() ? null : kit(release);
            if (kit == null) {
               return false;
            } else if (!kit.active().test(player)) {
               return false;
            } else {
               // The move id joins the normalized release and the staged key, so release tigre
               // with key k becomes tigre_k, which the kit's ownership test must accept.
               String id = release + "_" + key;
               return !kit.owns().test(id) ? false : use(player, kit, BattleHotbarSlots.stagedSlot(stagedIndex), id);
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Checks run in a fixed order: global buffer, slot cooldown, cast gate, then the cast itself.
    * Every path returns true so callers stop looking for another handler.
    */
   public static boolean use(ServerPlayer player, ResurreccionMoveDispatcher.Kit kit, int slot, String id) {
      // Follow-up moves allowed by the kit skip the buffer and cooldown checks but still pass
      // through the cast gate.
      boolean followUp = kit.bypasses(player, id);
      if (!followUp && BattleHotbarGlobalBuffer.isBuffered(player)) {
         return true;
      } else {
         String domain = kit.domain(player, id);
         if (!followUp && BattleHotbarCooldownService.denyIfOnCooldown(player, domain, slot)) {
            return true;
         } else {
            // The gate key combines the resolved domain with the move id, so different moves in
            // the same domain are gated separately.
            String abilityKey = AbilityCastKeys.hotbar(domain, id);
            if (!AbilityCastGateService.canStart(player, abilityKey)) {
               return true;
            } else {
               ResurreccionMoveDispatcher.Result result = kit.caster().cast(player, slot, id);
               if (result != null && result.cast()) {
                  // The gate is recorded for every successful cast, including casts with zero
                  // cooldownTicks that start no slot cooldown.
                  AbilityCastGateService.recordSuccessfulCast(player, abilityKey, result.guardTicks());
                  if (result.cooldownTicks() > 0) {
                     BattleHotbarCooldownService.start(player, domain, slot, result.cooldownTicks());
                  }

                  // Chaining kits buffer the hotbar for the cast's guard ticks; other kits use the
                  // buffer service's default length.
                  if (kit.chainsAtCancel()) {
                     BattleHotbarGlobalBuffer.start(player, result.guardTicks());
                  } else {
                     BattleHotbarGlobalBuffer.start(player);
                  }

                  return true;
               } else {
                  // Failures show their message on the action bar, and an empty message shows
                  // nothing.
                  if (result != null && !result.message().isEmpty()) {
                     player.sendSystemMessage(Component.literal(result.message()), true);
                  }

                  return true;
               }
            }
         }
      }
   }

   /**
    * Removes every double quote before applying the shared normalization, and passes null on as an
    * empty string.
    */
   public static String normalize(String raw) {
      return TiburonUtils.normalize(raw == null ? "" : raw.replace("\"", ""));
   }
}
