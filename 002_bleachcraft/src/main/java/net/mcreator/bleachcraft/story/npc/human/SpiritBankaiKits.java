package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.story.arcs.inner.SpiritIdentity;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tag;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Tell;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKit.Use;

import org.jspecify.annotations.Nullable;

/**
 * The Zanpakuto spirits' own Bankai forms as {@link ShinigamiKit}s, one per
 * {@link SpiritIdentity.BankaiKit}. A kind without a kit falls back to Kendo
 * (see {@link #style}).
 *
 * <p>Every kit shares the spirit's role and rank; what differs is the moves
 * and the cooldowns that ration the signature attacks. Damage scales through
 * {@link #POWER} and {@link #hitScale}.
 */
public final class SpiritBankaiKits {

	/** How long Shukei: Hakuteiken lasts, in ticks (30 s). */
	public static final int SHUKEI_TICKS = 600;

	/** The closing window of Shukei, in ticks. */
	public static final int SHUKEI_FINISH_WINDOW = 100;

	/**
	 * Shared by all five kits, so changing it changes every spirit's role at once.
	 */
	private static final String ROLE = "Zanpakuto Spirit";

	/**
	 * Shared by all five kits, the same as ROLE, so every spirit keeps one rank.
	 */
	private static final String RANK = "Spirit";

	/** Tensa Zangetsu: speed, blitzes and black Getsuga lanes; no Kido. */
	static final ShinigamiKit TENSA_ZANGETSU = ShinigamiKit.kit(
					"spirit_tensa_zangetsu", ROLE, 0, RANK)
			.summary("The trial spirit in Tensa Zangetsu: hyper speed, blitzes, black Getsuga lanes, the crossfire, the point-blank, the Getsuga slam; Thrust into Tobikomi; no Kido.")
			.palette(0xD8D8E2)                                    // pale gray
			.body(400, 0.34, 0.75, 48)
			.band(0, 5).chain(3, 5, 5, 12, 7.5f)
			.guard(0.30, 0.6, 0.25)
			.flash(0.85, 0.35, 34)
			.pressure(5).tempo(12, 22, 3).lowHealth(0.3)
			.moves(
					ShinigamiKit.move("blitz", "zangetsu_z")
							.range(2, 16).weight(3).armored().tags(Tag.CLOSER, Tag.BREAKER),
					// black Getsuga down a lane, then shunpo in
					ShinigamiKit.move("kuroi", "zangetsu_c")
							.range(6, 30).weight(3)
							.tell(Tell.Shape.LANE, 10, 40, 14).tags(Tag.RANGED, Tag.AREA).then("shunpo_in"),
					ShinigamiKit.move("barrage", "zangetsu_x")
							.range(4, 20).weight(2).armored().tags(Tag.RANGED),
					ShinigamiKit.move("blast", "zangetsu_g")
							.range(4, 26).weight(2)
							.tell(Tell.Shape.LANE, 8.5, 37, 16).tags(Tag.AREA),
					ShinigamiKit.move("point_blank", "zangetsu_r")
							.range(0, 7).weight(2).armored().tags(Tag.BREAKER),
					ShinigamiKit.move("kuroi_close", "zangetsu_c")
							.use(Use.FOLLOW_UP).range(0, 7).armored().then("shunpo_in"),
					// the crossfire: a lane from the front, a shunpo behind, a lane from the back
					ShinigamiKit.move("kuroi_cross", "zangetsu_c")
							.range(6, 24).weight(2).cooldown(10).spacing(240)
							.tell(Tell.Shape.LANE, 10, 40, 12).tags(Tag.RANGED, Tag.AREA)
							.then("cross_behind"),
					ShinigamiKit.move("cross_behind", "shunpo_behind")
							.use(Use.FOLLOW_UP).range(0, 40).then("kuroi_back"),
					ShinigamiKit.move("kuroi_back", "zangetsu_c")
							.use(Use.FOLLOW_UP).range(0, 14)
							.tell(Tell.Shape.LANE, 10, 40, 22).tags(Tag.AREA),
					ShinigamiKit.move("getsuga_slam", "boss_getsuga_slam")
							.range(0, 5).weight(2)
							.cooldown(320)
							.tell(Tell.Shape.CIRCLE_SELF, 6, 0, 16).tags(Tag.AREA, Tag.COUNTER)
							.then("blitz", "chain"),
					// a hit thrust goes on into Tobikomi, a miss into a plain strike
					ShinigamiKit.move("thrust")
							.range(3.5, 8.5).weight(2).armored().tags(Tag.CLOSER)
							.onHit("tobikomi")
							.onMiss("strike"),
					ShinigamiKit.move("tobikomi")
							.use(Use.FOLLOW_UP).range(0, 9.5),
					ShinigamiKit.move("strike")
							.range(0, 2.8).weight(2).onHit("chain"),
					ShinigamiKit.move("shunpo_strike")
							.range(6, 16).weight(2).tags(Tag.CLOSER),
					// snap behind the player, then strike
					ShinigamiKit.move("shunpo_behind")
							.range(2.5, 10).weight(1).cooldown(70).tags(Tag.BREAKER).then("chain"),
					ShinigamiKit.move("shunpo_escape", "shunpo_out")
							.use(Use.ESCAPE).range(0, 8).then("kuroi"),
					ShinigamiKit.move("reiatsu_burst")
							.use(Use.LOW_HEALTH).range(0, 30))
			.punish("blitz", "point_blank", "chain")
			.guardBreak("blitz", "shunpo_behind", "thrust")
			.afterChain("kuroi_close", "point_blank", "blitz")
			.build();

