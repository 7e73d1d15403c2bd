package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.mode.ModeUnlocks;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritMirror;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.story.npc.NpcLookCodec;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jspecify.annotations.Nullable;

/**
 * The Zombie copy of a player: their look, their race and their arts, fought through a
 * {@link ShinigamiDuelBrain}.
 *
 * <p>Pure data + creation.
 */
public final class ZombieNpcCopy {

	/** The copy's NPC id. */
	public static final String NPC_ID = "zombie_copy";

	/**
	 * Holder for static helpers and the brain; never instantiated.
	 */
	private ZombieNpcCopy() {
	}

	/** Encodes the player's look; a Quincy's copy always carries the bow. */
	public static String lookOf(ServerPlayer player) {
		NpcLook l = SpiritMirror.lookOf(player);
		// The rebuilt look copies every component but two: the weapon is forced to the bow and the
		// final flag to false. A component added to NpcLook must be added to this call too.
		if (quincy(raceOf(player))) {
			// Force the bow regardless of the saved weapon.
			l = new NpcLook(l.female(), l.hair(), l.hairRgb(), l.eyes(), l.eyeRgb(), l.mouth(), l.marking(),
					l.markingSize(), l.skinRgb(), l.gear(), Maiden.Look.Weapon.QUINCY_BOW, l.race(), l.rank(),
					l.hole(), l.mask(), l.reiatsuRgb(), l.sheatheBaseRgb(), l.sheatheHighlightRgb(),
					l.sheatheWrapRgb(), l.worn(), l.wornStage(), l.squad(), false);
		}
		// This string is the form create() takes as its look and decodes back.
		return NpcLookCodec.encode(l);
	}

	/** The player's race, trimmed, or "" when unknown. */
	public static String raceOf(ServerPlayer player) {
		var v = BleachcraftModVariables.get(player);
		// A missing save and a null race both give "", which quincy() treats as non-Quincy.
		return v == null || v.Race == null ? "" : v.Race.trim();
	}

	/** The save's current Schrift, or "" when the player has none. */
	public static String schriftOf(ServerPlayer player) {
		var v = BleachcraftModVariables.get(player);
		// Needs both the Schrift flag and a non-null name; anything else gives "".
		return v != null && v.Schrift && v.CurrentSchrift != null ? v.CurrentSchrift.trim() : "";
	}

	/** The arts the player has earned. */
	public static List<String> artsOf(ServerPlayer player) {
		// An immutable snapshot, so later changes to the earned arts do not alter the returned
		// list.
		return List.copyOf(ShadowTrialBrain.arts(player));
	}

	/** Whether the player has unlocked their mode. */
	public static boolean modeUnlocked(ServerPlayer player) {
		return ModeUnlocks
				.hasMode(BleachcraftModVariables.get(player));
	}

