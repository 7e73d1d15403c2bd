package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws one part of the Suriage marks (stance, parry, flash, slash, break) at a world position, oriented along the mark's direction; the
 * flash is rolled toward the camera and the break faces the camera.
 */
public final class KendoSuriageRenderer extends GeoObjectRenderer<KendoSuriageObject, KendoSuriageRenderer.Frame, GeoRenderState> {

	public enum Part {
		STANCE("kendo_suriage_stance", 40 / 20F),
		PARRY("kendo_suriage_parry", 8 / 20F),
		/**
		 * Lengths are given as frame counts over frame rates, e.g. 23 frames at 50 fps is 0.46 s.
		 */
		FLASH("kendo_suriage_flash", 23 / 50F),
		SLASH("kendo_suriage_slash", 37 / 100F),
		BREAK("kendo_suriage_break", 50 / 50F);

		final String animation;
		/** Length of the part's animation in seconds. */
		final float seconds;
		final Identifier geometry;

		Part(String animation, float seconds) {
			this.animation = animation;
			this.seconds = seconds;
			this.geometry = Identifier.fromNamespaceAndPath("bleachcraft", animation);
		}
	}

	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/kendo_suriage.png");

	/** Number of strips in the flash model. */
	static final int FLASH_STRIPS = 24;

	/** Flash line strips whose middle is closer than this to the camera are hidden. */
	static final double FLASH_NEAR_CAMERA = 4.5D;
	/**
	 * When the parry's contact point is closer than this to the camera, its {@code clash_l} and {@code lift_*} bones are hidden.
	 */
	static final double PARRY_NEAR_CAMERA = 1.4D;

	/** The parry's contact point in model space. */
	static final Vec3 PARRY_CONTACT = new Vec3(-0.2153, 1.5782, 0.8177);

	private static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_kendo_suriage_frame", Frame.class);

	private final Part part;

	public KendoSuriageRenderer(Part part) {
		super(new Model(part));
		this.part = part;
	}

	/**
	 * @param seconds the mark's animation clock; for the flash the accelerated one.
	 * @param length  the flash's horizontal length in blocks; unused by the other parts.
	 */
	public record Frame(Vec3 origin, Vec3 direction, float seconds, double length) {
	}

	@Override
	public void addRenderData(KendoSuriageObject obj, Frame data, GeoRenderState state, float partialTick) {
		state.addGeckolibData(FRAME, data);
		// The animation reads its time from this tick value; seconds * 20 turns the mark's clock
		// back into ticks, which the controller divides by 20 again.
		state.addGeckolibData(DataTickets.TICK, data.seconds() * 20D);
		// Full brightness.
		state.addGeckolibData(DataTickets.PACKED_LIGHT, 0x00F000F0);
	}

	@Override
	public int getRenderColor(KendoSuriageObject obj, Frame data, float partialTick) {
		// Both results keep full RGB; they differ only in the alpha byte, so a clock outside the
		// part's length is drawn with zero alpha.
		return visible(part, data.seconds()) ? -1 : 16777215;
	}

	@Override
	public RenderType getRenderType(GeoRenderState state, Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}

