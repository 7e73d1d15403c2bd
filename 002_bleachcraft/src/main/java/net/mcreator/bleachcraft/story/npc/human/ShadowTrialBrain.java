/*
 * Keeps a shadow NPC passive until it has a target, then runs a duel brain and forwards every
 * combat hook to it while the fight lasts. The static helpers run outside that loop: dress copies
 * a player's appearance in dark ink, power scales the shadow's hits, and kitOf builds a duel kit
 * from the player's unlocked Quincy arts. tick is the driver. With no target it disengages any
 * running duel and ticks the passive brain. With a target it builds the duel once, engages it once
 * per contact, and ticks it.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** Brain of the shadow trial: passive until it has a target, then a duel with a kit mirrored from the player's Quincy arts ({@link QuincyKits#SOLDAT_ARCHER} against anyone else). */
public final class ShadowTrialBrain implements HumanNpcBrain {
	private final HumanNpcEntity npc;
	private final PassiveBrain calm;
	/**
	 * Stays null until the first target appears, then is kept for the entity's lifetime, so the
	 * kit is fixed by whoever was targeted first.
	 */
	private @Nullable ShinigamiDuelBrain duel;
	/**
	 * True between an engaged call and the next disengage; every forwarding hook checks it
	 * together with duel.
	 */
	private boolean fighting;

	ShadowTrialBrain(HumanNpcEntity npc) {
		this.npc = npc;
		this.calm = new PassiveBrain(npc);
	}

	/** Copies the player's own appearance onto the shadow, inked dark. */
	public static void dress(HumanNpcEntity shadow, ServerPlayer player) {
		// A null shadow or player leaves the shadow unchanged.
		if (shadow == null || player == null) return;
		shadow.wearLook(shadowLook(player));
	}

	/** Scales the shadow's hits. */
	public static void power(HumanNpcEntity shadow, float percent) {
		if (shadow != null) shadow.hitScale(percent);
	}

	/** @return the player's face and gear in dark ink, carrying a Quincy bow */
	static NpcLook shadowLook(ServerPlayer player) {
		AppearanceVariables looked = AppearanceVariables.get(player);
		// Quote characters are stripped from the stored gear type, and a null gear type becomes an
		// empty cape string.
		String cape = looked.GearType == null ? "" : looked.GearType.replace("\"", "");
		// Gender matches "Female" in any letter case. Hair, eye and mouth types are cast to int
		// from the stored values, while every colour is replaced by the ink constants below.
		return new NpcLook("Female".equalsIgnoreCase(looked.Gender), (int) looked.HairType, INK_HAIR, (int) looked.EyeType,
				INK_EYES, (int) looked.MouthType, -1, 1.0, INK_SKIN, cape,
				Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, INK_REIATSU, -1, -1, -1, List.of(), 0);
	}

	static final int INK_HAIR = 0x040406; // black hair
	static final int INK_EYES = 0x101014;
	static final int INK_SKIN = 0x0C0C10;
	static final int INK_REIATSU = 0x202028;

	/** Quincy arts the shadow can cast, in the order they join its kit. */
	static final List<String> CASTABLE = List.of(
			"heilig_geschoss", "licht_schild", "licht_regen", "schatten",
			"pfeil_sturm", "qual_kreis", "sankt_bogen", "sankt_zwinger",
			"gritz", "heizen", "sprenger", "wolke", "geldschrank", "seele_schneider",
			"ransotengai");

	/** The shadow's castable Quincy arts: the player's unlocked keys that appear in {@link #CASTABLE}, in its order. */
	static Set<String> arts(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// A linked set drops keys that appear in both unlock lists and keeps first-seen order.
		Set<String> owned = new LinkedHashSet<>();
		if (vars != null) {
			for (String csv : new String[]{vars.QuincyKendoUnlocked, vars.QuincyKidoUnlocked}) {
				if (csv == null) continue;
				// For example, a stored value of "\"Heizen, gritz\"" loses its quotes, splits on
				// commas, and yields the keys "heizen" and "gritz" after trimming and
				// lower-casing.
				for (String id : csv.replace("\"", "").split(",")) {
					String key = id.trim().toLowerCase(Locale.ROOT);
					// Blank entries, such as those between doubled commas, are skipped.
					if (!key.isEmpty()) owned.add(key);
				}
			}
		}
		Set<String> out = new LinkedHashSet<>();
		// The result follows CASTABLE's order, not unlock order, and drops unknown keys. For
		// example, owned {gritz, heilig_geschoss} gives {heilig_geschoss, gritz}.
		for (String id : CASTABLE) if (owned.contains(id)) out.add(id);
		return out;
	}

