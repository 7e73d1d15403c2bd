package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.client.render.cloth.BleachClothClient;
import net.mcreator.bleachcraft.client.render.item.SpiritBowDrawAnimation;
import net.mcreator.bleachcraft.client.vfx.DaigurenMotion;
import net.mcreator.bleachcraft.client.weapon.WeaponSheatheClient;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.movement.PlayerFlightGeometry;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** Render state for the humanoid player GeckoLib model: the animation inputs
 *  plus the GeckoLib data tickets and the draws collected for later layers. */
final class HumanoidPlayerGeoRenderState extends AvatarRenderState implements GeoRenderState {
	/**
	 * Keyed by ticket identity, not equals, and reused by GeckoLib through getDataMap, so entries
	 * persist until the map is changed.
	 */
	private final Map<DataTicket<?>, Object> geckolibData = new Reference2ObjectOpenHashMap<>();

	private DefaultHumanoidLocomotion.Input locomotionInput = DefaultHumanoidLocomotion.Input.IDLE;
	private HumanoidWeaponAnimations.Input weaponInput = HumanoidWeaponAnimations.Input.IDLE;
	PlayerFlightLocomotion.Input flightInput = PlayerFlightLocomotion.Input.NONE;
	boolean sneaking;
	PlayerFlightGeometry.Pose flightGeometry;
	/**
	 * Multiplier on the flight geometry, 1 meaning unscaled.
	 */
	float flightGeometryScale = 1F;
	private boolean firstPerson;
	/** Reiatsu colour as an opaque ARGB int. */
	int cosmeticReiatsuColor = 0xFF00BFFF;
	boolean vollstandigPreview;
	DenreishinkiClient.Action phoneAction;
	Map<String, WearableIdleAnimation.Transform> phonePose = Map.of();
	double animationGameTime;
	float lookPitch;
	/**
	 * An empty string means no clip is selected.
	 */
	String characterSelectionClip = "";
	double characterSelectionSeconds;
	SpiritBowItem.Variant bowVariant;
	boolean borkGreatsword;

	boolean kitGaitLayer;
	/** The locomotion clip to play and its position in seconds. */
	String locomotionClip = "";
	double locomotionSeconds;
	/** The previous locomotion clip, blended into the current one. */
	String previousLocomotionClip = "";
	double previousLocomotionSeconds;
	/**
	 * Weight of the current locomotion clip against the previous one; 1 plays only the current
	 * clip.
	 */
	float locomotionBlend = 1F;
	SpiritBowDrawAnimation.Frame bowFrame = SpiritBowDrawAnimation.Frame.NONE;

	WeaponGuardClient.Action guardInput;

	HumanoidAbilityLayer.Action abilityLayer;

	DaigurenMotion.Armor daiguren;
	/** Kaeshi seal window on the game clock, {@code NaN} when unset. */
	double kaeshiSealStart = Double.NaN;
	double kaeshiSealEnd = Double.NaN;

	KatanaModelPose.Frame katanaModelPose = KatanaModelPose.NONE;
	/** Kendo facing angles, {@code NaN} when unset. */
	float kendoFacingYaw = Float.NaN;
	float kendoFacingPitch = Float.NaN;
	boolean kendoFacingHeld;

	WeaponSheatheClient.Frame sheatheAction;
	String sheatheFamily = "";
	boolean sheatheDrawn;

	/**
	 * Defaults are immutable empty collections, so replace these fields rather than adding to
	 * them.
	 */
	Set<String> clothReplacements = Set.of();
	List<HumanoidPlayerClothLayer.Drawn> clothDraws = List.of();
	/** The hairs to paint. */
	final List<HumanoidPlayerCosmeticLayer.HairDraw> hairDraws = new ArrayList<>();
	/** The face meshes to paint. */
	final List<FaceMeshRenderer.FaceDraw> faceDraws = new ArrayList<>();
	BleachClothClient.Motion clothMotion;

	HairPhysics.Pose hairPose = HairPhysics.Pose.REST;

	HairPhysics.Pose garmentPose = HairPhysics.Pose.REST;

	boolean clothVanillaBody;

	/** A humanoid NPC's puppet shown in the world; drawn as a silhouette or in ink wear when flagged. */
	boolean puppet;
	boolean silhouette;
	boolean inkWear;

	/** The cube face: face and head shapes, lash colour, blink phase and look seed; closed or held at rest. */
	int cubeFace;
	int cubeHead = 1;
	int cubeLashColor;
	float cubeFacePhase;
	int cubeLookId;
	boolean cubeEyesClosed;
	boolean cubeFaceRest;

	/** Where the Murcielago lance cuts the forearm; NaN without the lance. */
	double murcielagoForearmCut = Double.NaN;

	@Override
	public <D> void addGeckolibData(DataTicket<D> ticket, D data) {
		geckolibData.put(ticket, data);
	}

	@Override
	public boolean hasGeckolibData(DataTicket<?> ticket) {
		return geckolibData.containsKey(ticket);
	}

	@Override
	public Map<DataTicket<?>, Object> getDataMap() {
		return geckolibData;
	}

	void setLocomotionInput(DefaultHumanoidLocomotion.Input input) {
		// Null falls back to IDLE, so the getter never returns null.
		this.locomotionInput = input == null ? DefaultHumanoidLocomotion.Input.IDLE : input;
	}

	DefaultHumanoidLocomotion.Input locomotionInput() {
		return locomotionInput;
	}

	void setWeaponInput(HumanoidWeaponAnimations.Input input) {
		// Null falls back to IDLE, so the getter never returns null.
		this.weaponInput = input == null ? HumanoidWeaponAnimations.Input.IDLE : input;
	}

	HumanoidWeaponAnimations.Input weaponInput() {
		return weaponInput;
	}

	void setFirstPerson(boolean firstPerson) {
		this.firstPerson = firstPerson;
	}

	boolean firstPerson() {
		return firstPerson;
	}
}