	@Override
	public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
		Frame data = pass.getGeckolibData(FRAME);
		Vec3 camera = pass.cameraState().pos;
		Vec3 offset = data.origin();
		pass.poseStack().translate(offset.x - camera.x, offset.y - camera.y, offset.z - camera.z);
		pass.poseStack().mulPose(switch (this.part) {
			case STANCE, PARRY, SLASH -> KendoSlashRenderer.orientation(data.direction(), 0F);
			// Rolled about its direction so the flash faces the camera.
			case FLASH -> KendoSlashRenderer.orientation(data.direction(), rollToCamera(data.direction(), camera.subtract(offset)));
			// Faces the camera.
			case BREAK -> KendoSlashRenderer.orientation(KendoTobikomiRenderer.toCamera(offset, camera), 0F);
		});
	}

	/**
	 * Skips bones scaled to zero, flash strips outside the stab's length or near the camera, and the parry's {@code clash_l} and
	 * {@code lift_*} bones when its contact point is near the camera.
	 */
	@Override
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
		Frame data = pass.getGeckolibData(FRAME);
		// Computed once per pass, not per bone.
		Vec3 camera = pass.cameraState().pos;
		boolean parryAtEye = this.part == Part.PARRY && contactPoint(data.origin(), data.direction()).distanceTo(camera) < PARRY_NEAR_CAMERA;
		for (GeoBone bone : pass.model().boneLookup().get().values()) {
			BoneSnapshot snapshot = snapshots.get(bone);
			if (snapshot == null)
				continue;
			// A bone scaled to zero on any axis has no visible size, so it and its children are
			// skipped.
			boolean hide = Math.abs(snapshot.getScaleX() * snapshot.getScaleY() * snapshot.getScaleZ()) < 1.0E-9F
					|| this.part == Part.FLASH && (flashBoneHidden(bone.name(), data.length())
					|| flashStripNearCamera(bone.name(), data.origin(), data.direction(), camera))
					|| parryAtEye && (bone.name().equals("clash_l") || bone.name().startsWith("lift_"));
			snapshot.skipRender(hide).skipChildrenRender(hide);
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector nodeCollector, RenderType renderType) {
		// A second check on the same clock: nothing is submitted once the clock leaves 0..length.
		if (!visible(this.part, pass.getGeckolibData(FRAME).seconds()))
			return;
		KendoGlow.submit(pass, TEXTURE, () -> super.submitRenderTasks(pass, nodeCollector, renderType));
	}

	/**
	 * The roll in degrees about the direction that turns the model toward {@code toCamera}; 0 when the camera lies on the direction's axis.
	 */
	static float rollToCamera(Vec3 direction, Vec3 toCamera) {
		Quaternionf basis = KendoSlashRenderer.orientation(direction, 0);
		Vector3f cam = new Vector3f((float) toCamera.x, (float) toCamera.y, (float) toCamera.z).rotate(new Quaternionf(basis).conjugate());
		// Within 1e-8 of the axis the roll is undefined, so 0 keeps atan2 from turning on rounding
		// noise.
		return cam.x * cam.x + cam.y * cam.y < 1.0E-8F ? 0F : (float) Math.toDegrees(Math.atan2(-cam.x, cam.y));
	}

	/**
	 * The first flash strip shown for a stab of the given length; shorter stabs start at a higher strip.
	 */
	static int firstFlashStrip(double length) {
		// Example: length 10 gives floor(23 - 10) = 13, so strip 14 is first; length 24 or more
		// gives -1, clamped to strip 0.
		int stripBeforeFirst = (int) Math.floor((FLASH_STRIPS - 1) - Math.clamp(length, 0, FLASH_STRIPS));
		return Math.clamp(stripBeforeFirst + 1, 0, FLASH_STRIPS - 1);
	}

	/**
	 * Flash strip bones are named {@code lNN_...} and {@code dNN_...}: line strips before the first strip are hidden, and only the first
	 * strip's {@code d} bone is shown.
	 */
	static boolean flashBoneHidden(String name, double length) {
		// Only names with two digits then '_' count as strips; any other bone is never hidden
		// here.
		if (name.length() >= 4 && name.charAt(3) == '_' && Character.isDigit(name.charAt(1)) && Character.isDigit(name.charAt(2))) {
			int strip = (name.charAt(1) - '0') * 10 + (name.charAt(2) - '0');
			int first = firstFlashStrip(length);
			return switch (name.charAt(0)) {
				case 'd' -> strip != first;
				case 'l' -> strip < first;
				default -> false;
			};
		}
		return false;
	}

	/**
	 * The parry's contact point in world space for the given origin and direction.
	 */
	static Vec3 contactPoint(Vec3 origin, Vec3 direction) {
		Vector3f contact = new Vector3f((float) PARRY_CONTACT.x, (float) PARRY_CONTACT.y, (float) PARRY_CONTACT.z)
				.rotate(KendoSlashRenderer.orientation(direction, 0));
		return origin.add(contact.x, contact.y, contact.z);
	}

	/**
	 * Whether the middle of a flash line strip lies within {@link #FLASH_NEAR_CAMERA} blocks of the camera.
	 */
	static boolean flashStripNearCamera(String name, Vec3 origin, Vec3 direction, Vec3 camera) {
		// Here the second digit is not checked, unlike in flashBoneHidden.
		if (name.length() < 4 || name.charAt(0) != 'l' || name.charAt(3) != '_' || !Character.isDigit(name.charAt(1)))
			return false;
		int strip = (name.charAt(1) - '0') * 10 + (name.charAt(2) - '0');
		// Strip n's middle sits 24 - n - 0.5 blocks behind the far end, e.g. strip 23 at 0.5 and
		// strip 0 at 23.5, assuming a unit direction and one block per strip.
		Vec3 middle = origin.subtract(direction.scale((FLASH_STRIPS - strip) - 0.5D));
		return middle.distanceToSqr(camera) < FLASH_NEAR_CAMERA * FLASH_NEAR_CAMERA;
	}

	static boolean visible(Part part, float seconds) {
		return Float.isFinite(seconds) && seconds >= 0 && seconds < part.seconds;
	}

	private static final class Model extends GeoModel<KendoSuriageObject> {

		private final Part part;

		Model(Part part) {
			this.part = part;
		}

		@Override
		public Identifier getModelResource(GeoRenderState state) {
			return this.part.geometry;
		}

		@Override
		public Identifier getTextureResource(GeoRenderState state) {
			return TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(KendoSuriageObject obj) {
			return this.part.geometry;
		}
	}
}
