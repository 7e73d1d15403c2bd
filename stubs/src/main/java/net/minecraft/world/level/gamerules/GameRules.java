// Stand-in for the host (net.minecraft.world.level.gamerules): the members the mods call; not the real library.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.GameRuleChangedEvent;

/** The values of the game rules of a world; a rule never set has its default. */
public final class GameRules {
    /**
     * Minecraft registers many more rules than these nine.
     */
    public static final GameRule<Boolean> ADVANCE_TIME = bool("advance_time", GameRuleCategory.MISC, true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = bool("advance_weather", GameRuleCategory.MISC, true);
    public static final GameRule<Boolean> FALL_DAMAGE = bool("fall_damage", GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = bool("immediate_respawn", GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> MOB_DROPS = bool("mob_drops", GameRuleCategory.MISC, true);
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mob_griefing", GameRuleCategory.MISC, true);
    public static final GameRule<Boolean> SPAWN_MOBS = bool("spawn_mobs", GameRuleCategory.SPAWNING, true);
    public static final GameRule<Boolean> SPAWN_MONSTERS = bool("spawn_monsters", GameRuleCategory.SPAWNING, true);
    public static final GameRule<Boolean> SPECTATORS_GENERATE_CHUNKS = bool("spectators_generate_chunks", GameRuleCategory.PLAYER, true);
    private final Map<GameRule<?>, Object> values = new HashMap<>();

    private static GameRule<Boolean> bool(String name, GameRuleCategory category, boolean defaultValue) {
        return Registry.register(BuiltInRegistries.GAME_RULE, Identifier.withDefaultNamespace(name), new GameRule<>(category, GameRuleType.BOOL,
                BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean, Codec.BOOL, value -> value ? 1 : 0, defaultValue, FeatureFlagSet.of()));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    /** Sets a rule and, when its value changes, tells the listeners. */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        T old = get(rule);
        values.put(rule, value);
        if (!old.equals(value)) {
            NeoForge.EVENT_BUS.post(new GameRuleChangedEvent(server, rule, old, value));
        }
    }

    /** A copy of these values (the stand-in's rules need no features, so the flags change nothing). */
    public GameRules copy(FeatureFlagSet enabledFeatures) {
        GameRules copy = new GameRules();
        copy.values.putAll(values);
        return copy;
    }
}
