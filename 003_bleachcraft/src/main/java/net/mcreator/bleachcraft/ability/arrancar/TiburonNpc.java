package net.mcreator.bleachcraft.ability.arrancar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.RandomZanpakutoGrant;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * NPC-side Tiburon: routes the five NPC skills to {@link TiburonMovesServer}
 * and drives the NPC's timed Resurrección release ritual.
 */
public final class TiburonNpc {
	public static final List<String> IDS =
			List.of("tiburon_la_gota", "tiburon_ola_azul", "tiburon_trident", "tiburon_tsunami", "tiburon_cascada");
	private static final String RELEASE_CLIP = "tiburon_transform";
	/** Tick at which the held blade is swapped for the released weapon. */
	private static final int WEAPON_SWAP_TICK = 7;
	/** Tick at which the released visual switches to its standing form. */
	private static final int VISUAL_SWAP_TICK = 10;

	/**
	 * Per-NPC ritual state; anchor and floating are captured at start so the NPC is held at that
	 * exact spot and height.
	 */
	private static final class Release {
		final LivingEntity caster;
		final ServerLevel level;
		final Vec3 anchor;
		final long start;
		final boolean floating;
		boolean swapped;
		boolean standing;

		Release(LivingEntity caster, ServerLevel level) {
			this.caster = caster;
			this.level = level;
			this.anchor = caster.position();
			this.start = level.getGameTime();
			// An NPC that starts in the air gets no gravity for the ritual and has it restored in
			// end.
			this.floating = !caster.onGround();
		}
	}

	/**
	 * Keyed by NPC UUID; entries are removed only in end, which also checks the stored instance
	 * matches.
	 */
	private static final Map<UUID, Release> RELEASES = new HashMap<>();
	/** What each NPC held before its ritual, restored when it is cleared. */
	private static final Map<UUID, ItemStack> SEALED = new HashMap<>();
	/** Animation length. */
	public static final int RELEASE_TICKS = 90;

	private TiburonNpc() {
	}

	private static String skill(String id) {
		if (id == null)
			return "";
		return switch (id) {
			case "tiburon_la_gota" -> "tiburon_c";
			case "tiburon_ola_azul" -> "tiburon_x";
			case "tiburon_trident" -> "tiburon_z";
			case "tiburon_tsunami" -> "tiburon_g";
			case "tiburon_cascada" -> "tiburon_r";
			default -> "";
		};
	}

	public static boolean use(LivingEntity caster, String id, @Nullable LivingEntity target) {
		String skill = skill(id);
		return !skill.isEmpty() && TiburonMovesServer.useNpc(caster, skill, target);
	}

	public static int cooldownTicks(String id) {
		int ticks = TiburonMovesServer.cooldownTicks(skill(id));
		// Unknown ids or a non-positive move cooldown fall back to 200 ticks.
		return ticks > 0 ? ticks : 200;
	}

	public static boolean moveActive(LivingEntity caster) {
		return TiburonMovesServer.npcMoveActive(caster);
	}

	public static void interrupt(LivingEntity caster) {
		TiburonMovesServer.interruptNpc(caster);
	}