	/** Senbonzakura Kageyoshi: Gokei, the petal shroud, Senkei with Ikka
	 * Senjinka, and Shukei: Hakuteiken with its flash cut; no Kido. */
	static final ShinigamiKit KAGEYOSHI = ShinigamiKit.kit(
					"spirit_kageyoshi", ROLE, 0, RANK)
			.summary("The trial spirit in Senbonzakura Kageyoshi: Gokei, the petal shroud, Senkei with Ikka Senjinka, Shukei: Hakuteiken once for 30 s (the white sword, its flash cut at the end); no Kido.")
			.palette(0xF3A8C6)                                    // blossom pink
			.body(400, 0.31, 0.7, 48)
			.band(3, 10).chain(2, 3, 10, 20, 7.0f)
			.guard(0.35, 0.7, 0.30)
			.flash(0.75, 0.45, 34)
			.pressure(4).tempo(14, 26, 3).lowHealth(0.3)
			.moves(
					// Gokei: petals closing on the target's spot
					ShinigamiKit.move("gokei", "senbonzakura_bankai_x")
							.range(6, 22).weight(3)
							.tell(Tell.Shape.CIRCLE_TARGET, 2.9, 0, 14).tags(Tag.AREA, Tag.BIND)
							.then("shunpo_strike"),
					// the petal shroud, against melee and ranged attacks
					ShinigamiKit.move("shroud", "senbonzakura_bankai_c")
							.use(Use.GUARD_MELEE).range(0, 6).armored().cooldown(260)
							.tags(Tag.COUNTER),
					ShinigamiKit.move("shroud_ranged", "senbonzakura_bankai_c")
							.use(Use.GUARD_RANGED).range(6, 30).armored().cooldown(260),
					// Senkei, then Ikka Senjinka
					ShinigamiKit.move("senkei", "senbonzakura_bankai_r")
							.range(0, 12).weight(2).cooldown(600)
							.tell(Tell.Shape.CIRCLE_SELF, 12, 0, 14).tags(Tag.AREA)
							.then("ikka", "chain"),
					ShinigamiKit.move("ikka", "senbonzakura_bankai_g")
							.range(2, 10.5).weight(3).cooldown(300)
							.tell(Tell.Shape.CIRCLE_TARGET, 2.1, 0, 14).tags(Tag.AREA, Tag.BREAKER)
							.then("chain"),
					// Shukei: Hakuteiken, the white sword
					ShinigamiKit.move("shukei", "senbonzakura_bankai_z")
							.range(0, 16).weight(3).armored().cooldown(0)
							.tell(Tell.Shape.CIRCLE_SELF, 4.5, 0, 14),
					// the white sword's flash cut
					ShinigamiKit.move("flash_cut", "senbonzakura_bankai_z")
							.range(3, 12).weight(3).cooldown(120)
							.tell(Tell.Shape.LANE, 1.4, 12, 10).tags(Tag.CLOSER, Tag.BREAKER),
					ShinigamiKit.move("shunpo_strike")
							.range(6, 16).weight(2).tags(Tag.CLOSER),
					// snap behind the player, then strike
					ShinigamiKit.move("shunpo_behind")
							.range(3, 12).weight(1).cooldown(60).tags(Tag.BREAKER, Tag.CLOSER)
							.then("chain"),
					ShinigamiKit.move("shunpo_escape", "shunpo_out")
							.use(Use.ESCAPE).range(0, 6).cooldown(160).then("gokei"))
			.punish("gokei", "ikka", "chain")
			.guardBreak("shunpo_behind", "ikka")
			.afterChain("gokei", "shunpo_behind")
			.build();

