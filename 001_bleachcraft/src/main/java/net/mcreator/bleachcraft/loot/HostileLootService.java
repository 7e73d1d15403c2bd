/*
 * Gives virtual progression items to the player credited with killing a hollow, instead of
 * dropping items in the world. onLivingDeath skips canceled or client-side events, resolves the
 * responsible ServerPlayer and hands off to handleDrops. handleDrops turns away excluded mobs,
 * then tryDropProfileLoot picks a rule set by static definition, spider type, or procedural tier
 * and variant. dropProfile rolls each rule on its own, adds the result to the player's virtual
 * inventory and sends one action-bar message per added item. The class holds no mutable state;
 * randomness comes from ThreadLocalRandom.
 */
package net.mcreator.bleachcraft.loot;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * This class has only static members, and the private constructor stops it from being created.
 */
public final class HostileLootService {
	/**
	 * These keys go to BleachInventoryService as virtual item ids; displayName removes the part
	 * before the colon when building messages.
	 */
	private static final String MASK_SHARD = "progression:mask_shard";
	private static final String HOLLOW_MASK = "progression:hollow_mask";
	private static final String ARRANCAR_INSIGNIA = "progression:arrancar_insignia";
	private static final String ESPADA_CREST = "progression:espada_crest";
	private static final String HOGYOKU_FRAGMENT = "progression:hogyoku_fragment";

	private HostileLootService() {
	}

	/**
	 * Public so other code can check the same exclusion; kills of these two types never reach the
	 * profile rules.
	 */
	public static boolean excludesProgressionRewards(LivingEntity killed) {
		return killed instanceof AcidwireEntity
				|| killed instanceof FishboneDEntity;
	}

	public static void onLivingDeath(LivingDeathEvent event) {
		if (event == null || event.isCanceled()) {
			return;
		}
		// Drops are granted only on the server, so client-side deaths stop here.
		if (!(event.getEntity() instanceof LivingEntity killed) || killed.level().isClientSide()) {
			return;
		}

		// The credited player may be null, and handleDrops then returns false without rolling.
		ServerPlayer attacker = KillCreditResolver.resolveResponsiblePlayer(event.getSource(), killed);
		handleDrops(attacker, killed);
	}

	/**
	 * Returns true only when at least one rule really added items to the attacker's inventory.
	 */
	public static boolean handleDrops(ServerPlayer attacker, LivingEntity killed) {
		if (attacker == null || killed == null || killed.level().isClientSide()) {
			return false;
		}

		// Excluded and legacy story mobs give no profile loot.
		if (killed instanceof BawaBawaEntity || excludesProgressionRewards(killed) || KillCreditResolver.isLegacyStoryEncounterMob(killed)) {
			return false;
		}

		return tryDropProfileLoot(attacker, killed);
	}