	/** Whether the race is Quincy. */
	static boolean quincy(String race) {
		// Ignores case and surrounding spaces, so " Quincy " matches. Locale.ROOT keeps the
		// lowercasing the same whatever the default locale.
		return race != null && "quincy".equals(race.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * Spawns the copy boss wearing the given look. A Quincy copy fights with a kit built from the
	 * player's arts; any other race uses the sixth-swordsman kit.
	 */
	public static @Nullable HumanNpcEntity create(ServerLevel level, String look, String name, String race,
			List<String> arts, float maxHp, float hp) {
		// If the entity cannot be created, the caller gets null and nothing else is set up.
		HumanNpcEntity npc = HumanNpcRegistry.STORY_HUMAN.get().create(level, EntitySpawnReason.TRIGGERED);
		if (npc == null) {
			return null;
		}
		// is() recognises the copy by this same id.
		npc.setup(NPC_ID);
		// The reiatsu color comes from the look, so a Quincy kit is tinted like the player. An
		// empty or unreadable look falls back to the dark default instead of failing.
		ShinigamiKit kit = quincy(race) ? kitOf(arts, decodeReiatsu(look))
				: ShinigamiKits.SIXTH_SWORDSMAN;
		npc.becomeBoss(new Brain(npc, kit), null, null);
		if (look != null && !look.isEmpty()) {
			npc.wearLook(NpcLookCodec.decode(look));
		}
		if (name != null && !name.isEmpty()) {
			npc.setCustomName(Component.literal(name));
		}
		// Health from the given values, a fixed movement speed.
		AttributeInstance hp2 = npc.getAttribute(Attributes.MAX_HEALTH);
		if (hp2 != null) {
			// Floored at 1, so a zero or negative maxHp still gives a living boss.
			hp2.setBaseValue(Math.max(1.0, maxHp));
		}
		AttributeInstance mv = npc.getAttribute(Attributes.MOVEMENT_SPEED);
		if (mv != null) {
			mv.setBaseValue(0.330);
		}
		// Runs after the max health is set, so the clamp uses the new maximum. With maxHp 80: hp
		// 120 gives 80, and hp 0 gives 1.
		npc.setHealth(Math.max(1.0f, Math.min(npc.getMaxHealth(), hp)));
		npc.setItemSlot(EquipmentSlot.MAINHAND, npc.weapon());
		return npc;
	}

	/** Whether {@code npc} is the Zombie copy. */
	public static boolean is(LivingEntity npc) {
		// False for any other entity, and for human NPCs with a different id.
		return npc instanceof HumanNpcEntity h && NPC_ID.equals(h.npcId());
	}

	/** The copy's reiatsu color: the look's reiatsu RGB, or a dark default. */
	private static int decodeReiatsu(String look) {
		try {
			// An empty look and a look that fails to decode both give the same color.
			return look == null || look.isEmpty() ? 0x202028 : NpcLookCodec.decode(look).reiatsuRgb();
		} catch (RuntimeException bad) {
			return 0x202028;
		}
	}

	/**
	 * Builds the Quincy copy kit: the base bow moves plus one move for each castable art the
	 * player has.
	 */
	static ShinigamiKit kitOf(List<String> arts, int palette) {
		// The four bow moves below are always present, whatever the arts.
		List<ShinigamiKit.MoveBuilder> moves = new ArrayList<>();
		// Charged shot, chaining on hit.
		moves.add(ShinigamiKit.move("charged_shot").range(6, 26).weight(2).chant(14).armored().cooldown(120).onHit("chain"));
		// Dodges ranged attacks.
		moves.add(ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED).range(0, 40).cooldown(60));
		// Escape, then a shot or a chain.
		moves.add(ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE).range(0, 14).then("charged_shot", "chain"));
		// Steps behind the target to break its guard.
		moves.add(ShinigamiKit.move("hirenkyaku_behind").range(3, 12).weight(1).cooldown(90).tags(ShinigamiKit.Tag.BREAKER).then("chain"));
		// Walks CASTABLE rather than the arts, so moves follow CASTABLE's order. Arts outside
		// CASTABLE are ignored, and a duplicated art adds only one move.
		for (String id : ShadowTrialBrain.CASTABLE) {
			// Null arts give the base bow moves only.
			if (arts == null || !arts.contains(id)) {
				continue;
			}
			ShinigamiKit.MoveBuilder m = switch (id) {
				case "heilig_geschoss" -> ShinigamiKit.move(id).use(ShinigamiKit.Use.OPENER).range(6, 30).weight(2);
				case "licht_schild" -> ShinigamiKit.move(id).range(4, 12).weight(2).armored().tags(ShinigamiKit.Tag.CLOSER).onHit("chain");
				case "licht_regen" -> ShinigamiKit.move(id).range(0, 5).weight(2).armored().tags(ShinigamiKit.Tag.RANGED);
				case "schatten" -> ShinigamiKit.move(id).range(4, 14).weight(1).armored().tags(ShinigamiKit.Tag.BREAKER).then("chain");
				case "pfeil_sturm" -> ShinigamiKit.move(id).range(8, 28).weight(2).armored().tags(ShinigamiKit.Tag.BIND).onHit("chain");
				case "qual_kreis" -> ShinigamiKit.move(id).range(6, 24).weight(1).armored().tags(ShinigamiKit.Tag.BIND).onHit("charged_shot");
				case "sankt_bogen" -> ShinigamiKit.move(id).range(10, 30).weight(1).armored().tags(ShinigamiKit.Tag.AREA);
				case "sankt_zwinger" -> ShinigamiKit.move(id).range(6, 20).weight(1).armored().tags(ShinigamiKit.Tag.BIND);
				case "gritz" -> ShinigamiKit.move(id).range(4, 22).weight(2).tags(ShinigamiKit.Tag.BIND).onHit("heizen", "charged_shot");
				case "heizen" -> ShinigamiKit.move(id).range(4, 16).weight(2).tags(ShinigamiKit.Tag.RANGED);
				case "sprenger" -> ShinigamiKit.move(id).range(5, 16).weight(1).armored().tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER);
				case "wolke" -> ShinigamiKit.move(id).range(4.5, 13).weight(1).tags(ShinigamiKit.Tag.CLOSER).onHit("chain");
				case "geldschrank" -> ShinigamiKit.move(id).range(6, 22).weight(1).armored().tags(ShinigamiKit.Tag.BIND);
				case "seele_schneider" -> ShinigamiKit.move(id).range(1.5, 4.5).weight(2).armored().onHit("chain");
				case "ransotengai" -> ShinigamiKit.move(id).use(ShinigamiKit.Use.UNBIND).range(0, 40);
				default -> null; // castable arts with no copy move
			};
			if (m != null) {
				moves.add(m);
			}
		}
		return ShinigamiKit.kit("zombie_copy", "Zombie", 0, "Quincy")
				.quincy("Zombie", ShinigamiKit.Quincy.Weapon.BOW)
				.summary("A zombie copy of a player: their arts and their bow.").palette(palette).body(80.0, 0.30, 0.30, 28.0)
				.band(6, 14).chain(2, 3, 22, 34, 3.6F).guard(0.20, 0.3, 0.2).flash(0.40, 0.2, 60)
				.pressure(3).tempo(30, 46, 5).kidoCooldowns(1.0).lowHealth(0.35).moves(moves.toArray(ShinigamiKit.MoveBuilder[]::new))
				.punish("charged_shot", "chain").build();
	}

	/** The copy's brain: finds a foe and hands the fight to the duel brain. */
	static final class Brain implements HumanNpcBrain {

		private final HumanNpcEntity npc;
		private final ShinigamiDuelBrain duel;
		/**
		 * True between engaged() and disengage(). Every callback is forwarded only while it is
		 * set.
		 */
		private boolean fighting;

		Brain(HumanNpcEntity npc, ShinigamiKit kit) {
			this.npc = npc;
			this.duel = new ShinigamiDuelBrain(npc, kit);
		}

		@Override
		public void tick(ServerLevel level, long now) {
			// Without a hostile target, look for a new one every 10 ticks only.
			LivingEntity foe = npc.target();
			// A hostile target is kept. Otherwise a search runs only on ticks divisible by 10. On
			// the other ticks the target is cleared, which ends any fight in progress.
			if (foe == null || !npc.hostileTo(foe)) {
				foe = now % 10L == 0L ? npc.findEnemy(level, 24.0) : null;
				npc.setTargetEntity(foe);
			}
			if (foe == null) {
				// disengage() runs once per fight end, not on every idle tick.
				if (fighting) {
					fighting = false;
					duel.disengage();
				}
				return;
			}
			// engaged() runs once per fight, before the first duel tick.
			if (!fighting) {
				fighting = true;
				duel.engaged(level, foe, now);
			}
			duel.tick(level, now);
		}

		@Override
		public void onHurt(ServerLevel level, LivingEntity attacker) {
			// Hits taken before the copy engages are not passed to the duel brain.
			if (fighting) {
				duel.onHurt(level, attacker);
			}
		}

		@Override
		public void onDamaged(ServerLevel level, @Nullable LivingEntity attacker, DamageSource source, float amount) {
			if (fighting) {
				duel.onDamaged(level, attacker, source, amount);
			}
		}

		@Override
		public void onKendoClip(int ticks) {
			if (fighting) {
				duel.onKendoClip(ticks);
			}
		}

		@Override
		public void onDeath(ServerLevel level) {
			if (fighting) {
				duel.onDeath(level);
			}
		}

		@Override
		public void onAttackDefended(boolean parried) {
			if (fighting) {
				duel.onAttackDefended(parried);
			}
		}

		@Override
		public void onGuardHit(boolean parried) {
			if (fighting) {
				duel.onGuardHit(parried);
			}
		}

		@Override
		public boolean hyperArmored() {
			// Never hyper-armored while idle.
			return fighting && duel.hyperArmored();
		}

		@Override
		public boolean holdsPitch() {
			return fighting && duel.holdsPitch();
		}

		@Override
		public boolean mortal() {
			// Always true, whether fighting or not.
			return true;
		}

		@Override
		public String state() {
			// States read "zombie" while idle and "zombie:" plus the duel state while fighting.
			return fighting ? "zombie:" + duel.state() : "zombie";
		}
	}
}
