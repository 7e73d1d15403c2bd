/*
 * An opt-in client-side audit that scripts a single-player world to check a player riding a Bawa
 * mount, then stops the game. The client tick handler verifies the world path and key bindings. It
 * then stages a flat arena, a creative player and a tamed mount on the server thread, boards
 * through the mount's interaction, and steps through the scene list. The renderer calls observe on
 * each frame; it compares the rider's bone snapshots and seat position against the expected
 * animation and counts evidence into the shared Run. Each scene ends with a screenshot and a JSON
 * report entry, and the run finishes by writing the report and calling mc.stop().
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.client.mount.BawaMountClientState;
import net.mcreator.bleachcraft.client.render.player.BawaRiderAnimation;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Handlers are registered on the client event bus, but each one returns at once unless ENABLED is
 * set and the run has not finished.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BawaMountClientAudit {
/**
 * This is read once at class load through Boolean.getBoolean, so it is true only when the JVM
 * property is set to "true" (case-insensitive).
 */
public static final boolean ENABLED = Boolean.getBoolean("bleachcraft.bawaMountClientAudit");
/**
 * The scene index is used directly elsewhere: 2 means first person, 3 means bow, 4 means headbutt
 * and 5 means female appearance. It is also the two-digit prefix of each screenshot name.
 */
private static final List<String> SCENES = List.of(
"third_rested",
"third_flying",
"first_flying",
"third_bow_upper_body",
"third_headbutt",
"female_flying");
/**
 * active is created lazily on the first enabled tick. finished latches once to silence every
 * handler. renderFailure carries an exception from observe to the next tick, which rethrows it.
 */
private static Run active;
private static boolean finished;
private static Throwable renderFailure;

private BawaMountClientAudit() {
}

@SubscribeEvent(priority = EventPriority.HIGHEST)
public static void inputView(ClientTickEvent.Pre event) {
if (ENABLED && !finished && active != null && active.verified) {
Minecraft mc = Minecraft.getInstance();
if (mc.player == null) return;
// Pin every view angle so the captured presentation does not depend on mouse input.
mc.player.setYRot(0.0F);
mc.player.yRotO = 0.0F;
mc.player.yHeadRotO = mc.player.yHeadRot = 0.0F;
float pitch = active.scene == 2 ? 34.0F : 0.0F;
mc.player.setXRot(pitch);
mc.player.xRotO = pitch;
}
}

@SubscribeEvent(priority = EventPriority.LOWEST)
public static void tick(ClientTickEvent.Post event) {
if (!ENABLED || finished) return;
Minecraft mc = Minecraft.getInstance();
try {
if (active == null) active = new Run();
active.tick(mc);
} catch (Throwable failure) {
BleachcraftMod.LOGGER.error("Mounted Bawa client audit failed", failure);
if (active == null) {
finished = true;
mc.stop();
} else active.finish(mc, failure);
}
}

/**
 * Called by the renderer for each rider frame. It samples BawaRiderAnimation with the same braced
 * flag and time, then checks legs, root rotation, root scale and seat. Exceptions are stored in
 * renderFailure instead of thrown, so the render call returns normally and the next tick fails the
 * run.
 */
