/*
 * Cancels incoming damage on the server when Reikaku rules forbid the hit, and answers visibility
 * checks from the same gates. onIncomingDamage hands the attacking entity and the victim to
 * canAffect. For two players, canAffect applies the protection threshold; it lets players hit any
 * non-player, and lets a gated entity hurt a player only when that player's Reikaku reaches the
 * gate. requiredReikakuFor chooses the gate from a static hollow's definition, a procedural
 * hollow's tier, or the entity type's registry id, with 0 meaning ungated.
 */
package net.mcreator.bleachcraft.stats;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class ReikakuProtectionService {
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Damage with no attacking entity, such as falls, is never cancelled here.
		if (event.isCanceled() || event.getEntity().level().isClientSide())
			return;

		Entity source = event.getSource().getEntity();
		if (source == null)
			return;

		if (!canAffect(source, event.getEntity())) {
			event.setCanceled(true);
		}
	}

	private ReikakuProtectionService() {}

	public static boolean canAffect(Entity source, LivingEntity target) {
		if (source == null || target == null)
			return true;
		Entity trueSource = unwrapSource(source);
		// Self-inflicted damage is always allowed.
		if (trueSource == target)
			return true;

		// Player versus Player, handled above all the other rules so that nothing
		// below can weaken it.
		if (trueSource instanceof Player sourcePlayer && target instanceof Player targetPlayer) {
			return canPlayersInteract(sourcePlayer, targetPlayer);
		}

		if (trueSource instanceof Player player) {
			return canPlayerAffectEntity(player, target);
		}

		if (target instanceof Player targetPlayer) {
			return canEntityAffectPlayer(trueSource, targetPlayer);
		}

		return true;
	}

	/**
	 * Protected means Reikaku below 26 with protection not disabled. With A at 10 and B at 30, A
	 * is protected and B is past, so the result is false in either direction. Two players both
	 * below 26, or both at 26 or more, can interact. A player below 26 who disabled protection can
	 * fight anyone.
	 */
	public static boolean canPlayersInteract(Player a, Player b) {
		if (a == null || b == null)
			return true;
		BleachcraftModVariables.PlayerVariables av = vars(a);
		BleachcraftModVariables.PlayerVariables bv = vars(b);
		if (av == null || bv == null)
			return true;

		// A protected player and a player past the protection threshold cannot affect each other.
		final boolean aProtected = !isPlayerPastProtection(av) && !av.NoobProtectionDisabled;
		final boolean bProtected = !isPlayerPastProtection(bv) && !bv.NoobProtectionDisabled;
		if (aProtected && isPlayerPastProtection(bv))
			return false;
		return !bProtected || !isPlayerPastProtection(av);
	}

	/**
	 * Non-player viewers and player targets always see. Otherwise a viewer with Reikaku 30 sees
	 * Adjucha-gated entities (26) but not Vasto-gated ones (40).
	 */
	public static boolean canPlayerSee(Entity viewer, Entity target) {
		if (!(viewer instanceof Player player) || target == null || viewer == target)
			return true;
		if (target instanceof Player)
			return true;
		int gate = requiredReikakuFor(target);
		return gate <= 0 || getReikaku(player) >= gate;
	}

	public static int requiredReikakuFor(Entity entity) {
		if (entity instanceof AbstractStaticHollowEntity hollow) {
			StaticHollowDefinition definition = hollow.getDefinition();
			if (definition == null)
				return 0;
			return switch (definition) {
				case DEMI_MINDLESS, SCORPION, MOSQUITO, CYCLOPS -> 0;
				case ADJUCHA_TENTACLES, ADJUCHA_HORNED, ADJUCHA_MASKED, ADJUCHA_PANTHER -> BleachStatService.REIKAKU_ADJUCHA_GATE;
				case VASTO_WATER, VASTO_WHITE, BOSS_DEMON -> BleachStatService.REIKAKU_VASTO_GATE;
			};
		}
		if (entity instanceof ProceduralHollowEntity.CustomEntity hollow) {
			return switch (hollow.getTier()) {
				case DEMI, MENOS -> 0;
				case ADJUCHAS -> BleachStatService.REIKAKU_ADJUCHA_GATE;
				case VASTO -> BleachStatService.REIKAKU_VASTO_GATE;
			};
		}

		// The registry fallback tests "vasto" first, so an id containing both words gets the Vasto
		// gate. Types with no key give an empty string and gate 0.
		String registry = registryName(entity);
		if (registry.contains("vasto"))
			return BleachStatService.REIKAKU_VASTO_GATE;
		if (registry.contains("adjucha") || registry.contains("adjuchas"))
			return BleachStatService.REIKAKU_ADJUCHA_GATE;
		return 0;
	}

	public static double getReikaku(Player player) {
		BleachcraftModVariables.PlayerVariables variables = vars(player);
		// A negative stored Reikaku reads as 0.
		return variables == null ? 0.0D : Math.max(0.0D, variables.Reikaku);
	}

	private static boolean canPlayerAffectEntity(Player player, LivingEntity target) {
		// Players may always strike non-player entities.
		return true;
	}

	private static boolean canEntityAffectPlayer(Entity source, Player target) {
		// A gated entity can only hurt players whose Reikaku reaches its gate.
		int gate = requiredReikakuFor(source);
		return gate <= 0 || getReikaku(target) >= gate;
	}

	private static boolean isPlayerPastProtection(BleachcraftModVariables.PlayerVariables variables) {
		// A NaN Reikaku fails this comparison, so that player counts as protected.
		return variables != null && variables.Reikaku >= BleachStatService.REIKAKU_PLAYER_PROTECTION_THRESHOLD;
	}

	private static BleachcraftModVariables.PlayerVariables vars(Player player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	private static Entity unwrapSource(Entity source) {
		return source;
	}

	private static String registryName(Entity entity) {
		if (entity == null || entity.getType() == null)
			return "";
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		// The whole "namespace:path" id is lowercased, so the substring tests above also match the
		// namespace.
		return id == null ? "" : id.toString().toLowerCase(Locale.ROOT);
	}
}
