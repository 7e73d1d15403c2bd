/*
 * Decides when damage or mounted attacks between a mount and players are blocked. Each entity is
 * followed through its owner links to find any mount in its chain and the player responsible for
 * it. A pair is protected when the player behind one side owns the mount behind the other. A
 * damage listener at highest priority cancels protected damage, checking both the source's causing
 * entity and its direct entity. canMountedAttack also requires a hostile, non-self target.
 */
package net.mcreator.bleachcraft.entity.bawa.mount;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "bleachcraft")
public final class BawaMountRelations {
    private BawaMountRelations() {
    }

    public static boolean owns(Player player, BawaBawaEntity mount) {
        return BawaMountService.isOwner(mount, player);
    }

    public static boolean protectedPair(@Nullable Entity source, @Nullable Entity target) {
        if (source == null || target == null) return false;
        BawaBawaEntity sourceMount = mountInChain(source);
        BawaBawaEntity targetMount = mountInChain(target);
        // If neither side leads back to a mount, this rule never protects the pair.
        if (sourceMount == null && targetMount == null) return false;
        Player sourcePlayer = responsiblePlayer(source);
        Player targetPlayer = responsiblePlayer(target);
        // For example, an owner's arrow hitting the owner's own mount is protected, and so is the
        // mount hitting its owner.
        return targetMount != null && sourcePlayer != null && owns(sourcePlayer, targetMount)
                || sourceMount != null && targetPlayer != null && owns(targetPlayer, sourceMount);
    }

    public static boolean damageProtected(LivingEntity victim, DamageSource source) {
        return protectedPair(source.getEntity(), victim) || protectedPair(source.getDirectEntity(), victim);
    }

    public static boolean canMountedAttack(ServerPlayer actor, LivingEntity target) {
        return target != actor && !protectedPair(actor, target) && TargetAssistService.isHostileTarget(actor, target);
    }

    public static @Nullable Player responsiblePlayer(@Nullable Entity entity) {
        // The identity set stops cycles in owner links, and depth is capped at 16 steps.
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int depth = 0; entity != null && depth < 16 && seen.add(entity); depth++) {
            entity = CombatGeometry.owner(entity);
            if (entity instanceof Player player) return player;
            // A mount answers with its owner as found in the server's player list, which gives
            // null when that owner is not online.
            if (entity instanceof BawaBawaEntity mount
                    && entity.level() instanceof ServerLevel mountLevel) {
                UUID ownerId = mount.mountOwnerPlayerId();
                return ownerId == null ? null : mountLevel.getServer().getPlayerList().getPlayer(ownerId);
            }
            // A traceable entity with an owner passes the search on to that owner.
            if (entity instanceof TraceableEntity traceable && traceable.getOwner() != null) {
                entity = traceable.getOwner();
                continue;
            }
            // Any other entity is handed to PartyRelations, but only on a server level.
            return entity.level() instanceof ServerLevel entityLevel
                    ? PartyRelations.resolveResponsiblePlayer(entity, entityLevel) : null;
        }
        return null;
    }

    private static @Nullable BawaBawaEntity mountInChain(@Nullable Entity entity) {
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int depth = 0; entity != null && depth < 16 && seen.add(entity); depth++) {
            entity = CombatGeometry.owner(entity);
            if (entity instanceof BawaBawaEntity mount) return mount;
            // Only traceable owners are followed here, and the chain ends at the first entity
            // without one.
            entity = entity instanceof TraceableEntity traceable ? traceable.getOwner() : null;
        }
        return null;
    }

    /**
     * Highest priority lets the cancel happen before normal-priority listeners see the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (damageProtected(event.getEntity(), event.getSource())) event.setCanceled(true);
    }
}
