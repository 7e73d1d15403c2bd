// Stand-in for the host (net.neoforged.neoforge.event): the members the mods call; not the real library.
package net.neoforged.neoforge.event;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Where the game posts the loader's events: each method posts one on the game bus and hands back its outcome. */
public class EventHooks {
    /** Whether an entity may change blocks: the mobGriefing game rule. */
    public static boolean canEntityGrief(ServerLevel level, Entity entity) {
        // Ignores the entity and posts no event, unlike NeoForge, which posts
        // EntityMobGriefingEvent so listeners can override the game rule.
        return level.getGameRules().get(GameRules.MOB_GRIEFING);
    }

    /** Posts the place event for a block an entity has just set; true when a listener cancelled it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        // Direction is ignored here, unlike NeoForge, which uses it to find the block placed
        // against and passes that block to the event.
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, entity)).isCanceled();
    }

    /** Posts the start of an explosion; true when a listener cancelled it. */
    public static boolean onExplosionStart(Level level, Explosion explosion) {
        return NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled();
    }

    public static void onExplosionDetonate(Level level, ServerExplosion explosion, List<Entity> entities, List<BlockPos> blocks) {
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, entities, blocks));
    }

    /** The push an explosion gives an entity, as the listeners leave it. */
    public static Vec3 getExplosionKnockback(ServerLevel level, ServerExplosion explosion, Entity entity, Vec3 knockback,
            List<BlockPos> blocks) {
        return NeoForge.EVENT_BUS.post(new ExplosionKnockbackEvent(level, explosion, entity, knockback)).getKnockbackVelocity();
    }

    /** Lets the mods add items to a creative tab's list: posts BuildCreativeModeTabContentsEvent on their buses. */
    public static void onCreativeModeTabBuildContents(CreativeModeTab tab, Consumer<ItemStack> output) {
        ResourceKey<CreativeModeTab> key = BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(tab).orElseThrow();
        ModLoader.postEvent(new BuildCreativeModeTabContentsEvent(key, output));
    }

    public static EntityTickEvent.Pre fireEntityTickPre(Entity entity) {
        return NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
    }

    public static void fireEntityTickPost(Entity entity) {
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }
}