public static void observe(AvatarRenderState state, BoneSnapshots snapshots, boolean braced,
double seconds, boolean abilityUpperBody, boolean firstPerson, Vec3 rootRotation) {
if (!ENABLED || finished || active == null || !active.verified || active.scene < 0 || renderFailure != null) return;
Minecraft mc = Minecraft.getInstance();
if (mc.player == null || !(mc.player.getVehicle() instanceof BawaBawaEntity mount)) return;
// Audit only the live local mount; other render contexts pass through unobserved.
if (mount.getId() != active.entityId) return;
try {
Map<String, BawaRiderAnimation.BonePose> expected =
BawaRiderAnimation.INSTANCE.sample(braced, seconds);
// Keeps the largest Euclidean distance over both legs' rotation and translation vectors; for
// example, a rotation off by (0, 0, 2e-5) gives 2e-5, which is over the 1e-5 limit.
double poseError = 0; for (String name : List.of("bipedRightLeg","bipedLeftLeg")) {
// A missing bone makes orElseThrow throw, which is caught below and recorded as the render
// failure.
var actual = snapshots.get(name).orElseThrow(); var bone = expected.get(name);
poseError = Math.max(poseError, new Vec3(actual.getRotX(),actual.getRotY(),actual.getRotZ()).distanceTo(bone.rotation()));
poseError = Math.max(poseError, new Vec3(actual.getTranslateX(),actual.getTranslateY(),
actual.getTranslateZ()).distanceTo(bone.translation()));
}
var root = snapshots.get("biped").orElseThrow();
poseError = Math.max(poseError, new Vec3(root.getRotX(),root.getRotY(),root.getRotZ()).distanceTo(rootRotation));
// The mount's riding-feet position at this frame's partial tick must match the render state's
// position to within 1e-6 blocks.
Vec3 feet = mount.ownerRidingFeet(mc.player, state.partialTick);
double seatError = feet.distanceTo(new Vec3(state.x, state.y, state.z));
if (poseError > 1.0e-5 || seatError > 1.0e-6 ||
root.getScaleX() != 1 || root.getScaleY() != 1 || root.getScaleZ() != 1)
throw new IllegalStateException("Rider pose/anchor mismatch: " + poseError + "/" + seatError);
// These counters are the evidence that tick's capture gates read; resetEvidence zeroes them at the
// start of each scene.
active.frames++;
if (firstPerson) active.firstPersonFrames++;
if (abilityUpperBody) active.abilityFrames++;
if (mc.player.isUsingItem() && mc.player.getUseItem().is(Items.BOW)) active.bowUseFrames++;
if (braced) active.bracedFrames++;
if (mount.animationClip().equals("headbutt")) active.headbuttFrames++;
active.maximumPoseError = Math.max(active.maximumPoseError, poseError);
active.maximumSeatError = Math.max(active.maximumSeatError, seatError);
// NaN marks "not yet seen", so firstSeconds keeps the first sampled time of the scene while
// lastSeconds follows the latest.
active.firstSeconds = Double.isNaN(active.firstSeconds) ? seconds : active.firstSeconds;
active.lastSeconds = seconds;
} catch (Throwable failure) { renderFailure = failure; }
}

/**
 * Holds all progress for one audit: the world check, the server futures, the current scene and
 * that scene's frame evidence.
 */
