/*
 * Performs a sweeping sword slash for players, and a stronger one for ZarakiEntity and
 * YamamotogenryusaisigekuniEntity casters, unless the WEAKATTACKCOOLTIME effect is still active on
 * the caster. Each branch gives itself short cooldown and OFFSET effects, stores its damage under
 * the persistent key "attack", and plays a sweep sound. It then walks 36 points on a half-circle
 * of radius 3 around (x, y, z), starting at the caster's yaw. At each point it spawns dust
 * particles and damages nearby entities marked as targets, while the point's height drifts at
 * random from one point to the next.
 */
package net.mcreator.bleachcraft.procedures;

import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.entity.YamamotogenryusaisigekuniEntity;
import net.mcreator.bleachcraft.entity.ZarakiEntity;
import net.mcreator.bleachcraft.init.BleachcraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class NozarashienteiteigaaitemuwoZhentutaShiProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		double attck = 0;
		double loop = 0;
		double XRadius2 = 0;
		double ZRadius2 = 0;
		double X = 0;
		double rokarurandamu = 0;
		double Y = 0;
		double Z = 0;
		double Y_pos = 0;
		double zRadius = 0;
		double xmob = 0;
		double attack2 = 0;
		double xRadius = 0;
		double nokku = 0;
		double ymob = 0;
		double zmob = 0;
		// The whole attack is skipped while the cooldown effect is present, so each slash arms a
		// 3-tick lockout that blocks the next call.
		if (!(entity instanceof LivingEntity _livEnt0 && _livEnt0.m_21023_(BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get()))) {
			if (entity instanceof Player) {
				// Effects are added only when the caster's level is not client-side, so a
				// client-side call still runs the sound and the sweep but adds no cooldown.
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get(), 3, 0, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.OFFSET.get(), 5, 0, false, false));
				loop = Math.toRadians((entity.m_146908_()));
				XRadius2 = 3;
				ZRadius2 = 3;
				// Damage is 4 + (1 + amplifier), where the amplifier comes from one vanilla effect
				// and counts as 0 without it. No effect gives 5, and amplifier 0 gives 6; the same
				// number is kept in attck for the hits below.
				entity.getPersistentData().m_128347_("attack", (4 + (1 + ((entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19600_))
						? livingEntity.m_21124_(MobEffects.f_19600_).m_19564_()
						: 0)) * 1));
				attck = (4 + (1 + ((entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19600_))
						? livingEntity.m_21124_(MobEffects.f_19600_).m_19564_()
						: 0)) * 1);
				// The server plays the sound for nearby players, while the client branch plays it
				// only locally.
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_5594_(null, BlockPos.m_274561_(x, y, z), (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.attack.sweep")), SoundSource.NEUTRAL, 1, 1);
					} else {
						_level.m_7785_(x, y, z, (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.attack.sweep")), SoundSource.NEUTRAL, 1, 1, false);
					}
				}
				Y_pos = (y + 1);
				// The angle starts at the yaw in radians and grows by 5 degrees per step, so the
				// 36 points cover 0 to 175 degrees, a half-circle of radius 3 on the XZ plane.
				for (int index0 = 0; index0 < 36; index0++) {
					X = (x + XRadius2 * Math.cos(loop));
					Y = (Y_pos);
					Z = (z + ZRadius2 * Math.sin(loop));
					// The particle is spawned by running a command from a source placed at the
					// point, so the "~ ~ ~" coordinates resolve to (X, Y, Z); this happens only on
					// a ServerLevel.
					if (world instanceof ServerLevel _level)
						_level.m_7654_().m_129892_().m_230957_(
								new CommandSourceStack(CommandSource.f_80164_, new Vec3(X, Y, Z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
								("particle minecraft:dust 1 1 1 1 ~ ~ ~ 0.1 0.1 0.1 0 10"));
					{
						final Vec3 _center = new Vec3(X, Y, Z);
						// The box is a 3-block cube centred on the point, and its hits are sorted
						// nearest first. Points are about 0.26 blocks apart (3 × 5° in radians),
						// so one entity can fall inside many boxes and be hurt at several points
						// in one call.
						List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(1.5), e -> true).stream()
								.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
						for (Entity entityiterator : _entfound) {
							// Hits go only to entities other than the caster that carry the TEKI
							// effect or have the persistent boolean "pvp" set to true.
							if ((entityiterator != entity) && (((entityiterator instanceof LivingEntity _livEnt && _livEnt.m_21023_(BleachcraftModMobEffects.TEKI.get()))
									|| (entityiterator.getPersistentData().m_128471_("pvp"))))) {
								entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (attck));
							}
						}
					}
					loop = loop + Math.toRadians(5);
					// random vertical wobble of the slash arc
					rokarurandamu = Mth.m_216271_(RandomSource.m_216327_(), 1, 5);
					if ((rokarurandamu) == 1) {
						Y_pos = Y_pos + 0;
					}
					if ((rokarurandamu) == 2) {
						Y_pos = Y_pos + (1 / 18d);
					}
					if ((rokarurandamu) == 3) {
						Y_pos = Y_pos - (1 / 18d);
					}
					if ((rokarurandamu) == 4) {
						Y_pos = Y_pos - 1;
					}
					if ((rokarurandamu) == 5) {
						Y_pos = Y_pos + 1;
					}
				}
			}
			// This is a separate check from the player branch and keeps the same shape, with a
			// higher damage formula.
			if (entity instanceof ZarakiEntity || entity instanceof YamamotogenryusaisigekuniEntity) {
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.WEAKATTACKCOOLTIME.get(), 3, 0, false, false));
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(BleachcraftModMobEffects.OFFSET.get(), 5, 0, false, false));
				loop = Math.toRadians((entity.m_146908_()));
				XRadius2 = 3;
				ZRadius2 = 3;
				entity.getPersistentData().m_128347_("attack", (20 + (2 + ((entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19600_))
						? livingEntity.m_21124_(MobEffects.f_19600_).m_19564_()
						: 0)) * 1));
				// The formula is 20 + (2 + amplifier), giving 22 without the effect and 23 at
				// amplifier 0.
				attck = (20 + (2 + ((entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(MobEffects.f_19600_))
						? livingEntity.m_21124_(MobEffects.f_19600_).m_19564_()
						: 0)) * 1);
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_5594_(null, BlockPos.m_274561_(x, y, z), (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.attack.sweep")), SoundSource.NEUTRAL, 1, 1);
					} else {
						_level.m_7785_(x, y, z, (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.attack.sweep")), SoundSource.NEUTRAL, 1, 1, false);
					}
				}
				Y_pos = (y + 1);
				// The half-circle walk, particles, target filter and height drift match the player
				// loop above.
				for (int index1 = 0; index1 < 36; index1++) {
					X = (x + XRadius2 * Math.cos(loop));
					Y = (Y_pos);
					Z = (z + ZRadius2 * Math.sin(loop));
					if (world instanceof ServerLevel _level)
						_level.m_7654_().m_129892_().m_230957_(
								new CommandSourceStack(CommandSource.f_80164_, new Vec3(X, Y, Z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
								("particle minecraft:dust 1 1 1 1 ~ ~ ~ 0.1 0.1 0.1 0 10"));
					{
						final Vec3 _center = new Vec3(X, Y, Z);
						List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(1.5), e -> true).stream()
								.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
						for (Entity entityiterator : _entfound) {
							if ((entityiterator != entity) && (((entityiterator instanceof LivingEntity _livEnt && _livEnt.m_21023_(BleachcraftModMobEffects.TEKI.get()))
									|| (entityiterator.getPersistentData().m_128471_("pvp"))))) {
								entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (attck));
							}
						}
					}
					loop = loop + Math.toRadians(5);
					// random vertical wobble of the slash arc
					rokarurandamu = Mth.m_216271_(RandomSource.m_216327_(), 1, 5);
					if ((rokarurandamu) == 1) {
						Y_pos = Y_pos + 0;
					}
					if ((rokarurandamu) == 2) {
						Y_pos = Y_pos + (1 / 18d);
					}
					if ((rokarurandamu) == 3) {
						Y_pos = Y_pos - (1 / 18d);
					}
					if ((rokarurandamu) == 4) {
						Y_pos = Y_pos - 1;
					}
					if ((rokarurandamu) == 5) {
						Y_pos = Y_pos + 1;
					}
				}
			}
		}
	}
}
