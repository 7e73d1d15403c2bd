/*
 * Draws players with a GeckoLib model in place of the vanilla renderer. A caller passes a
 * pre-captured appearance snapshot, and optionally a frozen pose or a character selection clip,
 * through createPlayerRenderState. These values sit in fields only while the base
 * createRenderState call runs, so addRenderData can read them when it fills the render state with
 * weapon, guard, ability, mount, flight, facing, physics and cloth inputs. applyRotations then
 * turns the whole model, and adjustModelBonesForRender edits bones in a fixed order before handing
 * the pose to HumanoidPlayerPoseBridge. At submit time the body goes through rigid-group capture,
 * a forearm-cut path, a chest-hiding path or the GeckoLib default.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoReplacedEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoUtils;
import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.kendo.KendoFacingClient;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.qa.FishboneGuardClientAudit;
import net.mcreator.bleachcraft.client.qa.LosLobosMovesClientAudit;
import net.mcreator.bleachcraft.client.qa.PanteraMovesClientAudit;
import net.mcreator.bleachcraft.client.qa.TiburonMovesClientAudit;
import net.mcreator.bleachcraft.client.qa.ZangetsuMovesClientAudit;
import net.mcreator.bleachcraft.client.qa.ZanpakutoClientAudit;
import net.mcreator.bleachcraft.client.render.cloth.BleachClothClient;
import net.mcreator.bleachcraft.client.render.item.SpiritBowDrawAnimation;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupCapture;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupContracts;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupCore;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof;
import net.mcreator.bleachcraft.client.vfx.DaigurenClient;
import net.mcreator.bleachcraft.client.vfx.HyorinMovesClient;
import net.mcreator.bleachcraft.client.vfx.KendoKaeshiClient;
import net.mcreator.bleachcraft.client.vfx.hollow.HollowArtsBodyLayer;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuMoveFx;
import net.mcreator.bleachcraft.client.weapon.WeaponSheatheClient;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.client.zombie.ZombieTint;
import net.mcreator.bleachcraft.customization.CubeFaces;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.item.ZanpakutoCustomItem;
import net.mcreator.bleachcraft.movement.PlayerFlightGeometry;
import net.mcreator.bleachcraft.weapon.WeaponSheatheFamilyResolver;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Render layers are registered in the constructor, and the per-frame render state is built in
 * addRenderData from the fields below.
 */
