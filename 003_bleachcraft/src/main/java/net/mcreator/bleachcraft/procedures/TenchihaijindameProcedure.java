/*
 * Plays a blast at a stored point for the casting entity: a sound, a column of particles, seven
 * stacked rounds of area damage, and, after the delay of 2 given to queueServerWork, a status
 * effect and five stacked explosions. The point comes from the caster's persistent-data doubles
 * x_pos, y_pos and z_pos, which must be written before execute is called; only the sound uses the
 * y argument instead of y_pos. A Player caster and a YamamotogenryusaisigekuniEntity caster run
 * the same sequence with different damage figures, and each branch writes an "attack" double back
 * into the caster's persistent data. The queued task runs for any non-null entity, whichever
 * branch applied, and rereads the stored coordinates when it fires.
 */
package net.mcreator.bleachcraft.procedures;

import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.YamamotogenryusaisigekuniEntity;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.mcreator.bleachcraft.init.BleachcraftModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only the static execute entry point and no fields, so every call works from its arguments
 * and the caster's persistent data alone.
 */
public class TenchihaijindameProcedure {
	/**
	 * world serves as a LevelAccessor for the entity searches and, through pattern casts to Level
	 * or ServerLevel, for sound, particles and explosions; when it is neither, those steps are
	 * skipped but the damage passes still run through m_6443_. y feeds only the sound position.
	 */
	public static void execute(LevelAccessor world, double y, Entity entity) {
		// A null entity stops everything before any sound, damage or queued work, since every
		// later step reads the entity's persistent data.
		if (entity == null)
			return;
		// par, attck, x and attack2 start at 0 and get values only inside a branch; if the entity
		// is neither a Player nor a YamamotogenryusaisigekuniEntity they are never read.
		double par = 0;
		double attck = 0;
		double x = 0;
		double attack2 = 0;
		// Player branch, with lower damage figures than the YamamotogenryusaisigekuniEntity
		// branch; its seventh damage pass drops the Mob/Player split.
		if (entity instanceof Player) {
			// par is the particle count given to every m_8767_ call below, cast to int, so each of
			// the thirteen emissions in this branch asks for 200 particles.
			par = 200;
			// The pattern match to Level guards both sound calls; a LevelAccessor that is not a
			// Level plays nothing.
			if (world instanceof Level _level) {
				// The two sound calls split on m_5776_: the false side calls m_5594_ with a null
				// first argument and a BlockPos, the true side calls m_7785_ with raw doubles and
				// a trailing false; both use "entity.generic.explode", SoundSource.NEUTRAL and 2
				// for both floats.
				if (!_level.m_5776_()) {
					// BlockPos.m_274561_ takes x_pos and z_pos from persistent data but the y
					// argument for height, so the sound can sit at a different height from the
					// particles, which use y_pos.
					_level.m_5594_(null, BlockPos.m_274561_(entity.getPersistentData().m_128459_("x_pos"), y, entity.getPersistentData().m_128459_("z_pos")),
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")), SoundSource.NEUTRAL, (float) 2, (float) 2);
				} else {
					_level.m_7785_(entity.getPersistentData().m_128459_("x_pos"), y, entity.getPersistentData().m_128459_("z_pos"),
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")), SoundSource.NEUTRAL, (float) 2, (float) 2, false);
				}
			}
			// x is passed as both the X and Z spread of every emission in this branch, with 5 as
			// the Y spread and 0 as the last argument.
			x = 3;
			// Eight FIRE emissions climb from y_pos in steps of 0.5 up to y_pos + 3.5, each the
			// same 200-particle cloud; they run only on a ServerLevel, so a client-side world gets
			// no particles here.
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos"),
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 0.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 1,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 1.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			// Same cloud at y_pos + 2; only the height offset changes between these calls.
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 2,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 2.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 3,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 3.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			// The column switches to ParticleTypes.f_123810_ for its upper part, at offsets +4,
			// +4.5, +5.5, +6 and +6.5.
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 4,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 4.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 5.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 6,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 6.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			// The "attack" value stored is 150 + (5 + a) * 1, where a is the m_19564_ value of the
			// caster's f_19600_ effect when m_21023_ reports it and 0 otherwise; a = 2 stores 157,
			// no effect stores 155. It overwrites any earlier "attack" entry and is not read again
			// in this method.
			entity.getPersistentData().m_128347_("attack", (150 + (5 + (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_) ? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1));
			// attack2 is the damage for Player targets: 105 + a, so 105 with no f_19600_ effect
			// and 107 at a = 2. The ternary is evaluated afresh on each of these three lines
			// against the same effect state.
			attack2 = (100 + (5 + (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_) ? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1);
			// attck is the damage for Mob targets and, in the seventh pass, for every other target
			// too: 261 + a, e.g. 263 at a = 2.
			attck = (256 + (5 + (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_) ? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1);
			{
				// First of seven damage passes centred on the stored point at y_pos + 0 through +
				// 6 in steps of 1; each builds its own _center and rereads persistent data.
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos"), entity.getPersistentData().m_128459_("z_pos"));
				// Candidates come from m_6443_ with Entity.class, a box built from _center to
				// _center and passed through m_82400_ with 4, and a predicate that accepts all;
				// the list is sorted ascending by m_20238_ against _center, so hits go out nearest
				// first. Neighbouring passes have centres 1 apart, so their boxes overlap and one
				// entity can be found in several passes.
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				// There is no early exit, so every found entity is visited and the sort only
				// changes the order of m_6469_ calls, not who is hit.
				for (Entity entityiterator : _entfound) {
					// The reference comparison keeps the caster out of its own damage; every other
					// entity in the box is considered.
					if (entityiterator != entity) {
						// Mob and Player are tested in two separate ifs, so an entity matching
						// neither type takes nothing in this pass.
						if (entityiterator instanceof Mob) {
							// Each hit builds a new DamageSource from the f_268433_ entry looked
							// up through world.m_9598_() and Registries.f_268580_, with no
							// attacking entity attached, and passes attck as a float.
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							// Player targets take attack2 instead, 105 + a in this branch.
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				// Second pass, centre raised by 1; an entity also found in the first pass gets
				// m_6469_ called on it again.
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 1, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 2, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 3, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				// Fifth pass at y_pos + 4; the search box is the same size at every height.
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 4, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				// Sixth pass at y_pos + 5, still split between Mob and Player targets.
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 5, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				// Seventh and last pass of this branch, at y_pos + 6.
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 6, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						// Unlike the six passes above, this one applies attck to every entity
						// other than the caster with no type test, so a player found here takes
						// the Mob figure, 261 + a, rather than attack2.
						entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
					}
				}
			}
		}
		// Branch for a YamamotogenryusaisigekuniEntity caster; it is a separate if, not an else,
		// so it is tested even after the Player branch. Sound and particles repeat the Player
		// branch step for step.
		if (entity instanceof YamamotogenryusaisigekuniEntity) {
			par = 200;
			// Same sound choice as the Player branch: the false side of m_5776_ uses m_5594_ with
			// a BlockPos at height y, the true side m_7785_.
			if (world instanceof Level _level) {
				if (!_level.m_5776_()) {
					_level.m_5594_(null, BlockPos.m_274561_(entity.getPersistentData().m_128459_("x_pos"), y, entity.getPersistentData().m_128459_("z_pos")),
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")), SoundSource.NEUTRAL, (float) 2, (float) 2);
				} else {
					_level.m_7785_(entity.getPersistentData().m_128459_("x_pos"), y, entity.getPersistentData().m_128459_("z_pos"),
							ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")), SoundSource.NEUTRAL, (float) 2, (float) 2, false);
				}
			}
			// Same spread of 3 on X and Z and 5 on Y for all thirteen emissions below.
			x = 3;
			// FIRE column from y_pos up to y_pos + 3.5, then f_123810_ from y_pos + 4 upward, as
			// in the Player branch.
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos"),
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 0.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 1,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 1.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 2,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 2.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 3,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_((SimpleParticleType) (BleachcraftModParticleTypes.FIRE.get()), entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 3.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 4,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 4.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 5.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 6,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			if (world instanceof ServerLevel _level)
				_level.m_8767_(ParticleTypes.f_123810_, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 6.5,
						entity.getPersistentData().m_128459_("z_pos"), (int) par, x, 5, x, 0);
			// Stored "attack" here is 255 + (5 + a) * 1 = 260 + a; with a = 1 it stores 261.
			entity.getPersistentData().m_128347_("attack", (255 + (5 + (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_) ? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1));
			// attack2 uses 3 rather than 5 inside the parentheses: 150 + 3 + a = 153 + a for
			// Player targets.
			attack2 = (150 + (3 + (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_) ? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1);
			// attck is 498 + 5 + a = 503 + a for Mob targets, close to twice the Player-branch
			// figure of 261 + a.
			attck = (498 + (5 + (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(MobEffects.f_19600_) ? _livEnt.m_21124_(MobEffects.f_19600_).m_19564_() : 0)) * 1);
			{
				// Seven passes as in the Player branch, centred at y_pos + 0 to + 6 with the same
				// box size of 4.
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos"), entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							// Mob targets take attck, 503 + a, through a freshly built
							// DamageSource per hit.
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							// Player targets take attack2, 153 + a.
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 1, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 2, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 3, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 4, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 5, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
			{
				// The seventh pass keeps the Mob/Player split here, so in this branch an entity
				// matching neither type is never damaged by any pass.
				Vec3 _center = new Vec3(entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 6, entity.getPersistentData().m_128459_("z_pos"));
				List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(4), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center)))
						.toList();
				for (Entity entityiterator : _entfound) {
					if (entityiterator != entity) {
						if (entityiterator instanceof Mob) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attck);
						}
						if (entityiterator instanceof Player) {
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) attack2);
						}
					}
				}
			}
		}
		// Two ticks later: apply the effect and stack explosions; block damage follows the mob-griefing rule
		BleachcraftMod.queueServerWork(2, () -> {
			// The queued task works on the captured entity and world as they are when it runs;
			// x_pos, y_pos and z_pos are read then, not at the call to execute. MORSHON_0 goes
			// only to a LivingEntity whose m_9236_ level is not m_5776_, with duration 10,
			// amplifier 1, and false for both the ambient and visible flags.
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance((MobEffect) BleachcraftModMobEffects.MORSHON_0.get(), 10, 1, false, false));
			// The game rule f_46132_ picks the explosion mode: true gives five BLOCK explosions,
			// false five NONE explosions; the two ifs test opposite results, so only one set fires
			// as long as the rule does not change between the two reads.
			if (world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_)) {
				// Each explosion needs a Level on which m_5776_ is false; otherwise the task
				// applies at most the effect.
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						// Explosions have a null source entity and strength 6, stacked from y_pos
						// to y_pos + 4 in steps of 1, as separate m_254849_ calls run one after
						// another in the same task.
						_level.m_254849_(null, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos"), entity.getPersistentData().m_128459_("z_pos"), (float) 6, Level.ExplosionInteraction.BLOCK);
					}
				}
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						// Second explosion, raised by 1 over the first.
						_level.m_254849_(null, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 1, entity.getPersistentData().m_128459_("z_pos"), (float) 6,
								Level.ExplosionInteraction.BLOCK);
					}
				}
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_254849_(null, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 2, entity.getPersistentData().m_128459_("z_pos"), (float) 6,
								Level.ExplosionInteraction.BLOCK);
					}
				}
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_254849_(null, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 3, entity.getPersistentData().m_128459_("z_pos"), (float) 6,
								Level.ExplosionInteraction.BLOCK);
					}
				}
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						// Top explosion at y_pos + 4, two below the highest damage pass at y_pos +
						// 6.
						_level.m_254849_(null, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 4, entity.getPersistentData().m_128459_("z_pos"), (float) 6,
								Level.ExplosionInteraction.BLOCK);
					}
				}
			}
			// Same five positions and strength, but with Level.ExplosionInteraction.NONE in place
			// of BLOCK.
			if (!world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_)) {
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						// First NONE explosion at y_pos, matching the BLOCK set position for
						// position.
						_level.m_254849_(null, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos"), entity.getPersistentData().m_128459_("z_pos"), (float) 6,
								Level.ExplosionInteraction.NONE);
					}
				}
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_254849_(null, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 1, entity.getPersistentData().m_128459_("z_pos"), (float) 6,
								Level.ExplosionInteraction.NONE);
					}
				}
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_254849_(null, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 2, entity.getPersistentData().m_128459_("z_pos"), (float) 6,
								Level.ExplosionInteraction.NONE);
					}
				}
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_254849_(null, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 3, entity.getPersistentData().m_128459_("z_pos"), (float) 6,
								Level.ExplosionInteraction.NONE);
					}
				}
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						// Last NONE explosion at y_pos + 4; after it the task ends and nothing
						// else is queued.
						_level.m_254849_(null, entity.getPersistentData().m_128459_("x_pos"), entity.getPersistentData().m_128459_("y_pos") + 4, entity.getPersistentData().m_128459_("z_pos"), (float) 6,
								Level.ExplosionInteraction.NONE);
					}
				}
			}
		});
	}
}
