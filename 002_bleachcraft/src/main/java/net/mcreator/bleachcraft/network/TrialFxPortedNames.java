/*
 * Holds a fixed list of effect cue names. TrialFxPayload appends this list after its curated
 * ALIASES to build EFFECTS, the full set of cue names the client knows. The class holds no state
 * beyond that one static list and cannot be instantiated, so it serves only as a constant holder
 * read during TrialFxPayload's class initialization.
 */
package net.mcreator.bleachcraft.network;

import java.util.List;

/**
 * Authored firingVFX names.
 */
public final class TrialFxPortedNames {

	/**
	 * List.of builds an unmodifiable list once, when the class initializes, and rejects null
	 * elements. Its order carries straight into EFFECTS, where every entry sits after all the
	 * ALIASES entries. Each name should stay within 32 characters. TrialFxPayload cuts effect to
	 * its first 32 characters on construction and also reads it with a 32-character limit, so a
	 * longer name here would reach the client truncated rather than as written.
	 */
	public static final List<String> NAMES = List.of("bankai_hitsugaya_pfx", "bankai_ichigo_pfx", "bankai_kenpachi_pfx", "bankai_renji_pfx", "bankai2_shader_east_pfx", "bankai2_shader_hikotsu_pfx", "bankai2_shader_tengen_pfx", "bankai2_shader_west_pfx", "bankai2_shader_zabimaru_pfx", "bankai2_shader_zanka_pfx", "bankai2_voxel_east_pfx", "bankai2_voxel_hikotsu_pfx", "bankai2_voxel_tengen_pfx", "bankai2_voxel_west_pfx", "bankai2_voxel_zabimaru_pfx", "bankai2_voxel_zanka_pfx", "beast_shader_pfx", "beast_voxel_pfx", "bosses_shader_kamishini_pfx", "bosses_shader_kyoka_pfx", "bosses_shader_kyoka_ally_pfx", "bosses_shader_renjin_pfx", "bosses_shader_shatter_pfx", "bosses_voxel_kamishini_pfx", "bosses_voxel_kyoka_pfx", "bosses_voxel_kyoka_ally_pfx", "bosses_voxel_renjin_pfx", "bosses_voxel_shatter_pfx", "byakurai_pfx", "cero_pfx", "cero_shader_granrey_pfx", "cero_shader_grimmjow_pfx", "cero_shader_hado88_pfx", "cero_shader_menos_pfx", "cero_shader_metralleta_pfx", "cero_shader_oscuras_pfx", "cero_shader_sincretico_pfx", "cero_shader_ulquiorra_pfx", "cero_voxel_granrey_pfx", "cero_voxel_grimmjow_pfx", "cero_voxel_hado88_pfx", "cero_voxel_menos_pfx", "cero_voxel_metralleta_pfx", "cero_voxel_oscuras_pfx", "cero_voxel_sincretico_pfx", "cero_voxel_standard_pfx", "cero_voxel_ulquiorra_pfx", "chain_of_fate_pfx", "clash_pfx", "danku_pfx", "garganta2_shader_pfx", "garganta2_voxel_pfx", "garganta_shader_pfx", "garganta_voxel_pfx", "getsuga_bankai_pfx", "getsuga_blue_pfx", "getsuga_gold_pfx", "giant_shader_pfx", "gochutekkan_pfx", "hollow_shader_bite_pfx", "hollow_shader_crush_pfx", "hollow_shader_lunge_pfx", "hollow_shader_tailwhip_pfx", "hollow_voxel_bite_pfx", "hollow_voxel_crush_pfx", "hollow_voxel_lunge_pfx", "hollow_voxel_tailwhip_pfx", "iai_pfx", "impact_shader_pfx", "impact_voxel_pfx", "impacts_shader_body_slam_pfx", "impacts_shader_ground_pound_pfx", "impacts_shader_heavy_punch_pfx", "impacts_shader_wall_impact_pfx", "impacts_voxel_body_slam_pfx", "impacts_voxel_ground_pound_pfx", "impacts_voxel_heavy_punch_pfx", "impacts_voxel_wall_impact_pfx", "kenpachi_shader_pfx", "kenpachi_voxel_pfx", "kido_shader_danku_pfx", "kido_shader_raikoho_pfx", "kido_shader_rikujokoro_pfx", "kido_shader_sokatsui_pfx", "kido_voxel_kurohitsugi_pfx", "kido_voxel_raikoho_pfx", "kido_voxel_rikujokoro_pfx", "kido_voxel_shakkaho_pfx", "kido_voxel_sokatsui_pfx", "konso_shader_pfx", "konso_voxel_pfx", "melee_shader_cleave_pfx", "melee_shader_flurry_pfx", "melee_shader_iai_pfx", "melee_shader_rising_pfx", "melee_shader_slam_pfx", "melee_shader_spin_pfx", "melee_shader_stomp_pfx", "melee_shader_thrust_pfx", "melee_voxel_cleave_pfx", "melee_voxel_flurry_pfx", "melee_voxel_rising_pfx", "melee_voxel_slam_pfx", "melee_voxel_spin_pfx", "melee_voxel_stomp_pfx", "melee_voxel_thrust_pfx", "menos_stomp_pfx", "negacion_pfx", "quincy_pfx", "raikoho_pfx", "roar_pfx", "senkaimon_pfx", "shakkaho_pfx", "shikai_shader_haineko_pfx", "shikai_shader_hyorinmaru_pfx", "shikai_shader_ryujin_pfx", "shikai_shader_shirayuki_pfx", "shikai_shader_zabimaru_pfx", "shikai_voxel_haineko_pfx", "shikai_voxel_hyorinmaru_pfx", "shikai_voxel_ryujin_pfx", "shikai_voxel_shirayuki_pfx", "shikai_voxel_zabimaru_pfx", "shockwave_pfx", "shockwave_shader_pfx", "shunko_pfx", "slash_shader_pfx", "slash_voxel_pfx", "step_shader_pfx", "step_voxel_pfx", "stomp_shader_pfx", "stomp_voxel_pfx", "tobiume_pfx");

	/**
	 * The private constructor blocks instantiation; callers use only the static NAMES list.
	 */
	private TrialFxPortedNames() {
	}
}
