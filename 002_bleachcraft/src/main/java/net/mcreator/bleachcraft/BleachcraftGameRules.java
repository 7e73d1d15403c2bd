/*
 * Declares eight boolean world game rules in the bleachcraft namespace through a NeoForge
 * DeferredRegister. Each holder resolves to its GameRule only after GAME_RULES has been registered
 * on the mod event bus. Every rule is built by booleanRule, which fixes the command parser, the
 * storage codec and the integer form. The rules therefore differ only in id, category and default
 * value.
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
    public static final DeferredRegister<GameRule<?>> GAME_RULES = DeferredRegister
            .create(BuiltInRegistries.GAME_RULE, "bleachcraft");

    /**
     * The string passed to register becomes the rule's registry id. INF_REI, NO_COOLDOWNS and
     * SHOW_COMBAT_STATE_GLOW default to false, and the other five default to true.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> INF_REI = GAME_RULES.register("inf_rei",
            () -> booleanRule(GameRuleCategory.PLAYER, false));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> NO_COOLDOWNS = GAME_RULES.register(
            "no_cooldowns",
            () -> booleanRule(GameRuleCategory.PLAYER, false));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> SHOW_COMBAT_STATE_GLOW = GAME_RULES.register(
            "show_combat_state_glow",
            () -> booleanRule(GameRuleCategory.PLAYER, false));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> CLEANER_PRESSURE = GAME_RULES.register(
            "cleaner_pressure",
            () -> booleanRule(GameRuleCategory.MISC, true));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> DISABLE_VANILLA_MOBS = GAME_RULES.register(
            "disable_vanilla_mobs",
            () -> booleanRule(GameRuleCategory.SPAWNING, true));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> COMBAT_DESTRUCTION = GAME_RULES.register(
            "combat_destruction",
            () -> booleanRule(GameRuleCategory.MISC, true));
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> COMBAT_DESTRUCTION_REBUILD = GAME_RULES.register(
            "combat_destruction_rebuild",
            () -> booleanRule(GameRuleCategory.MISC, true));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> BONFIRE_RECALL = GAME_RULES.register(
            "bonfire_recall",
            () -> booleanRule(GameRuleCategory.PLAYER, true));

    private BleachcraftGameRules() {
    }

    /**
     * GameRuleType.BOOL together with BoolArgumentType.bool() lets commands parse true or false.
     * visitBoolean routes the rule to boolean handling in game rule visitors, and Codec.BOOL
     * serializes the value. The lambda gives the rule's integer form, 1 for true and 0 for false.
     * The empty FeatureFlagSet means no feature flag has to be enabled for the rule to exist.
     */
    private static GameRule<Boolean> booleanRule(GameRuleCategory category, boolean defaultValue) {
        return new GameRule<>(
                category,
                GameRuleType.BOOL,
                BoolArgumentType.bool(),
                GameRuleTypeVisitor::visitBoolean,
                Codec.BOOL,
                value -> value ? 1 : 0,
                defaultValue,
                FeatureFlagSet.of());
    }
}
