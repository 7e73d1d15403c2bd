/*
 * Bridges player variables and the encoded stage string. Each getter and setter reads or rewrites
 * PlayerVariables.GearDamageStages through GearDamageState, which packs a torn stage and a burn
 * stage for each piece. The setters return true only when the stored value changes, and
 * GearDamageEvents uses that to decide whether to sync. parseGearSlots maps a gear-type string,
 * either a slots| list or one legacy id, to slot ids. resolve turns a piece's stored code into a
 * DamageRenderVariant.
 */
package net.mcreator.bleachcraft.gear;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.resources.Identifier;

public final class GearDamageRegistry {
	public static final String GEAR_SLOT_TORSO = "torso";
	public static final String GEAR_SLOT_LEGS = "legs";
	public static final String GEAR_ENCODED_PREFIX = "slots|";
	public static final String GEAR_SHIHAKUSHO_KIMONO = "shihakusho_kimono";
	public static final String GEAR_SHIHAKUSHO_HAKAMA = "shihakusho_hakama";
	public static final String GEAR_SHIHAKUSHO_SET = "shihakusho_set";
	public static final String GEAR_TRAINEE_KIMONO = "trainee_kimono";
	public static final String GEAR_TRAINEE_HAKAMA = "trainee_hakama";
	/** Zangetsu Bankai outfit piece. */
	public static final String PIECE_ZANGETSU_BANKAI = "zangetsu_bankai_outfit";
	/** Pseudo-piece for hair; added last and only ever burnt, never torn. */
	public static final String PIECE_HAIR = "hair";

	private GearDamageRegistry() {
	}

	/**
	 * Because of this, the setters accept outfit and hair names as well as gear ids; only null or
	 * blank is refused.
	 */
	public static boolean supports( String gear ) {
		/* Presence is the only gate. */
		return gear != null && !gear.isBlank();
	}

