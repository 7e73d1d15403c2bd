package net.mcreator.bleachcraft.client.qa;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client-side audit of Hollow moves: runs scheduled steps tick by tick, takes
 * screenshots and writes a JSON report into the folder given by the
 * {@code bleachcraft.hollowMovesAudit} system property.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMovesClientAudit {
	/**
	 * An empty value turns the audit off: the chat and tick handlers return at once and nothing is
	 * written.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.hollowMovesAudit", "");
	/** Pass the character-select screen automatically. */
	private static final boolean FLAT = Boolean.getBoolean("bleachcraft.hollowMovesFlat");
	/** When on, create the flat world from the menu screen. */
	private static final boolean CREATE_FLAT = Boolean.getBoolean("bleachcraft.hollowMovesCreateFlat");
	/**
	 * Counts only ticks spent on a menu with no world loaded, and only while the world has not
	 * been requested yet.
	 */
	private static int menuTicks;
	private static boolean flatRequested;

	/** One Hollow form the audit runs through. */
	private record FormSpec(String id, HollowForm form, Tier tier, String rank, String stage, int level, double height,
			boolean melee, List<String> abilities) {}

	/** Work to run at a given audit tick. */
	private static final java.util.TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new java.util.TreeMap<>();
	private static final java.util.TreeMap<Integer, String> VIEW = new java.util.TreeMap<>();
	private static final java.util.Map<String, Object> REPORT = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
	private static final java.util.Map<String, java.util.Map<String, Object>> FORM_REPORT = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
	private static final List<java.util.Map<String, Object>> SHOT_LOG = new ArrayList<>();
	private static final List<java.util.Map<String, Object>> MESSAGES = new ArrayList<>();
	private static final List<String> SCREENSHOTS = new ArrayList<>();
	private static final java.util.Map<String, Integer> SLOTS = new java.util.concurrent.ConcurrentHashMap<>();
	private static volatile Vec3 origin;
	private static volatile FormSpec current;
	private static int ticks;
	private static int pending;
	private static int settle;
	private static int end;
	private static int shotCount;
	/**
	 * -1 means no walk is planned; the walk keys are held on audit ticks from walkFrom up to but
	 * not including walkUntil.
	 */
	private static int walkFrom = -1;
	private static int walkUntil = -1;
	private static boolean walkSprint;
	private static boolean finished;
	private static boolean started;
	private static Integer savedFov;
	private static Integer savedRenderDistance;
	private static CloudStatus savedClouds;
	private static Boolean savedPauseOnLostFocus;
	private static Double savedMasterVolume;
	private static net.minecraft.client.CameraType savedCamera;
	private static Boolean savedHudHidden;
	private static volatile boolean hudShown;

	/**
	 * Reads server-side player state, so it belongs inside a server(...) step.
	 */
	private static java.util.Map<String, Object> characterState(ServerPlayer sp) {
		java.util.Map<String, Object> s = new LinkedHashMap<>();
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
		s.put("game_time", sp.level().getGameTime());
		s.put("race", v.Race);
		s.put("rank", v.Rank);
		s.put("level", v.Level);
		s.put("form", String.valueOf(net.mcreator.bleachcraft.hollowform.HollowForms.resolve(sp)));
		net.mcreator.bleachcraft.data.AppearanceVariables appearance =
			net.mcreator.bleachcraft.data.AppearanceVariables.get(sp);
		// Appearance data may be missing, which is recorded as null.
		s.put("hollow_form_type", appearance == null ? null : appearance.HollowFormType);
		s.put("battle_mode", v.BattleMode);
		s.put("weapon_sheathed", v.WeaponSheathed);
		s.put("drawn_in_manager", net.mcreator.bleachcraft.WeaponDrawStateManager.isDrawn(sp.getUUID()));
		s.put("drawn_slot", net.mcreator.bleachcraft.WeaponDrawStateManager.getDrawnSlot(sp.getUUID()));
		s.put("drawn_weapon", String.valueOf(net.mcreator.bleachcraft.WeaponDrawStateManager.getDrawnWeapon(sp.getUUID())));
		s.put("selected_slot", sp.getInventory().getSelectedSlot());
		s.put("main_hand", String.valueOf(sp.getMainHandItem()));
		s.put("off_hand", String.valueOf(sp.getOffhandItem()));
		s.put("hotbar", hotbar(v));
		s.put("rei", v.CurrentReiryoku);
		s.put("max_health", sp.getMaxHealth());
		return s;
	}

	private static java.util.List<String> hotbar(BleachcraftModVariables.PlayerVariables v) {
		java.util.List<String> out = new ArrayList<>();
		// Hotbar moves live in slots 1 to 5; the list is in slot order.
		for (int slot = 1; slot <= 5; slot++) out.add(move(v, slot));
		return out;
	}

	private static int findSlot(BleachcraftModVariables.PlayerVariables v, String id) {
		for (int slot = 1; slot <= 5; slot++)
			if (normalize(move(v, slot)).equals(normalize(id))) return slot;
		return -1;
	}

	private static String move(BleachcraftModVariables.PlayerVariables v, int slot) {
		String value = switch (slot) {
			case 1 -> v.Move1;
			case 2 -> v.Move2;
			case 3 -> v.Move3;
			case 4 -> v.Move4;
			case 5 -> v.Move5;
			// Any other slot number reads as empty, and setMove ignores it.
			default -> "";
		};
		return value == null ? "" : value;
	}

	private static void setMove(BleachcraftModVariables.PlayerVariables v, int slot, String id) {
		switch (slot) {
			case 1 -> v.Move1 = id;
			case 2 -> v.Move2 = id;
			case 3 -> v.Move3 = id;
			case 4 -> v.Move4 = id;
			case 5 -> v.Move5 = id;
			default -> {}
		}
	}

	private static String normalize(String raw) {
		if (raw == null) return "";
		String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = value.indexOf(':');
		// The namespace is dropped only when something follows the colon. For example "\"Mod:Cero
		// Blast\"" becomes "cero_blast", while "foo:" keeps its colon.
		if (colon >= 0 && colon < value.length() - 1) value = value.substring(colon + 1);
		return value.replace(' ', '_');
	}

	private static LivingEntity dummy(ServerPlayer sp) {
		java.util.List<LivingEntity> found = sp.level().getEntitiesOfClass(LivingEntity.class,
			sp.getBoundingBox().inflate(80.0), e -> e.entityTags().contains("hm_dummy"));
		return found.isEmpty() ? null : found.getFirst();
	}

	private static String dummyState(ServerPlayer sp) {
		LivingEntity dummy = dummy(sp);
		Vec3 o = origin;
		// Offsets are relative to origin, so nothing is reported until origin is set.
		if (dummy == null || o == null) return "no dummy";
		Vec3 off = dummy.position().subtract(o);
		return String.format(java.util.Locale.ROOT, "health %.1f at %.2f %.2f %.2f",
			dummy.getHealth(), off.x, off.y, off.z);
	}

	private static void sendSlot(Minecraft mc, FormSpec f, String label, String key) {
		// A key missing from SLOTS falls back to slot 1.
		int slot = SLOTS.getOrDefault(key, 1);
		net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
			new net.mcreator.bleachcraft.network.BattleHotbarUseSlotPayload(slot));
		java.util.Map<String, Object> sent = new LinkedHashMap<>();
		sent.put("tick", ticks);
		sent.put("client_game_time", mc.level.getGameTime());
		sent.put("slot", slot);
		rec(f.id(), label + ".sent", sent);
	}

	private static List<java.util.Map<String, Object>> messages(int from, int to) {
		List<java.util.Map<String, Object>> out = new ArrayList<>();
		// Both ends of the range are inclusive.
		for (var m : MESSAGES) if (((int) m.get("tick")) >= from && ((int) m.get("tick")) <= to) out.add(m);
		return out;
	}

	@SubscribeEvent
	public static void chat(net.neoforged.neoforge.client.event.ClientChatReceivedEvent.System event) {
		// Only messages between the first audit tick and finish are kept, stamped with the audit
		// tick.
		if (OUTPUT.isEmpty() || finished || !started) return;
		java.util.Map<String, Object> message = new LinkedHashMap<>();
		message.put("tick", ticks);
		message.put("overlay", event.isOverlay());
		message.put("text", event.getMessage().getString());
		MESSAGES.add(message);
	}

	@SubscribeEvent
	public static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
		if (OUTPUT.isEmpty() || finished) return;
		Minecraft mc = Minecraft.getInstance();

		// Short-circuiting means menuTicks grows only while a menu is showing, so the world is
		// requested on the 41st such tick, and only once.
		if (CREATE_FLAT && !flatRequested && mc.level == null && mc.gui.overlay() == null && mc.gui.screen() != null
				&& ++menuTicks > 40) {
			flatRequested = true;
			createFlatWorld(mc);
			return;
		}

		// Audit ticks count only once a world, a player and the integrated server exist, because
		// server(...) and command(...) need that server.
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) return;
		try {
			// The post-increment makes this block run once. EVENTS are then read at tick 1 onward,
			// never at tick 0.
			if (ticks++ == 0) {
				savedHudHidden = mc.gui.hud.isHidden();
				savedClouds = mc.options.cloudStatus().get();
				savedPauseOnLostFocus = mc.options.pauseOnLostFocus;
				savedMasterVolume = mc.options.getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource.MASTER).get();
				// Sound is muted for the run, and finish puts the saved volume back.
				mc.options.getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource.MASTER).set(0.0);
				savedCamera = mc.options.getCameraType();
				Files.createDirectories(java.nio.file.Path.of(OUTPUT));
				if (FLAT) passCharacterSelect(mc);
				plan();
				started = true;
			}
			if (FLAT && mc.gui.screen() instanceof net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen) {
				passCharacterSelect(mc);
			}
			// Both are re-applied every tick, so an unfocused window does not pause the world and
			// any screen that opens, including the pause menu, is closed.
			mc.options.pauseOnLostFocus = false;
			mc.gui.setScreen(null);

			// This keeps the HUD hidden unless hudShown is set, and shown while it is.
			if (mc.gui.hud.isHidden() == hudShown) mc.gui.hud.toggle();
			if (mc.options.cloudStatus().get() != CloudStatus.OFF) mc.options.cloudStatus().set(CloudStatus.OFF);

			int t = ticks;
			List<Consumer<Minecraft>> now = EVENTS.get(t);
			// The list is copied because a step may schedule more work for the same tick. Work
			// added that way does not run on this pass.
			if (now != null) for (Consumer<Minecraft> e : List.copyOf(now)) e.accept(mc);
			// The camera is the latest view set at or before this tick, or "side" before any view
			// is set.
			java.util.Map.Entry<Integer, String> entry = VIEW.floorEntry(t);
			camera(mc, entry == null ? "side" : entry.getValue());
			// Face the NPC during fights; otherwise aim at the nearest villager ahead,
			// unless a sweep or a turn is steering the player.
			if (npcFight) faceNpc(mc);
			else if (sweepStart < 0 && Double.isNaN(turnOffset)) aim(mc);
			boolean walking = walkFrom >= 0 && t >= walkFrom && t < walkUntil;
			mc.options.keyUp.setDown(walking);
			mc.options.keySprint.setDown(walking && walkSprint);
			// settle counts only ticks after end with no screenshot pending. The report is written
			// after 30 such ticks, and settle is not reset if a screenshot starts later.
			if (end > 0 && t > end && pending == 0 && ++settle > 30) finish(mc, null);
			// Roughly a minute of ticks past end ends the run as failed, even with screenshots
			// still pending.
			if (end > 0 && t > end + 1200) throw new IllegalStateException("Audit timeout");
		} catch (Throwable x) {
			finish(mc, x);
		}
	}

	/**
	 * NaN means no turn is active; a sweepStart of -1 means no sweep.
	 */
	private static volatile double turnOffset = Double.NaN;

	private static volatile int sweepStart = -1;

	private static net.minecraft.client.CameraType feelCamera;

	/** When set, the player faces the NPC every tick. */
	private static volatile boolean npcFight;

	/** Player looks level forward instead of aiming at a villager. */
	private static volatile boolean levelAim;

	private static void aim(Minecraft mc) {
		if (levelAim) {
			mc.player.setYRot(0.0F);
			mc.player.setXRot(0.0F);
			mc.player.yBodyRot = 0.0F;
			mc.player.yHeadRot = 0.0F;
			return;
		}
		float pitch = 0.0F;
		Villager target = null;
		double best = Double.MAX_VALUE;
		for (Villager v : mc.level.getEntitiesOfClass(Villager.class, mc.player.getBoundingBox().inflate(40.0))) {
			double dx = v.getX() - mc.player.getX();
			double dz = v.getZ() - mc.player.getZ();
			// Yaw 0 faces +Z, so this picks the nearest villager ahead in +Z within 4 blocks
			// sideways of the player.
			if (Math.abs(dx) < 4.0D && dz > 0.5D && dz < best) { best = dz; target = v; }
		}
		if (target != null) {
			double dy = mc.player.getEyeY() - (target.getY() + target.getBbHeight() * 0.5D);
			// Positive pitch looks down. For example, an eye 1 block above the target's middle at
			// 4 blocks ahead gives about 14 degrees. The result is kept between -30 and 70.
			pitch = (float) Math.max(-30.0D, Math.min(70.0D, Math.toDegrees(Math.atan2(dy, best))));
		}
		mc.player.setYRot(0.0F);
		mc.player.setXRot(pitch);
		mc.player.yBodyRot = 0.0F;
		mc.player.yHeadRot = 0.0F;
	}

	private static void camera(Minecraft mc, String name) {
		// A set feelCamera overrides every stand view.
		if (feelCamera != null) {
			mc.setCameraEntity(mc.player);
			mc.options.setCameraType(feelCamera);
			return;
		}
		ArmorStand stand = stand(mc, "hm_" + name);
		if (stand != null) {
			if ("follow".equals(name)) follow(mc, stand);
			mc.setCameraEntity(stand);
			mc.options.setCameraType(CameraType.FIRST_PERSON);
		} else {
			mc.setCameraEntity(mc.player);
			// With no stand named "hm_" plus the view, the player is viewed from the front in
			// third person.
			mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
		}
	}

	private static ArmorStand stand(Minecraft mc, String tag) {
		net.minecraft.world.phys.AABB around = mc.player.getBoundingBox().inflate(120.0);
		for (ArmorStand stand : mc.level.getEntitiesOfClass(ArmorStand.class, around)) {
			if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) return stand;
		}
		return null;
	}

	/** Places the camera stand beside the player, at a distance scaled to the form's height. */
	private static void follow(Minecraft mc, ArmorStand stand) {
		FormSpec f = current;
		double h = f == null ? 2.5D : f.height();
		// The distance is at least 6 blocks. A height of 2.5 gives 6, and a height of 4 gives 9.6.
		// The stand sits on the +X side at 0.55 of the height and looks at 0.45 of it.
		double side = Math.max(6.0D, 2.4D * h);
		Vec3 body = mc.player.position();
		Vec3 at = body.add(side, 0.55D * h, 0.0D);
		Vec3 look = body.add(0.0D, 0.45D * h, 0.0D).subtract(at);
		float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
		float pitch = (float) Math.toDegrees(Math.atan2(-look.y, look.horizontalDistance()));
		stand.snapTo(at.x, at.y, at.z, yaw, pitch);
		// Setting the old position too stops the frame from interpolating from the stand's
		// previous spot.
		stand.setOldPosAndRot();
	}

	private static void shot(int tick, String name, String camera) {
		// The view switches two ticks early so the capture frame already renders from the new
		// camera.
		view(tick - 2, camera);
		at(tick, mc -> capture(mc, name, camera));
	}

	private static void capture(Minecraft mc, String name, String camera) {
		shotCount++;
		// pending counts screenshots whose callback has not run yet, and finish waits for it to
		// reach zero.
		pending++;
		java.util.Map<String, Object> info = new LinkedHashMap<>();
		info.put("name", name);
		info.put("tick", ticks);
		long time = mc.level.getGameTime();
		info.put("client_game_time", time);
		info.put("camera", camera);
		net.mcreator.bleachcraft.hollowform.HollowForm form = net.mcreator.bleachcraft.hollowform.HollowForms.resolve(mc.player);
		info.put("form", String.valueOf(form));
		net.mcreator.bleachcraft.client.hollowform.HollowFormClient.Action action =
				net.mcreator.bleachcraft.client.hollowform.HollowFormClient.action(mc.player.getId());
		if (action != null) {
			info.put("action_clip", String.valueOf(action.clip()));
			info.put("action_age", time - action.startTick());
			info.put("action_ticks", action.ticks());
			if (form != null && action.clip() != null) {
				net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler sampler =
						net.mcreator.bleachcraft.client.hollowform.HollowFormAnimator.sampler(form);
				info.put("action_clip_in_model", sampler != null && sampler.clipNames().contains(action.clip()));
			}
		}
		Vec3 originPos = origin;
		if (originPos != null) {
			Vec3 off = mc.player.position().subtract(originPos);
			info.put("player_offset", String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", off.x, off.y, off.z));
		}
		info.put("sprinting", mc.player.isSprinting());

		SHOT_LOG.add(info);
		net.minecraft.client.Screenshot.grab(java.nio.file.Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
			message -> mc.execute(() -> {
				SCREENSHOTS.add(name + ": " + message.getString());
				pending--;
			}));
	}

	private static void at(int tick, Consumer<Minecraft> work) {
		EVENTS.computeIfAbsent(tick, k -> new ArrayList<>()).add(work);
	}

	private static void view(int tick, String camera) {
		VIEW.put(tick, camera);
	}

	private static void rec(String form, String key, Object value) {
		FORM_REPORT.computeIfAbsent(form, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>())).put(key, value);
	}

	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.getSingleplayerServer();
		java.util.UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			// If the player has left by the time the server runs the step, the step is dropped
			// without a record.
			if (sp == null) return;
			try {
				work.accept(sp);
			} catch (RuntimeException exception) {
				BleachcraftMod.LOGGER.error("Hollow moves audit (server step)", exception);
				// Errors are keyed by game time, so a second error in the same tick replaces the
				// first.
				REPORT.put("server_error_" + sp.level().getGameTime(), exception.toString());
			}
		});
	}

	private static void command(Minecraft mc, String command) {
		IntegratedServer server = mc.getSingleplayerServer();
		// Output is suppressed so command feedback does not reach chat and the message log.
		server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	private static void finish(Minecraft mc, Throwable failure) {
		// This is set first so neither handler records or schedules anything more, including when
		// finish is reached from the catch.
		finished = true;
		mc.options.keyUp.setDown(false);
		mc.options.keySprint.setDown(false);
		net.mcreator.bleachcraft.client.evolution.hollow.HollowBodyWatcher.suppressed = false;
		mc.setCameraEntity(mc.player);
		if (savedCamera != null) mc.options.setCameraType(savedCamera);
		if (savedFov != null) mc.options.fov().set(savedFov);
		if (savedRenderDistance != null) mc.options.renderDistance().set(savedRenderDistance);
		if (savedClouds != null) mc.options.cloudStatus().set(savedClouds);
		if (savedPauseOnLostFocus != null) mc.options.pauseOnLostFocus = savedPauseOnLostFocus;
		if (savedMasterVolume != null) mc.options.getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource.MASTER).set(savedMasterVolume);

		if (savedHudHidden != null && mc.gui.hud.isHidden() != savedHudHidden) mc.gui.hud.toggle();
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Hollow moves audit", failure);
		}
		REPORT.put("ticks", ticks);
		REPORT.put("shots", shotCount);
		REPORT.put("pending_screenshots", pending);
		try {
			java.nio.file.Path out = java.nio.file.Path.of(OUTPUT);
			Files.createDirectories(out);
			String json;
			// Synchronized maps must be held while they are copied. The lock order here is always
			// REPORT, then FORM_REPORT, then each form map.
			synchronized (REPORT) {
				synchronized (FORM_REPORT) {
					java.util.Map<String, Object> all = new LinkedHashMap<>(REPORT);
					java.util.Map<String, Object> forms = new LinkedHashMap<>();
					for (var entry : FORM_REPORT.entrySet()) {
						synchronized (entry.getValue()) { forms.put(entry.getKey(), new LinkedHashMap<>(entry.getValue())); }
					}
					all.put("forms", forms);
					all.put("shot_log", SHOT_LOG);
					all.put("messages", MESSAGES);
					all.put("screenshots", SCREENSHOTS);
					// Without this option Gson throws on NaN or infinite numbers in the report.
					json = new com.google.gson.GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(all);
				}
			}
			Files.writeString(out.resolve("report.json"), json);
			java.nio.file.Path screens = Files.createDirectories(out.resolve("screens"));
			// PNGs are gathered from both the screenshots subfolder and the output root into
			// screens, replacing files of the same name.
			for (java.nio.file.Path folder : new java.nio.file.Path[] {out.resolve("screenshots"), out}) {
				if (Files.isDirectory(folder)) try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(folder)) {
					for (java.nio.file.Path png : files.filter(p -> p.getFileName().toString().endsWith(".png")).toList()) {
						Files.move(png, screens.resolve(png.getFileName().toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Hollow moves audit report", e);
		}
		// The client closes after the report is written, whether the run passed or failed.
		mc.stop();
	}
}
