package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.combat.QuincyBowComboTiming;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Quincy volley, played as a timed sequence of stages. Release and stage length come from
 * {@link QuincyBowComboTiming}; a long enough volley ends in the {@link #FINISHER} stage, which looses
 * three arrows at once. One stage runs per tick call, like {@link NpcKatanaChain}.
 */
final class NpcBowChain {
	/**
	 * Stage index used for the volley's last stage when it has at least four stages; other stages
	 * use their position 0 to 3, so the timing grid is looked up with values 0 to 4.
	 */
	static final int FINISHER = 4;

	/** Launch speed of an uncharged arrow. */
	static final float SPEED = 2.4F;
	/** Bloom scale of an uncharged arrow. */
	static final float BLOOM = 1.1F;
	/** Gravity the planner aims with. */
	static final double GRAVITY = 0.05;

	private final HumanNpcEntity npc;
	/**
	 * Stage ids in play order, filled by start; at indexes into it and never passes its last
	 * entry.
	 */
	private final List<Integer> stages = new ArrayList<>();
	/** Arrows in flight or just landed, so a hit can be attributed to THIS volley. */
	private final Set<Integer> arrows = new HashSet<>();
	private int at;
	private int landed;
	private int color = 0x4A90D9; // default tint
	/**
	 * Long.MIN_VALUE marks an idle chain; active() and cancel() both rely on that sentinel.
	 */
	private long stageStart = Long.MIN_VALUE;
	private boolean released;

	NpcBowChain(HumanNpcEntity npc) {
		this.npc = npc;
	}

	boolean active() {
		return stageStart != Long.MIN_VALUE;
	}

	int landed() {
		return landed;
	}

	/** Tint carried by every arrow of the volley; set by the caller before {@link #start}. */
	void color(int rgb) {
		this.color = rgb;
	}

	/**
	 * Start the volley with 1 to 5 stages. The last stage becomes the finisher only when the volley has
	 * at least {@link #FINISHER} stages, so a short volley never ends in it.
	 */
	void start(LivingEntity target, long now, int length) {
		stages.clear();
		// Length is clamped to 1..5, so zero or negative lengths still play one stage. For
		// example, length 7 gives stages 0,1,2,3,4 and length 3 gives 0,1,2.
		int n = Math.max(1, Math.min(length, FINISHER + 1));
		for (int i = 0; i < n; i++) {
			stages.add(i == n - 1 && n >= FINISHER ? FINISHER : i);
		}
		at = 0;
		landed = 0;
		arrows.clear();
		startStage(target, now);
	}

	void cancel() {
		stageStart = Long.MIN_VALUE;
		stages.clear();
	}

	/** Advance the active stage; releases at the grid's cue tick and flows into the next stage.
	 * Returns true while the volley still owns the npc. */
	boolean tick(ServerLevel level, LivingEntity target, long now, float damage) {
		if (!active()) {
			return false;
		}
		int stage = stages.get(at);
		// Ticks since the stage began; now is expected never to move backwards between calls.
		int elapsed = (int) (now - stageStart);
		npc.stationary();
		npc.face(target);

		// released keeps each stage to one shot even though elapsed stays past the release tick
		// for many calls.
		if (!released && elapsed >= QuincyBowComboTiming.releaseTick(stage)) {
			released = true;
			// The finisher looses three arrows in a fan, every other stage a single one.
			shoot(level, target, damage, stage == FINISHER ? 3 : 1, 7F, false);
		}

		// The next stage starts a few ticks before this one's duration ends, so the volley flows.
		int flow = QuincyBowComboTiming.durationTicks(stage) - 3;
		// The volley only flows on while the target lives and is visible; otherwise the current
		// stage plays out and the chain ends.
		if (elapsed >= flow && at + 1 < stages.size() && target.isAlive() && npc.hasLineOfSight(target)) {
			at++;
			startStage(target, now);
			return true;
		}
		if (elapsed >= QuincyBowComboTiming.durationTicks(stage)) {
			cancel();
			return false;
		}
		return true;
	}

	/** Arrow landed; attribute it only if it is one of this volley's. */
	void onHit(@Nullable Entity direct) {
		if (direct != null && arrows.remove(direct.getId())) {
			landed++;
		}
	}

	private void startStage(LivingEntity target, long now) {
		int stage = stages.get(at);
		npc.stationary();
		npc.face(target);
		stageStart = now;
		released = false;
		npc.play(1, QuincyBowComboTiming.clip(stage), QuincyBowComboTiming.durationTicks(stage), false);
		npc.count("volley_shot");
	}

	/** Shoot {@code count} arrows fanned {@code spreadDegrees}, optionally overcharged. Returns them. */
	List<SpiritArrowEntity> shoot(ServerLevel level, LivingEntity target, float damage, int count, float spreadDegrees,
			boolean charged) {
		List<SpiritArrowEntity> out = new ArrayList<>();
		Vec3 look = npc.getLookAngle().multiply(1, 0, 1);
		// A look straight up or down flattens to near zero length, so +Z stands in rather than
		// normalizing a zero vector.
		Vec3 forward = look.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : look.normalize();
		Vec3 from = npc.getEyePosition().add(forward.scale(0.6)).add(0, -0.15, 0);
		Vec3 aim = target.position().add(0, target.getBbHeight() * 0.6, 0);
		Vec3 flat = aim.subtract(from).multiply(1, 0, 1);
		double horizontal = flat.length();
		float speed = charged ? 3.6000001F : SPEED;
		// Charged shots aim straight along the line to the target, with horizontal floored at 0.1
		// to keep atan2 stable; normal shots use the planner's gravity-compensated pitch.
		double pitch = charged
				? Math.toDegrees(Math.atan2((aim.y - from.y), Math.max(0.1, horizontal)))
				: QuincyHunterPlanner.launchPitch(horizontal, aim.y - from.y, speed, GRAVITY);
		double baseYaw = Math.atan2(flat.z, flat.x);

		for (int i = 0; i < count; i++) {
			// Offsets are centred on the aim: three arrows at 7 degrees go out at -7, 0 and +7.
			double offset = Math.toRadians((i - (count - 1) / 2.0) * spreadDegrees);
			double yaw = baseYaw + offset;
			double cos = Math.cos(Math.toRadians(pitch));
			// A target directly above or below has no usable yaw, so arrows go straight up.
			Vec3 direction = horizontal < 1.0E-4
					? new Vec3(0, 1, 0)
					: new Vec3(Math.cos(yaw) * cos, Math.sin(Math.toRadians(pitch)), Math.sin(yaw) * cos);

			SpiritArrowEntity arrow = new SpiritArrowEntity(level, npc, npc.getMainHandItem().copy());
			arrow.setPos(from.x, from.y, from.z);
			arrow.configureSpiritShot(damage, charged, 0, color, charged
					? 1.98F : BLOOM);
			arrow.shoot(direction.x, direction.y, direction.z, speed, charged ? 0.2F : 1.0F);
			level.addFreshEntity(arrow);
			arrows.add(arrow.getId());
			out.add(arrow);
		}

		// Caps the set so ids of arrows that never land cannot pile up; attribution of older
		// arrows is lost when it clears.
		if (arrows.size() > 32) {
			arrows.clear();
		}
		npc.sound(level, (charged ? BleachSounds.SPIRIT_BOW_OVERCHARGE : BleachSounds.SPIRIT_BOW_RELEASE).get(),
				0.7F, 1.05F + npc.getRandom().nextFloat() * 0.10F);
		npc.count("arrow");
		return out;
	}
}