	/** Teardown for NPC casters; players are ignored. */
	public static void clear(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer)
			return;
		TiburonMovesServer.clearNpc(caster);
		Release release = RELEASES.get(caster.getUUID());
		if (release != null)
			end(release, false);
		// a released flag can exist without an active ritual entry
		boolean tiburon = release != null || NpcResurreccion.released(caster, "tiburon");
		ItemStack sealed = SEALED.remove(caster.getUUID());
		// never leave the released blade in the NPC's hand
		if (!caster.isRemoved() && caster.getMainHandItem().is(BleachItems.TIBURON_RES_WEAPON.get()))
			caster.setItemSlot(EquipmentSlot.MAINHAND, sealed != null && !sealed.isEmpty() ? sealed : sealedBlade());
		if (tiburon)
			NpcResurreccion.seal(caster);
	}

	/**
	 * Begins the NPC's transformation ritual. False if one is already running,
	 * the NPC is already released, or a move is active.
	 */
	public static boolean startRelease(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer
				|| !(caster.level() instanceof ServerLevel level) || !caster.isAlive()
				|| caster.isRemoved())
			return false;
		// Refuses when a ritual entry exists or NpcResurreccion already reports a non-empty
		// release.
		if (RELEASES.containsKey(caster.getUUID()) || !NpcResurreccion.release(caster).isEmpty()
				|| TiburonMovesServer.npcMoveActive(caster))
			return false;
		caster.setDeltaMovement(Vec3.ZERO);
		caster.hurtMarked = true;
		ItemStack held = caster.getMainHandItem();
		// The released weapon itself is never stored, so clear cannot restore it into the hand.
		if (!held.isEmpty() && !held.is(BleachItems.TIBURON_RES_WEAPON.get()))
			SEALED.put(caster.getUUID(), held.copy());
		RELEASES.put(caster.getUUID(), new Release(caster, level));
		NpcResurreccion.begin(caster, "tiburon", RELEASE_TICKS);
		KendoCaster.playClip(caster, RELEASE_CLIP, RELEASE_TICKS);
		KendoCaster.face(caster, caster.getYRot(), RELEASE_TICKS);
		if (BleachSounds.TIBURON_TRANSFORM.isBound())
			level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), BleachSounds.TIBURON_TRANSFORM.get(),
					SoundSource.PLAYERS, 1.0f, 1.0f);
		return true;
	}

	public static boolean releasing(LivingEntity caster) {
		return caster != null && RELEASES.containsKey(caster.getUUID());
	}

	/** Melee hook; no effect for Tiburon. */
	public static void onMeleeHit(LivingEntity caster, LivingEntity target) {
	}

	/** Tiburon's sealed blade with its fixed colours. */
	public static ItemStack sealedBlade() {
		ItemStack blade = RandomZanpakutoGrant.createArrancarBlade("tiburon");
		if (blade.isEmpty())
			return blade;
		String sealed = "sealed";
		CustomZanpakutoData.setColorLinkMask(blade, sealed, 0);
		CustomZanpakutoData.setHandleColor(blade, sealed, 0x6A3D9A);
		CustomZanpakutoData.setGuardColor(blade, sealed, 0xB8BCC4);
		return blade;
	}

	/** Drives every in-flight ritual: pin in place, swap weapon, switch visual, finish. */
	static void tickReleases() {
		if (RELEASES.isEmpty())
			return;
		// Iterates a copy because tick may call end, which removes from RELEASES.
		for (Release release : List.copyOf(RELEASES.values()))
			tick(release);
	}

	private static void tick(Release release) {
		LivingEntity caster = release.caster;
		// Switching level also ends the ritual, since the anchor belongs to the original level.
		if (!caster.isAlive() || caster.isRemoved() || caster.level() != release.level) {
			end(release, false);
			return;
		}
		long t = release.level.getGameTime() - release.start;
		if (release.floating)
			caster.setNoGravity(true);
		caster.setDeltaMovement(Vec3.ZERO); // immovable for the whole ritual
		caster.resetFallDistance();
		caster.hurtMarked = true;
		// 4.0e-4 is 0.02 blocks squared; smaller drift is tolerated to avoid resetting position
		// every tick.
		if (caster.distanceToSqr(release.anchor) > 4.0e-4)
			caster.setPos(release.anchor);
		// The flags make each swap happen once even if ticks are skipped and t jumps past the
		// threshold.
		if (!release.swapped && t >= WEAPON_SWAP_TICK) {
			release.swapped = true;
			caster.setItemSlot(EquipmentSlot.MAINHAND, TiburonResurreccionServer.createDisplayedWeapon());
		}
		if (!release.standing && t >= VISUAL_SWAP_TICK) {
			release.standing = true;
			NpcResurreccion.set(caster, "tiburon", false);
		}
		if (t >= RELEASE_TICKS)
			end(release, true);
	}

	private static void end(Release release, boolean completed) {
		LivingEntity caster = release.caster;
		// Two-argument remove avoids dropping a newer ritual registered under the same UUID.
		RELEASES.remove(caster.getUUID(), release);
		if (!completed) // cut short mid-ritual
			NpcResurreccion.cancel(caster, "tiburon");
		if (caster.isRemoved())
			return;
		if (release.floating)
			caster.setNoGravity(false);
		KendoCaster.face(caster, caster.getYRot(), 0); // release the pinned facing
	}

	/** While releasing, cancels all damage that doesn't bypass invulnerability. */
	static boolean absorbReleaseHit(LivingIncomingDamageEvent event) {
		if (RELEASES.isEmpty() || event == null)
			return false;
		Release release = RELEASES.get(event.getEntity().getUUID());
		// The identity check ignores a different entity that happens to share the stored UUID.
		if (release == null || release.caster != event.getEntity()
				|| event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
			return false;
		event.setCanceled(true);
		return true;
	}
}
