/*
 * Tracks which animation clip each client entity is playing, keyed by entity id. handleAnimPacket
 * fills the map from incoming packets and starts matching Zangetsu, Tiburon or Los Lobos effect
 * cues with the same start time. getActiveState reads an entry and drops it once its duration has
 * elapsed. Entries are also removed on logout, on client-side entity leave, on an empty animation
 * name, or by clear. register wires these listeners and registers the related move and effect
 * clients.
 */
package net.mcreator.bleachcraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.client.kido.KidoVfxClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.vfx.LosLobosCeros;
import net.mcreator.bleachcraft.client.vfx.LosLobosJudgingScreen;
import net.mcreator.bleachcraft.client.vfx.LosLobosMovesClient;
import net.mcreator.bleachcraft.client.vfx.PanteraMovesClient;
import net.mcreator.bleachcraft.client.vfx.TiburonMovesClient;
import net.mcreator.bleachcraft.client.vfx.ZangetsuVfxClient;
import net.mcreator.bleachcraft.client.vfx.hollow.HollowArtsClient;
import net.mcreator.bleachcraft.network.LateClipClock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public final class VisionaryAnimationClient {
	/**
	 * One playing clip. startGameTime is on the client clock, and forceLoop or a negative
	 * durationTicks keeps the entry until it is replaced or removed.
	 */
	public static final class Entry {
		public final String animationName;
		public final long startGameTime;
		public final int durationTicks;
		public final boolean forceLoop;
		public final float animationSpeed;

		private Entry(String animationName, long startGameTime, int durationTicks, boolean forceLoop, float animationSpeed) {
			this.animationName = animationName;
			this.startGameTime = startGameTime;
			this.durationTicks = durationTicks;
			this.forceLoop = forceLoop;
			// A NaN, infinite, zero or negative speed falls back to 1.
			this.animationSpeed = Float.isFinite(animationSpeed) && animationSpeed > 0f ? animationSpeed : 1f;
		}
	}

	/**
	 * A newer packet for the same entity id replaces the running clip.
	 */
	private static final Map<Integer, Entry> STATES = new ConcurrentHashMap<>();

	private VisionaryAnimationClient() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(VisionaryAnimationClient::onClientLogout);
		TiburonMovesClient.register();
		PanteraMovesClient.register();
		LosLobosMovesClient.register();
		LosLobosCeros.register();
		LosLobosJudgingScreen.register();
		NeoForge.EVENT_BUS.addListener(VisionaryAnimationClient::onEntityLeave);
		HollowArtsClient.register();
		KidoVfxClient.ensureRegistered();
	}

	public static void handleAnimPacket(int entityId, String animationName, int durationTicks, boolean forceLoop, float animationSpeed) {
		// -1 selects anchoring at the time the packet is received.
		handleAnimPacket(entityId, animationName, durationTicks, forceLoop, animationSpeed, -1L);
	}

	/** @param serverStartGameTime server game time when the animation started, or negative to anchor at receive time. */
	public static void handleAnimPacket(int entityId, String animationName, int durationTicks, boolean forceLoop, float animationSpeed, long serverStartGameTime) {
		// Ids of zero or below are ignored.
		if (entityId <= 0)
			return;
		String cleaned = cleanAnimation(animationName);
		// A null or blank name stops the entity's current clip instead of starting a new one.
		if (cleaned.isEmpty()) {
			STATES.remove(entityId);
			return;
		}
		// This is 0 when no level is loaded.
		long now = currentGameTime();
		// Anchored cutscene clips and all other clips compute their client start time differently.
		long start = HumanoidWeaponAnimations.isAnchoredCutsceneClip(cleaned)
				? LateClipClock.anchoredStart(now, serverStartGameTime)
				: LateClipClock.clipStart(now, serverStartGameTime);
		// A packet arriving after its clip already ended would only add an entry that getActiveState prunes on
		// its first read, so skip the write.
		if (LateClipClock.finished(now, start, durationTicks, forceLoop))
			return;
		STATES.put(entityId, new Entry(cleaned, start, durationTicks, forceLoop, animationSpeed));
		if (ZangetsuVfxClient.hasCues(cleaned)) {
			var mc = Minecraft.getInstance();
			// Effect cues are keyed by player UUID. The id is resolved through HumanoidNpcPuppets
			// first, and nothing plays unless that resolves to a Player.
			if (mc.level != null && HumanoidNpcPuppets.resolve(mc.level.getEntity(entityId), entityId) instanceof Player p)
				ZangetsuVfxClient.play(p.getUUID(), cleaned, start);
		}
		if (TiburonMovesClient.swingOf(cleaned) >= 0) {
			var mc = Minecraft.getInstance();
			if (mc.level != null && HumanoidNpcPuppets.resolve(mc.level.getEntity(entityId), entityId) instanceof Player p)
				TiburonMovesClient.swing(p.getUUID(), cleaned, start);
		}
		// Players only: not resolved through NPC puppets.
		if (LosLobosMovesClient.swingOf(cleaned) >= 0) {
			var mc = Minecraft.getInstance();
			if (mc.level != null && mc.level.getEntity(entityId) instanceof Player p)
				LosLobosMovesClient.swing(p.getUUID(), cleaned, start);
		}
	}

	public static Entry getActiveState(int entityId, long gameTime) {
		Entry entry = STATES.get(entityId);
		if (entry == null)
			return null;
		// Looping and open-ended clips never expire here.
		if (entry.forceLoop || entry.durationTicks < 0)
			return entry;
		// Example: a clip with start 100 and duration 20 is active through tick 119, then is
		// removed and reported absent at tick 120.
		if (gameTime - entry.startGameTime >= entry.durationTicks) {
			STATES.remove(entityId);
			return null;
		}
		return entry;
	}

	public static void clear(int entityId) {
		STATES.remove(entityId);
	}

	private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Every entry is dropped on logout so no clip carries over into the next session.
		STATES.clear();
	}

	private static void onEntityLeave(EntityLeaveLevelEvent event) {
		// Only client-side leave events clear entries, because the map holds client entity ids.
		if (event.getLevel().isClientSide()) {
			STATES.remove(event.getEntity().getId());
		}
	}

	private static long currentGameTime() {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft == null ? null : minecraft.level;
		return level == null ? 0L : level.getGameTime();
	}

	private static String cleanAnimation(String animationName) {
		return animationName == null ? "" : animationName.trim();
	}
}
