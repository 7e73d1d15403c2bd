/*
 * Declares the mod's boolean game rules and queues them on a deferred register for the game-rule
 * registry under the bleachcraft namespace. Each rule is built lazily by its supplier through the
 * shared booleanRule factory. The matching DeferredHolder fields resolve to the built rule only
 * after the register's entries have been registered. Every rule is boolean, and only the category
 * and default differ between them.
 */
package net.mcreator.bleachcraft;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BleachcraftGameRules {
	/**
	 * Every holder below is created through this register. If the register is never attached to
	 * registration, none of the rules exist at runtime.
	 */
	public static final DeferredRegister<GameRule<?>> GAME_RULES = DeferredRegister.create(BuiltInRegistries.GAME_RULE, "bleachcraft");

	/**
	 * inf_rei and no_cooldowns default to false. Every other rule here defaults to true.
	 */
	public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> INF_REI = GAME_RULES.register("inf_rei", () -> booleanRule(GameRuleCategory.PLAYER, false));
	public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> NO_COOLDOWNS = GAME_RULES.register("no_cooldowns", () -> booleanRule(GameRuleCategory.PLAYER, false));
	public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> SHOW_COMBAT_STATE_GLOW = GAME_RULES.register("show_combat_state_glow", () -> booleanRule(GameRuleCategory.PLAYER, true));
	public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> CLEANER_PRESSURE = GAME_RULES.register("cleaner_pressure", () -> booleanRule(GameRuleCategory.MISC, true));
	public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> DISABLE_VANILLA_MOBS = GAME_RULES.register("disable_vanilla_mobs", () -> booleanRule(GameRuleCategory.SPAWNING, true));
	public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> COMBAT_DESTRUCTION = GAME_RULES.register("combat_destruction", () -> booleanRule(GameRuleCategory.MISC, true));
	public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> COMBAT_DESTRUCTION_REBUILD = GAME_RULES.register("combat_destruction_rebuild", () -> booleanRule(GameRuleCategory.MISC, true));

	private BleachcraftGameRules() {
	}

	/**
	 * The Brigadier bool argument and Codec.BOOL handle command input and serialization. The int
	 * mapper turns true into 1 and false into 0. The empty FeatureFlagSet means no feature flag is
	 * required to enable the rule.
	 */
	private static GameRule<Boolean> booleanRule(GameRuleCategory category, boolean defaultValue) {
		return new GameRule<>(category, GameRuleType.BOOL, BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean, Codec.BOOL, value -> value ? 1 : 0, defaultValue,
				FeatureFlagSet.of());
	}
}