	/** Daiguren Hyorinmaru: dragons, waves and ice binds at range; Ryusenka
	 * and Thrust into Tobikomi up close; no Kido. */
	static final ShinigamiKit DAIGUREN = ShinigamiKit.kit(
					"spirit_daiguren", ROLE, 0, RANK)
			.summary("The trial spirit in Daiguren Hyorinmaru: dragons, the wave, the crescent and its flank, Kori no Jujika, Shinku, Tenso Jurin, Hyoten Hyakkaso, Sennen Hyoro, the ice likeness; Ryusenka and Thrust into Tobikomi close; no Kido.")
			.palette(0xBFE8FF)                                    // ice blue
			.body(400, 0.34, 0.5, 48)
			.band(2, 10).chain(2, 4, 8, 18, 6.5f)
			.guard(0.35, 0.7, 0.30)
			.flash(0.75, 0.35, 36)
			.pressure(4).tempo(14, 26, 3).lowHealth(0.3)
			.moves(
					ShinigamiKit.move("dragon", "hyorinmaru_c")
							.range(6, 26).weight(3)
							.tell(Tell.Shape.CIRCLE_TARGET, 4, 0, 14).tags(Tag.RANGED, Tag.AREA),
					ShinigamiKit.move("wave", "hyorinmaru_x")
							.range(3, 22).weight(2)
							.tell(Tell.Shape.CONE, 26, 36, 14).tags(Tag.AREA, Tag.RANGED),
					ShinigamiKit.move("ryusenka", "hyorinmaru_z")
							.range(2, 8.5).weight(3).armored().tags(Tag.CLOSER)
							.onHit("chain"),
					// the ice wall, against ranged attacks
					ShinigamiKit.move("ice_wall", "hyorinmaru_g")
							.use(Use.GUARD_RANGED).range(7, 40).armored().cooldown(320),
					ShinigamiKit.move("crescent", "hyorinmaru_r")
							.range(4, 24).weight(2)
							.tell(Tell.Shape.LANE, 6, 29, 12).tags(Tag.AREA, Tag.CLOSER)
							.onMiss("dragon"),
					// Kori no Jujika; a hit goes on into Ryusenka and the wave
					ShinigamiKit.move("jujika", "hyorinmaru_bankai_g")
							.range(3, 24).weight(3)
							.tell(Tell.Shape.CIRCLE_TARGET, 3, 0, 12).tags(Tag.AREA)
							.onHit("ryusenka", "wave"),
					ShinigamiKit.move("shinku", "hyorinmaru_bankai_x")
							.range(4, 24).weight(2)
							.tell(Tell.Shape.LANE, 1.4, 25, 12).tags(Tag.RANGED),
					// Tenso Jurin
					ShinigamiKit.move("tenso", "hyorinmaru_bankai_c")
							.range(0, 9).weight(2).cooldown(700)
							.tell(Tell.Shape.CIRCLE_SELF, 10, 0, 16)
							.tags(Tag.AREA, Tag.COUNTER),
					// the crescent's flank: a lane from the front, a shunpo behind, a wave from the back
					ShinigamiKit.move("crescent_flank", "hyorinmaru_r")
							.range(6, 22).weight(2).cooldown(40).spacing(220)
							.tell(Tell.Shape.LANE, 6, 29, 10).tags(Tag.AREA).then("flank"),
					ShinigamiKit.move("flank", "shunpo_behind")
							.use(Use.FOLLOW_UP).range(0, 40).then("wave_back"),
					ShinigamiKit.move("wave_back", "hyorinmaru_x")
							.use(Use.FOLLOW_UP).range(0, 22)
							.tell(Tell.Shape.CONE, 26, 36, 10).tags(Tag.AREA),
					// Hyoten Hyakkaso
					ShinigamiKit.move("hyakkaso", "hyorinmaru_bankai_z")
							.range(4, 26).weight(1).cooldown(500)
							.tell(Tell.Shape.CIRCLE_TARGET, 3, 0, 14).tags(Tag.AREA, Tag.BIND),
					// Sennen Hyoro; a hit goes on into Ryusenka
					ShinigamiKit.move("sennen_hyoro", "boss_sennen_hyoro")
							.range(0, 18).weight(1).cooldown(600)
							.tell(Tell.Shape.CIRCLE_TARGET, 3.5, 0, 28)
							.tags(Tag.BIND, Tag.AREA)
							.onHit("ryusenka"),
					// a hit thrust goes on into Tobikomi, a miss into a plain strike
					ShinigamiKit.move("thrust")
							.range(3.5, 8.5).weight(2).armored().tags(Tag.CLOSER)
							.onHit("tobikomi")
							.onMiss("strike"),
					ShinigamiKit.move("tobikomi")
							.use(Use.FOLLOW_UP).range(0, 9.5),
					ShinigamiKit.move("strike")
							.range(0, 2.8).weight(1).onHit("chain"),
					// snap behind the player, then strike
					ShinigamiKit.move("shunpo_behind")
							.range(3, 10).weight(1).cooldown(70).tags(Tag.BREAKER, Tag.CLOSER)
							.then("chain"),
					ShinigamiKit.move("shunpo_escape", "shunpo_out")
							.use(Use.ESCAPE).range(0, 7).then("dragon"),
					ShinigamiKit.move("zanhyo", "hyorinmaru_bankai_r")
							.use(Use.LOW_HEALTH).range(0, 12).then("dragon"))
			.punish("ryusenka", "jujika", "chain")
			.guardBreak("shunpo_behind", "ryusenka", "jujika")
			.afterChain("ryusenka", "thrust")
			.build();

