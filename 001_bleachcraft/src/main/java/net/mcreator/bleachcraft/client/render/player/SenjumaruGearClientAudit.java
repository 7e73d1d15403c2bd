/*
 * Runs an opt-in, client-only audit that drives a single-player world through scripted gear
 * fixtures, saves screenshots and a JSON report, and then stops the client. On each client tick
 * one Run moves forward. It first checks that the integrated server's world path is the one
 * requested. It then hands world and inventory edits to the server thread through submit and polls
 * the returned future. The client waits until the rendered snapshot shows the expected gender and
 * wearables and lets a set number of ticks pass. It then grabs a screenshot, and the screenshot
 * callback advances the phase. Any throwable ends the run through finish, which restores the
 * camera settings, writes the report and stops the client.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Opt-in closed-world evidence for native Senjumaru arms. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class SenjumaruGearClientAudit {
	/**
	 * Read once when the class loads; while false, tick returns before touching the client or
	 * creating a Run.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("bleachcraft.senjumaruClientAudit");
	/**
	 * The default fixture list. Each fixture gives a name, a gender and gear ids that must all be
	 * visible before its screenshot; the name is also the screenshot file name and the prefix of
	 * its evidence key.
	 */
	private static final List<Fixture> WARDROBE_BATCH = List.of(
			new Fixture("01_cangdu_male", false, List.of("cangdu_uniform_shirt", "cangdu_uniform_pants")),
			new Fixture("02_floral_green_black_trousers", false, List.of("floral_shirt_green", "black_trousers")),
			new Fixture("03_fifth_captain_male", false,
					List.of("shihakusho_kimono", "shihakusho_hakama", "fifth_div_captain")),
			new Fixture("04_sixth_captain_female", true,
					List.of("shihakusho_kimono", "shihakusho_hakama", "sixth_div_captain")),
			new Fixture("05_eleventh_captain_male", false,
					List.of("shihakusho_kimono", "shihakusho_hakama", "eleventh_div_captain")),
			new Fixture("06_royal_ichigo_senjumaru_kisuke", false,
					List.of("royal_ichigo_outfit", "senjumaru_arms", "hat_kisuke")));
	/**
	 * Chosen when the variant property is "urahara_master".
	 */
	private static final List<Fixture> URAHARA_MASTER = List.of(
			new Fixture("01_urahara_shirt_pants_male", false,
					List.of("clothing_urahara_master_shirt", "clothing_urahara_master_pants")),
			new Fixture("02_urahara_full_set_male", false,
					List.of("clothing_urahara_master_shirt", "clothing_urahara_master_pants",
							"clothing_urahara_master_jacket")),
			new Fixture("03_urahara_shirt_pants_female", true,
					List.of("clothing_urahara_master_shirt", "clothing_urahara_master_pants")),
			new Fixture("04_urahara_full_set_female", true,
					List.of("clothing_urahara_master_shirt", "clothing_urahara_master_pants",
							"clothing_urahara_master_jacket")));
	/**
	 * Chosen when the variant property is "gear_reimport".
	 */
	private static final List<Fixture> GEAR_REIMPORT = List.of(
			new Fixture("01_urahara_full_set_female", true,
					List.of("clothing_urahara_master_shirt", "clothing_urahara_master_pants",
							"clothing_urahara_master_jacket")),
			new Fixture("02_eleventh_captain_male", false,
					List.of("shihakusho_kimono", "shihakusho_hakama", "eleventh_div_captain")),
			new Fixture("03_eleventh_captain_female", true,
					List.of("shihakusho_kimono", "shihakusho_hakama", "eleventh_div_captain")),
			new Fixture("04_floral_green_black_trousers_male", false, List.of("floral_shirt_green", "black_trousers")),
			new Fixture("05_floral_green_black_trousers_female", true,
					List.of("floral_shirt_green", "black_trousers")),
			new Fixture("06_mask_masculine_with_base", false,
					List.of("shihakusho_kimono", "shihakusho_hakama", "hat_mask_masculine")));
	/**
	 * Created lazily on the first enabled tick and shared with the failure path in tick.
	 */
	private static Run active;
	/**
	 * Once set, every later tick returns at once. It is set by finish, or directly when the Run
	 * could not be built.
	 */
	private static boolean finished;

	private SenjumaruGearClientAudit() {
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (!ENABLED || finished)
			return;
		Minecraft client = Minecraft.getInstance();
		try {
			// The constructor throws when a property is missing or the variant is unknown, which
			// leaves active null.
			if (active == null)
				active = new Run();
			active.tick(client);
		} catch (Throwable failure) {
			BleachcraftMod.LOGGER.error("Senjumaru gear client audit failed", failure);
			// finish checks finished itself, so a second failure cannot write the report twice.
			if (active != null)
				active.finish(client, failure);
			else {
				// No Run exists, so there are no settings to restore and no output path for a
				// report; the audit just marks itself finished and stops.
				finished = true;
				client.stop();
			}
		}
	}

	/**
	 * Turns each failed check into an IllegalStateException, which tick or the screenshot callback
	 * converts into a "failed" report.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}

	private record Fixture(String name, boolean female, List<String> gear) {
	}

	/**
	 * Per-audit state. In the batch variants phase indexes fixtures; in the "senjumaru" variant
	 * phases 0–2 are its steps. preparedPhase records which phase has already had its equip
	 * submitted, settled counts ticks waited, and pending pauses ticking while a screenshot
	 * callback is still outstanding.
	 */
	private static final class Run {
		final Path expectedWorld;
		final Path output;
		final long started = System.nanoTime();
		final List<Map<String, Object>> scenes = new ArrayList<>();
		final Map<String, Object> evidence = new LinkedHashMap<>();
		/**
		 * "senjumaru" falls to WARDROBE_BATCH in the switch below, but tick sends that variant
		 * down its own path, so its fixtures go unused.
		 */
		final String variant = System.getProperty("bleachcraft.senjumaruClientAuditVariant", "wardrobe_batch");
		final List<Fixture> fixtures = switch (variant) {
			case "urahara_master" -> URAHARA_MASTER;
			case "gear_reimport" -> GEAR_REIMPORT;
			default -> WARDROBE_BATCH;
		};
		MinecraftServer server;
		/**
		 * Future from the server thread that yields the inventory snapshot tag; the batch variants
		 * replace it for each fixture.
		 */
		CompletableFuture<CompoundTag> staged;
		boolean pending;
		boolean verified;
		int phase;
		/**
		 * Starts at -1 so that phase 0 counts as unprepared and triggers the first equip.
		 */
		int preparedPhase = -1;
		int settled;
		int previousFov;
		CameraType previousCamera;

		Run() throws Exception {
			String world = System.getProperty("bleachcraft.senjumaruClientAuditWorld", "");
			String destination = System.getProperty("bleachcraft.senjumaruClientAuditOutput", "");
			// Both properties default to empty, so leaving either unset fails here.
			require(!world.isBlank() && !destination.isBlank(), "Exact disposable world/output required");
			require(variant.equals("wardrobe_batch") || variant.equals("urahara_master")
					|| variant.equals("gear_reimport") || variant.equals("senjumaru"), "Unknown audit variant");
			expectedWorld = Path.of(world).toAbsolutePath().normalize();
			output = Path.of(destination).toAbsolutePath().normalize();
			// createDirectories also creates the output folder itself, where client-audit.json is
			// written.
			Files.createDirectories(output.resolve("screenshots"));
		}

		void tick(Minecraft client) throws Exception {
			// 360_000_000_000 ns is 360 s, measured from when the Run was built, so loading time
			// counts too.
			require(System.nanoTime() - started < 360_000_000_000L, "Audit exceeded six minutes");
			MinecraftServer current = client.getSingleplayerServer();
			// After verification, leaving the world or switching to another server fails the run.
			if (verified)
				require(current == server, "Audit world changed");
			// A player with no integrated server means a remote connection, where the audit will
			// not edit anything.
			if (current == null && client.player != null)
				throw new IllegalStateException("Remote server refused");
			// The world is still loading; wait for a later tick.
			if (current == null || client.level == null || client.player == null)
				return;
			if (!verified) {
				// Normalized absolute paths are compared so that the block and inventory edits
				// only ever reach the named world.
				require(expectedWorld.equals(current.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()),
						"Unexpected world; refusing fixture edits");
				server = current;
				verified = true;
				// Saved here so finish can restore them. finish restores them only when verified
				// is true, because before this point they were never read.
				previousFov = client.options.fov().get();
				previousCamera = client.options.getCameraType();
				client.options.fov().set(45);
				client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
				// stage runs on the server thread; later ticks poll the future instead of
				// blocking.
				staged = server.submit(this::stage);
				return;
			}
			// Waits both for the server work and for any screenshot callback still in flight.
			if (!staged.isDone() || pending)
				return;
			// The future is already done, so join does not block. A throw inside stage comes out
			// here as a CompletionException, which tick catches.
			CompoundTag inventory = staged.join();
			if (!variant.equals("senjumaru")) {
				tickWardrobeBatch(client, inventory);
				return;
			}
			// Phases 0 and 1 are two third-person shots. Phase 0 waits 80 ticks after the arms
			// appear; the screenshot callback then resets settled, so phase 1 waits a further 30.
			if (phase < 2) {
				client.gui.setScreen(null);
				HumanoidPlayerRenderSnapshot appearance = HumanoidPlayerRenderSnapshot.capture(client.player);
				// The arms must appear in the client-side snapshot before any tick counts toward
				// settling.
				if (appearance.renderableWearables().stream().noneMatch(w -> w.id().equals("senjumaru_arms")))
					return;
				// evidence stays empty until the first verification, so the asset check runs once.
				if (evidence.isEmpty())
					verifyNativeAssets(appearance.female());
				if (++settled < (phase == 0 ? 80 : 30))
					return;
				screenshot(client, phase == 0 ? "01_third_person_idle_a" : "02_third_person_idle_b");
			} else if (phase == 2) {
				// The screen is opened once, and settled is reset so the 30 ticks count from the
				// moment the inventory is shown.
				if (!(client.gui.screen() instanceof BleachInventoryScreen)) {
					client.gui.setScreen(new BleachInventoryScreen(inventory, ""));
					settled = 0;
				}
				if (++settled >= 30)
					screenshot(client, "03_inventory_equipped");
			} else
				finish(client, null);
		}

		/**
		 * Each fixture takes two stages. The first tick of a phase submits the equip and returns,
		 * and tick then waits for that future. Later ticks wait for the render snapshot to match,
		 * open the inventory, wait 35 ticks and take the screenshot.
		 */
		void tickWardrobeBatch(Minecraft client, CompoundTag inventory) throws Exception {
			if (phase >= fixtures.size()) {
				finish(client, null);
				return;
			}
			Fixture fixture = fixtures.get(phase);
			if (preparedPhase != phase) {
				// Fills evidence, so it runs only on the first fixture.
				if (evidence.isEmpty())
					verifyBatchAssets(client);
				client.gui.setScreen(null);
				preparedPhase = phase;
				settled = 0;
				// Replacing staged makes tick wait for this equip, and its snapshot becomes the
				// inventory argument on later ticks.
				staged = server.submit(() -> equipFixture(fixture));
				return;
			}
			HumanoidPlayerRenderSnapshot appearance = HumanoidPlayerRenderSnapshot.capture(client.player);
			List<String> visible = appearance.renderableWearables().stream().map(w -> w.id()).toList();
			// containsAll allows wearables beyond the fixture's own; gender must match exactly.
			if (appearance.female() != fixture.female() || !visible.containsAll(fixture.gear()))
				return;
			// The screen was closed when the phase was prepared, so each fixture opens a fresh
			// screen built from its own snapshot.
			if (!(client.gui.screen() instanceof BleachInventoryScreen)) {
				client.gui.setScreen(new BleachInventoryScreen(inventory, ""));
				settled = 0;
			}
			// After the screenshot call pending is true, so ticks stop until the callback moves
			// phase on.
			if (++settled >= 35) {
				evidence.put(fixture.name() + "_visible", visible);
				screenshot(client, fixture.name());
			}
		}

		CompoundTag equipFixture(Fixture fixture) {
			// stage has already required exactly one player, so the first one is the local player.
			ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
			// Clears the previous fixture's gear so each fixture starts from nothing equipped.
			BleachInventoryService.unequipAll(player);
			AppearanceVariables appearance = AppearanceVariables.get(player);
			appearance.Gender = fixture.female() ? "Female" : "Male";
			// The client snapshot's gender only changes after this sync, and tickWardrobeBatch
			// waits for that change.
			appearance.syncAppearance(player);
			for (String id : fixture.gear()) {
				BleachInventoryService.addVirtualItemCountSilent(player, "gear:" + id, 1);
				BleachInventoryService.equipGearAutoSlot(player, id);
			}
			BleachInventoryData data = BleachInventoryService.getData(player);
			// An id passes if it is the equipped outfit or sits in any gear slot.
			for (String id : fixture.gear())
				require(id.equals(data.getOutfitEquipped()) || data.getGearSlots().containsValue(id),
						"Fixture equip failed: " + fixture.name() + ": " + id);
			return BleachInventoryService.openSnapshot(player).getSnapshot();
		}

		/**
		 * Checks every distinct gear id across the fixtures for both genders. For WARDROBE_BATCH
		 * that is 12 distinct ids, giving 24 entries.
		 */
		void verifyBatchAssets(Minecraft client) {
			List<Map<String, Object>> assets = new ArrayList<>();
			for (String id : fixtures.stream().flatMap(f -> f.gear().stream()).distinct().toList())
				for (boolean female : List.of(false, true)) {
					BleachWearableAssetCatalog.ResolvedAsset asset = BleachWearableAssetCatalog.resolve(id, female, 0);
					require(asset != null, "Missing asset mapping: " + id);
					BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(asset.runtimeModel());
					require(!model.isMissingno(), "Missing native model: " + asset.runtimeModel());
					require(client.getResourceManager().getResource(asset.texture()).isPresent(),
							"Missing texture: " + asset.texture());
					assets.add(Map.of("id", id, "female", female, "model", asset.runtimeModel().toString(), "texture",
							asset.texture().toString()));
				}
			evidence.put("both_gender_assets", assets);
		}

		/**
		 * Runs on the server thread. It builds a 17×17 platform from x and z of -8 to 8, with
		 * smooth stone at y 199 and air from y 200 through 208.
		 */
		CompoundTag stage() {
			require(server.getPlayerList().getPlayers().size() == 1, "One integrated player required");
			ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
			ServerLevel level = server.overworld();
			for (int x = -8; x <= 8; ++x)
				for (int z = -8; z <= 8; ++z) {
					level.setBlock(new BlockPos(x, 199, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
					for (int y = 200; y < 209; ++y) {
						BlockPos pos = new BlockPos(x, y, z);
						// Blocks that hold block entities are never overwritten; meeting one fails
						// the stage.
						require(level.getBlockEntity(pos) == null, "Fixture intersects block entity");
						if (!level.getBlockState(pos).isAir())
							level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
					}
				}
			player.setGameMode(GameType.CREATIVE);
			// Places the player at the centre of the platform, standing on the stone floor.
			player.teleportTo(level, .5, 200, .5, Set.of(), 0, 0, true);
			// 6000 is midday, so the screenshots are taken in full daylight.
			server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set 6000");
			BleachInventoryService.unequipAll(player);
			for (String id : List.of("shihakusho_kimono", "shihakusho_hakama", "senjumaru_arms")) {
				BleachInventoryService.addVirtualItemCountSilent(player, "gear:" + id, 1);
				BleachInventoryService.equipGearAutoSlot(player, id);
			}
			// The arms must land in the "back" slot in particular, not just in some slot.
			require("senjumaru_arms".equals(BleachInventoryService.getData(player).getGearSlots().get("back")),
					"Server inventory failed to equip Senjumaru arms");
			return BleachInventoryService.openSnapshot(player).getSnapshot();
		}

		/**
		 * Samples the arms' idle animation at ages 0 and 30. The clip must produce bone
		 * transforms, and the two samples must differ to show that it moves.
		 */
		void verifyNativeAssets(boolean female) {
			BleachWearableAssetCatalog.ResolvedAsset asset = BleachWearableAssetCatalog.resolve("senjumaru_arms",
					female, 0);
			require(asset != null, "No Senjumaru asset mapping");
			BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(asset.runtimeModel());
			require(!model.isMissingno(), "Missing native Senjumaru model");
			AvatarRenderState state = new AvatarRenderState();
			state.ageInTicks = 0;
			Map<String, WearableIdleAnimation.Transform> first = WearableIdleAnimation.sample("senjumaru_arms", model,
					state);
			state.ageInTicks = 30;
			Map<String, WearableIdleAnimation.Transform> second = WearableIdleAnimation.sample("senjumaru_arms", model,
					state);
			require(!first.isEmpty() && !first.equals(second), "Native idle clip missing or stationary");
			evidence.put("native_model", asset.runtimeModel().toString());
			evidence.put("sampled_bones", first.size());
			evidence.put("sample_zero", first);
			evidence.put("sample_30_ticks", second);
			// This is reached only after tick has seen senjumaru_arms in the synced client
			// snapshot.
			evidence.put("synced_back_slot_visible", true);
		}

		/**
		 * pending is set before the grab so no tick can start a second screenshot. The callback is
		 * moved onto the client thread with execute.
		 */
		void screenshot(Minecraft client, String name) {
			pending = true;
			Screenshot.grab(output.toFile(), name + ".png", client.gameRenderer.mainRenderTarget(), 1, message -> client
					.execute(() -> {
						try {
							Path file = output.resolve("screenshots").resolve(name + ".png");
							require(Files.isRegularFile(file) && Files.size(file) > 0,
									"Screenshot missing: " + message.getString());
							scenes.add(Map.of("name", name, "screenshot", file.toString(), "player_age",
									client.player.tickCount));
							// Resets the wait counter, advances to the next phase, clears the
							// pause and rewrites the report as "running".
							settled = 0;
							++phase;
							pending = false;
							write("running", null);
						} catch (Throwable failure) {
							// A missing or empty screenshot file ends the whole run as failed.
							finish(client, failure);
						}
					}));
		}

		void finish(Minecraft client, Throwable failure) {
			if (finished)
				return;
			finished = true;
			if (verified) {
				client.options.fov().set(previousFov);
				client.options.setCameraType(previousCamera);
			}
			try {
				// A failure while writing the report is only logged, so the client still stops.
				write(failure == null ? "passed" : "failed", failure);
			} catch (Exception reporting) {
				BleachcraftMod.LOGGER.error("Could not write Senjumaru audit", reporting);
			}
			client.stop();
		}

		/**
		 * Rewrites client-audit.json each time it is called; LinkedHashMap keeps the keys in
		 * insertion order.
		 */
		void write(String status, Throwable failure) throws Exception {
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("status", status);
			report.put("world", expectedWorld.toString());
			report.put("variant", variant);
			report.put("assets", evidence);
			report.put("scenes", scenes);
			// The limitations text changes with the variant, because the two paths check different
			// things.
			report.put("limitations",
					variant.equals("senjumaru")
							? "Native cache sampling proves asset loading and distinct idle poses. Screenshots use real third-person and inventory rendering and require visual inspection; no renderer observation hook or empty-slot tooltip assertion."
							: "Both-gender native models and texture resources are checked. Synchronized inventory previews require visual inspection; selected male/female fixtures do not prove every gameplay motion, fit, or camera path.");
			if (failure != null)
				report.put("failure", failure.toString());
			Files.writeString(output.resolve("client-audit.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(report));
		}
	}
}
