package net.mcreator.bleachcraft.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Vector3fc;

/**
 * Over-the-shoulder placement for the third-person camera.
 *
 * The sideways offset and the height are set in discrete steps of BLOCKS_PER_STEP blocks. Positive
 * steps put the camera to the player's right, negative to the left; height steps only raise it.
 * Both are shortened by a block ray so the camera stays WALL_GAP off the first blocker.
 *
 * The settings are persisted in a properties file in the config directory. The shift and lift
 * actually applied each frame are recorded separately by the caller.
 */
public final class ShoulderCamera {
	/** Furthest step each way. */
	public static final int MAX_STEPS = 10;
	/** Blocks per step. */
	private static final float BLOCKS_PER_STEP = 0.15f;
	/** Distance kept between the shifted camera and the first blocking block. */
	private static final float WALL_GAP = 0.2f;

	private static final String FILE = "bleachcraft-camera.properties";

	/** Sideways step count; null until first read from the file. */
	private static Integer steps;
	/** Upward step count; null until first read from the file. */
	private static Integer heightSteps;
	private static OptionInstance<Integer> option;
	private static OptionInstance<Integer> heightOption;

	/** The sideways shift actually applied last frame. */
	private static volatile float appliedShift;
	/** The lift actually applied last frame. */
	private static volatile float appliedLift;

	private ShoulderCamera() {
	}

	/** Current sideways step, read from the file on first use. */
	public static synchronized int steps() {
		// Stays null until the first read, so the file is read only once; the null checks are
		// guarded by the class lock.
		if (steps == null)
			steps = read("shoulderOffset", -MAX_STEPS);
		return steps;
	}

	/** Current height step (0 to MAX_STEPS), read from the file on first use. */
	public static synchronized int heightSteps() {
		if (heightSteps == null)
			heightSteps = read("heightOffset", 0);
		return heightSteps;
	}

	/** Slider for the camera height: heightSteps() seeds it, setHeight() writes it. */
	public static synchronized OptionInstance<Integer> heightOption() {
		if (heightOption == null)
			heightOption = new OptionInstance<>("bleachcraft.options.camera_height", OptionInstance.noTooltip(),
					(caption, value) -> value == 0
							? Component.translatable("bleachcraft.options.camera_height.level")
							: Component.translatable("bleachcraft.options.camera_height.up",
									String.format(java.util.Locale.ROOT, "%.2f", value * BLOCKS_PER_STEP)),
					new OptionInstance.IntRange(0, MAX_STEPS), heightSteps(), ShoulderCamera::setHeight);
		return heightOption;
	}

	/**
	 * The slider range already limits the value; the clamp also limits direct callers.
	 */
	static synchronized void setHeight(int value) {
		heightSteps = Math.clamp(value, 0, MAX_STEPS);
		write();
	}

	/** Slider for the sideways offset: steps() seeds it, set() writes it. */
	public static synchronized OptionInstance<Integer> option() {
		if (option == null)
			option = new OptionInstance<>("bleachcraft.options.shoulder_camera", OptionInstance.noTooltip(),
					(caption, value) -> value == 0
							? Component.translatable("bleachcraft.options.shoulder_camera.centered")
							: Component.translatable(value < 0
									? "bleachcraft.options.shoulder_camera.left"
									: "bleachcraft.options.shoulder_camera.right",
									String.format(java.util.Locale.ROOT, "%.2f", Math.abs(value) * BLOCKS_PER_STEP)),
					new OptionInstance.IntRange(-MAX_STEPS, MAX_STEPS), steps(), ShoulderCamera::set);
		return option;
	}

	static synchronized void set(int value) {
		steps = Math.clamp(value, -MAX_STEPS, MAX_STEPS);
		write();
	}