	/**
	 * Lower health ratios give heavier wear: 0.10 or less is stage 3, 0.20 or less is 2, 0.40 or
	 * less is 1. So exactly 0.20 gives 2, and 0.41 gives 0.
	 */
	public static int stageForRatio( double ratio ) {
		if ( ratio <= 0.10D ) {
			return 3;
		}
		if ( ratio <= 0.20D ) {
			return 2;
		}
		if ( ratio <= 0.40D ) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns only the torn half of the stored code; null variables or null gear read as
	 * undamaged.
	 */
	public static int getStage( BleachcraftModVariables.PlayerVariables vars, String gear ) {
		if ( vars == null || gear == null ) {
			return 0;
		}
		return GearDamageState.getStage( vars.GearDamageStages, gear );
	}

	/**
	 * Same as above, for an encoded string held outside player variables.
	 */
	public static int getStage( String encoded, String gear ) {
		if ( gear == null ) {
			return 0;
		}
		return GearDamageState.getStage( encoded, gear );
	}

	public static int getBurnStage( BleachcraftModVariables.PlayerVariables vars, String gear ) {
		if ( vars == null || gear == null ) {
			return 0;
		}
		return GearDamageState.getBurnStage( vars.GearDamageStages, gear );
	}

	/**
	 * With onlyIncrease, a request at or below the current torn stage is refused; otherwise the
	 * stage is clamped to 0 to 3 and written, keeping the burn stage. For example, current 1 with
	 * a request of 5 writes 3 and returns true, while current 2 with a request of 2 returns false.
	 */
	public static boolean setStage( BleachcraftModVariables.PlayerVariables vars, String gear, int stage, boolean onlyIncrease ) {
		if ( vars == null || gear == null || !supports( gear ) ) {
			return false;
		}
		final int current = getStage( vars, gear );
		final int clamped = GearDamageState.clampStage( stage );
		if ( onlyIncrease && clamped <= current ) {
			return false;
		}
		vars.GearDamageStages = GearDamageState.setStage( vars.GearDamageStages, gear, clamped );
		// If onlyIncrease is false and the stage is unchanged, the string is still re-encoded, but
		// false is returned.
		return current != clamped;
	}

	/**
	 * Mirror of setStage for the burn half; the torn stage is left as stored.
	 */
	public static boolean setBurnStage( BleachcraftModVariables.PlayerVariables vars, String gear, int stage, boolean onlyIncrease ) {
		if ( vars == null || gear == null || !supports( gear ) ) {
			return false;
		}
		final int current = getBurnStage( vars, gear );
		final int clamped = GearDamageState.clampStage( stage );
		if ( onlyIncrease && clamped <= current ) {
			return false;
		}
		vars.GearDamageStages = GearDamageState.setBurnStage( vars.GearDamageStages, gear, clamped );
		return current != clamped;
	}

	public static boolean clearStage( BleachcraftModVariables.PlayerVariables vars, String gear ) {
		if ( vars == null || gear == null ) {
			return false;
		}
		final String before = vars.GearDamageStages;
		// Code 0 drops both the torn and burn stages of the piece.
		vars.GearDamageStages = GearDamageState.setCode( before, gear, 0 );
		// Compares text, so the result is also true when re-encoding only normalized the string,
		// for example when it changed key case.
		return !vars.GearDamageStages.equals( before );
	}

	public static List<String> getSupportedEquippedGear( String gearTypeRaw ) {
		// Ids are lowercased and deduplicated in slot order, so two slots holding the same id
		// yield one piece.
		final Map<String, String> slots = GearStatBonusService.parseGearType( gearTypeRaw );
		if ( slots == null || slots.isEmpty() ) {
			return Collections.emptyList();
		}
		final Set<String> out = new LinkedHashSet<>();
		for ( final String gear : slots.values() ) {
			addIfSupported( out, gear );
		}
		return new ArrayList<>( out );
	}

	public static DamageRenderVariant resolve( String gear, boolean female, BleachcraftModVariables.PlayerVariables vars, Identifier fallbackModel, Identifier fallbackTexture ) {
		// Null variables render as undamaged.
		final int code = vars == null ? 0 : GearDamageState.getCode( vars.GearDamageStages, gear );
		return resolve( gear, female, code, fallbackModel, fallbackTexture );
	}

	public static DamageRenderVariant resolve( String gear, boolean female, String encodedStages, Identifier fallbackModel, Identifier fallbackTexture ) {
		final int code = GearDamageState.getCode( encodedStages, gear );
		return resolve( gear, female, code, fallbackModel, fallbackTexture );
	}

	private static DamageRenderVariant resolve( String gear, boolean female, int code, Identifier fallbackModel, Identifier fallbackTexture ) {
		// The stage passed on is the whole 0 to 15 code, not just the torn half: a piece torn 2
		// and burnt 1 gives 6. Unsupported gear and codes of zero or less give 0.
		final int stage = code <= 0 || !supports( gear ) ? 0 : GearDamageState.clampCode( code );
		/* The variant carries the combined torn/burnt code on the fallback model and texture. */
		return new DamageRenderVariant( fallbackModel, fallbackTexture, stage );
	}

	private static void addIfSupported( Set<String> out, String gear ) {
		if ( supports( gear ) ) {
			out.add( gear.toLowerCase( Locale.ROOT ) );
		}
	}

	public static Map<String, String> parseGearSlots( String gearType ) {
		final Map<String, String> out = new LinkedHashMap<>();
		if ( gearType == null ) {
			return out;
		}
		final String trimmed = gearType.trim();
		// A literal pair of double quotes counts as empty, like an empty string.
		if ( trimmed.isEmpty() || "\"\"".equals( trimmed ) ) {
			return out;
		}
		// Encoded form is slots|torso=a;legs=b. Parts with no '=' or with an empty slot or id are
		// skipped, and a later part for the same slot replaces an earlier one.
		if ( trimmed.startsWith( GEAR_ENCODED_PREFIX ) ) {
			final String payload = trimmed.substring( GEAR_ENCODED_PREFIX.length() );
			final String[] parts = payload.split( ";" );
			for ( final String part : parts ) {
				if ( part == null || part.isEmpty() ) {
					continue;
				}
				final int idx = part.indexOf( '=' );
				if ( idx <= 0 || idx >= part.length() - 1 ) {
					continue;
				}
				final String slot = part.substring( 0, idx ).trim().toLowerCase( Locale.ROOT );
				final String id = part.substring( idx + 1 ).trim().toLowerCase( Locale.ROOT );
				if ( slot.isEmpty() || id.isEmpty() ) {
					continue;
				}
				out.put( slot, id );
			}
			return out;
		}
		// Any other value is one legacy id: the shihakusho set fills both slots, the two hakama
		// ids go to legs, and everything else goes to torso.
		final String single = trimmed.toLowerCase( Locale.ROOT );
		if ( GEAR_SHIHAKUSHO_SET.equals( single ) ) {
			out.put( GEAR_SLOT_TORSO, GEAR_SHIHAKUSHO_KIMONO );
			out.put( GEAR_SLOT_LEGS, GEAR_SHIHAKUSHO_HAKAMA );
			return out;
		}
		if ( GEAR_SHIHAKUSHO_HAKAMA.equals( single ) || GEAR_TRAINEE_HAKAMA.equals( single ) ) {
			out.put( GEAR_SLOT_LEGS, single );
			return out;
		}
		out.put( GEAR_SLOT_TORSO, single );
		return out;
	}

	/**
	 * Render result: model and texture are the fallbacks given to resolve, and stage is the
	 * combined code.
	 */
	public static final class DamageRenderVariant {
		public final Identifier model;
		public final Identifier texture;
		public final int stage;

		public DamageRenderVariant( Identifier model, Identifier texture, int stage ) {
			this.model = model;
			this.texture = texture;
			this.stage = stage;
		}
	}
}
