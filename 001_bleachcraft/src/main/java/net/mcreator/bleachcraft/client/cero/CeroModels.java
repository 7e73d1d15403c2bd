package net.mcreator.bleachcraft.client.cero;

import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;

/** The Cero model/clip pairs, built once at class-load; clips are warmed via prebake. */
final class CeroModels {
	private CeroModels() {}

	/**
	 * Each clip pairs a model with a named animation; length is in seconds and loop decides
	 * whether playback wraps past it or stops at the end.
	 */
	record Clip(GintoModel model, String clip, double length, boolean loop) {
		/** Warms the model + clip pair ahead of its first draw. */
		void prebake() {
			ExplodeParticleBridge.prebake(model, clip, length);
		}
	}

	/** All assets live under the "cero" folder, lit mode only. */
	private static GintoModel model(String name, String geo) {
		// Every model gets a texture path of "cero/" plus its own name, so the dark variants keep
		// their own textures while sharing geometry with the bright ones.
		return GintoModel.variant(name, geo, "cero/" + name, null, GeckoMaterialLayers.Mode.LIT,
				Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT));
	}

	private static final GintoModel ORB = model("cero_orb", "cero_orb");
	/**
	 * Dark variants reuse the bright geometry file; only the name, and with it the texture path,
	 * differs.
	 */
	private static final GintoModel ORB_DARK = model("cero_orb_dark", "cero_orb");
	private static final GintoModel BEAM = model("cero_beam", "cero_beam");
	private static final GintoModel BEAM_DARK = model("cero_beam_dark", "cero_beam");
	private static final GintoModel BOLT_MODEL = model("cero_bolt", "cero_bolt");
	private static final GintoModel RING_MODEL = model("cero_ring", "cero_ring");
	private static final GintoModel FLASH_MODEL = model("cero_flash", "cero_flash");
	private static final GintoModel IMPACT_MODEL = model("cero_impact", "cero_impact");
	private static final GintoModel NEEDLES_MODEL = model("cero_charge_needles", "cero_charge_needles");
	private static final GintoModel LIGHTNING_MODEL = model("cero_charge_lightning", "cero_charge_lightning");
	private static final GintoModel CONVERGE_MODEL = model("cero_charge_converge", "cero_charge_converge");
	private static final GintoModel PETALS_MODEL = model("cero_charge_petals", "cero_charge_petals");
	private static final GintoModel SLASH_MODEL = model("cero_slash", "cero_slash");

	/**
	 * Lengths are in seconds; the client compares game-tick ages against length * 20, so 0.6 here
	 * means 12 ticks.
	 */
	static final Clip ORB_LOOP = new Clip(ORB, "cero_orb", 0.6, true);
	static final Clip ORB_DARK_LOOP = new Clip(ORB_DARK, "cero_orb", 0.6, true);
	static final Clip BEAM_LOOP = new Clip(BEAM, "cero_beam", 0.4, true);
	static final Clip BEAM_DARK_LOOP = new Clip(BEAM_DARK, "cero_beam", 0.4, true);
	static final Clip BOLT = new Clip(BOLT_MODEL, "cero_bolt", 0.2, true);
	/** Shockwave ring: 0.36s outward burst. */
	static final Clip RING = new Clip(RING_MODEL, "cero_ring", 0.36, false);
	/** Looping halo pulse on the ring model. */
	static final Clip HALO = new Clip(RING_MODEL, "cero_halo", 0.8, true);
	static final Clip FLASH = new Clip(FLASH_MODEL, "cero_flash", 0.3, false);
	/** Looping impact dome while the beam runs. */
	static final Clip IMPACT = new Clip(IMPACT_MODEL, "cero_impact", 0.5, true);
	/** One-shot detonation burst at the impact point. */
	static final Clip BOOM = new Clip(IMPACT_MODEL, "cero_boom", 0.6, false);
	static final Clip NEEDLES = new Clip(NEEDLES_MODEL, "cero_charge_needles", 0.3, true);
	static final Clip LIGHTNING = new Clip(LIGHTNING_MODEL, "cero_charge_lightning", 0.4, true);
	static final Clip CONVERGE = new Clip(CONVERGE_MODEL, "cero_charge_converge", 0.6, true);
	static final Clip PETALS = new Clip(PETALS_MODEL, "cero_charge_petals", 0.8, true);
	/** Forward cleaving wedge for the SLASH visual kind. */
	static final Clip SLASH = new Clip(SLASH_MODEL, "cero_slash", 0.2, true);

	/**
	 * Every clip must appear here to be warmed on the first rendered frame; a clip left out is not
	 * prebaked there and is first set up when it is drawn.
	 */
	static final Clip[] ALL = {ORB_LOOP, ORB_DARK_LOOP, BEAM_LOOP, BEAM_DARK_LOOP, BOLT, RING, HALO, FLASH,
			IMPACT, BOOM, NEEDLES, LIGHTNING, CONVERGE, PETALS, SLASH};
}
