/*
 * Turns damage taken by a server player outside creative into lasting wear on the outfit pieces
 * they currently show. onDamaged picks a stage from 1 to 3 and gathers the pieces through pieces.
 * It then writes the stage into the player's encoded stage string through GearDamageRegistry, and
 * syncs and plays a tear sound only when something changed. Fire-tagged damage is also summed in
 * the player's persistent data under FIRE_TAKEN_KEY, and mend clears that sum together with every
 * stored stage.
 */
package net.mcreator.bleachcraft.gear;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Wears out equipped gear from combat; fire damage accumulates separately and burns it.
 */
public final class GearDamageEvents {
	/* Damage types that burn gear instead of tearing it. */
	public static final TagKey<DamageType> BURNS_GEAR = TagKey.create(
			Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath( "bleachcraft", "burns_gear" ) );
	/**
	 * Fractions of max health that the fire total must reach for burn stages 1, 2 and 3; with 20
	 * max health these are 5, 10 and 16 points.
	 */
	private static final double[] FIRE_STAGES = { 0.25D, 0.50D, 0.80D };
	public static final String FIRE_TAKEN_KEY = "bleachcraft_gear_fire_taken";

	private GearDamageEvents() {
	}

	/** Raises tear stages from the health ratio, or burn stages from accumulated fire damage. */
	public static void onDamaged( LivingDamageEvent.Post event ) {
		// Only real health loss counts; damage that is absorbed or zero leaves gear alone.
		if ( !(event.getEntity() instanceof ServerPlayer player) || event.getHealthDamage() <= 0.0F
				|| player.isCreative() ) {
			return;
		}

		final float max = player.getMaxHealth();
		// Guards the ratio below against division by zero.
		if ( max <= 0.0F ) return;
		final DamageSource source = event.getSource();
		final boolean fire = source.is( BURNS_GEAR );
		// Negative health counts as zero; at 20 max health, 6 health gives 0.3 and stage 1, and 3
		// health gives 0.15 and stage 2.
		int stage = GearDamageRegistry.stageForRatio( Math.max( 0.0F, player.getHealth() ) / max );
		if ( fire ) {
			final CompoundTag data = player.getPersistentData();
			// The fire total persists across hits until mend removes it, so several small burns
			// add up to a stage.
			final float taken = data.getFloatOr( FIRE_TAKEN_KEY, 0.0F ) + event.getHealthDamage();
			data.putFloat( FIRE_TAKEN_KEY, taken );
			for ( int i = 0; i < FIRE_STAGES.length; i++ ) {
				// The burn stage is the higher of the health stage and the fire-total stage; a
				// total of 11 at 20 max passes 5 and 10, giving 2.
				if ( taken >= FIRE_STAGES[ i ] * max ) stage = Math.max( stage, i + 1 );
			}
		}
		// Stage 0 means health is above 40 percent and the fire total is below its first step.
		if ( stage <= 0 ) return;

		final var variables = BleachcraftModVariables.get( player );
		final AppearanceVariables appearance = AppearanceVariables.get( player );
		if ( variables == null ) return;

		boolean changed = false;
		int torn = 0;
		for ( final String piece : pieces( player, variables, appearance ) ) {
			// Fire only raises burn stages, hair included, and never touches torn, so no sound
			// plays for fire.
			if ( fire ) {
				changed |= GearDamageRegistry.setBurnStage( variables, piece, stage, true );
				continue;
			}
			if ( GearDamageRegistry.PIECE_HAIR.equals( piece ) ) continue;
			final int before = GearDamageRegistry.getStage( variables, piece );
			if ( GearDamageRegistry.setStage( variables, piece, stage, true ) ) {
				changed = true;
				// torn records the largest rise in torn stage across pieces; setStage only returns
				// true for a real increase.
				torn = Math.max( torn, stage - before );
			}
		}
		if ( !changed ) return;

		// One sync after every piece is updated, not one per piece.
		variables.syncPlayerVariables( player );
		if ( torn > 0 ) {
			// The sound follows the new stage: 2 or 3 shreds, 1 rips.
			player.level().playSound( null, player.getX(), player.getY() + 1.0D, player.getZ(),
					stage >= 2 ? BleachSounds.GARMENT_TEAR_SHRED.get() : BleachSounds.GARMENT_TEAR_RIP.get(),
					SoundSource.PLAYERS, 0.9F, 1.0F );
		}
	}

	/** Every piece present right now: gear, Res/Bankai outfits, then hair. */
	static List<String> pieces( ServerPlayer player,
			BleachcraftModVariables.PlayerVariables variables, AppearanceVariables appearance ) {
		// Gear ids arrive lowercased and deduplicated; without appearance data only outfits and
		// hair remain.
		final List<String> out = new ArrayList<>( appearance == null
				? List.of()
				: GearDamageRegistry.getSupportedEquippedGear( appearance.GearType ) );
		final String release = releaseOutfit( variables );
		// The release outfit is not added again if the gear list already names it.
		if ( release != null && !out.contains( release ) ) out.add( release );
		if ( bankaiOut( player ) ) out.add( GearDamageRegistry.PIECE_ZANGETSU_BANKAI );
		// Hair is always last and always present, even with nothing equipped.
		out.add( GearDamageRegistry.PIECE_HAIR );
		return out;
	}

	/** The Resurrección outfit currently on the player, or null. */
	public static String releaseOutfit( BleachcraftModVariables.PlayerVariables variables ) {
		// A release counts only while its form is active or its transform visuals show; any other
		// element id gives null.
		final String release = CustomZanpakutoData.normalizeElementId( variables.CurrentResurreccion );
		if ( "pantera".equals( release ) && ( variables.PanteraActive || variables.PanteraTransformVisuals ) )
			return "res_grimmjow";
		if ( "loslobos".equals( release ) && ( variables.LosLobosActive || variables.LosLobosTransformVisuals ) )
			return "res_starrk";
		if ( "tiburon".equals( release ) && ( variables.TiburonActive || variables.TiburonTransformVisuals ) )
			return "res_harribel";
		return null;
	}

	/** Whether Zangetsu Bankai is active; treated as inactive if that check fails. */
	private static boolean bankaiOut( ServerPlayer player ) {
		try {
			return ZangetsuBankaiServer.isActive( player );
		} catch ( RuntimeException | LinkageError ignored ) {
			return false;
		}
	}

	/** Full mend: torn stages, burn stages and accumulated fire damage all reset. */
	public static boolean mend( ServerPlayer player, BleachcraftModVariables.PlayerVariables variables ) {
		// The fire total is removed first, so it resets even when variables is null or there is
		// nothing else to clear.
		player.getPersistentData().remove( FIRE_TAKEN_KEY );
		// False tells the caller that no stages were stored.
		if ( variables == null || variables.GearDamageStages == null || variables.GearDamageStages.isEmpty() ) {
			return false;
		}
		variables.GearDamageStages = "";
		return true;
	}
}