private static final class Run {
/**
 * Both paths are made absolute and normalized by required, so the world equality check below
 * compares like with like.
 */
final Path expectedWorld = required("bleachcraft.bawaMountClientAuditWorld");
final Path output = required("bleachcraft.bawaMountClientAuditOutput");
final long started = System.nanoTime();
final List<Map<String, Object>> results = new ArrayList<>();
boolean verified;
boolean capturePending;
boolean configured;
MinecraftServer server;
/**
 * staging resolves to the spawned mount's entity id. action holds whichever server task is in
 * flight, first the boarding attempts and then each scene's configuration.
 */
CompletableFuture<Integer> staging;
CompletableFuture<?> action;
int entityId;
/**
 * scene stays -1 until the player rides the owned mount. ticks first counts boarding-wait ticks
 * and is then reset to count ticks within a scene.
 */
int scene = -1; int ticks; int frames; int firstPersonFrames; int abilityFrames; int bowUseFrames; int bracedFrames; int headbuttFrames;
double maximumPoseError; double maximumSeatError; double firstSeconds = Double.NaN; double lastSeconds;
Run() throws Exception { Files.createDirectories(output.resolve("screenshots")); }

void tick(Minecraft mc) throws Exception {
// 600,000,000,000 ns is 600 s, the ten-minute ceiling named in the message.
if (System.nanoTime() - started > 600_000_000_000L) throw new IllegalStateException("Mounted audit exceeded ten minutes");
if (renderFailure != null) throw new IllegalStateException("Mounted renderer observation failed", renderFailure);
IntegratedServer integrated = mc.getSingleplayerServer();
// Once verified, the same integrated server instance must remain; leaving or reloading the world
// ends the run.
if (verified && integrated != server) throw new IllegalStateException("Mounted audit disconnected or changed worlds");
if (integrated == null && mc.level != null) throw new IllegalStateException("Mounted audit refuses remote servers");
if (integrated == null || mc.level == null || mc.player == null) return;
// The first tick with a loaded local world checks the world path and key bindings, then hands
// staging to the server thread and waits for it on later ticks.
if (!verified) {
if (!expectedWorld.equals(integrated.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()))
throw new IllegalStateException("Mounted audit refuses unexpected world");
verified = true; server = integrated; verifyBindings(mc);
staging = server.submit(() -> stage(server));
return;
}
// These are repeated every tick so that no menu, focus loss or pause stops the scripted input from
// reaching the game.
mc.gui.setScreen(null);
mc.options.pauseOnLostFocus = false;
mc.mouseHandler.grabMouse();
if (!staging.isDone()) return;
// entityId stays 0 until staging is joined; join rethrows any staging exception so that tick's
// handler fails the run.
if (entityId == 0) entityId = staging.join();
if (!(mc.player.getVehicle() instanceof BawaBawaEntity mount) || mount.getId() != entityId) {
// After 300 ticks without riding the staged mount, the run fails. Boarding is only retried before
// the first scene, every tenth tick, and only when the previous attempt has completed.
if (++ticks > 300) throw new IllegalStateException("Native rider relationship was absent or lost");
// Retry boarding through the production interaction path until the player rides the mount.
if (scene < 0 && ticks % 10 == 0 && (action == null || action.isDone())) {
if (action != null) action.join();
action = server.submit(() -> {
// getFirst relies on stage having required exactly one player.
ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
BawaBawaEntity tracked = (BawaBawaEntity) server.overworld().getEntity(entityId);
// Boarding goes through the first part entity's interact with a zero hit vector, as a player's
// right-click would.
if (tracked != null) tracked.getParts()[0].interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
return player.getVehicle() == tracked;
});
}
return;
}
if (!BawaMountClientState.owned()) return; // wait until the client sees the mount as owned
if (scene < 0) { scene = 0; ticks = 0; }
// Once every scene is captured, held keys are released and the run finishes as passed.
if (scene >= SCENES.size()) { release(mc); finish(mc, null); return; }
// Scene 2 checks first person; the others use the front third-person view so the player model is rendered.
float cameraYaw = scene == 2 ? 0F : 90F;
float cameraPitch = scene == 2 ? 34F : -12F;
mc.player.setYRot(cameraYaw); mc.player.yRotO = cameraYaw;
mc.player.yHeadRotO = mc.player.yHeadRot = cameraYaw;
mc.player.setXRot(cameraPitch); mc.player.xRotO = cameraPitch;
mc.options.setCameraType(scene == 2 ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_FRONT);
// All scripted keys are released every tick, and the steps below press again only the ones the
// current scene needs.
release(mc);
// Configure each scene once on the server and start its evidence from zero.
if (!configured) {
configured = true;
resetEvidence();
// configured is cleared in the screenshot callback, so each scene gets exactly one server
// configuration.
action = server.submit(() -> configure(server, scene));
}
if (!action.isDone()) return;
action.join();
// Drive only the inputs each scene needs.
if (scene == 1 && ticks < 2) mc.options.keyJump.setDown(true);
if (scene == 3 && mc.player.getMainHandItem().is(Items.BOW)) {
mc.options.keyUse.setDown(true);
// Start the use through gameMode so the bow is drawn as with normal input.
if (!mc.player.isUsingItem() && mc.gameMode != null)
mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
}
// Posted once, at the first tick of the headbutt scene.
if (scene == 4 && ticks == 0) {
// A normal attack while mounted must be cancelled without swinging the hand.
var attack = new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack, InteractionHand.MAIN_HAND);
NeoForge.EVENT_BUS.post(attack);
if (!attack.isCanceled() || attack.shouldSwingHand()) throw new IllegalStateException("Mounted normal attack was not redirected");
}
// While a screenshot is pending, ticks stop advancing, so the scene cannot time out or capture
// twice.
if (capturePending) return;
ticks++;
// Each scene gets 160 ticks to gather its evidence; the message lists every counter and the mount
// state to show which gate was never met.
if (ticks > (scene == 4 ? 160 : 160))
throw new IllegalStateException("Incomplete mounted render evidence for " + SCENES.get(scene)
+ ": frames=" + frames + ", ability=" + abilityFrames + ", bow_use=" + bowUseFrames
+ ", first_person=" + firstPersonFrames + ", headbutt=" + headbuttFrames
+ ", clip=" + mount.animationClip() + ", flying=" + mount.isMountFlying()
+ ", using_item=" + mc.player.isUsingItem() + ", main_hand=" + mc.player.getMainHandItem());
// Capture needs at least 4 observed frames, plus 5 ticks for the headbutt scene or 28 ticks for
// the others.
if (frames < 4 || ticks < (scene == 4 ? 5 : 28)) return;
if (scene > 0 && !mount.isMountFlying()) return;
// The ground scene must render only unbraced poses, meaning the rested clip.
if (scene == 0 && bracedFrames != 0) throw new IllegalStateException("Ground idle did not select rested rider clip");
// The scene-specific evidence must reach at least 2 frames each: first person for scene 2,
// upper-body ability and bow use for scene 3, and the headbutt clip for scene 4.
if ((scene == 2 && firstPersonFrames < 2) || (scene == 3 && (abilityFrames < 2 || bowUseFrames < 2)) ||
(scene == 4 && headbuttFrames < 2)) return;
capture(mc, mount);
}