	/**
	 * The shadow's own kit: a charged shot and hirenkyaku moves, plus one move for each of
	 * the player's castable arts.
	 */
	static ShinigamiKit kitOf(ServerPlayer player) {
		Set<String> arts = arts(player);
		List<ShinigamiKit.MoveBuilder> moves = new ArrayList<>();

		// These four movement and shot moves are added unconditionally, so a player with no
		// castable arts still yields a usable kit.
		moves.add(ShinigamiKit.move("charged_shot").range(6, 26).weight(2).chant(14)
				.armored().cooldown(120).onHit("chain"));
		moves.add(ShinigamiKit.move("hirenkyaku_dodge").use(ShinigamiKit.Use.GUARD_RANGED)
				.range(0, 40).cooldown(60));
		moves.add(ShinigamiKit.move("hirenkyaku_escape", "hirenkyaku_out").use(ShinigamiKit.Use.ESCAPE)
				.range(0, 14).then("charged_shot", "chain"));
		moves.add(ShinigamiKit.move("hirenkyaku_behind").range(3, 12).weight(1).cooldown(90)
				.tags(ShinigamiKit.Tag.BREAKER).then("chain"));

		// Arts arrive in CASTABLE order, so the art moves join the kit after the base moves in
		// that same order.
		for (String id : arts) {
			ShinigamiKit.MoveBuilder move = switch (id) {
				// Opener
				case "heilig_geschoss" -> ShinigamiKit.move(id).use(ShinigamiKit.Use.OPENER).range(6, 30).weight(2);
				case "licht_schild" -> ShinigamiKit.move(id).range(4, 12).weight(2).armored()
						.tags(ShinigamiKit.Tag.CLOSER).onHit("chain");
				case "licht_regen" -> ShinigamiKit.move(id).range(0, 5).weight(2).armored()
						.tags(ShinigamiKit.Tag.RANGED);
				case "schatten" -> ShinigamiKit.move(id).range(4, 14).weight(1).armored()
						.tags(ShinigamiKit.Tag.BREAKER).then("chain");
				case "pfeil_sturm" -> ShinigamiKit.move(id).range(8, 28).weight(2).armored()
						.tags(ShinigamiKit.Tag.BIND).onHit("chain");
				case "qual_kreis" -> ShinigamiKit.move(id).range(6, 24).weight(1).armored()
						.tags(ShinigamiKit.Tag.BIND).onHit("charged_shot");
				case "sankt_bogen" -> ShinigamiKit.move(id).range(10, 30).weight(1).armored()
						.tags(ShinigamiKit.Tag.AREA);
				case "sankt_zwinger" -> ShinigamiKit.move(id).range(6, 20).weight(1).armored()
						.tags(ShinigamiKit.Tag.BIND);
				// Kido
				case "gritz" -> ShinigamiKit.move(id).range(4, 22).weight(2)
						.tags(ShinigamiKit.Tag.BIND).onHit("heizen", "charged_shot");
				case "heizen" -> ShinigamiKit.move(id).range(4, 16).weight(2)
						.tags(ShinigamiKit.Tag.RANGED);
				case "sprenger" -> ShinigamiKit.move(id).range(5, 16).weight(1).armored()
						.tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER);
				case "wolke" -> ShinigamiKit.move(id).range(4.5, 13).weight(1)
						.tags(ShinigamiKit.Tag.CLOSER).onHit("chain");
				case "geldschrank" -> ShinigamiKit.move(id).range(6, 22).weight(1).armored()
						.tags(ShinigamiKit.Tag.BIND);
				case "seele_schneider" -> ShinigamiKit.move(id).range(1.5, 4.5).weight(2)
						.armored().onHit("chain");
				case "ransotengai" -> ShinigamiKit.move(id).use(ShinigamiKit.Use.UNBIND).range(0, 40);
				default -> null;
			};
			if (move != null) moves.add(move);
		}
		// The palette value equals INK_REIATSU, so the kit's colour matches the reiatsu colour set
		// on the shadow's look.
		return ShinigamiKit.kit("vollstandig_shadow", "Shadow", 0, "Quincy")
				.quincy("Shadow", ShinigamiKit.Quincy.Weapon.BOW)
				.summary("A shadow of the player: their arts and their bow, at half their power.")
				.palette(0x202028).body(80, 0.30, 0.30, 28)
				.band(6, 14).chain(2, 3, 22, 34, 3.6f).guard(0.2, 0.3, 0.2).flash(0.4, 0.2, 60)
				.pressure(3).tempo(30, 46, 5).kidoCooldowns(1.0).lowHealth(0.35)
				.moves(moves.toArray(ShinigamiKit.MoveBuilder[]::new))
				.punish("charged_shot", "chain")
				.build();
	}

	@Override
	public void tick(ServerLevel level, long gameTime) {
		// The target is re-read every tick, so losing it and regaining it both take effect on the
		// next tick.
		LivingEntity partner = npc.target();
		if (partner == null) {
			// Disengage runs only once per lost target, because fighting is cleared here. A later
			// target then triggers engaged again.
			if (fighting && duel != null) {
				fighting = false;
				duel.disengage();
			}
			calm.tick(level, gameTime);
			return;
		}
		// The duel is built on first contact: a player is mirrored, anyone else meets the soldat archer
		if (duel == null) {
			// A player partner gets a mirror of their own arts, and any other entity gets the
			// fixed archer kit. Later partners reuse whichever kit was chosen here.
			duel = new ShinigamiDuelBrain(npc, partner instanceof ServerPlayer sp
					? kitOf(sp) : QuincyKits.SOLDAT_ARCHER);
			// Binding happens once, right after construction and before the first engaged call.
			duel.bindTrial(0);
		}
		// Engaged is called once per contact. Later ticks with the same fight only tick the duel.
		if (!fighting) {
			fighting = true;
			duel.engaged(level, partner, gameTime);
		}
		duel.tick(level, gameTime);
	}

	@Override
	public void onHurt(ServerLevel level, LivingEntity attacker) {
		// Hurt and the hooks below are dropped while the shadow is calm, so the passive brain
		// never sees combat events.
		if (fighting && duel != null) duel.onHurt(level, attacker);
	}

	@Override
	public void onDamaged(ServerLevel level, @Nullable LivingEntity attacker, DamageSource source, float amount) {
		if (fighting && duel != null) duel.onDamaged(level, attacker, source, amount);
	}

	@Override
	public void onKendoClip(int clip) {
		if (fighting && duel != null) duel.onKendoClip(clip);
	}

	@Override
	public void onDeath(ServerLevel level) {
		if (fighting && duel != null) duel.onDeath(level);
	}

	@Override
	public void onAttackDefended(boolean parried) {
		if (fighting && duel != null) duel.onAttackDefended(parried);
	}

	@Override
	public void onGuardHit(boolean guardbreak) {
		if (fighting && duel != null) duel.onGuardHit(guardbreak);
	}

	@Override
	public void onYield() {
		if (fighting && duel != null) duel.onYield();
	}

	@Override
	public boolean hyperArmored() {
		// Hyper armor, like held pitch and lethal absorption below, reads false whenever no duel
		// is running.
		return fighting && duel != null && duel.hyperArmored();
	}

	@Override
	public boolean holdsPitch() {
		return fighting && duel != null && duel.holdsPitch();
	}

	@Override
	public boolean absorbsLethal(ServerLevel level, float amount) {
		return fighting && duel != null && duel.absorbsLethal(level, amount);
	}

	@Override
	public String state() {
		// Reports the active brain's state: the duel's while fighting, otherwise the passive
		// brain's.
		return fighting && duel != null ? duel.state() : calm.state();
	}
}
