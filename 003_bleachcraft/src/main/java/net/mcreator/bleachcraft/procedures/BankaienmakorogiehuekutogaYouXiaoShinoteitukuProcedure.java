/*
 * Runs while an entity has the BANKAIENMAKOROGI effect and builds a spherical shell of BARRIER
 * blocks around a centre stored as "X", "Y", "Z" in persistent data. For players it first drains 3
 * reiryoku from the synced capability. The effect ends when reiryoku or health runs low. The
 * radius "r" and start angles "a" and "b" are also read from persistent data, so they must be
 * written before this runs. On every step of the shell sweep, entities near the centre are slowed
 * and pinned.
 */
package net.mcreator.bleachcraft.procedures;

import java.util.Comparator;

import net.mcreator.bleachcraft.init.BleachcraftModBlocks;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.mcreator.bleachcraft.network.BleachcraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BankaienmakorogiehuekutogaYouXiaoShinoteitukuProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		double vx = 0;
		double r = 0;
		double vy = 0;
		if (entity instanceof Player) {
			{
				// New value is computed from the current capability, or a default object if
				// absent, then written back and synced to the client.
				double _setval = (entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku - 3;
				entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
					capability.reiryoku = _setval;
					capability.syncPlayerVariables(entity);
				});
			}
			// Checked after the drain, so a player at 4 reiryoku drops to 1 and loses the effect
			// in the same call.
			if (((entity.getCapability(BleachcraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new BleachcraftModVariables.PlayerVariables())).reiryoku <= 1)) {
				if (entity instanceof LivingEntity _entity)
					_entity.m_21195_(BleachcraftModMobEffects.BANKAIENMAKOROGI.get());
			}
		}
		// Non-living entities read as -1 here, but the removal below is guarded by the
		// LivingEntity check.
		if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1) <= 2) {
			if (entity instanceof LivingEntity _entity)
				_entity.m_21195_(BleachcraftModMobEffects.BANKAIENMAKOROGI.get());
		}
		// Lasts only 5 ticks with particles and icon hidden, so it lapses soon after this stops
		// being called.
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 5, 255, false, false));
		r = entity.getPersistentData().m_128459_("r");
		vx = entity.getPersistentData().m_128459_("a");
		vy = entity.getPersistentData().m_128459_("b");
		// Fill the sphere shell around the stored centre with barrier blocks and hold nearby entities in place
		for (int index0 = 0; index0 < (int) (240); index0++) {
			for (int index1 = 0; index1 < (int) (128); index1++) {
				// Only blocks that cannot occlude are replaced, so solid terrain stays. Flag 3
				// updates neighbours and sends the change to clients.
				if (!world.m_8055_(BlockPos.m_274561_((entity.getPersistentData().m_128459_("X") - r * Math.cos(Math.toRadians(vy)) * Math.sin(Math.toRadians(vx))), (entity.getPersistentData().m_128459_("Y") + 1 - r * Math.sin(Math.toRadians(vy))), (entity.getPersistentData().m_128459_("Z") + r * Math.cos(Math.toRadians(vy)) * Math.cos(Math.toRadians(vx))))).m_60815_()) {
					world.m_7731_(BlockPos.m_274561_((entity.getPersistentData().m_128459_("X") - r * Math.cos(Math.toRadians(vy)) * Math.sin(Math.toRadians(vx))), (entity.getPersistentData().m_128459_("Y") + 1 - r * Math.sin(Math.toRadians(vy))), (entity.getPersistentData().m_128459_("Z") + r * Math.cos(Math.toRadians(vy)) * Math.cos(Math.toRadians(vx)))),
							BleachcraftModBlocks.BARRIER.get().m_49966_(), 3);
				}
				Vec3 center = new Vec3((entity.getPersistentData().m_128459_("X")), (entity.getPersistentData().m_128459_("Y") + 1), (entity.getPersistentData().m_128459_("Z")));
				// Inflating by 12.5 gives a 25-block cube around the centre, visited nearest
				// first. The scan is repeated on every inner step.
				for (Entity entityiterator : world.m_6443_(Entity.class, new AABB(center, center).m_82400_(12.5), e -> true).stream()
						.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(center)))
						.toList()) {
					// The caster and players with instant build (creative mode) are left free.
					if (entityiterator != entity && !((entityiterator instanceof Player _plrCld1 && _plrCld1.m_150110_().f_35937_))) {
						if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 5, 255, false, false));
						if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 255, false, false));
						if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.COOLTIME.get(), 5, 255, false, false));
						// Damps later motion as if stuck in air, by factors 0.25, 0.05 and 0.25.
						// Entities on the ground are also stopped outright.
						entityiterator.m_7601_(Blocks.f_50016_.m_49966_(), new Vec3(0.25, 0.05, 0.25));
						if (entityiterator.m_20096_())
							entityiterator.m_20256_(new Vec3(0, 0, 0));
					}
				}
				vy += 3;
			}
			vy = 90;
			vx += 3;
		}
	}
}
