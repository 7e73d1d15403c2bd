/*
 * Builds nine fixed fight kits for three Espada opponents, each as a spar, a two-phase boss and a
 * three-phase Resurreccion boss, by chaining calls on the ShinigamiKit builder and ending each
 * chain with build(). Private helpers make each wearer's blade, and the kits receive those helpers
 * as method references rather than as built stacks. The finished kits are gathered into three
 * ordered lists and then, in a static block, into one read-only map keyed by kit id. byId queries
 * that map after trimming and lowercasing its argument. Static fields initialize in textual order,
 * so the kits, then the lists, then the map block must keep that order.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.RandomZanpakutoGrant;
import net.mcreator.bleachcraft.ability.arrancar.TiburonNpc;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The Espada duel sets: Starrk, Harribel and Grimmjow, each as a spar, a boss and a
 * Resurreccion boss, looked up by kit id.
 */
public final class ArrancarKits {

    // Harribel's boss-bar title.
    private static final String BAR_HARRIBEL = "bossbar.bleachcraft.captain.tres_espada";

    /**
     * Harribel's blade comes straight from TiburonNpc.sealedBlade() and does not pass through this
     * class's three-argument sealedBlade. No release id, handle colour, guard colour or link mask
     * is written here, so whatever that call returns is handed to the kit unchanged. The two
     * methods share a name but are unrelated overloads in different classes. Adding colours for
     * her here means either wrapping that result or switching her to the local helper with the
     * "tiburon" release id that her kits pass to arrancar().
     */
    private static ItemStack harribelBlade() { return TiburonNpc.sealedBlade(); }

    // The wearer's own release blade, with its sealed-state handle and guard colours.
	private static ItemStack sealedBlade(String release, int handleRgb, int guardRgb) {
        // The release id chooses which arrancar blade is created. The callers pass "loslobos" and
        // "pantera", the same strings their kits pass to arrancar(...), so the blade and the kit
        // name the same release. Nothing here checks that the id is known; an unknown id only
        // matters through what createArrancarBlade returns, which the next check handles when that
        // result is an empty stack.
        ItemStack blade = RandomZanpakutoGrant.createArrancarBlade(release);
	    // An empty stack is returned as it is, before any colour data is written, so the caller
	    // gets back the very object createArrancarBlade produced. This keeps the three
	    // CustomZanpakutoData writes from running on a stack that holds no item. Callers therefore
	    // must accept an empty ItemStack as a possible result instead of assuming a coloured
	    // blade.
	    if (blade.isEmpty())
	        return blade;
	    // mask 0: no colour links in the sealed state
	    String id = "sealed";
	    // All three writes use the one local id, so the mask, the handle colour and the guard
	    // colour land under the same "sealed" key. Keeping the key in a single variable means a
	    // change of key cannot leave one of the three settings behind under the old name. The mask
	    // is written first, then the two colours, in the order the setters are called here.
	    CustomZanpakutoData.setColorLinkMask(blade, id, 0);
	    // Colours are plain 0xRRGGBB ints with no alpha byte. For Starrk, 0x2E3340 splits into red
	    // 0x2E (46), green 0x33 (51) and blue 0x40 (64). The value is passed on to setHandleColor
	    // without any range check, so a caller that passes a value above 0xFFFFFF is not stopped
	    // here.
	    CustomZanpakutoData.setHandleColor(blade, id, handleRgb);
	    // The guard colour goes under the same "sealed" key as the handle, with the same 0xRRGGBB
	    // layout. For Grimmjow, 0xC9CED6 gives red 0xC9 (201), green 0xCE (206) and blue 0xD6
	    // (214).
	    CustomZanpakutoData.setGuardColor(blade, id, guardRgb);
	    return blade;
	}

	/**
	 * Every Starrk kit passes this method as ArrancarKits::starrkBlade, so it runs only when
	 * ShinigamiKit invokes the reference. Each call goes through sealedBlade and
	 * createArrancarBlade again instead of reusing a single stack held in a field. The "loslobos"
	 * id matches the id in the Starrk kits' arrancar("loslobos", ...).
	 */
	private static ItemStack starrkBlade() {
        return sealedBlade("loslobos", 0x2E3340, 0xB8BCC4);
	}

	/**
	 * Grimmjow's blade is built the same way with the "pantera" id that his kits pass to
	 * arrancar(...). His kits declare ShinigamiKit.Arrancar.Sealed.FISTS while Starrk's declare
	 * BLADE, yet all three of his kits still hand this supplier to named(...). A change to his
	 * colours therefore reaches all three kits at once.
	 */
	private static ItemStack grimmjowBlade() {
        return sealedBlade("pantera", 0x8FD0EE, 0xC9CED6);
	}