/**
 * Selects the mappings whose names start with "key.bleachcraft.". It requires exactly 22, each
 * with a translation that differs from its raw key, all in a single category, and records the
 * labels in the report.
 */
void verifyBindings(Minecraft mc) {
List<KeyMapping> mappings = Arrays.stream(mc.options.keyMappings).filter(
key -> key.getName().startsWith("key.bleachcraft.")).toList();
if (mappings.size() != 22) throw new IllegalStateException("Expected 22 BleachCraft controls, got " + mappings.size());
Set<KeyMapping.Category> categories = new HashSet<>();
Map<String, String> labels = new LinkedHashMap<>();
for (KeyMapping mapping : mappings) {
categories.add(mapping.getCategory());
String label = net.minecraft.network.chat.Component.translatable(mapping.getName()).getString();
if (label.equals(mapping.getName())) throw new IllegalStateException("Untranslated control " + label);
labels.put(mapping.getName(), label);
}
if (categories.size() != 1) throw new IllegalStateException("BleachCraft key categories remain split");
results.add(Map.of("id", "native_registered_keybindings", "count", mappings.size(),
"categories", 1, "labels", labels));
}

/**
 * Runs on the server thread and returns the mount's entity id. It lays a 41 by 109 smooth stone
 * floor at y 199 (x from -20 to 20, z from -80 to 28) and clears y 200 through 244 above it.
 */