	/** Ryumon Hozukimaru's finisher id. */
	public static final String FINALE = "finale";

	/** Wind-up of the Ryumon Finale, in ticks. */
	public static final int FINALE_WINDUP = 24;

	/** Ryumon Hozukimaru: the guandao moves fill its crest, the Finale fires
	 * on a full crest, then the broken staff's moves; no Kido, no Kendo. */
	static final ShinigamiKit RYUMON = ShinigamiKit.kit(
					"spirit_ryumon", ROLE, 0, RANK)
			.summary("The trial spirit in Ryumon Hozukimaru: Rising Guandao, Spade Drop, the Dragon Wheel, the Twin-Blade Onslaught, its crest filling; the Ryumon Finale on a full crest, then the broken staff: Tassel Leap, Chain Bind and Reel, the Windmill, Chain Catch; no Kido, no Kendo.")
			.palette(0xFF5A48)                                    // bright orange-red
			.body(400, 0.34, 0.6, 48)
			.band(0, 6).chain(3, 4, 6, 14, 7.0f)
			.guard(0.30, 0.6, 0.25)
			.flash(0.8, 0.30, 36)
			.pressure(5).tempo(12, 22, 3).lowHealth(0.3)
			.moves(
					// Rising Guandao
					ShinigamiKit.move("rising", "hozukimaru_rising")
							.range(2, 9.5).weight(3)
							.tell(Tell.Shape.LANE, 4.2, 9.8, 12).tags(Tag.CLOSER, Tag.AREA),
					// Spade Drop
					ShinigamiKit.move("spade_drop", "hozukimaru_spade_drop")
							.range(3, 7.5).weight(2)
							.tell(Tell.Shape.CIRCLE_TARGET, 3.3, 0, 12).tags(Tag.CLOSER, Tag.AREA),
					// Dragon Wheel
					ShinigamiKit.move("wheel", "hozukimaru_wheel")
							.range(0, 5).weight(3).armored()
							.tell(Tell.Shape.CIRCLE_SELF, 4.8, 0, 12).tags(Tag.AREA, Tag.COUNTER),
					// Twin-Blade Onslaught
					ShinigamiKit.move("onslaught", "hozukimaru_onslaught")
							.range(0, 6).weight(2).armored()
							.tell(Tell.Shape.LANE, 4.6, 9.3, 12).tags(Tag.BREAKER),
					// Ryumon Finale
					ShinigamiKit.move("finale", "hozukimaru_finale")
							.range(3, 6).weight(6).armored()
							.tell(Tell.Shape.CIRCLE_TARGET, 7.3, 0, 24).tags(Tag.AREA),
					// the broken staff: Tassel Leap, Chain Bind, Windmill, Chain Catch
					ShinigamiKit.move("tassel_leap", "hozukimaru_tassel_leap")
							.range(3, 8.5).weight(3)
							.tell(Tell.Shape.LANE, 2.4, 9.0, 12).tags(Tag.CLOSER),
					ShinigamiKit.move("chain_bind", "hozukimaru_chain_bind")
							.range(2, 6.5).weight(3)
							.tell(Tell.Shape.LANE, 1.4, 7.8, 12).tags(Tag.BIND),
					ShinigamiKit.move("windmill", "hozukimaru_windmill")
							.range(0, 4.5).weight(2)
							.tell(Tell.Shape.CIRCLE_SELF, 6.5, 0, 12).tags(Tag.AREA),
					ShinigamiKit.move("chain_catch", "hozukimaru_chain_catch")
							.use(Use.GUARD_MELEE).range(0, 5).tags(Tag.COUNTER),
					ShinigamiKit.move("shunpo_strike")
							.range(6, 16).weight(2).tags(Tag.CLOSER),
					ShinigamiKit.move("shunpo_escape", "shunpo_out")
							.use(Use.ESCAPE).range(0, 8).then("rising", "tassel_leap"))
			.punish("rising", "spade_drop", "chain")
			.guardBreak("onslaught", "rising", "chain_bind")
			.afterChain("rising", "wheel", "chain_bind")
			.build();