final class HumanoidPlayerGeoRenderer
		extends GeoReplacedEntityRenderer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {
	/**
	 * Holds a value only inside createPlayerRenderState and is null at all other times;
	 * addRenderData and getRenderColor then capture a snapshot of their own.
	 */
	private HumanoidPlayerRenderSnapshot currentSnapshot;
	/**
	 * When true, addRenderData leaves out live input such as weapon actions, guard, sneaking,
	 * abilities, physics and sheathe, so the figure shows a neutral pose.
	 */
	private boolean currentFrozenPose;
	/**
	 * Never null, because a null clip is stored as ""; the empty string means no character
	 * selection clip is playing.
	 */
	private String currentSelectionClip = "";
	/**
	 * Seconds and ticks of the selection clip; they are copied into the render state only when the
	 * pose is frozen and a clip is set.
	 */
	private double currentSelectionSeconds;
	private double currentSelectionTicks;
	/**
	 * Supplies the channel (WORLD or PREVIEW), the animation instance id and the player id; many
	 * choices below branch on the channel.
	 */
	private final HumanoidPlayerRenderInstance renderInstance;
	/**
	 * Kept so kitUpperBody can look up baked animations on the model by name.
	 */
	private final HumanoidPlayerAnimatable playerAnimatable;
	// posing objects kept for the renderer's lifetime
	private final KatanaModelPose.Facing facing = new KatanaModelPose.Facing();
	/**
	 * flightBlend and flightPosture are asked again at the end of adjustModelBonesForRender
	 * whether they need the floor-origin bridge, so the same instances must serve both calls.
	 */
	private final PlayerFlightPoseBlend flightBlend = new PlayerFlightPoseBlend();
	private final PlayerFlightPosture flightPosture = new PlayerFlightPosture();
	private final QuincyBowShootingPose bowShooting = new QuincyBowShootingPose();
	private final KitUpperBodyPose kitUpperBody = new KitUpperBodyPose();

	/**
	 * Gives each renderer its own new animatable.
	 */
	HumanoidPlayerGeoRenderer(EntityRendererProvider.Context context,
			HumanoidPlayerRenderInstance renderInstance) {
		this(context, renderInstance, new HumanoidPlayerAnimatable());
	}

	/**
	 * Java can't use a local variable before super, so a private constructor lets one animatable
	 * reach both the superclass and the field.
	 */
	private HumanoidPlayerGeoRenderer(EntityRendererProvider.Context context,
			HumanoidPlayerRenderInstance renderInstance,
			HumanoidPlayerAnimatable playerAnimatable) {
		super(context, new HumanoidPlayerModel(), playerAnimatable);
		this.renderInstance = renderInstance;
		this.playerAnimatable = playerAnimatable;
		this.withScale(0.9375f);
		// Layers are added in this order, and some of them also get the render instance.
		this.withRenderLayer(new HumanoidPlayerWardrobeLayer(this));
		this.withRenderLayer(new HumanoidPlayerCosmeticLayer(this));
		this.withRenderLayer(new LostSoulChainLayer(this));
		this.withRenderLayer(new LieutenantBadgeLayer(this));
		this.withRenderLayer(new ResurreccionOutfitLayer(this));
		this.withRenderLayer(new ZangetsuBankaiOutfitLayer(this, renderInstance));
		this.withRenderLayer(new HollowMarksLayer(this));
		this.withRenderLayer(new DenreishinkiLayer(this));
		this.withRenderLayer(new DatenLayer(this, renderInstance));
		this.withRenderLayer(new DaigurenLayer(this));
		this.withRenderLayer(new LichtSchildLayer(this, renderInstance));
		this.withRenderLayer(new SchattenArrowLayer(this, renderInstance));
		this.withRenderLayer(new MurcielagoLanceLayer(this, renderInstance));
		this.withRenderLayer(new BlutVeneLayer(this, renderInstance));
		this.withRenderLayer(new RansotengaiStrandLayer(this, renderInstance));
		this.withRenderLayer(new LetztStilWingLayer(this, renderInstance));
		this.withRenderLayer(new GintoPropLayer(this, renderInstance));
		this.withRenderLayer(new HozukimaruBankaiLayer(this, renderInstance));
		this.withRenderLayer(new VollstandigWingLayer(this, renderInstance));
		this.withRenderLayer(new HassheinOutfitLayer(this, renderInstance));
		this.withRenderLayer(new HollowArtsBodyLayer<>(this));
		// A radius of zero turns off the entity shadow for this renderer.
		this.shadowRadius = 0.0f;
	}

	/**
	 * Unfrozen capture with no selection clip.
	 */
	HumanoidPlayerGeoRenderState createPlayerRenderState(AbstractClientPlayer player,
			HumanoidPlayerRenderSnapshot snapshot, float partialTick) {
		return createPlayerRenderState(player, snapshot, partialTick, false);
	}

	/**
	 * Capture with no selection clip: the clip is "" and both times are zero.
	 */
	HumanoidPlayerGeoRenderState createPlayerRenderState(AbstractClientPlayer player,
			HumanoidPlayerRenderSnapshot snapshot, float partialTick, boolean frozenPose) {
		return createPlayerRenderState(
				player, snapshot, partialTick, frozenPose, "", 0.0d, 0.0d);
	}

	/**
	 * Sets the per-call fields, then runs the base createRenderState, which builds the state
	 * through the override below and fills it through addRenderData. The finally block resets
	 * every field even if the capture throws, so a later ordinary render doesn't inherit this
	 * snapshot, frozen flag or clip.
	 */
	HumanoidPlayerGeoRenderState createPlayerRenderState(AbstractClientPlayer player,
			HumanoidPlayerRenderSnapshot snapshot, float partialTick, boolean frozenPose,
			String selectionClip, double selectionSeconds, double selectionTicks) {
		this.currentSnapshot = snapshot;
		this.currentFrozenPose = frozenPose;
		this.currentSelectionClip = selectionClip == null ? "" : selectionClip;
		this.currentSelectionSeconds = selectionSeconds;
		this.currentSelectionTicks = selectionTicks;
		try {
			// The cast holds because createRenderState(animatable, player) always returns a
			// HumanoidPlayerGeoRenderState.
			return (HumanoidPlayerGeoRenderState)this.createRenderState(player, partialTick);
		}
		finally {
			this.currentSnapshot = null;
			this.currentFrozenPose = false;
			this.currentSelectionClip = "";
			this.currentSelectionSeconds = 0.0d;
			this.currentSelectionTicks = 0.0d;
		}
	}

	/**
	 * Returns a fresh, empty state for each capture; addRenderData fills it in afterwards.
	 */
	@Override
	public HumanoidPlayerGeoRenderState createRenderState(HumanoidPlayerAnimatable animatable,
			AbstractClientPlayer player) {
		return new HumanoidPlayerGeoRenderState();
	}

	@Override
	public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player,
			HumanoidPlayerGeoRenderState renderState, float partialTick) {
		// Outside createPlayerRenderState no snapshot is parked, so the appearance is captured
		// from the player directly.
		HumanoidPlayerRenderSnapshot snapshot = this.currentSnapshot;
		if(snapshot == null)
			snapshot = HumanoidPlayerRenderSnapshot.capture(player);
		renderState.addGeckolibData(HumanoidPlayerModel.APPEARANCE, snapshot);
		// Puppet handling applies only in the WORLD channel. Silhouette and ink wear take no
		// notice of the channel.
		renderState.puppet = HumanoidNpcPuppets.isPuppet(player)
				&& this.renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.WORLD;
		renderState.silhouette = HumanoidNpcPuppets.isSilhouette(player);
		renderState.inkWear = HumanoidNpcPuppets.isInkWear(player);
		captureCubeFace(renderState, player,
				this.renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.WORLD);
		LieutenantBadgeLayer.capture(renderState, player);
		// Lost souls get a fixed figure alpha of 0.6. Other figures get the ticket only when their
		// puppet alpha is below 1, so fully opaque figures carry no alpha data.
		if(lostSoul(player))
			renderState.addGeckolibData(LostSoulLook.FIGURE_ALPHA, 0.6F);
		else if(HumanoidNpcPuppets.figureAlpha(player) < 1.0F)
			renderState.addGeckolibData(LostSoulLook.FIGURE_ALPHA,
					HumanoidNpcPuppets.figureAlpha(player));
		// Forces the alpha byte to 0xff over the profile's RGB value, so the colour is always
		// opaque.
		renderState.cosmeticReiatsuColor = 0xff000000
				| AppearanceVariables.get(player).getReiatsuVisualProfile().primaryColor().rgb();
		ZanpakutoLocomotionPose.capture(renderState, this.renderInstance);
		renderState.setWeaponInput(this.currentFrozenPose ? HumanoidWeaponAnimations.Input.IDLE
				: HumanoidWeaponAnimations.capture(player));
		renderState.borkGreatsword = !this.currentFrozenPose
				&& borkGreatsword(HumanoidWeaponAnimations.displayedMainHand(player));
		// && binds tighter than ?:, so the variant is set only when the pose isn't frozen and the
		// displayed main hand holds a SpiritBowItem; otherwise it is null.
		renderState.bowVariant = !this.currentFrozenPose &&
				HumanoidWeaponAnimations.displayedMainHand(player).getItem()
						instanceof SpiritBowItem bow ? bow.variant() : null;
		// Uses the walkAnimationSpeed already in the render state; this locomotion input can be
		// replaced with IDLE further down for mounted riders.
		renderState.setLocomotionInput(
				DefaultHumanoidLocomotion.capture(player, renderState.walkAnimationSpeed));
		// frozen poses do not take over the player's sneak, guard or ability state
		renderState.sneaking = !this.currentFrozenPose && player.isCrouching();
		// Guard and ability input are read only for living players who are not riding and not in a
		// frozen pose; otherwise they are null.
		var guardInput = !this.currentFrozenPose
				&& player.isAlive() && !player.isPassenger()
				? WeaponGuardClient.action(player.getUUID()) : null;
		renderState.guardInput = guardInput;
		renderState.abilityLayer = !this.currentFrozenPose
				&& player.isAlive() && !player.isPassenger()
				? HumanoidAbilityLayer.capture(player) : null;
		renderState.phoneAction = this.currentFrozenPose ? null
				: DenreishinkiClient.action(player.getUUID());
		renderState.daiguren = this.currentFrozenPose ? null
				: DaigurenClient.armor(player, partialTick);
		// Computed here because the seal, hair, garment, sheathe, facing hold, flight and kendo
		// steps below all read it.
		renderState.animationGameTime = animationTime(player, partialTick);
		var kaeshiSeal = !this.currentFrozenPose && player.isAlive()
				? KendoKaeshiClient.seal(player.getId()) : null;
		// NaN in both bounds means no active kaeshi seal.
		renderState.kaeshiSealStart = kaeshiSeal == null ? Double.NaN : kaeshiSeal[0];
		renderState.kaeshiSealEnd = kaeshiSeal == null ? Double.NaN : kaeshiSeal[1];
		// no hair or garment sway in frozen poses or character selection clips
		renderState.hairPose = !this.currentFrozenPose && this.currentSelectionClip.isEmpty()
				? HairPhysics.sample(player, snapshot, renderState.animationGameTime,
						partialTick, this.renderInstance)
				: HairPhysics.Pose.REST;
		renderState.garmentPose = !this.currentFrozenPose && this.currentSelectionClip.isEmpty()
				? GarmentPhysics.sample(player, snapshot, renderState.animationGameTime,
						partialTick, this.renderInstance)
				: HairPhysics.Pose.REST;
		renderState.id = player.getId();
		// The bow draw frame reads getMainHandItem, while the weapon input and bow variant above
		// use the displayed main hand.
		renderState.bowFrame = this.currentFrozenPose ? SpiritBowDrawAnimation.Frame.NONE
				: SpiritBowDrawAnimation.capture(player, player.getMainHandItem(), partialTick);
		// In a frozen pose the sheathe fields keep the values of a freshly created state.
		if(!this.currentFrozenPose) {
			renderState.sheatheAction = WeaponSheatheClient.frame(
					player.getUUID(), renderState.animationGameTime);
			// a running sheathe action's family wins over the one resolved from the weapon
			ItemStack weapon = WeaponSlotClientState.getWeapon(player.getId());
			renderState.sheatheDrawn = WeaponSlotClientState.isDrawn(player.getId());
			renderState.sheatheFamily = renderState.sheatheAction != null
					? renderState.sheatheAction.family()
					: WeaponSheatheFamilyResolver.resolveFamily(player, weapon);
		}
		// Swim values are copied here but are zeroed again below when flight owns the pose.
		renderState.swimAmount = player.getSwimAmount(partialTick);
		renderState.isVisuallySwimming = player.isVisuallySwimming();
		renderState.isPassenger = player.isPassenger();
		renderState.isInWater = player.isInWater();
		// The rider and pin poses are captured before the mounted check that reads them.
		BawaRiderPose.capture(player, renderState, partialTick, this.currentFrozenPose);
		SubmarineRiderPose.capture(player, renderState, partialTick, this.currentFrozenPose);
		SpiderPinPose.capture(player, renderState, partialTick, this.currentFrozenPose);
		// mounted riders get the idle locomotion input
		if(BawaRiderPose.mounted(renderState) || SubmarineRiderPose.mounted(renderState))
			renderState.setLocomotionInput(DefaultHumanoidLocomotion.Input.IDLE);
		// Flight capture is turned off for frozen poses, submarine riders and the PREVIEW channel.
		boolean suppressFlight = this.currentFrozenPose
				|| SubmarineRiderPose.mounted(renderState)
				|| this.renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.PREVIEW;
		// keep the vanilla look pitch before a facing hold rewrites the render-state angles
		renderState.lookPitch = renderState.xRot;
		// The first facing hold runs before the flight capture so the flight input sees the
		// rewritten body yaw; its result decides whether the hold is applied again below.
		boolean facingHeld = !this.currentFrozenPose
				&& this.renderInstance.channel() != HumanoidPlayerRenderInstance.Channel.PREVIEW
				&& applyFacingHold(renderState, player);
		renderState.flightInput = PlayerFlightLocomotion.capture(player, renderState.bodyRot,
				renderState.animationGameTime, suppressFlight);
		// Reset every frame so geometry from an earlier capture never leaks into this one.
		renderState.flightGeometry = null;
		renderState.flightGeometryScale = 1.0F;
		if(!suppressFlight && PlayerFlightGeometry.hasPose(player)) {
			renderState.flightGeometry = PlayerFlightGeometry.pose(player, partialTick);
			renderState.flightGeometryScale = player.getScale();
		}
		// While flight owns the pose, body yaw follows the interpolated head yaw. For example,
		// yHeadRotO 170, yHeadRot -170 and partialTick 0.5 give 180 rather than 0, because rotLerp
		// takes the wrapped difference of 20. Flight geometry yaw then overrides this when
		// present.
		if(PlayerFlightLocomotion.ownsPose(renderState)) {
			renderState.bodyRot = Mth.rotLerp(
					partialTick, player.yHeadRotO, player.yHeadRot);
			if(renderState.flightGeometry != null)
				renderState.bodyRot = renderState.flightGeometry.yaw();
			// flight turns the whole body to its facing, so the head keeps no yaw offset
			renderState.yRot = 0.0F;
			PlayerFlightLocomotion.Input flight = renderState.flightInput;
			// Rebuilt with the final body yaw, because the captured input still holds the yaw from
			// before flight took over.
			renderState.flightInput = new PlayerFlightLocomotion.Input(true, flight.dx(),
					flight.dz(), renderState.bodyRot, flight.gameTime());
			renderState.addGeckolibData(
					(DataTicket<Float>)DataTickets.ENTITY_BODY_YAW,
					renderState.bodyRot);
			// A yaw ticket of 0 matches yRot being cleared above.
			renderState.addGeckolibData(
					(DataTicket<Float>)DataTickets.ENTITY_YAW,
					0.0F);
			// swimming poses do not apply while flight owns the pose
			renderState.swimAmount = 0.0F;
			renderState.isVisuallySwimming = false;
			// Flight just overwrote bodyRot, so the facing hold is applied a second time and wins;
			// the flight input is then rebuilt with the held yaw.
			if(facingHeld && applyFacingHold(renderState, player))
				renderState.flightInput = new PlayerFlightLocomotion.Input(true,
						flight.dx(), flight.dz(), renderState.bodyRot, flight.gameTime());
		}
		// NaN yaw and pitch mean no kendo facing; frozen poses always get NaN.
		renderState.kendoFacingYaw = this.currentFrozenPose ? Float.NaN
				: KendoFacingClient.facingYaw(
						player.getId(), renderState.animationGameTime);
		renderState.kendoFacingPitch = this.currentFrozenPose ? Float.NaN
				: KendoFacingClient.facingPitch(
						player.getId(), renderState.animationGameTime);
		KatanaModelPose.capture(renderState, this.currentFrozenPose);
		this.facing.apply(renderState);
		// The kit gait layer is decided only for live, non-PREVIEW renders, and only when
		// kitUpperBody.decide agrees.
		renderState.kitGaitLayer = !this.currentFrozenPose
				&& this.renderInstance.channel() != HumanoidPlayerRenderInstance.Channel.PREVIEW
				&& this.kitUpperBody.decide(player, renderState);
		// cloth motion reads the final render-state position, body yaw and scale
		renderState.clothMotion = new BleachClothClient.Motion(renderState.x, renderState.y, renderState.z,
						renderState.bodyRot, renderState.scale,
				snapshot.female() ? 2L : 1L);
		// Frozen poses are normalised to the idle preview state. A selection clip then replaces
		// the animation time and the GeckoLib TICK ticket with the clip's own ticks, so the clip
		// plays at the time the caller chose.
		if(this.currentFrozenPose) {
			HumanoidPlayerRenderer.normalizeIdlePreviewState(renderState);
			if(!this.currentSelectionClip.isEmpty()) {
				renderState.characterSelectionClip = this.currentSelectionClip;
				renderState.characterSelectionSeconds = this.currentSelectionSeconds;
				renderState.animationGameTime = this.currentSelectionTicks;
				renderState.addGeckolibData(DataTickets.TICK,
						this.currentSelectionTicks);
			}
		}
	}

	/**
	 * When the tick rate is not running normally, 1.0 is added instead of the partial tick. For
	 * game time 1000 and partialTick 0.25 this gives 1000.25 normally and 1001.0 otherwise.
	 */
	static double animationTime(Entity player, float partialTick) {
		// world game time, plus the partial tick while the tick rate runs normally
		return player.level().getGameTime() + (player.level().tickRateManager().runsNormally() ? partialTick : 1.0F);
	}

	// Applies an active ability facing hold to the render state and hands the new angles to Gecko;
	// returns whether a hold applied.
	private static boolean applyFacingHold(HumanoidPlayerGeoRenderState renderState,
			AbstractClientPlayer player) {
		// With no active hold, the render state and the GeckoLib tickets are left as they were.
		if(!AbilityFacingHold.apply(
				renderState, player.getId(), renderState.animationGameTime))
			return false;
		renderState.addGeckolibData(
				(DataTicket<Float>)DataTickets.ENTITY_BODY_YAW,
				renderState.bodyRot);
		// Both yaw tickets get the held body yaw, and the pitch ticket gets the held pitch.
		renderState.addGeckolibData(
				(DataTicket<Float>)DataTickets.ENTITY_YAW,
				renderState.bodyRot);
		renderState.addGeckolibData(
				(DataTicket<Float>)DataTickets.ENTITY_PITCH,
				renderState.xRot);
		return true;
	}

	// poses the model on a throwaway stack without drawing anything
	void evaluatePoseOnly(HumanoidPlayerGeoRenderState state,
			CameraRenderState cameraState) {
		// The flag is set on the caller's state and stays set after the call. The empty runnable
		// means only the posing steps run and nothing is drawn.
		state.clothVanillaBody = true;
		RenderPassInfo.create(this, state,
				new PoseStack(), cameraState, false).renderPosed(() -> {});
	}

	@Override
	public long getInstanceId(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player) {
		// The id comes from the render instance, so each render instance of one player keeps its
		// own GeckoLib animation state.
		return this.renderInstance.animationInstanceId();
	}

	@Override
	public int getRenderColor(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player, float partialTick) {
		// A likeness gets a fixed tint that skips skin colour, Tigre, zombie tint and fading.
		if(HyorinMovesClient.isLikeness(player))
			return 0xFF9ED8FF;
		HumanoidPlayerRenderSnapshot snapshot = this.currentSnapshot;
		// Skin colour is then changed in order: the Tigre look, the zombie tint, and last an alpha
		// fade of 0.6 for lost souls or the puppet figure alpha for others.
		int skin = snapshot == null ? HumanoidPlayerRenderSnapshot.capture(player).skinColor()
				: snapshot.skinColor();
		skin = TigreLook.skin(
				skin, player.getId(), animationTime(player, partialTick));
		skin = ZombieTint.skin(
				player.getId(), skin);
		return lostSoul(player) ? LostSoulLook.fade(skin, 0.6F)
				: LostSoulLook.fade(skin, HumanoidNpcPuppets.figureAlpha(player));
	}

	private boolean lostSoul(AbstractClientPlayer player) {
		// Lost-soul looks never apply in the PREVIEW channel.
		return this.renderInstance.channel() != HumanoidPlayerRenderInstance.Channel.PREVIEW
				&& LostSoulLook.isLostSoul(player);
	}

	@Override
	public RenderType getRenderType(HumanoidPlayerGeoRenderState renderState, Identifier texture) {
		// Visible faded figures switch to the lost-soul colour type for the texture; all others
		// keep the GeckoLib default.
		return !renderState.isInvisible && LostSoulLook.faded(LostSoulLook.alpha(renderState))
				? LostSoulLook.colour(texture)
				: super.getRenderType(renderState, texture);
	}

	@Override
	protected void applyRotations(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo,
			PoseStack poseStack, float scale) {
		// When the submarine rider pose supplies its own outer rotation, the vanilla rotations,
		// the world effects and the swim tilt are all skipped.
		if(SubmarineRiderPose.applyOuterRotation(renderPassInfo.renderState(), poseStack))
			return;
		super.applyRotations(renderPassInfo, poseStack, scale);
		HumanoidPlayerGeoRenderState state = renderPassInfo.renderState();
		// world-only effects: Zangetsu aim pitch around the body middle and Tigre growth
		if(this.renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.WORLD) {
			float aimPitch = ZangetsuMoveFx
					.bodyPitch(state.id, state.animationGameTime);
			if(aimPitch != 0.0F) {
				float middle = 0.9F;
				poseStack.translate(0.0F, middle, 0.0F);
				poseStack.mulPose(Axis.XP.rotationDegrees(-aimPitch));
				poseStack.translate(0.0F, -middle, 0.0F);
			}
			float grown = TigreLook.growth(
					state.id, state.animationGameTime);
			// The small margin above 1 avoids scaling when growth is 1 or lies within rounding of
			// it.
			if(grown > 1.0001F)
				poseStack.scale(grown, grown, grown);
		}
		// Without swim progress the swim tilt and offset are skipped.
		if(state.swimAmount <= 0.0F)
			return;
		float swimAmount = Mth.clamp(state.swimAmount, 0.0F, 1.0F);
		// In water the tilt also takes in the look pitch. For swimAmount 0.5, xRot 20 and in
		// water, the target is -110 and the body turns -55 degrees; out of water with swimAmount 1
		// it turns -90.
		float targetPitch = state.isInWater ? -90.0F - state.xRot : -90.0F;
		poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(swimAmount, 0.0F, targetPitch)));
		if(state.isVisuallySwimming)
			poseStack.translate(0.0F, -1.0F, 0.3F);
	}

	/**
	 * Bone edits run in a fixed order on the same snapshots, and the final pose is handed to the
	 * pose bridge together with a flag made from many weapon and movement conditions.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo,
			BoneSnapshots snapshots) {
		HumanoidPlayerGeoRenderState state = renderPassInfo.renderState();
		float swimAmount = Mth.clamp(state.swimAmount, 0.0F, 1.0F);
		// Swim compensation cancels the body tilt on the head: 90 degrees at full swim and none at
		// zero.
		float swimCompensation = 90.0F * swimAmount;
		// The audits see the raw snapshots before any of this method's pose edits are made.
		ZangetsuMovesClientAudit.observeRaw(
				this.renderInstance.playerId(),
				state.weaponInput().action() == null ? "none"
						: state.weaponInput().action().name(), snapshots);
		PanteraMovesClientAudit.observeRaw(
				this.renderInstance.playerId(),
				state.weaponInput().action() == null ? "none"
						: state.weaponInput().action().name(), snapshots);
		TiburonMovesClientAudit.observeRaw(
				this.renderInstance.playerId(),
				state.weaponInput().action() == null ? "none"
						: state.weaponInput().action().name(), snapshots);
		LosLobosMovesClientAudit.observeRaw(
				this.renderInstance.playerId(),
				state.weaponInput().action() == null ? "none"
						: state.weaponInput().action().name(), snapshots);
		HumanoidWeaponAim.Kind aim = HumanoidWeaponAnimations.aimKind(state.weaponInput());
		this.flightBlend.apply(state, snapshots);
		// Head look is skipped when the weapon animation owns the head or the aim kind is GUN or
		// ASKIN_BOW.
		if(!HumanoidWeaponAnimations.ownsHeadLook(state.weaponInput())
				&& aim != HumanoidWeaponAim.Kind.GUN
				&& aim != HumanoidWeaponAim.Kind.ASKIN_BOW) {
			// look scales the pitch and yaw terms by what ability suppression leaves. With
			// swimAmount 0, xRot 30 and look 1, the head X rotation drops by 30 degrees in
			// radians; at full swim it rises by 90 degrees and the look pitch drops out.
			float look = 1.0F - HumanoidAbilityLayer
					.lookSuppression(state);
			snapshots.ifPresent("bipedHead", head -> head.setRotation(
					head.getRotX()
							+ (swimCompensation - state.xRot * (1.0F - swimAmount) * look)
									* ((float)Math.PI / 180F),
					head.getRotY() - state.yRot * look * ((float)Math.PI / 180F),
					head.getRotZ()));
		}
		// LICHT_REGEN aims with the pitch saved before any facing hold; all other kinds use the
		// current xRot.
		HumanoidWeaponAim.apply(snapshots, aim,
				aim == HumanoidWeaponAim.Kind.LICHT_REGEN ? state.lookPitch : state.xRot,
				state.yRot);
		HumanoidPlayerRenderSnapshot appearance = state.getGeckolibData(
				HumanoidPlayerModel.APPEARANCE);
		// The later edits run only when the state carries appearance data, and they run in this
		// order on the shared snapshots.
		if(appearance != null) {
			HumanoidPlayerPoseBridge.applyVanillaActionToGecko(
					this.renderInstance, snapshots);
			this.bowShooting.apply(state, snapshots);
			// baked clips are looked up by name from the model
			this.kitUpperBody.apply(state, snapshots, name -> this.getGeoModel()
					.getBakedAnimation(this.playerAnimatable, name));
			QuincyBowAim.apply(state, snapshots);
			HumanoidGuardPose.apply(state, snapshots);
			FishboneGuardClientAudit.observePlayer(
					this.renderInstance.playerId(), snapshots,
					state.guardInput, state.animationGameTime);
			BawaRiderPose.apply(state, snapshots);
			KatanaModelPose.apply(state, snapshots);
			KendoSealPose.apply(state, snapshots);
			HumanoidAbilityLayer.apply(state, snapshots);
			ZanpakutoClientAudit.observePlayer(
					this.renderInstance.playerId(), snapshots,
					state.weaponInput(), state.animationGameTime);
			ZangetsuMovesClientAudit.observePlayer(
					this.renderInstance.playerId(), snapshots);
			TiburonMovesClientAudit.observePlayer(
					this.renderInstance.playerId(), snapshots);
			PanteraMovesClientAudit.observePlayer(
					this.renderInstance.playerId(), snapshots);
			LosLobosMovesClientAudit.observePlayer(
					this.renderInstance.playerId(), snapshots);
			DenreishinkiPose.apply(state, snapshots);
			DatenPose.apply(state, snapshots);
			WeaponSheathePose.apply(state, snapshots, this.renderInstance);
			HumanoidAbilityLayer
					.applyLate(state, snapshots);
			StatSheetPoseAnimation.applySheathe(state, this.renderInstance);
			this.flightPosture.apply(state, snapshots);
			SubmarineRiderPose.apply(state, snapshots);
			SpiderPinPose.apply(state, snapshots);
			HumanoidPlayerPoseBridge.refreshSheatheRoot(this.renderInstance, snapshots);
			HumanoidPlayerClothAnatomy.apply(
					this.renderInstance, appearance, snapshots, state);
			// First person hides the head and headwear with all their children. An active cube
			// face hides only the head bone itself.
			if(state.firstPerson()) {
				// first person hides the head and headwear with their children
				hideHead(snapshots, "bipedHead");
				hideHead(snapshots, "bipedHeadwear");
			}
			else if(CubeFaceRenderer.active(state))
				snapshots.ifPresent("bipedHead", head -> head.skipRender(true));
			// The third argument is true when any of these hold: a hip pivot, a retargeted held
			// NPC item, a selection clip, the bow, greatsword or staff families, any of the listed
			// coordinate sets, a vollstandig_transform action, flight geometry, a submarine mount,
			// or either flight helper asking for the floor-origin bridge.
			HumanoidPlayerPoseBridge.captureGeckoPose(
					this.renderInstance, snapshots,
					state.katanaModelPose.hipPivot()
							|| KatanaModelPose.retargetsHeldNpcItem(
									state.weaponInput(),
									state.guardInput != null)
							|| !state.characterSelectionClip.isEmpty()
							|| state.weaponInput().family()
									== HumanoidWeaponAnimations.Family.QUINCY_BOW
							|| state.weaponInput().family()
									== HumanoidWeaponAnimations.Family.GREATSWORD
							|| state.weaponInput().family()
									== HumanoidWeaponAnimations.Family.STAFF
							|| HumanoidWeaponAnimations.usesTiburonCoordinates(
									state.weaponInput(), state.locomotionInput())
							|| HumanoidWeaponAnimations.usesPanteraCoordinates(
									state.weaponInput())
							|| HumanoidWeaponAnimations.usesTigreCoordinates(
									state.weaponInput())
							|| HumanoidWeaponAnimations.usesMurcielagoCoordinates(
									state.weaponInput())
							|| HumanoidWeaponAnimations.usesGiraldaCoordinates(
									state.weaponInput(), state.locomotionInput())
							|| HumanoidWeaponAnimations.usesHozukiCoordinates(
									state.weaponInput(), state.locomotionInput())
							|| HumanoidWeaponAnimations.usesShinsoCoordinates(
									state.weaponInput(), state.locomotionInput())
							|| HumanoidWeaponAnimations.usesLosLobosCoordinates(
									state.weaponInput(), state.locomotionInput())
							|| HumanoidWeaponAnimations.usesHollowArtsCoordinates(
									state.weaponInput())
							|| HumanoidWeaponAnimations.usesGrimmjowBrawlCoordinates(
									state.weaponInput())
							|| (state.weaponInput().action() != null
									&& state.weaponInput().action().name()
											.startsWith("vollstandig_transform"))
							|| state.flightGeometry != null
							|| SubmarineRiderPose.mounted(state)
							|| this.flightBlend.needsFloorOriginBridge(state.animationGameTime)
							|| this.flightPosture.needsFloorOriginBridge());
		}
	}

	// whether the stack is a custom zanpakuto shown with the Bork great sword model
	static boolean borkGreatsword(ItemStack stack) {
		// Null, empty and non-zanpakuto stacks return false before the visual state is resolved.
		if(stack == null || stack.isEmpty()
				|| !(stack.getItem()
						instanceof ZanpakutoCustomItem))
			return false;
		var visual = ZanpakutoVisualState.resolve(stack);
		// Putting the literal first keeps the comparison from throwing when the greatsword base is
		// null.
		return visual.usesGreatswordModel() && "bork".equals(visual.greatswordBase());
	}

	private static void captureCubeFace(HumanoidPlayerGeoRenderState state,
			AbstractClientPlayer player, boolean world) {
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// The gender check ignores case, so "Female" and "FEMALE" both count.
		state.cubeFace = CubeFaces.resolve(
				appearance.CubeFace, appearance.EyeType,
				"female".equalsIgnoreCase(appearance.Gender));
		// A released Murcielago look replaces the resolved face with 6.
		if(MurcielagoUtils.releasedLook(
				BleachcraftModVariables.get(player)))
			state.cubeFace = 6;
		state.cubeHead = CubeFaces
				.head(appearance.CubeHead);
		// Each lash channel is clamped into one byte and packed as RGB. For R 255.7, G -3 and B
		// NaN this gives 255, 0 and 0, so 0xFF0000.
		state.cubeLashColor = channel(appearance.LashR) << 16
				| channel(appearance.LashG) << 8 | channel(appearance.LashB);
		// golden-ratio scatter spreads the face phase by entity id
		state.cubeFacePhase = (float)((player.getId() * 0.6180339887d) % 1.0d) * 6.0f;
		state.cubeLookId = player.getId();
		state.cubeEyesClosed = player.isSleeping() || !player.isAlive();
		// The face rests outside the WORLD channel.
		state.cubeFaceRest = !world;
	}

	/**
	 * Values that are NaN or infinite become 0; the rest are truncated toward zero and clamped to
	 * 0..255.
	 */
	private static int channel(double value) {
		return Double.isFinite(value)
				? Math.clamp((int)value, 0, 255) : 0;
	}

	/**
	 * Hides the named bone and its children when the bone exists; a missing bone is ignored.
	 */
	private static void hideHead(BoneSnapshots snapshots,
			String boneName) {
		snapshots.ifPresent(boneName,
				head -> head.skipRender(true).skipChildrenRender(true));
	}

	@Override
	public void preApplyRenderLayers(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			SubmitNodeCollector collector) {
		// The base layers run first. The cloth submission's result is stored on the state as
		// clothReplacements for later steps of this pass.
		super.preApplyRenderLayers(pass, collector);
		pass.renderState().clothReplacements =
				HumanoidPlayerClothLayer.submitGecko(
						this.renderInstance, pass, collector);
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			OrderedSubmitNodeCollector renderTasks, RenderType renderType) {
		HumanoidPlayerRenderSnapshot appearance = pass.renderState().getGeckolibData(
				HumanoidPlayerModel.APPEARANCE);
		// True only when appearance data exists and hides the chest.
		boolean withoutChest = appearance != null && appearance.chestHidden();
		// faded figures also submit a depth pass of the body
		if(renderType != null && !pass.model().isMissingno()
				&& renderTasks
						instanceof SubmitNodeCollector tasks
				&& (!pass.renderState().isInvisible
						&& LostSoulLook.faded(LostSoulLook.alpha(pass.renderState()))))
			LostSoulLook.submitDepth(
					tasks, pass.poseStack(), getTextureLocation(pass.renderState()),
					bodyGeometry(pass, withoutChest));
		// NaN means no Murcielago forearm cut in this pass.
		double forearmCut = pass.renderState().murcielagoForearmCut;
		// the plain opaque world body goes through rigid-group capture when available
		if(RigidGroupCore.enabled() && Double.isNaN(forearmCut)
				&& this.renderInstance.channel() == HumanoidPlayerRenderInstance.Channel.WORLD
				&& !pass.renderState().firstPerson()
				&& renderType != null && !withoutChest
				&& !pass.model().isMissingno() && !pass.renderState().isInvisible
				&& !LostSoulLook.faded(LostSoulLook.alpha(pass.renderState()))
				&& renderType == RenderTypes
						.entityCutout(getTextureLocation(pass.renderState()))) {
			RigidGroupCapture.Handle handle = RigidGroupCapture.body(pass.model());
			// A null handle falls through to the ordinary submit paths below.
			if(handle != null) {
				// Light, overlay and colour are read now because the geometry callbacks run later.
				BodyInputs inputs = new BodyInputs(
						pass.packedLight(), pass.packedOverlay(), pass.renderColor());
				// The marker carries both the capture callback and plain body geometry. The proof
				// actor gets the player id only while grouped proof is active and appearance data
				// exists.
				renderTasks.submitCustomGeometry(
						pass.poseStack(), renderType, RigidGroupCore.proofActor(
						RigidGroupCore.marker(handle,
								(pose, ids) -> captureBody(pass, handle, pose, ids, inputs),
								bodyGeometry(pass, false, inputs)),
						RigidGroupedProof.active() && appearance != null
								? appearance.playerId() : null));
				// Returning here keeps the body from being submitted a second time through the
				// paths below.
				return;
			}
		}
		// A forearm cut takes priority and passes chest hiding along; otherwise hiding the chest
		// alone uses per-bone body geometry; all other cases use the GeckoLib default.
		if(renderType != null && (withoutChest || !Double.isNaN(forearmCut))
				&& !pass.model().isMissingno()) {
			// the forearm cut path also honours chest hiding
			if(!Double.isNaN(forearmCut))
				renderTasks.submitCustomGeometry(pass.poseStack(), renderType,
						forearmCutGeometry(pass, withoutChest, forearmCut));
			else
				renderTasks.submitCustomGeometry(pass.poseStack(), renderType,
						bodyGeometry(pass, true));
		}
		else
			super.submitRenderTasks(pass, renderTasks, renderType);
	}

	// renders each top-level bone through the Murcielago forearm cut
	private static SubmitNodeCollector.CustomGeometryRenderer forearmCutGeometry(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass, boolean withoutChest, double cut) {
		// These values are read when the renderer is built and are held by the lambda for when it
		// runs.
		int light = pass.packedLight(), overlay = pass.packedOverlay(), colour = pass.renderColor();
		return (pose, consumer) -> {
			PoseStack poseStack = pass.poseStack();
			poseStack.pushPose();
			// The pass's pose stack is pushed and set to the pose given at submit time, then
			// popped after drawing so its depth is unchanged.
			poseStack.last().set(pose);
			pass.renderPosed(() -> {
				for(GeoBone bone : pass.model().topLevelBones())
					MurcielagoForearmCut.render(pass, bone, consumer, light, overlay, colour,
							withoutChest, cut);
			});
			poseStack.popPose();
		};
	}

	/**
	 * Starts a capture packet with the given ids, walks every top-level bone under the submit
	 * pose, and finishes the packet. The finally block pops the stack even if a bone throws.
	 */
	private static RigidGroupCapture.Captured captureBody(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			RigidGroupCapture.Handle handle, PoseStack.Pose pose,
			RigidGroupContracts.IrisIds ids, BodyInputs inputs) {
		PoseStack stack = pass.poseStack();
		RigidGroupCapture.CaptureBuilder packet = handle.begin(ids);
		stack.pushPose();
		try {
			stack.last().set(pose);
			pass.renderPosed(() -> {
				for(GeoBone root : pass.model().topLevelBones())
					captureBodyBone(pass, stack, packet, root, inputs);
			});
		} finally {
			stack.popPose();
		}
		return packet.finish();
	}

	/**
	 * Depth-first walk: cubes are added only for cuboid bones that are not hidden, and children
	 * are visited unless their render is hidden. Each level pushes and pops once, so the stack
	 * ends balanced.
	 */
	private static void captureBodyBone(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
			PoseStack stack, RigidGroupCapture.CaptureBuilder packet, GeoBone bone,
			BodyInputs inputs) {
		stack.pushPose();
		try {
			RenderUtil.prepMatrixForBoneAndUpdateListeners(
					stack, bone, pass);
			if(bone instanceof CuboidGeoBone cuboid
					&& (bone.frameSnapshot == null || !bone.frameSnapshot.isHidden()))
				for(GeoCube cube : cuboid.cubes)
					packet.cube(bone, cube, stack.last(), inputs.color(),
							inputs.light(), inputs.overlay());
			if(bone.frameSnapshot == null || !bone.frameSnapshot.areChildrenHidden())
				for(GeoBone child : bone.children())
					captureBodyBone(pass, stack, packet, child, inputs);
		} finally {
			stack.popPose();
		}
	}

	private static SubmitNodeCollector.CustomGeometryRenderer bodyGeometry(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass, boolean withoutChest) {
		// Reads light, overlay and colour from the pass now.
		return bodyGeometry(pass, withoutChest,
				new BodyInputs(pass.packedLight(), pass.packedOverlay(), pass.renderColor()));
	}

	/**
	 * Light, overlay and colour for a body draw, captured together at submit time.
	 */
	private record BodyInputs(int light, int overlay, int color) {}

	/**
	 * With the chest shown the whole model draws in one call; otherwise each top-level bone goes
	 * through the chest-hiding renderer. The pose stack is set and restored as in the forearm-cut
	 * geometry.
	 */
	private static SubmitNodeCollector.CustomGeometryRenderer bodyGeometry(
			RenderPassInfo<HumanoidPlayerGeoRenderState> pass, boolean withoutChest,
			BodyInputs inputs) {
		int light = inputs.light(), overlay = inputs.overlay(), colour = inputs.color();
		return (pose, consumer) -> {
			PoseStack poseStack = pass.poseStack();
			poseStack.pushPose();
			poseStack.last().set(pose);
			pass.renderPosed(() -> {
				if(!withoutChest) {
					pass.model().render(pass, consumer, light, overlay, colour);
					return;
				}
				for(GeoBone bone : pass.model().topLevelBones())
					FemaleChestVisibility.renderWithoutChest(pass, bone, consumer, light,
							overlay, colour);
			});
			poseStack.popPose();
		};
	}

	/**
	 * Does nothing after a render pass for this renderer.
	 */
	public void postRenderPass(
			RenderPassInfo<HumanoidPlayerGeoRenderState> renderPassInfo,
			SubmitNodeCollector renderTasks) {}

}