int stage(MinecraftServer server) {
if (server.getPlayerList().getPlayerCount() != 1) throw new IllegalStateException("Mounted audit requires one integrated player");
ServerLevel level = server.overworld();
ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
player.stopRiding(); player.setGameMode(GameType.CREATIVE);
for (int x = -20; x <= 20; x++) for (int z = -80; z <= 28; z++) {
level.setBlock(new BlockPos(x, 199, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
for (int y = 200; y <= 244; y++) { BlockPos block = new BlockPos(x,y,z); if (!level.getBlockState(block).isAir()) level.setBlock(block, Blocks.AIR.defaultBlockState(), 2); }
}
// Fixed daytime and clear weather keep the screenshots comparable.
server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set 6000");
server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "weather clear");
// The player stands 8 blocks along x from the mount, which is spawned at the origin below.
player.teleportTo(level, 8, 200, 0, Set.of(), 0F, 0F, true);
// Race and appearance are set and synced before slot 0 is captured as complete, so the active
// character snapshot carries them when BawaMountService.characterChanged runs.
var vars = BleachcraftModVariables.get(player);
vars.Race = "Human"; vars.Rank = "Human"; vars.CharacterName = "Bawa Rider Audit"; vars.syncPlayerVariables(player);
AppearanceVariables appearance = AppearanceVariables.get(player);
appearance.Gender = "Male"; appearance.GearType = ""; appearance.syncAppearance(player);
CharacterSlotsSavedData data = CharacterSlotsSavedData.get(level);
CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
slots.setSlot(0, CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.COMPLETE));
slots.setActiveSlot(0); data.markChanged(); BawaMountService.characterChanged(player);
// Sword, shield and iron armor are equipped so that item and armor placement on the rider shows in
// every screenshot.
player.getInventory().clearContent(); player.getInventory().setSelectedSlot(0);
player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
player.inventoryMenu.broadcastChanges();
BawaBawaEntity mount = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
if (mount == null) throw new IllegalStateException("Bawa factory failed");
// With AI disabled, the mount stays where it was placed until player input moves it.
mount.snapTo(0, 200, 0, 0, 0); mount.setNoAi(true);
if (!level.addFreshEntity(mount)) throw new IllegalStateException("Bawa spawn failed");
// Taming goes through the command run as the player; the service snapshot must then report the
// mount as owned.
server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "tame bawa_bawa");
if (!BawaMountService.snapshot(player).owned()) throw new IllegalStateException("Native tame command failed");
return mount.getId();
}

/**
 * Runs on the server thread for each scene. It requires the rider link to still hold, and it stops
 * item use so a bow draw does not carry over. It gives the bow only in scene 3, adds a headbutt
 * target in scene 4 and switches to female appearance in scene 5. The true result only completes
 * the future.
 */
boolean configure(MinecraftServer server, int scene) {
ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
BawaBawaEntity mount = (BawaBawaEntity) server.overworld().getEntity(entityId);
if (mount == null || player.getVehicle() != mount) throw new IllegalStateException("Fixture lost native rider");
player.stopUsingItem();
player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
new ItemStack(scene == 3 ? Items.BOW : Items.IRON_SWORD));
if (scene == 4) {
// The target is placed at the centre of the first headbutt region, 0.9 blocks lower, with AI,
// gravity and sound disabled so it stays there.
BawaBox head = BawaPose.INSTANCE.worldRegions("headbutt", 0.5, mount.position(),
mount.poseOrientation(0F)).getFirst();
var target = EntityTypes.HUSK.create(player.level(), EntitySpawnReason.COMMAND);
if (target == null) throw new IllegalStateException("Headbutt target factory failed");
target.setNoAi(true); target.setNoGravity(true); target.setSilent(true);
var contact = head.center(); target.snapTo(contact.x, contact.y - 0.9, contact.z, 0, 0);
player.level().addFreshEntity(target);
}
if (scene == 5) {
AppearanceVariables appearance = AppearanceVariables.get(player);
appearance.Gender = "Female"; appearance.syncAppearance(player);
}
player.inventoryMenu.broadcastChanges();
return true;
}

/**
 * Sets capturePending, copies the scene's evidence into a result, and requests a screenshot, for
 * example "03_third_bow_upper_body.png" for scene 3. The callback moves back to the client thread
 * to check the file, append the result, advance the scene and rewrite the report.
 */