	/** Kamishini no Yari's finisher id. */
	public static final String KOROSE = "korose";

	/** The low-health move's id. */
	public static final String NO_HOLDING_BACK = "no_holding_back";

	/** Slivers in the player before Korose opens. */
	public static final int KOROSE_SLIVERS = 3;

	/** Kamishini no Yari: long lanes, the Sleeve, Thirteen Kilometres, and
	 * Korose once enough slivers are in; Thrust its only Kendo; no Kido. */
	static final ShinigamiKit KAMISHINI = ShinigamiKit.kit(
					"spirit_kamishini", ROLE, 0, RANK)
			.summary("The trial spirit in Kamishini no Yari: Buto and Renjin down long lanes, Ikorose, the Sleeve's flash step behind, Thirteen Kilometres; slivers left in the player, Korose once three are in; the tease after its big moves; Thrust its only Kendo; no Kido.")
			.palette(0xE8F2FF)                                    // pale silver-blue
			.body(400, 0.33, 0.6, 48)
			.band(4, 12).chain(2, 4, 8, 18, 7.0f)
			.guard(0.35, 0.65, 0.30)
			.flash(0.8, 0.40, 34)
			.pressure(4).tempo(13, 24, 3).lowHealth(0.3)
			.moves(
					// Buto; a hit goes on into Renjin
					ShinigamiKit.move("buto", "shinso_buto")
							.range(4, 30).weight(3)
							.tell(Tell.Shape.LANE, 0.8, 31.6, 10).tags(Tag.RANGED)
							.onHit("renjin"),
					// Renjin
					ShinigamiKit.move("renjin", "shinso_renjin")
							.range(4, 30).weight(2)
							.tell(Tell.Shape.LANE, 7.1, 32.3, 12).tags(Tag.RANGED, Tag.AREA),
					// Ikorose
					ShinigamiKit.move("ikorose", "shinso_bankai_ikorose")
							.range(8, 40).weight(2)
							.tell(Tell.Shape.LANE, 0.9, 42.7, 14).tags(Tag.RANGED),
					// the Sleeve, and its counter against melee
					ShinigamiKit.move("sleeve", "shinso_sleeve")
							.range(3, 7).weight(2)
							.tell(Tell.Shape.LANE, 1.2, 8.1, 12).tags(Tag.CLOSER, Tag.BREAKER),
					ShinigamiKit.move("sleeve_counter", "shinso_sleeve")
							.use(Use.GUARD_MELEE).range(0, 5).tags(Tag.COUNTER),
					// Thirteen Kilometres
					ShinigamiKit.move("thirteen_km", "shinso_thirteen_km")
							.range(0, 30).weight(1).armored()
							.tell(Tell.Shape.CONE, 42.4, 137, 20).tags(Tag.AREA),
					// Korose
					ShinigamiKit.move("korose", "shinso_korose")
							.range(3, 28).weight(4).armored()
							.tell(Tell.Shape.LANE, 1.5, 30, 12),
					// Thrust, its only Kendo
					ShinigamiKit.move("thrust")
							.range(3.5, 8.5).weight(1).armored().tags(Tag.CLOSER),
					ShinigamiKit.move("shunpo_behind")
							.range(3, 10).weight(1).cooldown(70).tags(Tag.BREAKER, Tag.CLOSER)
							.then("chain"),
					ShinigamiKit.move("shunpo_escape", "shunpo_out")
							.use(Use.ESCAPE).range(0, 8).then("ikorose"),
					// at low health: Thirteen Kilometres, then Korose
					ShinigamiKit.move(NO_HOLDING_BACK, "shinso_thirteen_km")
							.use(Use.LOW_HEALTH).range(0, 40).armored()
							.tell(Tell.Shape.CONE, 42.4, 137, 20)
							.then("korose"))
			.punish("korose", "buto", "chain")
			.guardBreak("sleeve", "shunpo_behind")
			.afterChain("sleeve", "buto")
			.build();