	private static boolean tryDropProfileLoot(ServerPlayer attacker, LivingEntity killed) {
		// Only procedural custom hollows and static hollows get past this check. A
		// SpiderHollowEntity reaches its branch only if it passes here and is not a static hollow,
		// because the static branch is tested first.
		if (!isAnyHollow(killed)) {
			return false;
		}

		boolean dropped = false;

		if (killed instanceof AbstractStaticHollowEntity staticHollow) {
			// The switch expression has to cover every definition constant, and |= keeps the flag
			// true once any rule succeeds.
			dropped |= switch (staticHollow.getDefinition()) {
				case DEMI_MINDLESS -> dropProfile(attacker, killed,
						rule(MASK_SHARD, 24.0f, 1, 1)
				);
				case SCORPION -> dropProfile(attacker, killed,
						rule(MASK_SHARD, 27.0f, 1, 1)
				);
				case MOSQUITO -> dropProfile(attacker, killed,
						rule(MASK_SHARD, 23.0f, 1, 1)
				);
				case CYCLOPS -> dropProfile(attacker, killed,
						rule(MASK_SHARD, 30.0f, 1, 1)
				);
				case ADJUCHA_TENTACLES -> dropProfile(attacker, killed,
						rule(MASK_SHARD, 25.0f, 1, 2),
						rule(HOLLOW_MASK, 9.0f, 1, 1),
						rule(ARRANCAR_INSIGNIA, 6.0f, 1, 1)
				);
				case ADJUCHA_HORNED -> dropProfile(attacker, killed,
						rule(MASK_SHARD, 24.0f, 1, 2),
						rule(HOLLOW_MASK, 10.0f, 1, 1),
						rule(ARRANCAR_INSIGNIA, 7.0f, 1, 1)
				);
				// The masked and panther definitions pass ADJUCHAS_DEFAULT, which falls through to
				// the non-fishbone adjuchas table.
				case ADJUCHA_MASKED, ADJUCHA_PANTHER -> dropAdjuchasProfile(attacker, killed,
						ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT);
				case VASTO_WATER -> dropVastoProfile(attacker, killed, ProceduralHollowEntity.HollowVariant.VASTO_WATER);
				case VASTO_WHITE -> dropVastoProfile(attacker, killed, ProceduralHollowEntity.HollowVariant.VASTO_WHITE);
				case BOSS_DEMON -> dropProfile(attacker, killed,
						rule(MASK_SHARD, 60.0f, 2, 4),
						rule(HOLLOW_MASK, 22.0f, 1, 1),
						rule(ARRANCAR_INSIGNIA, 28.0f, 1, 1),
						rule(ESPADA_CREST, 14.0f, 1, 1),
						rule(HOGYOKU_FRAGMENT, 3.0f, 1, 1)
				);
			};
		} else if (killed instanceof SpiderHollowEntity) {
			dropped |= dropDemiProfile(attacker, killed, ProceduralHollowEntity.HollowVariant.SPIDER);
		} else if (killed instanceof ProceduralHollowEntity.CustomEntity custom) {
			dropped |= switch (custom.getTier()) {
				case DEMI -> dropDemiProfile(attacker, killed, custom.getVariant());
				// Menos-tier hollows give no profile loot.
				case MENOS -> false;
				case ADJUCHAS -> dropAdjuchasProfile(attacker, killed, custom.getVariant());
				case VASTO -> dropVastoProfile(attacker, killed, custom.getVariant());
			};
		}

		return dropped;
	}

	/**
	 * Spider and every other demi variant get the same single mask-shard rule at 25 percent.
	 */
	private static boolean dropDemiProfile(ServerPlayer attacker, LivingEntity killed, ProceduralHollowEntity.HollowVariant variant) {
		if (variant == ProceduralHollowEntity.HollowVariant.SPIDER) {
			return dropProfile(attacker, killed,
					rule(MASK_SHARD, 25.0f, 1, 1)
			);
		}
		return dropProfile(attacker, killed,
				rule(MASK_SHARD, 25.0f, 1, 1)
		);
	}

	private static boolean dropAdjuchasProfile(ServerPlayer attacker, LivingEntity killed, ProceduralHollowEntity.HollowVariant variant) {
		if (variant == ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE) {
			return dropProfile(attacker, killed,
					rule(MASK_SHARD, 28.0f, 1, 2),
					rule(HOLLOW_MASK, 8.0f, 1, 1),
					rule(ARRANCAR_INSIGNIA, 6.0f, 1, 1)
			);
		}
		return dropProfile(attacker, killed,
				rule(MASK_SHARD, 24.0f, 1, 2),
				rule(HOLLOW_MASK, 9.0f, 1, 1),
				rule(ARRANCAR_INSIGNIA, 7.0f, 1, 1)
		);
	}

	private static boolean dropVastoProfile(ServerPlayer attacker, LivingEntity killed, ProceduralHollowEntity.HollowVariant variant) {
		if (variant == ProceduralHollowEntity.HollowVariant.VASTO_WHITE) {
			return dropProfile(attacker, killed,
					rule(MASK_SHARD, 38.0f, 1, 2),
					rule(HOLLOW_MASK, 16.0f, 1, 1),
					rule(ARRANCAR_INSIGNIA, 20.0f, 1, 1),
					rule(ESPADA_CREST, 11.0f, 1, 1),
					rule(HOGYOKU_FRAGMENT, 3.0f, 1, 1)
			);
		}
		return dropProfile(attacker, killed,
				rule(MASK_SHARD, 42.0f, 1, 2),
				rule(HOLLOW_MASK, 14.0f, 1, 1),
				rule(ARRANCAR_INSIGNIA, 18.0f, 1, 1),
				rule(ESPADA_CREST, 8.0f, 1, 1),
				rule(HOGYOKU_FRAGMENT, 2.0f, 1, 1)
		);
	}