	/**
	 * The first argument of kit(...) is the id these constants are later filed under in ALL. byId
	 * lowercases its input, so ids written in lowercase, as all nine here are, stay reachable; a
	 * mixed-case id would never match a lookup. Inside moves(...), a one-argument move(id) uses
	 * the same string for both names, while the two-argument form gives a second name that several
	 * ids can share. For example, "cero_back" passes "cero", and "sonido_behind" passes
	 * "shunpo_behind". The ids given to onHit, onMiss, then, punish, guardBreak and afterChain
	 * refer to these first names. Renaming a move therefore means updating every string that
	 * points at it. The resolve(0.34) on "corte" equals the first entry of the escalation list.
	 */
	public static final ShinigamiKit STARRK_SPAR = ShinigamiKit.kit("starrk_spar", "Primera Espada", 0, "Espada")
	    .arrancar("loslobos", ShinigamiKit.Arrancar.Sealed.BLADE)
	    .summary("Starrk sealed: slow and reluctant until you hurt him, then quick and exact. Posture-less Ceros (hit: Sonido in; miss: Sonido behind you and a point-blank Cero in the back), Cero Escalonado, Corte del Silencio, La Estocada, El Rechazo against a rush; reads your habits fastest.")
	    .named("Coyote", "Starrk", "Primera Espada",
	    		NamedFighters.STARRK_LOOK, ArrancarKits::starrkBlade)
	    .palette(0x5F8DFF)
	    .body(230, 0.31, 0.6, 30)
	    .band(4, 12)
	    .chain(2, 3, 14, 24, 6.5F)
	    .guard(0.55, 0.8, 0.35).flash(0.6, 0.35, 40)
	    .pressure(4).tempo(26, 42, 4)
	    .kidoCooldowns(0.6).lowHealth(0.35)
	    .escalation(new ShinigamiKit.Escalation(0.002, 0.05, 0.004, 0.45, 0.35, 0.3, 0.12,
	            List.of(0.34, 0.67, 1.0)))
	    .adaptation(1.3, 0.75)
	    .moves(
	    // a shielded Cero; on a miss, Sonido behind you and a point-blank Cero in the back
	    ShinigamiKit.move("cero").range(3, 22).weight(3)
	            .armored().tags(ShinigamiKit.Tag.RANGED)
	            .onHit("shunpo_in").onMiss("sonido_behind"),
	    ShinigamiKit.move("cero_back", "cero").use(ShinigamiKit.Use.FOLLOW_UP)
	            .range(0, 7).armored(),
	    ShinigamiKit.move("sonido_behind", "shunpo_behind").range(3, 12).weight(1).cooldown(70)
	            .tags(ShinigamiKit.Tag.BREAKER, ShinigamiKit.Tag.CLOSER)
	            .then("cero_back", "chain"),
	    ShinigamiKit.move("escalonado", "cero_escalonado").range(5, 16).weight(2)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    // held back until his resolve rises
	    ShinigamiKit.move("corte", "corte_del_silencio").range(0, 8).weight(2).resolve(0.34)
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER)
	            .then("chain"),
	    ShinigamiKit.move("estocada", "la_estocada").range(4, 8).weight(2)
	            .tags(ShinigamiKit.Tag.CLOSER).onHit("chain"),
	    ShinigamiKit.move("rechazo", "el_rechazo").use(ShinigamiKit.Use.GUARD_MELEE)
	            .range(0, 3.5)
	            .tags(ShinigamiKit.Tag.COUNTER).onHit("cero_back"),
	    ShinigamiKit.move("hierro", "hierro_endurecer").use(ShinigamiKit.Use.LOW_HEALTH).range(0, 30),
	    ShinigamiKit.move("decoy", "utsusemi").use(ShinigamiKit.Use.ESCAPE)
	            .range(0, 6).cooldown(160).then("cero"))
	    .punish("cero", "escalonado", "chain")
	    .guardBreak("sonido_behind", "corte")
	    .afterChain("cero_back")
	    .build();

	// Starrk as a boss: the spar, harder, and the Gran Rey Cero told as a red lane.
	// At 70% "Kick about, Los Lobos": Colmillo in hand, Fanged Strike and Cero Metralleta.
	public static final ShinigamiKit STARRK_BOSS = ShinigamiKit.kit("starrk_boss", "Primera Espada", 0, "Espada")
	    .arrancar("loslobos", ShinigamiKit.Arrancar.Sealed.BLADE)
	    .summary("Starrk as a boss: the spar, harder, Gran Rey Cero told as a red lane. At 70% \"Kick about, Los Lobos\": Colmillo in hand, his Kendo goes on; Fanged Strike and Cero Metralleta (a red band the width of the barrage). Quicker at 30%.")
	    .named("Coyote", "Starrk", "Primera Espada", NamedFighters.STARRK_LOOK, ArrancarKits::starrkBlade)
	    .boss("bossbar.bleachcraft.captain.primera_espada",
	        new ShinigamiKit.Phase(0.70, "resurreccion", "", 0.90, 1.10, "fanged"),
	        new ShinigamiKit.Phase(0.30, "", "I don't like doing this.", 0.80, 1.15, "metralleta"))
	    .palette(0x5F8DFF)
	    .body(500, 0.32, 0.7, 32)
	    .band(4, 13)
	    .chain(2, 4, 12, 22, 7.0F)
	    .guard(0.60, 0.85, 0.40).flash(0.65, 0.40, 36)
	    .pressure(4).tempo(22, 36, 3)
	    .kidoCooldowns(0.5).lowHealth(0.30)
	    .escalation(new ShinigamiKit.Escalation(0.003, 0.05, 0.005, 0.45, 0.40, 0.3, 0.12,
	            List.of(0.34, 0.67, 1.0)))
	    .adaptation(1.4, 0.85)
	    .moves(
	    // a shielded Cero; on a miss, Sonido behind you and a point-blank Cero in the back
	    ShinigamiKit.move("cero").range(3, 22).weight(3)
	            .armored().tags(ShinigamiKit.Tag.RANGED)
	            .onHit("shunpo_in").onMiss("sonido_behind"),
	    ShinigamiKit.move("cero_back", "cero").use(ShinigamiKit.Use.FOLLOW_UP)
	            .range(0, 7).armored(),
	    ShinigamiKit.move("sonido_behind", "shunpo_behind").range(3, 12).weight(1).cooldown(70)
	            .tags(ShinigamiKit.Tag.BREAKER, ShinigamiKit.Tag.CLOSER)
	            .then("cero_back", "chain"),
	    ShinigamiKit.move("escalonado", "cero_escalonado").range(5, 16).weight(2)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("gran_rey", "gran_rey_cero").range(6, 28).weight(3).cooldown(360)
	            .tell(ShinigamiKit.Tell.Shape.LANE, 2.75, 30, 16)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("corte", "corte_del_silencio").range(0, 8).weight(2)
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER)
	            .then("chain"),
	    ShinigamiKit.move("estocada", "la_estocada").range(4, 8).weight(2)
	            .tags(ShinigamiKit.Tag.CLOSER).onHit("chain"),
	    ShinigamiKit.move("rechazo", "el_rechazo").use(ShinigamiKit.Use.GUARD_MELEE)
	            .range(0, 3.5)
	            .tags(ShinigamiKit.Tag.COUNTER).onHit("cero_back"),
	    ShinigamiKit.move("fanged", "los_lobos_fanged").range(2, 7).weight(3).phase(1).armored()
	            .tags(ShinigamiKit.Tag.CLOSER).onHit("chain", "cero_back"),
	    ShinigamiKit.move("metralleta", "los_lobos_metralleta").range(8, 30).weight(2)
	            .phase(1).cooldown(420)
	            .tell(ShinigamiKit.Tell.Shape.LANE, 13.5, 40, 14)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("hierro", "hierro_endurecer").use(ShinigamiKit.Use.LOW_HEALTH).range(0, 30),
	    ShinigamiKit.move("decoy", "utsusemi").use(ShinigamiKit.Use.ESCAPE)
	            .range(0, 6).cooldown(150).then("cero", "metralleta"))
	    .punish("cero", "fanged", "escalonado", "chain")
	    .guardBreak("sonido_behind", "corte")
	    .afterChain("cero_back", "fanged")
	    .build();

	// Starrk's Resurreccion boss: sealed until half the bar drains, then Los Lobos.
	public static final ShinigamiKit STARRK_RESURRECCION_BOSS = ShinigamiKit.kit("starrk_resurreccion_boss", "Primera Espada", 0, "Espada")
	    .arrancar("loslobos", ShinigamiKit.Arrancar.Sealed.BLADE)
	    .summary("Starrk's Resurreccion boss: sealed until 50%, then \"Kick about, Los Lobos\", healed full: the guns at range (wolves, Cero Trigger, Carrera, Metralleta in a red band), Colmillo up close (Fanged Strike, Bladedance, the Carrera chain); the wolf pack at 30%; Judging Strikes (a red circle round him) at 15%.")
	    .named("Coyote", "Starrk", "Primera Espada", NamedFighters.STARRK_LOOK, ArrancarKits::starrkBlade)
	    .boss("bossbar.bleachcraft.captain.primera_espada",
	        new ShinigamiKit.Phase(0.50, "resurreccion", "", 0.85, 1.15, "wolves", true),
	        new ShinigamiKit.Phase(0.30, "", "Then I've no choice. Go.", 0.80, 1.15, "pack"),
	        new ShinigamiKit.Phase(0.15, "", "We are the Primera Espada.", 0.75, 1.20, "judging"))
	    .palette(0x5F8DFF)
	    .body(520, 0.32, 0.75, 34)
	    .band(5, 16)
	    .chain(2, 4, 12, 20, 7.0F)
	    .guard(0.60, 0.85, 0.40).flash(0.70, 0.40, 34)
	    .pressure(4).tempo(20, 34, 3)
	    .kidoCooldowns(0.5).lowHealth(0.25)
	    .escalation(new ShinigamiKit.Escalation(0.003, 0.05, 0.005, 0.45, 0.40, 0.3, 0.12,
	            List.of(0.34, 0.67, 1.0)))
	    .adaptation(1.4, 0.85)
	    .moves(
	    // a shielded Cero; on a miss, Sonido behind you and a point-blank Cero in the back
	    ShinigamiKit.move("cero").range(3, 22).weight(3)
	            .armored().tags(ShinigamiKit.Tag.RANGED)
	            .onHit("shunpo_in").onMiss("sonido_behind"),
	    ShinigamiKit.move("cero_back", "cero").use(ShinigamiKit.Use.FOLLOW_UP)
	            .range(0, 7).armored(),
	    ShinigamiKit.move("sonido_behind", "shunpo_behind").range(3, 12).weight(1).cooldown(70)
	            .tags(ShinigamiKit.Tag.BREAKER, ShinigamiKit.Tag.CLOSER)
	            .then("cero_back", "chain"),
	    ShinigamiKit.move("escalonado", "cero_escalonado").range(5, 16).weight(2)
	            .until(0)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("gran_rey", "gran_rey_cero").range(6, 28).weight(3).cooldown(360)
	            .until(0)
	            .tell(ShinigamiKit.Tell.Shape.LANE, 2.75, 30, 16)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("corte", "corte_del_silencio").range(0, 8).weight(2)
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BREAKER)
	            .then("chain"),
	    ShinigamiKit.move("estocada", "la_estocada").range(4, 8).weight(2)
	            .until(0)
	            .tags(ShinigamiKit.Tag.CLOSER).onHit("chain"),
	    ShinigamiKit.move("rechazo", "el_rechazo").use(ShinigamiKit.Use.GUARD_MELEE)
	            .range(0, 3.5)
	            .until(0)
	            .tags(ShinigamiKit.Tag.COUNTER).onHit("cero_back"),
	    // phase 2 — Los Lobos
	    ShinigamiKit.move("wolves", "los_lobos_wolves").range(6, 20).weight(2).phase(1).cooldown(260)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.CLOSER),
	    ShinigamiKit.move("trigger", "los_lobos_trigger").range(8, 30).weight(2).phase(1)
	            .cooldown(500).armored()
	            .tags(ShinigamiKit.Tag.RANGED),
	    ShinigamiKit.move("carrera", "los_lobos_carrera").range(3, 12).weight(2).phase(1)
	            .tags(ShinigamiKit.Tag.CLOSER, ShinigamiKit.Tag.BREAKER),
	    ShinigamiKit.move("metralleta", "los_lobos_metralleta").range(8, 30).weight(2)
	            .phase(1).cooldown(400)
	            .tell(ShinigamiKit.Tell.Shape.LANE, 13.5, 40, 14)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("fanged", "los_lobos_fanged").range(2, 7).weight(3).phase(1).armored()
	            .tags(ShinigamiKit.Tag.CLOSER).onHit("chain", "bladedance"),
	    ShinigamiKit.move("bladedance", "los_lobos_bladedance").range(0, 3.2).weight(2)
	            .phase(1).tags(ShinigamiKit.Tag.BREAKER, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("blade_chain", "los_lobos_chain").range(3, 12).weight(2)
	            .phase(1).tags(ShinigamiKit.Tag.CLOSER).then("trigger"),
	    // phase 3 — the pack
	    ShinigamiKit.move("pack", "los_lobos_wolves").range(4, 22).weight(3).phase(2).cooldown(180)
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.BIND),
	    // phase 4 — Judging Strikes, a red circle round him
	    ShinigamiKit.move("judging", "los_lobos_judging").range(0, 4).weight(2).phase(3).cooldown(500)
	            .tell(ShinigamiKit.Tell.Shape.CIRCLE_SELF, 5.0, 0, 16)
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.COUNTER),
	    ShinigamiKit.move("hierro", "hierro_endurecer").use(ShinigamiKit.Use.LOW_HEALTH).range(0, 30),
	    ShinigamiKit.move("decoy", "utsusemi").use(ShinigamiKit.Use.ESCAPE)
	            .range(0, 6).cooldown(150).then("cero", "trigger"))
	    .punish("trigger", "fanged", "cero", "chain")
	    .guardBreak("sonido_behind", "corte", "bladedance")
	    .afterChain("cero_back", "trigger")
	    .build();

	// Harribel: long sword chains and a sure guard; never a Gran Rey Cero.
	public static final ShinigamiKit HARRIBEL_SPAR = ShinigamiKit.kit("harribel_spar", "Tres Espada", 0, "Espada")
	    .arrancar("tiburon", ShinigamiKit.Arrancar.Sealed.BLADE)
	    .summary("Harribel sealed: long, hard sword chains with a sure guard and quick counters; Filo del Cero (her Cero along the blade), La Flebotomia's wide arc, Desgarro Carmesi's flung blades, Dia de la Luna, Wild Cut against a guard, a Sonido burst in. Reads your intent.")
	    .named("Tier", "Harribel", "Tres Espada", NamedFighters.HARRIBEL_LOOK, ArrancarKits::harribelBlade)
	    .palette(0xFFC93C)
	    .body(215, 0.32, 0.7, 30)
	    .band(2, 9)
	    .chain(3, 4, 10, 18, 7.0F)
	    .guard(0.60, 0.85, 0.45).flash(0.60, 0.30, 40)
	    .pressure(4).tempo(20, 34, 3)
	    .kidoCooldowns(0.55).lowHealth(0.35)
	    .adaptation(0.9, 0.7)
	    .moves(
	    // her opener: the Cero run along her blade
	    ShinigamiKit.move("filo", "filo_del_cero").use(ShinigamiKit.Use.OPENER)
	            .range(0, 14).weight(2).armored(),
	    ShinigamiKit.move("flebotomia", "la_flebotomia").range(0, 3).weight(3).armored()
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.COUNTER).then("chain"),
	    ShinigamiKit.move("desgarro", "desgarro_carmesi").range(5, 14).weight(3)
	            .tags(ShinigamiKit.Tag.RANGED).onHit("burst").onMiss("dia"),
	    ShinigamiKit.move("dia", "dia_de_la_luna").range(7, 13).weight(2)
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.CLOSER),
	    ShinigamiKit.move("wild_cut").range(0, 3.5).weight(2)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("burst", "sonido_burst").range(2, 7).weight(2)
	            .tags(ShinigamiKit.Tag.CLOSER).then("chain"),
	    ShinigamiKit.move("cero").range(6, 20).weight(1)
	            .tags(ShinigamiKit.Tag.RANGED),
	    ShinigamiKit.move("hierro", "hierro_endurecer").use(ShinigamiKit.Use.LOW_HEALTH).range(0, 30),
	    ShinigamiKit.move("sonido_escape", "shunpo_out").use(ShinigamiKit.Use.ESCAPE)
	            .range(0, 8).then("desgarro"))
	    .punish("flebotomia", "desgarro", "chain")
	    .guardBreak("wild_cut", "burst")
	    .afterChain("flebotomia", "wild_cut")
	    .build();

	// Harribel as a boss: the spar, harder, Dia de la Luna told as a red lane.
	// At 70% "Destroy, Tiburon".
	public static final ShinigamiKit HARRIBEL_BOSS = ShinigamiKit.kit("harribel_boss", "Tres Espada", 0, "Espada")
	    .arrancar("tiburon", ShinigamiKit.Arrancar.Sealed.BLADE)
	    .summary("Harribel as a boss: the spar, harder, Dia de la Luna told as a red lane. At 70% \"Destroy, Tiburon\": Ola Azul (the Sonido cut, at once) and Trident (its wave carries you to her, then Ola Azul again). Quicker at 30%.")
	    .named("Tier", "Harribel", "Tres Espada", NamedFighters.HARRIBEL_LOOK, ArrancarKits::harribelBlade)
	    .boss(BAR_HARRIBEL,
	        new ShinigamiKit.Phase(0.70, "resurreccion", "", 0.90, 1.10, "ola_azul"),
	        new ShinigamiKit.Phase(0.30, "", "How underwhelming.", 0.80, 1.15, "trident"))
	    .palette(0xFFC93C)
	    .body(470, 0.33, 0.75, 32)
	    .band(2, 10)
	    .chain(3, 5, 8, 16, 7.5F)
	    .guard(0.65, 0.90, 0.50).flash(0.65, 0.35, 36)
	    .pressure(4).tempo(18, 30, 3)
	    .kidoCooldowns(0.5).lowHealth(0.30)
	    .adaptation(1.0, 0.8)
	    .moves(
	    ShinigamiKit.move("filo", "filo_del_cero").use(ShinigamiKit.Use.OPENER)
	            .range(0, 14).weight(2).armored(),
	    ShinigamiKit.move("flebotomia", "la_flebotomia").range(0, 3).weight(3).armored()
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.COUNTER).then("chain"),
	    ShinigamiKit.move("desgarro", "desgarro_carmesi").range(5, 14).weight(3)
	            .tags(ShinigamiKit.Tag.RANGED).onHit("burst"),
	    ShinigamiKit.move("dia", "dia_de_la_luna").range(7, 13).weight(3).cooldown(260)
	            .tell(ShinigamiKit.Tell.Shape.LANE, 1.5, 13, 14)
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.CLOSER),
	    ShinigamiKit.move("wild_cut").range(0, 3.5).weight(2)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("burst", "sonido_burst").range(2, 7).weight(2)
	            .tags(ShinigamiKit.Tag.CLOSER).then("chain"),
	    ShinigamiKit.move("cero").range(6, 20).weight(1)
	            .tags(ShinigamiKit.Tag.RANGED),
	    // phase 2 — Tiburon
	    ShinigamiKit.move("ola_azul", "tiburon_ola_azul").range(2, 12).weight(3).phase(1).armored()
	            .tags(ShinigamiKit.Tag.CLOSER, ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("trident", "tiburon_trident").range(3, 12).weight(3).phase(1).armored()
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.BIND).onHit("ola_follow").onMiss("burst"),
	    ShinigamiKit.move("ola_follow", "tiburon_ola_azul").use(ShinigamiKit.Use.FOLLOW_UP)
	            .range(0, 12).phase(1).armored().then("chain"),
	    ShinigamiKit.move("hierro", "hierro_endurecer").use(ShinigamiKit.Use.LOW_HEALTH).range(0, 30),
	    ShinigamiKit.move("sonido_escape", "shunpo_out").use(ShinigamiKit.Use.ESCAPE)
	            .range(0, 8).then("desgarro", "trident"))
	    .punish("ola_follow", "flebotomia", "desgarro", "chain")
	    .guardBreak("wild_cut", "burst", "ola_azul")
	    .afterChain("flebotomia", "wild_cut")
	    .build();

	// Harribel's Resurreccion boss: sealed until half the bar drains, then Tiburon.
	public static final ShinigamiKit HARRIBEL_RESURRECCION_BOSS = ShinigamiKit.kit("harribel_resurreccion_boss", "Tres Espada", 0, "Espada")
	    .arrancar("tiburon", ShinigamiKit.Arrancar.Sealed.BLADE)
	    .summary("Harribel's Resurreccion boss: sealed until 50%, then \"Destroy, Tiburon\", healed full: Ola Azul, La Gota volleys, Trident into Ola Azul, Tsunami (a red lane the width of its wall); La Gota and the wide Cero at 30%; Cascada (a red circle where it falls) then Tsunami at 15%.")
	    .named("Tier", "Harribel", "Tres Espada", NamedFighters.HARRIBEL_LOOK, ArrancarKits::harribelBlade)
	    .boss(BAR_HARRIBEL,
	        new ShinigamiKit.Phase(0.50, "resurreccion", "", 0.85, 1.15, "ola_azul", true),
	        new ShinigamiKit.Phase(0.30, "", "Your attacks will not reach me.", 0.80, 1.15, "la_gota"),
	        new ShinigamiKit.Phase(0.15, "", "With the bite of a shark...", 0.75, 1.20, "cascada"))
	    .palette(0xFFC93C)
	    .body(500, 0.33, 0.75, 34)
	    .band(3, 12)
	    .chain(3, 5, 8, 16, 7.5F)
	    .guard(0.65, 0.90, 0.50).flash(0.70, 0.35, 34)
	    .pressure(4).tempo(18, 30, 3)
	    .kidoCooldowns(0.5).lowHealth(0.25)
	    .adaptation(1.0, 0.8)
	    .moves(
	    ShinigamiKit.move("filo", "filo_del_cero").use(ShinigamiKit.Use.OPENER)
	            .range(0, 14).weight(2).until(0).armored(),
	    ShinigamiKit.move("flebotomia", "la_flebotomia").range(0, 3).weight(3).armored()
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.COUNTER).then("chain"),
	    ShinigamiKit.move("desgarro", "desgarro_carmesi").range(5, 14).weight(3).until(0)
	            .tags(ShinigamiKit.Tag.RANGED).onHit("burst"),
	    ShinigamiKit.move("dia", "dia_de_la_luna").range(7, 13).weight(3).cooldown(260)
	            .until(0)
	            .tell(ShinigamiKit.Tell.Shape.LANE, 1.5, 13, 14)
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.CLOSER),
	    ShinigamiKit.move("wild_cut").range(0, 3.5).weight(2).until(0)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("burst", "sonido_burst").range(2, 7).weight(2)
	            .tags(ShinigamiKit.Tag.CLOSER).then("chain"),
	    ShinigamiKit.move("cero").range(6, 22).weight(1)
	            .tags(ShinigamiKit.Tag.RANGED),
	    // phase 2 — Tiburon
	    ShinigamiKit.move("ola_azul", "tiburon_ola_azul").range(2, 12).weight(3).phase(1).armored()
	            .tags(ShinigamiKit.Tag.CLOSER, ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("la_gota", "tiburon_la_gota").range(3, 14).weight(3).phase(1)
	            .tags(ShinigamiKit.Tag.RANGED).onHit("trident").onMiss("la_gota_again"),
	    ShinigamiKit.move("la_gota_again", "tiburon_la_gota").use(ShinigamiKit.Use.FOLLOW_UP)
	            .range(3, 16).phase(1),
	    ShinigamiKit.move("trident", "tiburon_trident").range(3, 12).weight(3).phase(1).armored()
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.BIND).onHit("ola_follow").onMiss("burst"),
	    ShinigamiKit.move("ola_follow", "tiburon_ola_azul").use(ShinigamiKit.Use.FOLLOW_UP)
	            .range(0, 12).phase(1).armored().then("chain"),
	    ShinigamiKit.move("tsunami", "tiburon_tsunami").range(0, 16).weight(2).phase(1).cooldown(360)
	            .tell(ShinigamiKit.Tell.Shape.LANE, 7.5, 18, 18)
	            .tags(ShinigamiKit.Tag.AREA).onHit("la_gota_again"),
	    // phase 4 — Cascada, a red circle where it falls, then Tsunami
	    ShinigamiKit.move("cascada", "tiburon_cascada").range(5, 14).weight(2).phase(3).cooldown(400)
	            .tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 8.0, 0, 22)
	            .tags(ShinigamiKit.Tag.AREA).then("tsunami"),
	    ShinigamiKit.move("hierro", "hierro_endurecer").use(ShinigamiKit.Use.LOW_HEALTH).range(0, 30),
	    ShinigamiKit.move("sonido_escape", "shunpo_out").use(ShinigamiKit.Use.ESCAPE)
	            .range(0, 8).then("la_gota", "desgarro"))
	    .punish("ola_follow", "flebotomia", "la_gota", "chain")
	    .guardBreak("burst", "ola_azul", "wild_cut")
	    .afterChain("flebotomia", "ola_azul")
	    .build();

	// Grimmjow: bare fists first, Pantera and Gran Rey Cero once his blood is up.
	public static final ShinigamiKit GRIMMJOW_SPAR = ShinigamiKit.kit("grimmjow_spar", "Sexta Espada", 0, "Espada")
	    .arrancar("pantera", ShinigamiKit.Arrancar.Sealed.FISTS)
	    .summary("Grimmjow sealed: bare-handed punch-and-kick strings, El Rechazo (catches your blade bare-handed), Sonido strikes and Sonido behind you, Bala, a palm Cero point-blank after a landed string. His blood rises as you trade blows: then he draws Pantera for Wild Cut, Desgarro Carmesi, Colmillo and Gran Rey Cero.")
	    .named("Grimmjow", "Jaegerjaquez", "", NamedFighters.GRIMMJOW_LOOK, ArrancarKits::grimmjowBlade)
	    .palette(0x2FA8FF)
	    .body(220, 0.33, 0.6, 30)
	    .band(0, 4)
	    .chain(3, 4, 6, 14, 6.0F)
	    .guard(0.15, 0.30, 0.55).flash(0.65, 0.30, 40)
	    .pressure(5).tempo(14, 26, 3)
	    .kidoCooldowns(0.55).lowHealth(0.30)
	    // his blood rises as you trade blows
	    .escalation(new ShinigamiKit.Escalation(0.005, 0.03, 0.02, 0.4, 0.45, 0.2, 0.18,
	            List.of(0.34, 0.67, 1.0)))
	    .adaptation(0.8, 0.65)
	    .moves(
	    ShinigamiKit.move("rechazo", "el_rechazo").use(ShinigamiKit.Use.GUARD_MELEE)
	            .range(0, 3.5)
	            .weight(3)
	            .tags(ShinigamiKit.Tag.COUNTER).onHit("chain", "cero_point"),
	    // a shielded Cero; cero_point is the point-blank palm Cero after a landed string
	    ShinigamiKit.move("cero").range(3, 16).weight(2)
	            .armored().tags(ShinigamiKit.Tag.RANGED)
	            .onHit("shunpo_in").onMiss("sonido_strike"),
	    ShinigamiKit.move("cero_point", "cero").use(ShinigamiKit.Use.FOLLOW_UP)
	            .range(0, 5).armored(),
	    ShinigamiKit.move("bala").range(5, 18).weight(3)
	            .tags(ShinigamiKit.Tag.RANGED).onHit("shunpo_in"),
	    ShinigamiKit.move("sonido_strike", "shunpo_strike").range(5, 16).weight(2)
	            .tags(ShinigamiKit.Tag.CLOSER),
	    // a Sonido step behind you, then the chain
	    ShinigamiKit.move("sonido_behind", "shunpo_behind").range(2.5, 10).weight(1).cooldown(70)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    // the bare-handed brawl strings
	    ShinigamiKit.move("head_kick", "brawl_head_kick").range(0, 2.8).weight(2)
	            .tags(ShinigamiKit.Tag.BREAKER).onHit("flurry", "chain"),
	    ShinigamiKit.move("flurry", "brawl_flurry").range(0, 2.6).weight(2)
	            .tags(ShinigamiKit.Tag.BREAKER).onHit("launch", "cero_point"),
	    ShinigamiKit.move("launch", "brawl_launch").range(0, 2.6).weight(2).cooldown(200).armored()
	            .tags(ShinigamiKit.Tag.CLOSER).onHit("cero_point"),
	    ShinigamiKit.move("spear_hand", "brawl_spear_hand").range(0, 2.6).weight(1)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("leg_drop", "brawl_leg_drop").range(0, 2.8).weight(1)
	            .tags(ShinigamiKit.Tag.BREAKER, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("burst", "sonido_burst").range(2, 7).weight(2)
	            .tags(ShinigamiKit.Tag.CLOSER).then("chain"),
	    // ── blood up: Pantera drawn ──
	    ShinigamiKit.move("wild_cut").range(0, 3.5).weight(2).resolve(0.40)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("desgarro", "desgarro_carmesi").range(4, 14).weight(2).resolve(0.40)
	            .tags(ShinigamiKit.Tag.RANGED),
	    ShinigamiKit.move("bite").range(0, 3).weight(1).resolve(0.40)
	            .tags(ShinigamiKit.Tag.BREAKER),
	    ShinigamiKit.move("gran_rey", "gran_rey_cero").range(6, 24).weight(2).resolve(0.67)
	            .armored().cooldown(400)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("hierro", "hierro_endurecer").use(ShinigamiKit.Use.LOW_HEALTH).range(0, 30),
	    ShinigamiKit.move("sonido_escape", "shunpo_out").use(ShinigamiKit.Use.ESCAPE)
	            .range(0, 8).then("bala"))
	    .punish("cero_point", "chain", "bala")
	    .guardBreak("sonido_behind", "wild_cut")
	    .afterChain("launch", "cero_point", "sonido_behind")
	    .build();

	// Grimmjow as a boss: the spar, harder, Gran Rey Cero told as a red lane. At 70%
	// "Grind, Pantera".
	public static final ShinigamiKit GRIMMJOW_BOSS = ShinigamiKit.kit("grimmjow_boss", "Sexta Espada", 0, "Espada")
	    .arrancar("pantera", ShinigamiKit.Arrancar.Sealed.FISTS)
	    .summary("Grimmjow as a boss: the spar, harder, Gran Rey Cero told as a red lane. At 70% \"Grind, Pantera\": the Roar (a red circle round him) and Pierce (the leap and the rake); the claws for his chain. Quicker at 30%.")
	    .named("Grimmjow", "Jaegerjaquez", "", NamedFighters.GRIMMJOW_LOOK, ArrancarKits::grimmjowBlade)
	    .boss("bossbar.bleachcraft.captain.sexta_espada",
	        new ShinigamiKit.Phase(0.70, "resurreccion", "", 0.85, 1.15, "roar"),
	        new ShinigamiKit.Phase(0.30, "", "I'm the king!", 0.75, 1.20, "pierce"))
	    .palette(0x2FA8FF)
	    .body(460, 0.34, 0.7, 32)
	    .band(0, 5)
	    .chain(3, 5, 6, 12, 6.5F)
	    .guard(0.20, 0.35, 0.60).flash(0.70, 0.35, 34)
	    .pressure(5).tempo(12, 24, 3)
	    .kidoCooldowns(0.5).lowHealth(0.25)
	    .escalation(new ShinigamiKit.Escalation(0.006, 0.03, 0.02, 0.4, 0.50, 0.2, 0.18,
	            List.of(0.34, 0.67, 1.0)))
	    .adaptation(0.9, 0.75)
	    .moves(
	    ShinigamiKit.move("rechazo", "el_rechazo").use(ShinigamiKit.Use.GUARD_MELEE)
	            .range(0, 3.5)
	            .weight(3).until(0)
	            .tags(ShinigamiKit.Tag.COUNTER).onHit("chain", "cero_point"),
	    // a shielded Cero; cero_point is the point-blank palm Cero after a landed string
	    ShinigamiKit.move("cero").range(3, 16).weight(2)
	            .armored().tags(ShinigamiKit.Tag.RANGED)
	            .onHit("shunpo_in").onMiss("sonido_strike"),
	    ShinigamiKit.move("cero_point", "cero").use(ShinigamiKit.Use.FOLLOW_UP)
	            .range(0, 5).armored(),
	    ShinigamiKit.move("bala").range(5, 18).weight(3)
	            .tags(ShinigamiKit.Tag.RANGED).onHit("shunpo_in"),
	    ShinigamiKit.move("sonido_strike", "shunpo_strike").range(5, 16).weight(2)
	            .tags(ShinigamiKit.Tag.CLOSER),
	    ShinigamiKit.move("sonido_behind", "shunpo_behind").range(2.5, 10).weight(1).cooldown(70)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("head_kick", "brawl_head_kick").range(0, 2.8).weight(2)
	            .until(0)
	            .tags(ShinigamiKit.Tag.BREAKER).onHit("flurry", "chain"),
	    ShinigamiKit.move("flurry", "brawl_flurry").range(0, 2.6).weight(2)
	            .until(0)
	            .tags(ShinigamiKit.Tag.BREAKER).onHit("launch", "cero_point"),
	    ShinigamiKit.move("launch", "brawl_launch").range(0, 2.6).weight(2).cooldown(200).armored()
	            .until(0)
	            .tags(ShinigamiKit.Tag.CLOSER).onHit("cero_point"),
	    ShinigamiKit.move("spear_hand", "brawl_spear_hand").range(0, 2.6).weight(1)
	            .until(0)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("leg_drop", "brawl_leg_drop").range(0, 2.8).weight(1)
	            .until(0)
	            .tags(ShinigamiKit.Tag.BREAKER, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("burst", "sonido_burst").range(2, 7).weight(2)
	            .tags(ShinigamiKit.Tag.CLOSER).then("chain"),
	    ShinigamiKit.move("wild_cut").range(0, 3.5).weight(2).resolve(0.30)
	            .until(0)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("desgarro", "desgarro_carmesi").range(4, 14).weight(2).resolve(0.30)
	            .until(0)
	            .tags(ShinigamiKit.Tag.RANGED),
	    ShinigamiKit.move("gran_rey", "gran_rey_cero").range(6, 28).weight(3).cooldown(380)
	            .until(0)
	            .tell(ShinigamiKit.Tell.Shape.LANE, 2.75, 30, 16)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    // phase 2 — the Pantera
	    ShinigamiKit.move("roar", "pantera_roar").range(0, 5).weight(2).phase(1).cooldown(300)
	            .tell(ShinigamiKit.Tell.Shape.CIRCLE_SELF, 6.0, 0, 14)
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.COUNTER),
	    ShinigamiKit.move("pierce", "pantera_pierce").range(4, 18).weight(3).phase(1).armored()
	            .tags(ShinigamiKit.Tag.CLOSER, ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("hierro", "hierro_endurecer").use(ShinigamiKit.Use.LOW_HEALTH).range(0, 30),
	    ShinigamiKit.move("sonido_escape", "shunpo_out").use(ShinigamiKit.Use.ESCAPE)
	            .range(0, 8).then("bala", "pierce"))
	    .punish("cero_point", "pierce", "chain", "bala")
	    .guardBreak("sonido_behind", "pierce", "roar")
	    .afterChain("cero_point", "pierce")
	    .build();

	// Grimmjow's Resurreccion boss: sealed until half the bar drains, then the Pantera.
	public static final ShinigamiKit GRIMMJOW_RESURRECCION_BOSS = ShinigamiKit.kit("grimmjow_resurreccion_boss", "Sexta Espada", 0, "Espada")
	    .arrancar("pantera", ShinigamiKit.Arrancar.Sealed.FISTS)
	    .summary("Grimmjow's Resurreccion boss: sealed until 50%, then \"Grind, Pantera\", healed full: the Roar, Pierce, Strike, Garra de la Pantera (a red circle where the darts burst), the claws with Bleeding Prey, Bala and Cero; Garra at 30%; Desgarron (a red circle where its tears cross) at 15%, and he will not lose.")
	    .named("Grimmjow", "Jaegerjaquez", "", NamedFighters.GRIMMJOW_LOOK, ArrancarKits::grimmjowBlade)
	    .boss("bossbar.bleachcraft.captain.sexta_espada",
	        new ShinigamiKit.Phase(0.50, "resurreccion", "", 0.85, 1.15, "roar", true),
	        new ShinigamiKit.Phase(0.30, "", "Garra de la Pantera!", 0.80, 1.15, "garra"),
	        new ShinigamiKit.Phase(0.15, "", "It's not over! Desgarron!", 0.70, 1.25, "desgarron"))
	    .palette(0x2FA8FF)
	    .body(480, 0.35, 0.75, 34)
	    .band(0, 6)
	    .chain(3, 5, 6, 12, 6.5F)
	    .guard(0.20, 0.35, 0.60).flash(0.70, 0.35, 32)
	    .pressure(5).tempo(12, 22, 3)
	    .kidoCooldowns(0.5).lowHealth(0.20)
	    .escalation(new ShinigamiKit.Escalation(0.006, 0.03, 0.02, 0.4, 0.50, 0.2, 0.18,
	            List.of(0.34, 0.67, 1.0)))
	    .adaptation(0.9, 0.75)
	    .moves(
	    ShinigamiKit.move("rechazo", "el_rechazo").use(ShinigamiKit.Use.GUARD_MELEE)
	            .range(0, 3.5)
	            .weight(3).until(0)
	            .tags(ShinigamiKit.Tag.COUNTER).onHit("chain", "cero_point"),
	    // a shielded Cero; cero_point is the point-blank palm Cero after a landed string
	    ShinigamiKit.move("cero").range(3, 16).weight(2)
	            .armored().tags(ShinigamiKit.Tag.RANGED)
	            .onHit("shunpo_in").onMiss("sonido_strike"),
	    ShinigamiKit.move("cero_point", "cero").use(ShinigamiKit.Use.FOLLOW_UP)
	            .range(0, 5).armored(),
	    ShinigamiKit.move("bala").range(5, 18).weight(3)
	            .tags(ShinigamiKit.Tag.RANGED).onHit("shunpo_in"),
	    ShinigamiKit.move("sonido_strike", "shunpo_strike").range(5, 16).weight(2)
	            .tags(ShinigamiKit.Tag.CLOSER),
	    ShinigamiKit.move("sonido_behind", "shunpo_behind").range(2.5, 10).weight(1).cooldown(70)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("head_kick", "brawl_head_kick").range(0, 2.8).weight(2)
	            .until(0)
	            .tags(ShinigamiKit.Tag.BREAKER).onHit("flurry", "chain"),
	    ShinigamiKit.move("flurry", "brawl_flurry").range(0, 2.6).weight(2)
	            .until(0)
	            .tags(ShinigamiKit.Tag.BREAKER).onHit("launch", "cero_point"),
	    ShinigamiKit.move("launch", "brawl_launch").range(0, 2.6).weight(2).cooldown(200).armored()
	            .until(0)
	            .tags(ShinigamiKit.Tag.CLOSER).onHit("cero_point"),
	    ShinigamiKit.move("spear_hand", "brawl_spear_hand").range(0, 2.6).weight(1)
	            .until(0)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("leg_drop", "brawl_leg_drop").range(0, 2.8).weight(1)
	            .until(0)
	            .tags(ShinigamiKit.Tag.BREAKER, ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("burst", "sonido_burst").range(2, 7).weight(2)
	            .until(0)
	            .tags(ShinigamiKit.Tag.CLOSER).then("chain"),
	    ShinigamiKit.move("wild_cut").range(0, 3.5).weight(2).resolve(0.30)
	            .until(0)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("desgarro", "desgarro_carmesi").range(4, 14).weight(2).resolve(0.30)
	            .until(0)
	            .tags(ShinigamiKit.Tag.RANGED),
	    ShinigamiKit.move("gran_rey", "gran_rey_cero").range(6, 28).weight(3).cooldown(380)
	            .until(0)
	            .tell(ShinigamiKit.Tell.Shape.LANE, 2.75, 30, 16)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    // phase 2 — the Pantera
	    ShinigamiKit.move("roar", "pantera_roar").range(0, 5).weight(2).phase(1).cooldown(300)
	            .tell(ShinigamiKit.Tell.Shape.CIRCLE_SELF, 6.0, 0, 14)
	            .tags(ShinigamiKit.Tag.AREA, ShinigamiKit.Tag.COUNTER),
	    ShinigamiKit.move("pierce", "pantera_pierce").range(4, 18).weight(3).phase(1).armored()
	            .tags(ShinigamiKit.Tag.CLOSER, ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("strike", "pantera_strike").range(0, 3).weight(3).phase(1)
	            .tags(ShinigamiKit.Tag.BREAKER).then("chain"),
	    ShinigamiKit.move("garra", "pantera_garra").range(6, 22).weight(2).phase(1).cooldown(260)
	            .tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 3.0, 0, 14)
	            .tags(ShinigamiKit.Tag.RANGED, ShinigamiKit.Tag.AREA),
	    // phase 4 — Desgarron, told as a red circle where you stand
	    ShinigamiKit.move("desgarron", "pantera_desgarron").range(6, 26).weight(2).phase(3).cooldown(420)
	            .tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 5.0, 0, 20)
	            .tags(ShinigamiKit.Tag.AREA),
	    ShinigamiKit.move("hierro", "hierro_endurecer").use(ShinigamiKit.Use.LOW_HEALTH).range(0, 30),
	    ShinigamiKit.move("sonido_escape", "shunpo_out").use(ShinigamiKit.Use.ESCAPE)
	            .range(0, 8).then("bala", "pierce"))
	    .punish("cero_point", "strike", "pierce", "chain")
	    .guardBreak("sonido_behind", "pierce", "roar")
	    .afterChain("cero_point", "strike", "pierce")
	    .build();

	/**
	 * Declared final without an initializer, so Java requires the static block below to assign it
	 * exactly once before class initialization ends. It is the only map byId reads. It holds one
	 * entry per kit across the three lists, which is nine entries as long as their ids stay
	 * distinct.
	 */
	public static final Map<String, ShinigamiKit> ALL;
	// Each group in Espada rank order.
	public static final List<ShinigamiKit> SPARS = List.of(STARRK_SPAR, HARRIBEL_SPAR, GRIMMJOW_SPAR);
	/**
	 * Each kit here passes two Phase entries to boss(...), with first arguments 0.70 and then
	 * 0.30. Each Phase ends with a string that matches the id of a move declared with phase(1) in
	 * the same kit: "fanged" and "metralleta" for Starrk, "ola_azul" and "trident" for Harribel,
	 * "roar" and "pierce" for Grimmjow.
	 */
	public static final List<ShinigamiKit> BOSSES = List.of(STARRK_BOSS, HARRIBEL_BOSS, GRIMMJOW_BOSS);
	/**
	 * Each kit here passes three Phase entries with first arguments 0.50, 0.30 and 0.15. Only the
	 * first entry carries an extra true argument. In these kits, until(0) is placed on the
	 * sealed-form moves, while the released-form moves carry phase(1), phase(2) or phase(3). Moves
	 * with neither call, such as "hierro", appear in every set.
	 */
	public static final List<ShinigamiKit> RESURRECCION_BOSSES = List.of(STARRK_RESURRECCION_BOSS,
			HARRIBEL_RESURRECCION_BOSS, GRIMMJOW_RESURRECCION_BOSS);

	static {
		// A LinkedHashMap keeps insertion order, so iterating ALL yields the three spars, then the
		// three bosses, then the three Resurreccion bosses, each group in Espada rank order. A
		// plain HashMap would give the same lookups, but iteration would follow hash order
		// instead. This block reads SPARS, BOSSES and RESURRECCION_BOSSES, so it has to stay below
		// their declarations. Moved above them, it would see null fields, and List.of(null, ...)
		// throws NullPointerException during class initialization.
		Map<String, ShinigamiKit> all = new LinkedHashMap<>();
		// Keys come from kit.id() and are stored exactly as returned, with no trimming or case
		// change. If two kits ever shared an id, put would keep the later kit under the earlier
		// kit's position in the order, and the map would hold fewer entries than there are kits.
		// For example, a duplicate among the nine would leave eight entries, and one kit would be
		// reachable only through its list.
		for (List<ShinigamiKit> group : List.of(SPARS, BOSSES, RESURRECCION_BOSSES))
			for (ShinigamiKit kit : group)
				all.put(kit.id(), kit);
		// Only this read-only view is published. put, remove and clear on ALL throw
		// UnsupportedOperationException. The backing map is a local variable that goes out of
		// scope here, so nothing else can change the entries behind the view after class
		// initialization.
		ALL = Collections.unmodifiableMap(all);
	}

	/**
	 * The private constructor prevents instances, so every member is reached through the class
	 * itself.
	 */
	private ArrancarKits() {
	}

	/**
	 * Returns null both for a null id and for an id that names no kit, so callers cannot tell
	 * those two cases apart from the result alone.
	 */
	public static @Nullable ShinigamiKit byId(@Nullable String id) {
    	// This check has to come before the trim and toLowerCase calls, which would throw
    	// NullPointerException on a null id.
    	if (id == null)
    		return null;
    	return ArrancarKits.ALL.get(id.trim().toLowerCase(Locale.ROOT));
	}
}
