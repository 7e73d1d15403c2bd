/*
 * Runs an area attack centred on a position held in the caster's persistent data under x_pos,
 * y_pos and z_pos, then sets off an explosion at that spot. Four guarded branches choose the
 * effects by caster type (Player or IchigoEntity) and by whether m_21023_ reports
 * BleachcraftModMobEffects.BANKAIZANGETSU. Each branch makes thirteen ParticleTypes calls up a
 * column from y_pos to y_pos + 6.5, computes a damage figure, stores it under attack, and sweeps
 * seven boxes at 0 to 6 above y_pos, damaging other entities that pass its target filter. Player
 * branches hit targets carrying TEKI or flagged pvp, while IchigoEntity branches hit only TEKI
 * targets. The explosion step runs for any non-null entity, and a game rule picks its block
 * interaction.
 */
package net.mcreator.bleachcraft.procedures;

import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.entity.IchigoEntity;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no fields and only a static method, so each call works only on the world and entity it is
 * given, plus that entity's persistent data.
 */
public class GetsugadameProcedure {
	/**
	 * Expects x_pos, y_pos and z_pos to be in the entity's persistent data before this runs,
	 * because every particle, damage box and explosion position is read from there and never from
	 * the entity's live coordinates. On a world that is not a ServerLevel the particle calls are
	 * skipped, but the damage sweeps still run through the LevelAccessor.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		// A null entity ends the call before anything happens, including the explosion at the end,
		// which reads its position from this entity.
		if (entity == null)
			return;
		// par only ever holds 50, the count passed as an int to each particle call. Each branch
		// sets it again before its first call.
		double par = 0;
		// attck carries the branch's damage figure into every m_6469_ call of that branch. It
		// stays 0 when no branch matches, but then no damage loop runs either.
		double attck = 0;
		double attack2 = 0;
		// First branch: a Player that m_21023_ reports as carrying BANKAIZANGETSU. It uses
		// ParticleTypes.f_123765_ for the whole column, the 55 base and the TEKI-or-pvp target
		// filter. The second branch tests the same effect negated, so a Player whose effect state
		// does not change in between runs exactly one of the two.
		if (entity instanceof Player && (entity instanceof LivingEntity _livEnt7 && _livEnt7.m_21023_(BleachcraftModMobEffects.BANKAIZANGETSU.get()))) {
			par = 50;
			// The column starts at y_pos itself. Every call passes the same stored x and z, the
			// count par and the trailing values 2, 5, 2, 0, so in this branch the thirteen calls
			// differ only in height.
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos")), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			// Each call has its own ServerLevel pattern match. On any other kind of world all
			// thirteen calls are skipped, and the damage and explosion steps are not affected.
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 0.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			// Offsets climb in half-block steps from 0 up to this 4.5 call. The calls that follow
			// use 5.5, 6 and 6.5, which makes thirteen heights in all.
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 5.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			// Stores the damage figure under attack: 55 plus (5 plus the value of
			// m_21124_(MobEffects.f_19600_).m_19564_() when m_21023_ reports that effect, else 0)
			// times 1. With no such effect that is 55 + 5 = 60. With a value of 2 it is 55 + 7 =
			// 62. Nothing in this method reads attack back.
			entity.getPersistentData().m_128347_("attack",
					(55 + (5 + (entity instanceof LivingEntity _livEnt57 && _livEnt57.m_21023_(MobEffects.f_19600_) ? _livEnt57.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1));
			// attck repeats the formula instead of reading attack back, so the two values match
			// only while both expressions are edited together. It is cast to float for each damage
			// call.
			attck = (55 + (5 + (entity instanceof LivingEntity _livEnt66 && _livEnt66.m_21023_(MobEffects.f_19600_) ? _livEnt66.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1);
			{
				// First of seven sweeps, centred on the stored position at y_pos itself. The later
				// sweeps add 1 through 6 to y_pos, so they follow the column the particles mark.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos")), (entity.getPersistentData().m_128459_("z_pos")));
				// Collects every Entity in an AABB that has _center at both corners and is passed
				// through m_82400_(2.5). The e -> true predicate keeps all of them, and the list
				// is sorted ascending by m_20238_(_center). Sorting only sets the order in which
				// hits happen, because every listed entity is tested.
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				// Loops over the list for this box only. Each of the seven heights runs its own
				// query, so an entity changed by an earlier hit is looked up again in the next
				// box.
				for (Entity entityiterator : _entfound) {
					// The reference comparison leaves the caster out of its own attack even when
					// it stands inside the box.
					if (!(entityiterator == (entity))) {
						// The double negation reduces to this: the target is a LivingEntity that
						// m_21023_ reports as carrying TEKI, or m_128471_ returns true for pvp in
						// the target's persistent data. Through the pvp flag, an entity that is
						// not a LivingEntity can still be hit.
						if (!((((entityiterator instanceof LivingEntity _livEnt77 && _livEnt77.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							// Each hit builds a new DamageSource from the DamageTypes.f_268433_
							// entry, fetched through m_9598_().m_175515_(Registries.f_268580_),
							// and passes attck as the amount.
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Second sweep, one block above y_pos, with the same filter and amount as the
				// first.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt86 && _livEnt86.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Third sweep at y_pos + 2. The centres are only 1 apart. If each box reaches 2.5
				// on either side of its centre, an entity at y_pos + 3 lies in the boxes centred
				// at +1 through +5, so it is listed five times and receives five m_6469_ calls in
				// one execute.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt95 && _livEnt95.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Fourth sweep at y_pos + 3, the middle of the seven centres, where the boxes
				// overlap most.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt104 && _livEnt104.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Fifth sweep at y_pos + 4. It uses the same amount as the earlier sweeps, because
				// attck does not change between sweeps.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt113 && _livEnt113.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// The particle column has no point exactly at y_pos + 5, but this sweep is centred
				// there.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 5), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt122 && _livEnt122.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Last sweep of this branch, at y_pos + 6, just below the top particle point at
				// 6.5.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt131 && _livEnt131.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
		}
		// Second branch: a Player for which m_21023_ does not report BANKAIZANGETSU. It keeps the
		// Player target filter but lowers the base to 45 and splits the column between two
		// particle types.
		if (entity instanceof Player && !(entity instanceof LivingEntity _livEnt137 && _livEnt137.m_21023_(BleachcraftModMobEffects.BANKAIZANGETSU.get()))) {
			par = 50;
			// The lower seven heights, 0 through 3, use ParticleTypes.f_123796_.
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos")), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 0.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			// From 3.5 upward, the remaining six heights switch to ParticleTypes.f_123745_, with
			// the same count and trailing values.
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 5.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			// Same formula shape as the first branch but with 45 as the base: 45 + (5 + value) *
			// 1. That gives 50 with no f_19600_ effect and 53 with a value of 3, which is always
			// 10 less than the BANKAIZANGETSU branch for the same effect state.
			entity.getPersistentData().m_128347_("attack",
					(45 + (5 + (entity instanceof LivingEntity _livEnt171 && _livEnt171.m_21023_(MobEffects.f_19600_) ? _livEnt171.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1));
			// attck takes the same 45-based figure, and all seven sweeps in this branch use it.
			attck = (45 + (5 + (entity instanceof LivingEntity _livEnt180 && _livEnt180.m_21023_(MobEffects.f_19600_) ? _livEnt180.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1);
			{
				// These sweeps match the first branch in everything but the amount: the same seven
				// centres, box construction, self exclusion and TEKI-or-pvp test.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos")), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						// The target test is the same as in the first branch: TEKI on a
						// LivingEntity, or pvp set in the target's persistent data.
						if (!((((entityiterator instanceof LivingEntity _livEnt191 && _livEnt191.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt200 && _livEnt200.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Sweep at y_pos + 2. The amount is applied once for each listing, so a target
				// found by several sweeps takes the 45-based figure once per call.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt209 && _livEnt209.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Middle sweep, at y_pos + 3.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt218 && _livEnt218.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt227 && _livEnt227.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Sweep centred at y_pos + 5, a height where this branch's particle column has no
				// point.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 5), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt236 && _livEnt236.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Top sweep of the second branch, at y_pos + 6.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if (!((((entityiterator instanceof LivingEntity _livEnt245 && _livEnt245.m_21023_(BleachcraftModMobEffects.TEKI.get())) || (entityiterator.getPersistentData().m_128471_("pvp"))) == false))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
		}
		// Third branch: an IchigoEntity that carries BANKAIZANGETSU. Its particles and amount
		// match the first branch (f_123765_ at every height, base 55), but its target test leaves
		// out the pvp flag.
		if (entity instanceof IchigoEntity && (entity instanceof LivingEntity _livEnt247 && _livEnt247.m_21023_(BleachcraftModMobEffects.BANKAIZANGETSU.get()))) {
			par = 50;
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos")), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 0.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 5.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123765_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			// As in the first branch, 60 plus the f_19600_ value, so a value of 1 gives 61.
			entity.getPersistentData().m_128347_("attack",
					(55 + (5 + (entity instanceof LivingEntity _livEnt307 && _livEnt307.m_21023_(MobEffects.f_19600_) ? _livEnt307.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1));
			attck = (55 + (5 + (entity instanceof LivingEntity _livEnt316 && _livEnt316.m_21023_(MobEffects.f_19600_) ? _livEnt316.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1);
			{
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos")), (entity.getPersistentData().m_128459_("z_pos")));
				// The query is the same as in the Player branches. Entities without TEKI are still
				// listed and sorted, and are then skipped by the filter below.
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						// Only a LivingEntity that m_21023_ reports as carrying TEKI is hit here.
						// An entity with pvp set but without TEKI is passed over, unlike in the
						// Player branches.
						if ((entityiterator instanceof LivingEntity _livEnt319 && _livEnt319.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt328 && _livEnt328.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Sweep at y_pos + 2. Overlap with the neighbouring boxes can still make a TEKI
				// target receive several calls.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt337 && _livEnt337.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt346 && _livEnt346.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Sweep at y_pos + 4, with the same TEKI-only test.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt355 && _livEnt355.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 5), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt364 && _livEnt364.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Top sweep of the third branch, at y_pos + 6.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt373 && _livEnt373.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
		}
		// Fourth branch: an IchigoEntity without BANKAIZANGETSU. It pairs the second branch's
		// particles and 45 base with the TEKI-only filter of the third branch.
		if (entity instanceof IchigoEntity && !(entity instanceof LivingEntity _livEnt377 && _livEnt377.m_21023_(BleachcraftModMobEffects.BANKAIZANGETSU.get()))) {
			par = 50;
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos")), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 0.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123796_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			// Switches to f_123745_ at 3.5, as in the second branch.
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 5.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123745_, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6.5), (entity.getPersistentData().m_128459_("z_pos")),
						(int) par, 2, 5, 2, 0);
			// Base 45 again, so 50 with no f_19600_ effect.
			entity.getPersistentData().m_128347_("attack",
					(45 + (5 + (entity instanceof LivingEntity _livEnt437 && _livEnt437.m_21023_(MobEffects.f_19600_) ? _livEnt437.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1));
			attck = (45 + (5 + (entity instanceof LivingEntity _livEnt446 && _livEnt446.m_21023_(MobEffects.f_19600_) ? _livEnt446.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1);
			{
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos")), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						// TEKI-only filter. An entity that is not a LivingEntity is never hit in
						// this branch, because the pattern requires LivingEntity.
						if ((entityiterator instanceof LivingEntity _livEnt449 && _livEnt449.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 1), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt458 && _livEnt458.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Sweep at y_pos + 2, same filter and amount.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 2), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt466 && _livEnt466.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 3), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt475 && _livEnt475.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Sweep at y_pos + 4.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 4), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt484 && _livEnt484.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 5), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt493 && _livEnt493.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
			{
				// Last sweep of the fourth branch, at y_pos + 6. After it, control reaches the
				// explosion step shared by all callers.
				final Vec3 _center = new Vec3((entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos") + 6), (entity.getPersistentData().m_128459_("z_pos")));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(2.5), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (!(entityiterator == (entity))) {
						if ((entityiterator instanceof LivingEntity _livEnt502 && _livEnt502.m_21023_(BleachcraftModMobEffects.TEKI.get()))) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
					}
				}
			}
		}
		// Runs after whichever branch matched, and also when none matched, so any non-null entity
		// passed in causes an explosion at its stored position. When m_46207_ returns true for the
		// GameRules.f_46132_ rule, the explosion uses ExplosionInteraction.BLOCK.
		if (world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_) == true) {
			if (world instanceof Level _level) {
				if (!_level.m_5776_()) {
					// Passes null as the first argument and 3 as the power. The explosion only
					// happens where m_5776_ returns false, so the call is skipped when it returns
					// true.
					_level.m_254849_(null, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos")), (entity.getPersistentData().m_128459_("z_pos")), (float) 3, Level.ExplosionInteraction.BLOCK);
				}
			}
		}
		// This test is the complement of the one above. When the rule reads false, the explosion
		// keeps the same position and power but uses ExplosionInteraction.NONE, so for a given
		// rule value only one of the two explosion calls runs.
		if (world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_) == false) {
			if (world instanceof Level _level) {
				if (!_level.m_5776_()) {
					// Same arguments as the BLOCK call apart from the interaction value, so the
					// rule changes only how the explosion interacts, not where it happens or its
					// power.
					_level.m_254849_(null, (entity.getPersistentData().m_128459_("x_pos")), (entity.getPersistentData().m_128459_("y_pos")), (entity.getPersistentData().m_128459_("z_pos")), (float) 3, Level.ExplosionInteraction.NONE);
				}
			}
		}
	}
}
