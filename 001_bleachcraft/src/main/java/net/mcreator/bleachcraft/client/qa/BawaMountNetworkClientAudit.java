/*
 * Runs a client-side audit of a mounted Bawa on a dedicated server, and only when a JVM system
 * property enables it. Each client tick advances a lazily created Run, which checks the loopback
 * endpoint and username. It reads the fixture phase from the mount's custom name, holds keys for
 * the pilot or aims the observer at the seat, and grabs one screenshot per phase. observe checks
 * each drawn rider frame against the expected leg, root and seat values and adds the result to
 * per-phase Evidence. A failure in observe is stored and rethrown on the next tick, and finish
 * writes the final JSON report.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.player.BawaRiderAnimation;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Loopback-client audit of mounted Bawa on a dedicated server.
 *
 * <p>Drives bound controls for the pilot, aims the observer at the seat, and records the
 * rendered rider legs, root, seat anchor and replicated clips as JSON evidence with
 * screenshots. Speed, collision, late-join and lifecycle assertions belong to the server audit.</p>
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BawaMountNetworkClientAudit {
	/**
	 * Read once when the class loads; when false, both event handlers return at once.
	 */
	public static final boolean ENABLED = Boolean.getBoolean("bleachcraft.bawaMountNetworkAudit");
	/**
	 * The trimmed contents of the marker file must equal this text, or the Run constructor throws.
	 */
	public static final String MARKER = "BleachCraft isolated Bawa mount network audit v1";
	/**
	 * Phases that must each gather rider frames before the "done" phase can pass.
	 */
	private static final Set<String> MEASURED = Set.of("cruise", "sprint", "dive", "hover", "headbutt");
	/**
	 * active is created on the first enabled tick, finished latches once, and renderFailure
	 * carries the first observe error to the next tick.
	 */
	private static Run active;
	private static boolean finished;
	private static Throwable renderFailure;

	private BawaMountNetworkClientAudit() {
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void tick(ClientTickEvent.Post event) {
		if (!ENABLED)
			return;
		Minecraft mc = Minecraft.getInstance();
		// After finishing, keys are still released on every tick. A passed client stops only once
		// its connection is gone, while a failed one was already stopped in finish.
		if (finished) {
			release(mc);
			if (active != null && active.passed && mc.getConnection() == null)
				mc.stop();
			return;
		}
		try {
			// If the constructor throws, active stays null, so the else branch below ends the
			// client directly.
			if (active == null)
				active = new Run();
			active.tick(mc);
		} catch (Throwable failure) {
			BleachcraftMod.LOGGER.error("Bawa two-client audit failed", failure);
			if (active != null)
				active.finish(mc, failure);
			else {
				finished = true;
				mc.stop();
			}
		}
	}

	public static void observe(int riderId, AvatarRenderState state, BoneSnapshots snapshots, boolean braced,
			double seconds, Vec3 rootRotation) {
		// Frames are ignored before the pilot joins and after the first render failure, so only
		// the first error is kept.
		if (!ENABLED || finished || active == null || !active.connected || renderFailure != null)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !(mc.level.getEntity(riderId) instanceof AbstractClientPlayer rider)
				|| !rider.getScoreboardName().equals("BawaMountPilot")
				|| !(rider.getVehicle() instanceof BawaBawaEntity mount))
			return;
		String[] marker = marker(mount);
		if (marker == null || !MEASURED.contains(marker[1]))
			return;
		try {
			// Evidence is created on the first valid frame of a phase, and the LinkedHashMap keeps
			// phases in report order.
			Evidence evidence = active.evidence.computeIfAbsent(marker[1], ignored -> new Evidence());
			Vec3 feet = mount.ownerRidingFeet(rider, state.partialTick);
			// Seat error is the distance between the mount's computed rider feet and the rendered
			// position; anything above 1.0E-6 fails.
			double seatError = feet.distanceTo(new Vec3(state.x, state.y, state.z));
			Map<String, BawaRiderAnimation.BonePose> pose =
					BawaRiderAnimation.INSTANCE.sample(braced, seconds);
			// Pose error is the largest rotation distance among both legs and the root. A missing
			// bone throws and is recorded as a render failure.
			double poseError = 0.0;
			for (String name : new String[] {"bipedRightLeg", "bipedLeftLeg"}) {
				BoneSnapshot bone = snapshots.get(name).orElseThrow();
				poseError = Math.max(poseError, new Vec3(bone.getRotX(), bone.getRotY(), bone.getRotZ())
						.distanceTo(pose.get(name).rotation()));
			}
			BoneSnapshot root = snapshots.get("biped").orElseThrow();
			poseError = Math.max(poseError, new Vec3(root.getRotX(), root.getRotY(), root.getRotZ())
					.distanceTo(rootRotation));
			if (seatError > 1.0E-6 || poseError > 1.0E-5)
				throw new IllegalStateException("Network rider pose/anchor mismatch " + seatError + "/" + poseError);
			// The mount Z is interpolated at the frame's partial tick. The pilot faces yaw 0,
			// which points to +Z, so forward flight should not lower it. For example, a last Z of
			// 10.20 and a current Z of 10.12 give a backstep of 0.08, which is over the 0.05
			// limit. The first frame has no prior value, so its backstep is 0.
			double rootZ = Mth.lerp(state.partialTick, mount.zo, mount.getZ());
			double backwards = evidence.frames == 0 ? 0.0 : Math.max(0.0, evidence.lastRootZ - rootZ);
			if (Set.of("cruise", "sprint", "dive").contains(marker[1])) {
				evidence.maximumBackstep = Math.max(evidence.maximumBackstep, backwards);
				if (backwards > 0.05)
					throw new IllegalStateException("Replicated flight rewound " + backwards + " blocks in " + marker[1]);
			}
			// The rider and mount animation clocks at the phase's first frame are kept for
			// comparison in the report.
			if (evidence.frames == 0) {
				evidence.firstRiderSeconds = seconds;
				evidence.firstMountSeconds = mount.animationSeconds(state.partialTick);
			}
			evidence.frames++;
			evidence.lastRootZ = rootZ;
			evidence.lastRiderSeconds = seconds;
			evidence.maximumPoseError = Math.max(evidence.maximumPoseError, poseError);
			evidence.maximumSeatError = Math.max(evidence.maximumSeatError, seatError);
			// Counts frames that draw someone other than the local player, which on the observer
			// means the remote pilot.
			if (rider != mc.player)
				evidence.remoteFrames++;
			if (mount.animationClip().equals("headbutt"))
				evidence.headbuttFrames++;
		} catch (Throwable failure) {
			// The error is not thrown from the render path; Run.tick rethrows it on the next
			// client tick.
			renderFailure = failure;
		}
	}

	/**
	 * Gson serializes these fields as the per-phase entries of the report's evidence map.
	 */
	private static final class Evidence {
		int frames;
		int remoteFrames;
		int headbuttFrames;
		double firstRiderSeconds;
		double firstMountSeconds;
		double lastRiderSeconds;
		double lastRootZ;
		double maximumBackstep;
		double maximumSeatError;
		double maximumPoseError;
		String screenshot;
	}

	private static final class Run {
		/**
		 * Both properties default to empty, which fails the constructor's checks.
		 */
		final String endpoint = System.getProperty("bleachcraft.bawaMountNetworkEndpoint", "");
		final String name = System.getProperty("bleachcraft.bawaMountNetworkName", "");
		final Path output = path("bleachcraft.bawaMountNetworkOutput");
		final Path markerFile = path("bleachcraft.bawaMountNetworkMarker");
		final Map<String, Evidence> evidence = new LinkedHashMap<>();
		final long started = System.nanoTime();
		boolean connected;
		boolean passed;
		/**
		 * Blocks a second capture while an asynchronous screenshot is still outstanding.
		 */
		boolean screenshotPending;
		/**
		 * Starts empty so that the first tagged phase always counts as a change.
		 */
		String phase = "";
		int phaseTicks;

		Run() throws Exception {
			if (!endpoint.matches("127\\.0\\.0\\.1:[0-9]{4,5}") || !Set.of("BawaMountPilot", "BawaObserver").contains(name))
				throw new IllegalStateException("Explicit loopback endpoint and assigned audit username required");
			if (!Files.readString(markerFile).trim().equals(MARKER))
				throw new IllegalStateException("Missing isolated network audit marker");
			Files.createDirectories(output.resolve("screenshots"));
			write("waiting", null);
		}

		void tick(Minecraft mc) throws Exception {
			// 15 × 60,000,000,000 ns is 900 seconds.
			if (System.nanoTime() - started > 15L * 60_000_000_000L)
				throw new IllegalStateException("Two-client audit exceeded fifteen minutes");
			if (renderFailure != null)
				throw new IllegalStateException("Two-client renderer failed", renderFailure);
			if (mc.getSingleplayerServer() != null)
				throw new IllegalStateException("Two-client audit refuses integrated servers");
			// Before joining it waits quietly; once connected, losing the player, level or
			// connection is a failure.
			if (mc.player == null || mc.level == null || mc.getConnection() == null) {
				if (connected)
					throw new IllegalStateException("Disconnected before network fixture completed");
				return;
			}
			if (mc.getCurrentServer() == null || !endpoint.equals(mc.getCurrentServer().ip)
					|| !name.equals(mc.player.getScoreboardName()))
				throw new IllegalStateException("Unexpected endpoint or player identity");
			connected = true;
			// These settings are reapplied on every tick, and all keys are released so the pilot
			// branch below holds only what the current phase needs.
			mc.gui.setScreen(null);
			mc.options.pauseOnLostFocus = false;
			mc.mouseHandler.grabMouse();
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			release(mc);
			AbstractClientPlayer pilot = mc.level.players().stream()
					.filter(player -> player.getScoreboardName().equals("BawaMountPilot")).findFirst().orElse(null);
			if (pilot == null || !(pilot.getVehicle() instanceof BawaBawaEntity mount))
				return;
			String[] tagged = marker(mount);
			if (tagged == null)
				return;
			// A phase change resets the tick counter and rewrites the report with the new phase.
			if (!phase.equals(tagged[1])) {
				phase = tagged[1];
				phaseTicks = 0;
				write("running", null);
			}
			phaseTicks++;
			if (phase.equals("failed"))
				throw new IllegalStateException("Dedicated fixture reported failure");
			// To pass, each measured phase needs at least 2 frames, and the observer also needs at
			// least 2 remote frames per phase. The headbutt phase must also show the headbutt clip
			// twice.
			if (phase.equals("done")) {
				for (String required : MEASURED) {
					Evidence observed = evidence.get(required);
					if (observed == null || observed.frames < 2 || name.equals("BawaObserver") && observed.remoteFrames < 2)
						throw new IllegalStateException("No actual " + required + " rider draw on " + name);
				}
				if (evidence.get("headbutt").headbuttFrames < 2)
					throw new IllegalStateException("No replicated mounted headbutt draw");
				finish(mc, null);
				return;
			}
			// The forward key is held in cruise, sprint and dive, with the pitch at 70 degrees
			// down for dive. Jump is held until the mount flies. The attack interaction is posted
			// once, on the headbutt phase's first tick.
			if (name.equals("BawaMountPilot")) {
				mc.player.setYRot(0.0f);
				mc.player.setXRot(phase.equals("dive") ? 70.0f : 0.0f);
				mc.options.keyUp.setDown(Set.of("cruise", "sprint", "dive").contains(phase));
				mc.options.keySprint.setDown(phase.equals("sprint"));
				mc.options.keyJump.setDown(MEASURED.contains(phase) && !mount.isMountFlying());
				if (phase.equals("headbutt") && phaseTicks == 1)
					NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack,
							InteractionHand.MAIN_HAND));
			} else {
				// Observer looks at the pilot's seat so the remote rider stays on screen
				Vec3 delta = mount.seatWorldPosition(1.0f).subtract(mc.player.getEyePosition());
				// atan2(-dx, dz) follows the yaw rule where 0 faces +Z; a seat directly at +X
				// gives -90. The previous-frame angles are set too, so the view does not blend
				// between frames.
				mc.player.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
				mc.player.yHeadRot = mc.player.yHeadRotO = mc.player.getYRot();
				mc.player.yRotO = mc.player.getYRot();
				mc.player.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())));
				mc.player.xRotO = mc.player.getXRot();
			}
			Evidence observed = evidence.get(phase);
			// One screenshot per measured phase, taken after 4 frames; headbutt also waits for 2
			// headbutt-clip frames.
			if (MEASURED.contains(phase) && observed != null && observed.frames >= 4 && observed.screenshot == null
					&& !screenshotPending && (!phase.equals("headbutt") || observed.headbuttFrames >= 2))
				capture(mc, phase, observed);
		}

		/**
		 * The grab callback is run on the client thread through mc.execute. There it checks that a
		 * non-empty file exists under screenshots, records its path and clears the pending flag.
		 */
		void capture(Minecraft mc, String phase, Evidence observed) {
			screenshotPending = true;
			String filename = phase + ".png";
			Screenshot.grab(output.toFile(), filename, mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
				try {
					Path file = output.resolve("screenshots").resolve(filename);
					if (!Files.isRegularFile(file) || Files.size(file) == 0L)
						throw new IllegalStateException("Network screenshot missing");
					observed.screenshot = file.toString();
					screenshotPending = false;
					write("running", null);
				} catch (Throwable failure) {
					finish(mc, failure);
				}
			}));
		}

		/**
		 * The finished flag makes repeat calls do nothing. Only a failure stops the client here; a
		 * pass waits in tick for the disconnect.
		 */
		void finish(Minecraft mc, Throwable failure) {
			if (finished)
				return;
			finished = true;
			passed = failure == null;
			release(mc);
			try {
				write(passed ? "passed" : "failed", failure);
			} catch (Exception writeFailure) {
				BleachcraftMod.LOGGER.error("Cannot write Bawa network audit", writeFailure);
			}
			if (!passed)
				mc.stop();
		}

		/**
		 * Each call rebuilds the full report and overwrites the same JSON file.
		 */
		void write(String status, Throwable failure) throws Exception {
			LinkedHashMap<String, Object> report = new LinkedHashMap<>();
			report.put("status", status);
			report.put("at", Instant.now().toString());
			report.put("endpoint", endpoint);
			report.put("username", name);
			report.put("phase", phase);
			report.put("evidence", evidence);
			report.put("limits", "Real loopback clients using bound controls and production C2S input. Server audit owns speed, collision, late-join and lifecycle assertions; client measures submitted rider legs/root/anchor, replicated clips and per-frame backwards root movement. Screenshots require review.");
			if (failure != null)
				report.put("failure", failure.toString());
			Files.writeString(output.resolve("mounted-network-client-audit.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(report));
		}
	}

	// Fixture mounts are named "Bawa QA|<phase>|<extra>"; returns the three parts or null
	private static String[] marker(BawaBawaEntity mount) {
		// An unnamed mount carries no phase.
		if (mount.getCustomName() == null)
			return null;
		// The -1 limit keeps trailing empty parts, so "Bawa QA|hover|" still splits into three
		// parts.
		String[] parts = mount.getCustomName().getString().split("\\|", -1);
		return parts.length == 3 && parts[0].equals("Bawa QA") ? parts : null;
	}

	private static Path path(String property) {
		// A blank or missing property throws; otherwise the path is made absolute and normalized.
		String value = System.getProperty(property, "");
		if (value.isBlank())
			throw new IllegalStateException("Missing " + property);
		return Path.of(value).toAbsolutePath().normalize();
	}

	/**
	 * Releases every movement key the audit may hold, including ones it never presses.
	 */
	private static void release(Minecraft mc) {
		mc.options.keyJump.setDown(false);
		mc.options.keyUp.setDown(false);
		mc.options.keyDown.setDown(false);
		mc.options.keyLeft.setDown(false);
		mc.options.keyRight.setDown(false);
		mc.options.keyShift.setDown(false);
		mc.options.keySprint.setDown(false);
	}
}