	/**
	 * Sideways shift for this frame, shortened by the first block in the way. @p viewLeft is the camera's
	 * left axis; the shift is measured along its opposite. Returns 0 when the entity is null or steps are 0.
	 */
	public static float shift(Entity entity, Vec3 eye, Vector3fc viewLeft) {
		int step = steps();
		if (step == 0 || entity == null)
			return 0;
		float distance = step * BLOCKS_PER_STEP;
		var right = new Vec3(-viewLeft.x(), -viewLeft.y(), -viewLeft.z());
		// Probe WALL_GAP past the wanted distance so the gap can be kept from a wall just beyond it.
		var ray = new ClipContext(eye, eye.add(right.scale(distance + Math.copySign(WALL_GAP, distance))), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity);
		var hit = entity.level().clip(ray);
		if (hit.getType() == HitResult.Type.MISS)
			return distance;
		// A wall closer than WALL_GAP gives a negative value, which the clamp turns into no shift
		// at all.
		float allowed = (float) hit.getLocation().distanceTo(eye) - WALL_GAP;
		return Math.copySign(Math.clamp(allowed, 0, Math.abs(distance)), distance);
	}

	/**
	 * Upward lift for this frame, the same way as the side shift: cast straight up and cap the rise
	 * WALL_GAP short of the first blocker. Returns 0 when the entity is null or height steps are 0.
	 */
	public static float lift(Entity entity, Vec3 eye) {
		int step = heightSteps();
		if (step == 0 || entity == null)
			return 0;
		float rise = step * BLOCKS_PER_STEP;
		var ray = new ClipContext(eye, eye.add(0, rise + WALL_GAP, 0), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity);
		var hit = entity.level().clip(ray);
		if (hit.getType() == HitResult.Type.MISS)
			return rise;
		// E.g. 4 steps is 0.6 rise; a ceiling 0.5 above the eye caps the lift at 0.3.
		return Math.clamp((float) hit.getLocation().distanceTo(eye) - WALL_GAP, 0, rise);
	}

	/** The lift applied last frame, or 0. */
	public static float appliedLift() {
		return appliedLift;
	}

	public static void recordLift(float lift) {
		appliedLift = lift;
	}

	/** The shift applied last frame, or 0. */
	public static float appliedShift() {
		return appliedShift;
	}

	public static void recordApplied(float shift) {
		appliedShift = shift;
	}

	private static Path file() {
		return FMLPaths.CONFIGDIR.get().resolve(FILE);
	}

	/**
	 * A missing file or missing key reads as "0", which is then clamped into [floor, MAX_STEPS];
	 * an unparsable value logs a warning and gives 0.
	 */
	private static int read(String key, int floor) {
		var properties = new Properties();
		try {
			if (Files.isRegularFile(file()))
				try (var reader = Files.newBufferedReader(file())) {
					properties.load(reader);
				}
			// A hand-edited value is clamped into [floor, MAX_STEPS].
			return Math.clamp(Integer.parseInt(properties.getProperty(key, "0").trim()), floor, MAX_STEPS);
		} catch (IOException | NumberFormatException e) {
			BleachcraftMod.LOGGER.warn("Using the default camera {}: {}", key, e.toString());
			return 0;
		}
	}

	/**
	 * Both keys are rewritten on every change; steps() and heightSteps() load whichever key has
	 * not been read yet, so the other setting is kept.
	 */
	private static void write() {
		var properties = new Properties();
		properties.setProperty("shoulderOffset", Integer.toString(steps()));
		properties.setProperty("heightOffset", Integer.toString(heightSteps()));
		try {
			Files.createDirectories(file().getParent());
			try (var writer = Files.newBufferedWriter(file())) {
				// Writes the whole file again, so any hand-added keys or comments are lost.
				properties.store(writer, "BleachCraft third-person shoulder camera: steps of 0.15 blocks, negative left, positive right; heightOffset raises it");
			}
		} catch (IOException e) {
			BleachcraftMod.LOGGER.warn("Could not save the shoulder camera setting: {}", e.toString());
		}
	}
}