void capture(Minecraft mc, BawaBawaEntity mount) {
capturePending = true; String filename = String.format("%02d_%s.png", scene, SCENES.get(scene));
Map<String, Object> result = new LinkedHashMap<>();
result.put("id", SCENES.get(scene)); result.put("frames", frames);
result.put("first_person_frames", firstPersonFrames);
result.put("ability_upper_body_frames", abilityFrames); result.put("braced_frames", bracedFrames);
result.put("bow_use_frames", bowUseFrames);
result.put("headbutt_frames", headbuttFrames); result.put("maximum_pose_error", maximumPoseError);
result.put("maximum_seat_error_blocks", maximumSeatError); result.put("first_rider_seconds", firstSeconds);
result.put("last_rider_seconds", lastSeconds);
result.put("mount_clip", mount.animationClip()); result.put("flying", mount.isMountFlying());
result.put("rider_session", mount.riderControlSession());
result.put("gender", AppearanceVariables.get(mc.player).Gender);
result.put("camera_view", scene == 2 ? "native first person" :
"native third-person side orbit between control ticks");
result.put("camera_distance_from_eye", mc.gameRenderer.mainCamera().position().distanceTo(mc.player.getEyePosition()));
result.put("armor", List.of(mc.player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).toString(),
mc.player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.LEGS).toString()));
result.put("main_hand", mc.player.getMainHandItem().toString());
result.put("off_hand", mc.player.getOffhandItem().toString());
Screenshot.grab(output.toFile(), filename, mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
try {
// Screenshot.grab writes into a "screenshots" folder under the given directory, which is why the
// Run constructor creates that folder.
Path file = output.resolve("screenshots").resolve(filename);
if (!Files.isRegularFile(file) || Files.size(file) == 0)
throw new IllegalStateException("Mounted screenshot missing: " + message.getString());
result.put("screenshot", file.toString()); results.add(result);
// Clearing configured and ticks here is what lets the next tick begin the following scene from
// scratch.
scene++; ticks = 0; capturePending = false; configured = false;
write("running", null);
} catch (Throwable failure) { finish(mc, failure); }
}));
}

/**
 * Zeroes every counter and error, and restores firstSeconds to NaN so observe records the new
 * scene's first time.
 */
void resetEvidence() { frames = firstPersonFrames = abilityFrames = bowUseFrames = bracedFrames = headbuttFrames = 0;
maximumPoseError = maximumSeatError = lastSeconds = 0; firstSeconds = Double.NaN; }

/**
 * Runs at most once because of the static finished flag. It releases keys, writes a passed or
 * failed report, and always stops the client, even if writing fails.
 */
void finish(Minecraft mc, Throwable failure) {
if (finished) return; finished = true; release(mc);
String s = failure == null ? "passed" : "failed";
try { write(s, failure); } catch (Exception writeFailure) { BleachcraftMod.LOGGER.error("Cannot write mounted audit", writeFailure); }
mc.stop();
}

/**
 * Overwrites the same JSON file each time, so after every scene it holds the latest status and all
 * results so far.
 */
void write(String status, Throwable failure) throws Exception {
LinkedHashMap<String, Object> report = new LinkedHashMap<>();
report.put("status", status); report.put("at", Instant.now().toString()); report.put("world", expectedWorld.toString());
report.put("scenes", results);
report.put("limitations", "Integrated-server native tame, boarding, mount input, headbutt and synchronized rider poses. Armor/item placement and first/third-person framing require screenshot review. Does not certify two-client or adverse-latency tracking.");
if (failure != null) report.put("failure", failure.toString());
Files.writeString(output.resolve("mounted-client-audit.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
}
}

/**
 * Clears movement, jump, sneak, sprint and use keys, so nothing pressed by a scene stays held.
 */
private static void release(Minecraft mc) {
mc.options.keyJump.setDown(false); mc.options.keyUp.setDown(false); mc.options.keyDown.setDown(false); mc.options.keyLeft.setDown(false);
mc.options.keyRight.setDown(false); mc.options.keyShift.setDown(false); mc.options.keySprint.setDown(false);
mc.options.keyUse.setDown(false);
}

/**
 * Throws when the property is absent or blank; otherwise returns the path as absolute and
 * normalized.
 */
private static Path required(String name) {
String value = System.getProperty(name, ""); if (value.isBlank()) throw new IllegalStateException("Required audit path: " + name);
return Path.of(value).toAbsolutePath().normalize();
}
}