	/** Whether enough slivers are in the player for Korose. */
	public static boolean koroseOpen(int slivers) {
		// The comparison is inclusive, so the third sliver opens Korose and two do not. A zero or
		// negative count keeps it closed.
		return slivers >= KOROSE_SLIVERS;
	}

	/** The line spoken at low health; only Kamishini no Yari has one. */
	public static String lowHealthLine(ShinigamiKit kit) {
		// An identity comparison, which holds because each kit is built once into its static field
		// and handed out by reference. Every other kit, and any kit not from this class, gets the
		// empty string.
		return kit == KAMISHINI ? "I won't hold back." : "";
	}

	/**
	 * Holds only constants and static lookups, so it is never instantiated.
	 */
	private SpiritBankaiKits() {
	}

	/**
	 * The two outcomes of style(): the kind's own Bankai kit, or Kendo when kitFor has none.
	 */
	public enum Style {
		BANKAI_KIT,
		KENDO_FALLBACK
	}

	/** Ids of the Shukei moves. */
	public static final String FLASH_CUT = "flash_cut";
	/**
	 * FLASH_CUT and SHUKEI must keep the same text as the "flash_cut" and "shukei" move ids in
	 * KAGEYOSHI, which is built from string literals, not from these constants. Renaming one side
	 * alone breaks the link. These and POWER are compile-time constants, so declaring them after
	 * the kits is harmless. A non-constant static field placed here would still be unset while the
	 * kits above are being built, if they read it.
	 */
	public static final String SHUKEI = "shukei";

	/** Damage multiplier of the spirits' moves. */
	public static final float POWER = 2f;

	/** The kit for a Bankai kind, or {@code null} for {@code NONE}. */
	static @Nullable ShinigamiKit kitFor(SpiritIdentity.BankaiKit kit) {
		// A switch expression over the enum with no default. Adding a BankaiKit constant fails to
		// compile until it gets a case here, so no kind can reach a missing kit without a
		// deliberate mapping.
		return switch (kit) {
			case ZANGETSU -> TENSA_ZANGETSU;
			case SENBONZAKURA -> KAGEYOSHI;
			case HYORINMARU -> DAIGUREN;
			case HOZUKIMARU -> RYUMON;
			case SHINSO -> KAMISHINI;
			// NONE is the only kind without a kit, and style and kitId treat this null as the
			// Kendo fallback.
			case NONE -> null;
		};
	}

	/** A kind with a kit fights with it; one without falls back to Kendo. */
	public static Style style(SpiritIdentity.BankaiKit kit) {
		// The style follows kitFor alone, so a kind gets KENDO_FALLBACK exactly when kitFor maps
		// it to null. At present that is only NONE.
		return kitFor(kit) == null ? Style.KENDO_FALLBACK : Style.BANKAI_KIT;
	}

	/** The kit id for a kind, blank when it has none. */
	public static String kitId(SpiritIdentity.BankaiKit kit) {
		// kitFor is called once and kept, so the null check and the id read use the same result.
		var k = kitFor(kit);
		// A kind without a kit gives an empty string here, never null.
		return k == null ? "" : k.id();
	}

	/** Hit scale off the player's max health, never below {@link #POWER}. */
	public static float hitScale(float playerMaxHealth) {
		// Scales the spirits' hits off the player's max health, measured in hundreds. A max health
		// of 100 or less floors at 1, so the scale is POWER. For example, 20 gives max(1, 0.2) =
		// 1, so 2.0, and 300 gives 3, so 6.0. Health is not capped, so a very large max health
		// gives a proportionally large scale. The maths runs in double and is narrowed to float
		// once at the end.
		return (float) (POWER * Math.max(1.0, playerMaxHealth / 100.0));
	}

}
