/*
 * Sets up and runs the AI of the mod's animals. install picks a goal set for each
 * AnimalDefinition, and the other static methods take the animal and its ServerLevel to drive
 * timed behaviours: idle clips, resting, skunk spray, foraging and herd alarm. Goals and methods
 * talk through fields on the animal (threat, fleeTicks, resting, behaviorCooldown, forageTarget,
 * idleTicks) and through its current action clip. One step sets a field and a later step reads it;
 * for example, a finished spray sets fleeTicks, which lets EscapeGoal run from the threat.
 */
package net.mcreator.bleachcraft.entity.animal;

import java.util.Comparator;
import java.util.EnumSet;

import net.mcreator.bleachcraft.combat.status.CombatDebuffService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class AnimalGoals {
	private AnimalGoals() {
	}

	/**
	 * Lower priority numbers win. LockedActionGoal at 0 freezes movement during non-movement
	 * clips, before any other goal is considered. Owls and capybaras get no FloatGoal, and aquatic
	 * animals never do. Predators (bear, owl, sharks, angler fish) get HuntGoal plus target goals.
	 * The angler fish only picks targets while the raw light at its own block is 4 or less, and
	 * owls only hunt prey at night.
	 */
	static void install(AbstractBleachAnimalEntity animal) {
		AnimalDefinition d = animal.definition();
		animal.goal(0, new LockedActionGoal(animal));
		if (!d.aquatic() && d != AnimalDefinition.OWL && d != AnimalDefinition.CAPYBARA)
			animal.goal(0, new FloatGoal(animal));
		if (d == AnimalDefinition.BEAR || d == AnimalDefinition.OWL || d.shark() || d == AnimalDefinition.ANGLER_FISH) {
			animal.goal(2, new HuntGoal(animal));
			animal.targetGoal(1, new HurtByTargetGoal(animal));
			if (d != AnimalDefinition.OWL)
				animal.targetGoal(2, new NearestAttackableTargetGoal<>(
						animal, Player.class, 10, true, false,
						(p, l) -> hostile(p) && (!d.aquatic() || p.isInWater())
								&& (d != AnimalDefinition.ANGLER_FISH || l.getRawBrightness(animal.blockPosition(), 0) <= 4)
				));
			animal.targetGoal(3, new NearestAttackableTargetGoal<>(
					animal, LivingEntity.class, 20, true, false,
					(e, l) -> prey(animal, e) && (d != AnimalDefinition.OWL || !l.isBrightOutside())
							&& (d != AnimalDefinition.ANGLER_FISH || l.getRawBrightness(animal.blockPosition(), 0) <= 4)
			));
		}
		if (d == AnimalDefinition.OWL) {
			animal.goal(3, new OwlRoostGoal(animal));
			animal.goal(6, new OwlFlightGoal(animal));
		} else if (d.aquatic()) {
			// The anonymous subclass keeps random swimming off while a clip plays or a target is
			// set. Without that check it would fight HuntGoal and LockedActionGoal for navigation.
			// Soul koi swim at 0.65 against 0.9 for the rest.
			animal.goal(5, new RandomSwimmingGoal(animal, d == AnimalDefinition.SOUL_KOI ? 0.65 : 0.9, 16) {
				@Override
				public boolean canUse() {
					return !animal.hasAction() && animal.getTarget() == null && super.canUse();
				}
			});
			if (d == AnimalDefinition.SOUL_KOI)
				animal.goal(4, new HerdGoal(animal, true));
			if (d.shark())
				animal.goal(1, new AvoidEntityGoal<>(animal, LivingEntity.class, 12, 1.1, 1.4,
						e -> e.getType() == EntityTypes.GUARDIAN || e.getType() == EntityTypes.ELDER_GUARDIAN));
		} else {
			if (d != AnimalDefinition.BEAR)
				animal.goal(1, new EscapeGoal(animal));
			if (d == AnimalDefinition.RACCOON)
				animal.goal(3, new ForageGoal(animal));
			if (d == AnimalDefinition.RED_PANDA) {
				// Red pandas shy away from players within 7 blocks unless the player holds a
				// favored item in either hand. Holding one turns avoidance into the TemptGoal
				// below.
				animal.goal(2, new AvoidEntityGoal<>(animal, Player.class, 7, 1.1, 1.5,
						e -> hostile(e) && e instanceof Player pl && !favored(pl.getMainHandItem()) && !favored(pl.getOffhandItem())));
				animal.goal(3, new TemptGoal(animal, 1.0, AnimalGoals::favored, false));
			}
			if (d == AnimalDefinition.RACCOON || d == AnimalDefinition.SKUNK)
				animal.goal(4, new AvoidEntityGoal<>(animal, Player.class, 7, 1.1, 1.5, AnimalGoals::hostile));
			if (d == AnimalDefinition.ELK || d == AnimalDefinition.CAPYBARA)
				animal.goal(4, new HerdGoal(animal, false));
			if (d == AnimalDefinition.CAPYBARA)
				animal.goal(3, new BankGoal(animal));
			// Wandering also stops while resting. A lying-down bear would otherwise stroll off
			// with its resting flag still set.
			animal.goal(6, new WaterAvoidingRandomStrollGoal(animal, 0.9) {
				@Override
				public boolean canUse() {
					return !animal.hasAction() && !animal.resting() && animal.getTarget() == null && super.canUse();
				}
			});
		}
		animal.goal(7, new LookAtPlayerGoal(animal, Player.class, 8));
		animal.goal(8, new RandomLookAroundGoal(animal));
	}

	/**
	 * True for any living, non-spectator entity that is not a creative-mode player. Both target
	 * selection and the skunk's spray use it, so creative players are never picked or hit.
	 */
	static boolean hostile(LivingEntity e) {
		return e.isAlive() && !e.isSpectator() && (!(e instanceof Player p) || !p.isCreative());
	}

	static boolean favored(ItemStack stack) {
		return stack.is(Items.BAMBOO) || stack.is(Items.SWEET_BERRIES) || stack.is(Items.APPLE);
	}

	/**
	 * Prey depends on the hunter. Owls take rabbits and chickens. Bears take salmon or cod only if
	 * their variant is "polar", in or out of water. Every other hunter (sharks, angler fish) takes
	 * cod, salmon, squid, glow squid, soul koi or sea squid, and only while that target is in
	 * water.
	 */
	private static boolean prey(AbstractBleachAnimalEntity animal, LivingEntity target) {
		if (target == animal || !hostile(target))
			return false;
		return animal.definition() == AnimalDefinition.OWL
				? target.getType() == EntityTypes.RABBIT || target.getType() == EntityTypes.CHICKEN
				:
				animal.definition() == AnimalDefinition.BEAR
						? animal.variant().equals("polar") && (target.getType() == EntityTypes.SALMON || target.getType() == EntityTypes.COD)
						: target.isInWater() && (target.getType() == EntityTypes.COD || target.getType() == EntityTypes.SALMON
								|| target.getType() == EntityTypes.SQUID || target.getType() == EntityTypes.GLOW_SQUID
								|| target instanceof SoulKoiEntity || target instanceof SeaSquidEntity);
	}

	/**
	 * Runs once per server tick. It first drops a threat that is dead or more than 32 blocks away
	 * (squared 1024), and a target that no longer passes hostile or has left the water while this
	 * animal is aquatic. It then handles bear resting, the skunk spray and sea squid fleeing.
	 * Random idle clips run only when the animal is fully idle.
	 */
	static void behaviorTick(AbstractBleachAnimalEntity animal, ServerLevel level) {
		AnimalDefinition d = animal.definition();
		if (animal.threat != null && (!animal.threat.isAlive() || animal.distanceToSqr(animal.threat) > 32 * 32))
			animal.threat = null;
		if (animal.getTarget() != null && (!hostile(animal.getTarget()) || (d.aquatic() && !animal.getTarget().isInWater())))
			animal.setTarget(null);
		if (d == AnimalDefinition.BEAR) {
			// A resting bear gets up as soon as it gains a target or threat or enters water. The
			// old action is cleared first so that get_up can start at once.
			if (animal.resting && (animal.getTarget() != null || animal.threat != null || animal.isInWater())) {
				animal.resting = false;
				animal.action.clear();
				animal.startAction("get_up", 20, true, null, 0);
				animal.idleTicks = 0;
			} else if (!animal.hasAction() && !animal.resting && !animal.moving() && animal.getTarget() == null) {
				// The bear lies down only after more than 220 idle ticks, then with a 1-in-80
				// chance per tick, so about 4 more seconds on average.
				if (++animal.idleTicks > 220 && animal.getRandom().nextInt(80) == 0)
					animal.startAction("lie_down", 20, true, null, 0);
			} else if (animal.moving()) {
				animal.idleTicks = 0;
			}
			if (animal.resting && animal.tickCount % 160 == 0)
				animal.sound("animal_bear_sleep", 0.62F);
		}
		// The skunk sprays its current threat, or else the nearest player within 4.5 blocks. 20.25
		// is 4.5 squared, so a threat farther away is ignored.
		if (d == AnimalDefinition.SKUNK && !animal.hasAction() && animal.behaviorCooldown == 0) {
			LivingEntity target = animal.threat != null ? animal.threat : level.getNearestPlayer(animal, 4.5);
			if (target != null && hostile(target) && animal.distanceToSqr(target) <= 20.25D) {
				// Turn the tail toward the threat before spraying
				Vec3 away = animal.position().subtract(target.position());
				// atan2 gives the math angle of the away vector, and subtracting 90 turns it into
				// a Minecraft yaw. Example: away = (0, 0, 1) gives atan2 = 90°, so yaw 0, which
				// faces +Z, directly away from the target.
				animal.setYRot((float) (Math.atan2(away.z, away.x) * 180 / Math.PI) - 90);
				animal.yBodyRot = animal.getYRot();
				animal.yHeadRot = animal.getYRot();
				// The cooldown and threat are set only if the clip actually starts, so a refused
				// spray can be tried again on the next tick.
				if (animal.startAction("spray", 80, true, target, 40)) {
					animal.behaviorCooldown = 500;
					animal.threat = target;
				}
			}
		}
		// A fleeing sea squid re-picks a point away from the threat every 10 ticks. It uses the
		// point only if it lies in water, so it never steers itself onto land.
		if (d == AnimalDefinition.SEA_SQUID && animal.fleeTicks > 0 && animal.threat != null && animal.tickCount % 10 == 0) {
			Vec3 away = DefaultRandomPos.getPosAway(animal, 12, 6, animal.threat.position());
			if (away != null && level.getFluidState(BlockPos.containing(away)).is(FluidTags.WATER))
				animal.getNavigation().moveTo(away.x, away.y, away.z, 1.4);
		}
		// Idle flourishes run only with no clip, target, movement, cooldown or flight, then with a
		// 1-in-300 chance per tick.
		if (animal.hasAction() || animal.getTarget() != null || animal.moving() || animal.behaviorCooldown > 0 || animal.fleeTicks > 0)
			return;
		if (animal.getRandom().nextInt(300) == 0) {
			switch (d) {
				case ELK -> {
					String clip = switch (animal.getRandom().nextInt(3)) {
						case 0 -> "fidget";
						case 1 -> "fidget2";
						default -> "elk_call";
					};
					// Each clip's length is paired with its name: fidget 80, fidget2 50, elk_call
					// 70. The call sound and the 300-tick cooldown are applied only when the clip
					// starts.
					if (animal.startAction(clip, clip.equals("fidget") ? 80 : clip.equals("fidget2") ? 50 : 70, true, null, 0)) {
						animal.behaviorCooldown = 300;
						if (clip.equals("elk_call"))
							animal.sound("animal_elk_call", 1);
					}
				}
				case RED_PANDA -> {
					animal.startAction("stand", 50, true, null, 0);
					// Unlike the elk case, the cooldown is set even if startAction refuses the
					// clip.
					animal.behaviorCooldown = 200;
				}
				case OWL -> {
					if (animal.resting)
						animal.startAction("fidget", 60, true, null, 0);
				}
				default -> {
				}
			}
		}
	}

	/**
	 * Raccoon eating happens at exactly tick 40 of its fidget clip. The item must still be alive,
	 * hold food and be within √3 blocks (squared 3). One item is taken from the stack, an emptied
	 * stack entity is discarded, and the raccoon heals 2.
	 */
	static void actionTick(AbstractBleachAnimalEntity animal, ServerLevel level) {
		if (animal.definition() == AnimalDefinition.RACCOON && animal.action.clip().equals("fidget") && animal.action.elapsedClipTicks() == 40 && animal.forageTarget != null
				&& animal.forageTarget.isAlive() && animal.distanceToSqr(animal.forageTarget) < 3 && animal.forageTarget.getItem().has(DataComponents.FOOD)) {
			animal.forageTarget.getItem().shrink(1);
			if (animal.forageTarget.getItem().isEmpty())
				animal.forageTarget.discard();
			animal.heal(2);
		}
	}

	/**
	 * Called with the name of a clip that has ended. lie_down and get_up toggle resting. A
	 * finished spray, for any animal, sets fleeTicks to 120 so EscapeGoal can carry the skunk
	 * away. A raccoon's fidget ends the forage by clearing forageTarget and adding a 100-tick
	 * cooldown.
	 */
	static void actionComplete(AbstractBleachAnimalEntity animal, String clip) {
		if (clip.equals("lie_down"))
			animal.resting = true;
		if (clip.equals("get_up"))
			animal.resting = false;
		if (clip.equals("spray"))
			animal.fleeTicks = 120;
		if (animal.definition() == AnimalDefinition.RACCOON && clip.equals("fidget")) {
			animal.forageTarget = null;
			animal.behaviorCooldown = 100;
		}
	}

	static void onHurt(AbstractBleachAnimalEntity animal, ServerLevel level) {
		// An elk or capybara alarms every animal of its own definition within 16 blocks, itself
		// included, since the filter doesn't exclude it. Each one copies the hurt animal's threat
		// and gets 120 flee ticks. If that threat is null, EscapeGoal still won't run for them.
		if (animal.definition() == AnimalDefinition.ELK || animal.definition() == AnimalDefinition.CAPYBARA)
			for (AbstractBleachAnimalEntity m : level.getEntitiesOfClass(AbstractBleachAnimalEntity.class, animal.getBoundingBox().inflate(16),
					e -> e.definition() == animal.definition())) {
				m.threat = animal.threat;
				m.fleeTicks = 120;
			}
		if (animal.definition() == AnimalDefinition.SEA_SQUID) {
			level.sendParticles(animal.glowingVariant() ? ParticleTypes.GLOW_SQUID_INK : ParticleTypes.SQUID_INK, animal.getX(), animal.getY() + 0.3, animal.getZ(), 20, 0.4, 0.25, 0.4,
					0.03);
			animal.playSound(SoundEvents.SQUID_SQUIRT, 0.8F, 1);
		}
		if (animal.definition() == AnimalDefinition.OWL)
			animal.resting = false;
	}

	/**
	 * The spray hits living entities that pass hostile and lie within a sphere of radius 5. The
	 * dot of the facing with the unit offset must be -0.25 or less, meaning more than about 104.5°
	 * from where the skunk faces, so only those behind it are hit. The 0.001 floor avoids dividing
	 * by a zero distance.
	 */
	static void spray(AbstractBleachAnimalEntity animal, ServerLevel level) {
		animal.sound("animal_skunk_spray", 0.8F);
		Vec3 forward = animal.getLookAngle().normalize();
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, animal.getBoundingBox().inflate(5),
				e -> e != animal && hostile(e))) {
			Vec3 off = e.position().subtract(animal.position());
			double dist = off.length();
			// Only entities behind the skunk are hit
			if (dist > 0.001 && dist <= 5 && forward.dot(off.scale(1 / dist)) <= -0.25) {
				CombatDebuffService.blinded(animal, e, 60, 0, "animal_skunk_spray");
				CombatDebuffService.disoriented(animal, e, 100, 0, "animal_skunk_spray");
			}
		}
	}

	/**
	 * Every subclass claims MOVE and LOOK, so the goal selector never runs two of these goals at
	 * once.
	 */
	private abstract static class MoveGoal extends Goal {
		final AbstractBleachAnimalEntity animal;

		MoveGoal(AbstractBleachAnimalEntity animal) {
			this.animal = animal;
			setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}
	}

	private static final class LockedActionGoal extends MoveGoal {
		LockedActionGoal(AbstractBleachAnimalEntity animal) {
			super(animal);
		}

		@Override
		public boolean canUse() {
			// Movement clips (bite, attack, run, walk) are allowed through so hunting and fleeing
			// can animate while moving. Any other clip, or a resting bear, holds the animal still
			// by stopping navigation every tick.
			return (animal.resting && animal.definition() == AnimalDefinition.BEAR)
					|| (animal.hasAction() && !animal.action.clip().equals("bite") && !animal.action.clip().equals("attack") && !animal.action.clip().equals("run")
							&& !animal.action.clip().equals("walk"));
		}

		@Override
		public void tick() {
			animal.getNavigation().stop();
		}
	}

	private static final class HuntGoal extends MoveGoal {
		/**
		 * circle counts down the ticks a shark keeps orbiting before it may bite. repath limits
		 * navigation updates to one every 4 ticks.
		 */
		int circle;
		int repath;

		HuntGoal(AbstractBleachAnimalEntity animal) {
			super(animal);
		}

		@Override
		public boolean canUse() {
			return !animal.resting && animal.getTarget() != null && hostile(animal.getTarget())
					&& (!animal.definition().aquatic() || (animal.isInWater() && animal.getTarget().isInWater()));
		}

		@Override
		public boolean canContinueToUse() {
			return canUse();
		}

		@Override
		public void start() {
			// Sharks open a hunt with 25 ticks of circling. Other hunters attack straight away.
			circle = animal.definition().shark() ? 25 : 0;
			repath = 0;
		}

		@Override
		public void tick() {
			LivingEntity t = animal.getTarget();
			if (t == null)
				return;
			animal.getLookControl().setLookAt(t, 30, 30);
			if (++repath % 4 == 0) {
				// While circling, orbit the target instead of charging it
				if (circle > 0 && animal.distanceToSqr(t) < 12 * 12) {
					// The orbit angle advances 0.085 rad per tick, and id % 7 offsets different
					// sharks. Example: tickCount 100 and id 15 give 8.5 + 1 = 9.5 rad. The point
					// sits 5 blocks out for the great white and 4 for the others, 0.3 above the
					// target's position, and is used only if it is water.
					double angle = animal.tickCount * 0.085 + animal.getId() % 7;
					double radius = animal.definition() == AnimalDefinition.GREAT_WHITE_SHARK ? 5 : 4;
					Vec3 point = t.position().add(Math.cos(angle) * radius, 0.3, Math.sin(angle) * radius);
					if (animal.level().getFluidState(BlockPos.containing(point)).is(FluidTags.WATER))
						animal.getNavigation().moveTo(point.x, point.y, point.z, 1);
				} else {
					animal.getNavigation().moveTo(t, animal.definition().shark() ? 1.3 : 1.15);
				}
			}
			if (circle > 0)
				circle--;
			// Reach is half of both widths plus one block, compared with the squared distance
			// between centres. Example: widths 1.2 and 0.6 give 0.6 + 0.3 + 1 = 1.9, so the check
			// is against 3.61.
			double max = animal.getBbWidth() / 2 + t.getBbWidth() / 2 + 1;
			// doHurtTarget runs inside the condition and only after the earlier checks pass. A
			// successful bite by a shark restarts 50 ticks of circling, so sharks hit, pull off
			// and come back.
			if (circle == 0 && !animal.hasAction() && animal.distanceToSqr(t) <= max * max && animal.level() instanceof ServerLevel sl
					&& animal.doHurtTarget(sl, t) && animal.definition().shark())
				circle = 50;
		}

		@Override
		public void stop() {
			animal.getNavigation().stop();
		}
	}

	private static final class EscapeGoal extends MoveGoal {
		@Nullable
		Vec3 destination;

		EscapeGoal(AbstractBleachAnimalEntity animal) {
			super(animal);
		}

		@Override
		public boolean canUse() {
			// A capybara first tries water within 8 blocks, and the other animals run straight to
			// a random point away from the threat. A cornered elk attacks instead, when no point
			// is found and the threat is within 4 blocks (squared 16). The goal itself still fails
			// in that case.
			if (animal.fleeTicks <= 0 || animal.threat == null || animal.hasAction())
				return false;
			destination = animal.definition() == AnimalDefinition.CAPYBARA ? findWater(animal, 8) : null;
			if (destination == null)
				destination = DefaultRandomPos.getPosAway(animal, 12, 6, animal.threat.position());
			if (destination == null && animal.definition() == AnimalDefinition.ELK && animal.distanceToSqr(animal.threat) < 16 && animal.level() instanceof ServerLevel sl)
				animal.doHurtTarget(sl, animal.threat);
			return destination != null;
		}

		@Override
		public void start() {
			animal.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.5);
		}

		@Override
		public boolean canContinueToUse() {
			// Flight ends when fleeTicks runs out, when the path is finished or when a clip
			// starts.
			return animal.fleeTicks > 0 && !animal.getNavigation().isDone() && !animal.hasAction();
		}
	}

	private static final class HerdGoal extends MoveGoal {
		final boolean school;
		@Nullable
		AbstractBleachAnimalEntity leader;

		HerdGoal(AbstractBleachAnimalEntity animal, boolean school) {
			super(animal);
			this.school = school;
		}

		@Override
		public boolean canUse() {
			// The leader is the lowest-id living animal of the same definition within 8 blocks
			// (school) or 16 (herd), and only ids lower than this animal's count. The animal with
			// the lowest id in a group never follows, and the others gather behind it. The goal is
			// checked only 1 time in 20.
			if (animal.hasAction() || animal.fleeTicks > 0 || animal.getRandom().nextInt(20) != 0)
				return false;
			leader = animal.level().getEntitiesOfClass(AbstractBleachAnimalEntity.class, animal.getBoundingBox().inflate(school ? 8 : 16),
					e -> e != animal && e.definition() == animal.definition() && e.getId() < animal.getId() && e.isAlive())
					.stream().min(Comparator.comparingInt(Entity::getId)).orElse(null);
			// Following starts beyond 3 blocks for a school and 6 for a herd. It continues for
			// both while the leader is between 3 and 20 blocks away (squared 9 and 400).
			return leader != null && animal.distanceToSqr(leader) > (school ? 3 * 3 : 6 * 6);
		}

		@Override
		public void start() {
			animal.getNavigation().moveTo(leader, 1);
		}

		@Override
		public boolean canContinueToUse() {
			return leader != null && leader.isAlive() && animal.distanceToSqr(leader) > 9 && animal.distanceToSqr(leader) < 400 && !animal.hasAction()
					&& animal.fleeTicks == 0;
		}

		@Override
		public void tick() {
			if (animal.tickCount % 20 == 0)
				animal.getNavigation().moveTo(leader, 1);
		}
	}

	private static final class ForageGoal extends MoveGoal {
		ForageGoal(AbstractBleachAnimalEntity animal) {
			super(animal);
		}

		@Override
		public boolean canUse() {
			if (animal.hasAction() || animal.behaviorCooldown > 0 || animal.getRandom().nextInt(12) != 0)
				return false;
			// The nearest food item within 10 blocks is stored on the animal, not in the goal,
			// because actionTick and actionComplete need it after this goal has stopped.
			animal.forageTarget = animal.level().getEntitiesOfClass(ItemEntity.class, animal.getBoundingBox().inflate(10),
					e -> e.isAlive() && e.getItem().has(DataComponents.FOOD)).stream().min(Comparator.comparingDouble(animal::distanceToSqr)).orElse(null);
			return animal.forageTarget != null;
		}

		@Override
		public boolean canContinueToUse() {
			return animal.forageTarget != null && animal.forageTarget.isAlive() && !animal.hasAction();
		}

		@Override
		public void tick() {
			if (animal.forageTarget == null)
				return;
			animal.getLookControl().setLookAt(animal.forageTarget, 20, 20);
			// Within 1.5 blocks the raccoon starts its 60-tick fidget. hasAction then ends this
			// goal, and actionTick does the eating at tick 40.
			if (animal.distanceToSqr(animal.forageTarget) < 1.5 * 1.5)
				animal.startAction("fidget", 60, true, null, 0);
			else if (animal.tickCount % 10 == 0)
				animal.getNavigation().moveTo(animal.forageTarget, 1.0);
		}
	}

	@Nullable
	private static Vec3 findWater(AbstractBleachAnimalEntity animal, int range) {
		for (int i = 0; i < 24; i++) {
			BlockPos p = animal.blockPosition().offset(animal.getRandom().nextInt(range * 2 + 1) - range, animal.getRandom().nextInt(7) - 3, animal.getRandom().nextInt(range * 2 + 1) - range);
			if (!animal.level().hasChunkAt(p) || !animal.level().getFluidState(p).is(FluidTags.WATER))
				continue;
			// Rise to the water surface
			int depth = 0;
			while (depth < 8 && animal.level().getFluidState(p.above()).is(FluidTags.WATER)) {
				p = p.above();
				depth++;
			}
			if (animal.level().isEmptyBlock(p.above()) && animal.level().isEmptyBlock(p.above(2)))
				return Vec3.atCenterOf(p);
		}
		return null;
	}

	private static final class BankGoal extends MoveGoal {
		@Nullable
		Vec3 water;

		BankGoal(AbstractBleachAnimalEntity animal) {
			super(animal);
		}

		@Override
		public boolean canUse() {
			// A capybara on land looks for water 1 time in 100, and walks there slowly at 0.75
			// only if it is more than 3 blocks away.
			if (animal.hasAction() || animal.isInWater() || animal.getRandom().nextInt(100) != 0)
				return false;
			water = findWater(animal, 8);
			return water != null && animal.distanceToSqr(water) > 9;
		}

		@Override
		public void start() {
			animal.getNavigation().moveTo(water.x, water.y, water.z, 0.75);
		}

		@Override
		public boolean canContinueToUse() {
			return !animal.getNavigation().isDone() && !animal.hasAction();
		}
	}

	private static final class OwlRoostGoal extends MoveGoal {
		@Nullable
		BlockPos perch;

		OwlRoostGoal(AbstractBleachAnimalEntity animal) {
			super(animal);
		}

		@Override
		public boolean canUse() {
			// Owls roost only by day. A cached perch is reused while still valid, and otherwise up
			// to 32 random blocks within 12 horizontally and 8 vertically are tried.
			if (!animal.level().isBrightOutside() || animal.getTarget() != null || animal.fleeTicks > 0)
				return false;
			if (perch != null && valid(perch))
				return true;
			for (int i = 0; i < 32; i++) {
				BlockPos p = animal.blockPosition().offset(animal.getRandom().nextInt(25) - 12, animal.getRandom().nextInt(17) - 8, animal.getRandom().nextInt(25) - 12);
				if (valid(p)) {
					perch = p;
					return true;
				}
			}
			return false;
		}

		/**
		 * A perch is two empty blocks standing on leaves or logs, in a loaded chunk.
		 */
		boolean valid(BlockPos p) {
			return animal.level().hasChunkAt(p) && animal.level().isEmptyBlock(p) && animal.level().isEmptyBlock(p.above())
					&& (animal.level().getBlockState(p.below()).is(BlockTags.LEAVES) || animal.level().getBlockState(p.below()).is(BlockTags.LOGS));
		}

		@Override
		public boolean canContinueToUse() {
			return animal.level().isBrightOutside() && perch != null && valid(perch) && animal.getTarget() == null && animal.fleeTicks == 0;
		}

		@Override
		public void tick() {
			if (perch == null)
				return;
			// Within √0.7, about 0.84 blocks, of the perch's bottom centre, the owl lands: gravity
			// on, navigation stopped, resting set. Until then it flies without gravity and
			// re-paths every 10 ticks.
			if (animal.distanceToSqr(Vec3.atBottomCenterOf(perch)) < 0.7) {
				animal.resting = true;
				animal.setNoGravity(false);
				animal.getNavigation().stop();
			} else {
				animal.resting = false;
				animal.setNoGravity(true);
				if (animal.tickCount % 10 == 0)
					animal.getNavigation().moveTo(perch.getX() + 0.5, perch.getY(), perch.getZ() + 0.5, 0.8);
			}
		}

		@Override
		public void stop() {
			// Leaving the roost always restores flight mode, so an owl woken at dusk or by a
			// target is not left grounded.
			animal.resting = false;
			animal.setNoGravity(true);
		}
	}

	private static final class OwlFlightGoal extends MoveGoal {
		@Nullable
		Vec3 destination;

		OwlFlightGoal(AbstractBleachAnimalEntity animal) {
			super(animal);
		}

		@Override
		public boolean canUse() {
			// Owls wander by flight only at night or while fleeing, 1 time in 30. Up to 12 random
			// spots within 12 blocks horizontally and 5 vertically are tried, and the first with
			// two empty blocks is taken.
			if (animal.hasAction() || animal.getTarget() != null || (animal.level().isBrightOutside() && animal.fleeTicks == 0) || animal.getRandom().nextInt(30) != 0)
				return false;
			for (int i = 0; i < 12; i++) {
				BlockPos p = animal.blockPosition().offset(animal.getRandom().nextInt(25) - 12, animal.getRandom().nextInt(11) - 5, animal.getRandom().nextInt(25) - 12);
				if (animal.level().hasChunkAt(p) && animal.level().isEmptyBlock(p) && animal.level().isEmptyBlock(p.above())) {
					destination = Vec3.atCenterOf(p);
					return true;
				}
			}
			return false;
		}

		@Override
		public void start() {
			// Taking off clears resting and gravity first, so a perched owl can lift off along the
			// new path.
			animal.resting = false;
			animal.setNoGravity(true);
			animal.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.0);
			animal.sound("animal_owl_fly", 0.35F);
		}

		@Override
		public boolean canContinueToUse() {
			return !animal.getNavigation().isDone() && !animal.hasAction() && animal.getTarget() == null
					&& (!animal.level().isBrightOutside() || animal.fleeTicks > 0);
		}
	}
}
