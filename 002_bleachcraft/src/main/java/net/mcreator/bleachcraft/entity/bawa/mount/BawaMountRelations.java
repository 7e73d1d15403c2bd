/*
 * Walks the owner links of entities to find a Bawa mount and the player responsible for each side
 * of an interaction. A pair counts as protected when one side's mount is owned by the other side's
 * player. The damage listener cancels such damage, testing both the causing entity and the direct
 * entity of the source. Mounted attacks reuse the same test and add a self-target check and a
 * hostility check.
 */
package net.mcreator.bleachcraft.entity.bawa.mount;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.party.Ownership;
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

@EventBusSubscriber(modid="bleachcraft")
public final class BawaMountRelations {
	private BawaMountRelations(){}

	public static boolean owns(Player player,BawaBawaEntity mount){ return BawaMountService.isOwner(mount,player); }

	/** True when either side's mount belongs to the player responsible for the other side. */
	public static boolean protectedPair(@Nullable Entity source,@Nullable Entity target){
		if(source==null||target==null) return false;
		BawaBawaEntity sourceMount=mountInChain(source),targetMount=mountInChain(target);
		// With no mount on either side nothing can be protected, so the two owner walks are
		// skipped.
		if(sourceMount==null&&targetMount==null) return false;
		Player sourceOwner=responsiblePlayer(source),targetOwner=responsiblePlayer(target);
		// The test is symmetric: a player hitting their own mount, or the mount hitting its owner,
		// both count.
		return (targetMount!=null&&sourceOwner!=null&&owns(sourceOwner,targetMount))||
			(sourceMount!=null&&targetOwner!=null&&owns(targetOwner,sourceMount));
	}

	public static boolean damageProtected(LivingEntity victim,DamageSource source){
		// Both the indirect cause (for example a shooter) and the direct entity (for example its
		// projectile) are tested, so a hit is protected if either one is tied to the victim's
		// mount or owner.
		return protectedPair(source.getEntity(),victim)||protectedPair(source.getDirectEntity(),victim);
	}

	public static boolean canMountedAttack(ServerPlayer actor,LivingEntity target){
		return target!=actor&&!protectedPair(actor,target)&&TargetAssistService.isHostileTarget(actor,target);
	}

	public static @Nullable Player responsiblePlayer(@Nullable Entity entity){
		Set<Entity> seen=Collections.newSetFromMap(new IdentityHashMap<Entity,Boolean>());
		// The identity set and the 16-hop cap stop cycles in owner links: an entity seen a second
		// time ends the loop, which then returns null.
		for(int hops=0;entity!=null&&hops<16&&seen.add(entity);hops++){
			// Each hop first resolves through CombatGeometry.owner, so the instance checks below
			// apply to that result and not to the entity passed in.
			entity=CombatGeometry.owner(entity);
			if(entity instanceof Player player) return player;
			if(entity instanceof BawaBawaEntity mount&&entity.level() instanceof ServerLevel level){
				// A mount ends the walk. Its stored owner id is looked up among online players, so
				// a missing id or an offline owner gives null; this branch only applies on a
				// ServerLevel.
				UUID id=mount.mountOwnerPlayerId(); return id==null?null:level.getServer().getPlayerList().getPlayer(id);
			}
			// Otherwise the walk continues through a traceable owner; when there is none,
			// Ownership.principal decides, and only a Player result is returned.
			if(entity instanceof TraceableEntity traceable&&traceable.getOwner()!=null) entity=traceable.getOwner();
			else return Ownership.principal(entity) instanceof Player player?player:null;
		}
		return null;
	}

	private static @Nullable BawaBawaEntity mountInChain(@Nullable Entity entity){
		Set<Entity> seen=Collections.newSetFromMap(new IdentityHashMap<Entity,Boolean>());
		for(int hops=0;entity!=null&&hops<16&&seen.add(entity);hops++){
			entity=CombatGeometry.owner(entity);
			if(entity instanceof BawaBawaEntity mount) return mount;
			// Unlike responsiblePlayer, this walk follows only TraceableEntity owners and has no
			// principal fallback.
			entity=entity instanceof TraceableEntity traceable?traceable.getOwner():null;
		}
		return null;
	}

	@SubscribeEvent(priority=EventPriority.HIGHEST)
	public static void onIncomingDamage(LivingIncomingDamageEvent event){
		// Highest priority puts the cancellation ahead of normal-priority listeners for the same
		// event.
		if(damageProtected(event.getEntity(),event.getSource())) event.setCanceled(true);
	}
}