	/**
	 * Rules are rolled independently, so one kill can give several items or none. Null rules are
	 * skipped. A rule whose add returns 0 sends no message and does not count as dropped.
	 */
	private static boolean dropProfile(ServerPlayer attacker, LivingEntity killed, DropRule... rules) {
		boolean dropped = false;
		for (DropRule rule : rules) {
			if (rule == null || !roll(rule.chancePercent)) {
				continue;
			}
			int count = randomCount(rule.minCount, rule.maxCount);
			int added = BleachInventoryService.addVirtualItemCountSilent(attacker, rule.virtualKey, count);
			if (added > 0) {
				sendLootNotification(attacker, killed, rule.virtualKey, added);
				dropped = true;
			}
		}
		return dropped;
	}

	private static boolean isAnyHollow(LivingEntity killed) {
		return killed instanceof ProceduralHollowEntity.CustomEntity
				|| killed instanceof AbstractStaticHollowEntity;
	}

	/**
	 * Values of 0 or below never succeed and values of 100 or above always do. Otherwise, for
	 * 24.0, nextDouble(100) returns a value in [0, 100), and values under 24 pass, about a 24
	 * percent chance.
	 */
	private static boolean roll(float chancePercent) {
		if (chancePercent <= 0.0f) {
			return false;
		}
		if (chancePercent >= 100.0f) {
			return true;
		}
		return ThreadLocalRandom.current().nextDouble(100.0d) < chancePercent;
	}

	/**
	 * min is raised to at least 1, and max is raised to at least min. For a 1..2 rule, nextInt(1,
	 * 3) returns 1 or 2, and equal bounds skip the random call.
	 */
	private static int randomCount(int minCount, int maxCount) {
		int min = Math.max(1, minCount);
		int max = Math.max(min, maxCount);
		if (min == max) {
			return min;
		}
		return ThreadLocalRandom.current().nextInt(min, max + 1);
	}

	private static DropRule rule(String virtualKey, float chancePercent, int minCount, int maxCount) {
		return new DropRule(virtualKey, chancePercent, minCount, maxCount);
	}

	private static void sendLootNotification(ServerPlayer attacker, LivingEntity killed, String virtualKey, int amount) {
		if (attacker == null || amount <= 0) {
			return;
		}
		// A null killed entity or a blank display name leaves off the " from <mob>" suffix.
		String mobName = killed == null ? "" : killed.getDisplayName().getString();
		String message = "Collected " + amount + "x " + displayName(virtualKey);
		if (!mobName.isBlank()) {
			message += " from " + mobName;
		}
		attacker.sendSystemMessage(Component.literal(message), true);
	}

	/**
	 * For example, "progression:mask_shard" becomes "mask_shard", then "mask shard", then "Mask
	 * Shard". A trailing colon leaves the id whole, and an empty result becomes "Unknown".
	 */
	private static String displayName(String id) {
		String value = id == null ? "" : id.trim();
		int split = value.indexOf(':');
		if (split >= 0 && split + 1 < value.length()) {
			value = value.substring(split + 1);
		}
		value = value.replace('_', ' ').replace('-', ' ').trim();
		if (value.isEmpty()) {
			return "Unknown";
		}

		StringBuilder out = new StringBuilder(value.length());
		// Runs of separators produce empty parts, which are skipped so that words stay
		// single-spaced.
		for (String part : value.split(" ")) {
			if (part.isEmpty()) {
				continue;
			}
			if (!out.isEmpty()) {
				out.append(' ');
			}
			out.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1) {
				out.append(part.substring(1).toLowerCase(Locale.ROOT));
			}
		}
		return out.toString();
	}

	/**
	 * Counts and chances are stored exactly as given; they are clamped only when randomCount and
	 * roll use them.
	 */
	private record DropRule(String virtualKey, float chancePercent, int minCount, int maxCount) {
	}
}
