/*
 * Draws a GeckoLib outfit model onto a humanoid player in three stages that share one Capture
 * object stored in the render state. addRenderData asks HassheinOutfitClient for the outfit state
 * and stores a Capture when there is one. addPerBoneRender chooses the male or female model,
 * samples its animation pose through an LRU cache, and registers callbacks that record each player
 * anchor bone's pose and the world positions of the arm discs. submitRenderTask then draws the
 * outfit bones under those recorded anchors, either as one translucent emissive pass or as one
 * reiatsu shader submission per bone Kind. Static identity-keyed maps cache each model's bone
 * kinds, which kinds are present, and the belt reach.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingLayout;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingLook;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingRender;
import net.mcreator.bleachcraft.client.deathdealing.HassheinOutfitClient;
import net.mcreator.bleachcraft.client.deathdealing.HassheinPartOutline;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerModel;
import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuConsumerRole;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

final class HassheinOutfitLayer
        extends GeoRenderLayer<HumanoidPlayerAnimatable, AbstractClientPlayer, HumanoidPlayerGeoRenderState> {

    /**
     * Key under which the per-frame Capture travels from addRenderData through addPerBoneRender to
     * submitRenderTask.
     */
    private static final DataTicket<Capture> CAPTURE =
            DataTicket.create("bleachcraft_hasshein_outfit", Capture.class);

    /**
     * Order slot passed to collector.order for every submission this layer makes.
     */
    static final int ORDER = 103;

    /**
     * Bone names looked up in both the player model and the outfit model; Capture.anchors,
     * Capture.playerBones and the index checks (head is 2) all follow this order.
     */
    private static final String[] ANCHORS =
            {"biped", "bipedBody", "bipedHead", "bipedRightArm", "bipedLeftArm", "bipedRightLeg", "bipedLeftLeg"};

    /**
     * Indices into ANCHORS: 4 is bipedLeftArm and 3 is bipedRightArm.
     */
    private static final int LEFT_ARM = 4;
    private static final int RIGHT_ARM = 3;

    /**
     * Model ids picked by the appearance's female flag; the same id also names the animation and
     * prefixes the pose cache key.
     */
    private static final Identifier MALE =
            Identifier.fromNamespaceAndPath("bleachcraft", "deathdealing_hasshein_outfit");
    private static final Identifier FEMALE =
            Identifier.fromNamespaceAndPath("bleachcraft", "deathdealing_hasshein_outfit_female");
    private static final Identifier MALE_TEX =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/deathdealing_hasshein_outfit.png");
    private static final Identifier FEMALE_TEX =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/deathdealing_hasshein_outfit_female.png");
    /**
     * Empty fallback list handed to getAnimation in pose.
     */
    private static final Identifier[] NO_FALLBACKS = new Identifier[0];

    /**
     * Packed light with block and sky light both at maximum (0xF0 in each half), so outfit bones
     * ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * Render group of an outfit bone; in shader mode each Kind becomes its own submission, and
     * mode, glow and belt are passed straight to DeathdealingLook.galaxy.
     */
    enum Kind {

        WING(0, 0.75F, false),

        CLOTHING(1, 0.75F, false),

        LIT(3, 0.60F, false),

        CLOTH(4, 0.0F, false),

        WINGDIM(0, 0.25F, false),
        LITDIM(3, 0.28F, false),

        BELT(0, 0.60F, true);

        final int mode;
        final float glow;
        final boolean belt;

        Kind(int mode, float glow, boolean belt) {
            this.mode = mode;
            this.glow = glow;
            this.belt = belt;
        }

        /**
         * The two special cases are checked before the ancestor walk, so "gw_arm_oval..." becomes
         * WINGDIM rather than WING, and the lit bangle, finger and ring bones become LITDIM
         * whatever their parents are. Otherwise, for example, a bone "stud" under "gc_coat" under
         * "gw_frame" gives CLOTHING, because gc_coat is met first on the way up. A bone with no
         * prefixed ancestor falls back to CLOTH.
         */
        static Kind of(GeoBone bone) {

            String name = bone.name();
            if (name.startsWith("gw_arm_oval")) {
                return WINGDIM;
            }
            if (name.startsWith("lit_bangle") || name.startsWith("lit_finger"
            ) || name.startsWith("lit_arm_ring")) {
                return LITDIM;
            }
            // The nearest prefixed ancestor decides the kind
            for (GeoBone b = bone; b != null; b = b.parent()) {
                String n = b.name();
                if (n.startsWith("gw_")) {
                    return Kind.WING;
                }
                if (n.startsWith("gc_")) {
                    return Kind.CLOTHING;
                }
                if (n.startsWith("orb_")) {
                    return Kind.BELT;
                }
                if (n.startsWith("lit_")) {
                    return Kind.LIT;
                }
                if (n.startsWith("cloth_")) {
                    return Kind.CLOTH;
                }
            }
            return Kind.CLOTH;
        }
    }

    private static final ReiatsuShaderDescriptor OUTLINED = new ReiatsuShaderDescriptor(
            ReiatsuShaderDescriptor.ColorSource.FIXED,
            ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
            true, true, true,
            1.0F, 1.5F, 2.5F, 0.40F,
            ReiatsuShaderDescriptor.OutlineMode.INTERNAL, 0.10F,
            ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY,
            0x00C9A8FF, ReiatsuConsumerRole.GENERIC);

    /**
     * Descriptor used for every ReiatsuMaterialState built in submitRenderTask.
     */
    private static final ReiatsuShaderDescriptor PLAIN = new ReiatsuShaderDescriptor(
            ReiatsuShaderDescriptor.ColorSource.FIXED,
            ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
            true, false, true,
            1.0F, 0.0F, 2.5F, 0.0F,
            ReiatsuShaderDescriptor.OutlineMode.INTERNAL, 0.10F,
            ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY,
            0x00C9A8FF, ReiatsuConsumerRole.GENERIC);

    /**
     * Per-model bone-to-Kind map, filled once by kinds(); both levels compare by identity, so a
     * newly baked model gets fresh entries.
     */
    private static final Map<BakedGeoModel, Map<GeoBone, Kind>> KINDS = new IdentityHashMap<>();

    /**
     * One flag per Kind ordinal, set when the model has at least one bone of that kind, so
     * submitRenderTask can skip kinds with nothing to draw.
     */
    private record EnumPresence(boolean[] has) {
        EnumPresence() {
            this(new boolean[Kind.values().length]);
        }
    }

    /**
     * Filled inside kinds() together with KINDS, so it holds an entry only after kinds() has run
     * for that model.
     */
    private static final Map<BakedGeoModel, EnumPresence> PRESENT = new IdentityHashMap<>();
    /**
     * Access-ordered LinkedHashMap (third constructor argument true) whose removeEldestEntry drops
     * the least recently used pose once more than 1024 keys are stored. Keys have the form
     * "modelPath|clip|frame".
     */
    private static final Map<String, Map<String, WearableIdleAnimation.Transform>> POSES
            = new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Map<String, WearableIdleAnimation.Transform>> eldest) {
            return size() > 1024;
        }
    };

    /**
     * Form centre in model space, computed on the first shader-mode submitRenderTask and reused
     * afterwards; beltReach reads it, so it has to be set before beltReach is called, which
     * submitRenderTask guarantees.
     */
    private static float[] formCentre;

    /**
     * Supplies the render channel read by shows and context.
     */
    private final HumanoidPlayerRenderInstance renderInstance;

    HassheinOutfitLayer(HumanoidPlayerGeoRenderer renderer, HumanoidPlayerRenderInstance renderInstance) {
        super(renderer);
        this.renderInstance = renderInstance;
    }

    /**
     * Per-frame state shared by the bone callbacks and the submit task; anchors and playerBones
     * are indexed like ANCHORS and stay null for anchors the player model lacks.
     */
    static final class Capture {
        final HassheinOutfitClient.Outfit outfit;

        final UUID owner;

        final PoseStack.Pose[] anchors = new PoseStack.Pose[ANCHORS.length];

        final GeoBone[] playerBones = new GeoBone[ANCHORS.length];
        BakedGeoModel model;
        Identifier texture;
        int entityId;
        /**
         * Bone name to sampled transform, left empty until addPerBoneRender assigns it.
         */
        Map<String, WearableIdleAnimation.Transform> pose = Map.of();

        Capture(HassheinOutfitClient.Outfit outfit, UUID owner) {
            this.outfit = outfit;
            this.owner = owner;
        }
    }

    /**
     * The preview channel shows the outfit only when the player opted in; every other channel
     * always shows it.
     */
    static boolean shows(HumanoidPlayerRenderInstance.Channel channel, boolean previewOptIn) {
        return previewOptIn || channel != HumanoidPlayerRenderInstance.Channel.PREVIEW;
    }

    /**
     * Preview, or drawing into an overridden colour target, counts as GUI; everything else counts
     * as WORLD.
     */
    static net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext context(
            HumanoidPlayerRenderInstance.Channel channel, boolean guiTarget) {
        return channel == HumanoidPlayerRenderInstance.Channel.PREVIEW || guiTarget
                ? net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext.GUI
                : net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext.WORLD;
    }

    private net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext context() {
        // A non-null output colour texture override is treated as a GUI target.
        return context(renderInstance.channel(), RenderSystem.outputColorTextureOverride != null);
    }

    @Override
    @SuppressWarnings("removal")
    public void addRenderData(HumanoidPlayerAnimatable animatable, AbstractClientPlayer player,
                              HumanoidPlayerGeoRenderState state, float partialTick) {
        HassheinOutfitClient.Outfit outfit = HassheinOutfitClient.state(player.getUUID(), partialTick,
                player.getX(), player.getY(), player.getZ());
        // With no outfit, no Capture is stored and the later stages return at once.
        if (outfit != null) {
            state.addGeckolibData(CAPTURE, new Capture(outfit, player.getUUID()));
        }
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
                                 BiConsumer<GeoBone, PerBoneRender<HumanoidPlayerGeoRenderState>> consumer) {
        HumanoidPlayerGeoRenderState state = pass.renderState();
        Capture capture = state.getGeckolibData(CAPTURE);
        if (capture == null || state.isInvisible
                || !shows(renderInstance.channel(), state.vollstandigPreview)) {
            return;
        }
        HumanoidPlayerRenderSnapshot appearance = state.getGeckolibData(HumanoidPlayerModel.APPEARANCE);
        // A missing appearance is treated as male.
        boolean female = appearance != null && appearance.female();
        BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(female ? FEMALE : MALE);
        // Returning here leaves capture.model null, which makes submitRenderTask skip drawing.
        if (model == null || model.isMissingno()) {
            return;
        }
        capture.model = model;
        // Without an appearance, the owner UUID's hash serves as the id for the part outline.
        capture.entityId = appearance != null ? appearance.entityId() : capture.owner.hashCode();
        capture.texture = female ? FEMALE_TEX : MALE_TEX;
        capture.pose = pose(female ? FEMALE : MALE, model, capture.outfit, state);

        boolean firstPerson = state.firstPerson();
        // Disc positions are reported only for third-person world rendering, never in GUI or first
        // person.
        boolean reportDiscs = !firstPerson
                && context() == net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext.WORLD;

        // Record each player anchor bone's pose so the outfit can be drawn attached to it later
        BakedGeoModel player = getDefaultBakedModel(state);
        for (int i = 0; i < ANCHORS.length; i++) {
            int index = i;
            // An anchor missing from the player model registers no callback, so its slot in the
            // capture stays null and drawAll skips it.
            player.getBone(ANCHORS[i]).ifPresent(anchor ->
                    consumer.accept(anchor, (renderPass, bone, tasks) -> {
                        // Stores the pose at the top of the stack as it stands for this anchor
                        // bone; drawAll later starts that anchor's outfit bones from it.
                        capture.anchors[index] = renderPass.poseStack().last().copy();
                        capture.playerBones[index] = bone;
                        if (index == LEFT_ARM && reportDiscs) {
                            leftDiscs(capture, renderPass, bone);
                        }
                        if (index == RIGHT_ARM && reportDiscs) {
                            rightDiscs(capture, renderPass);
                        }
                    }));
        }
    }

    private static void leftDiscs(Capture capture, RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
                                  GeoBone playerArm) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Returns without a level, since game time picks the buffer; the same holds in rightDiscs.
        armDiscs(capture, pass, "left", HassheinOutfitClient.discBuffer(capture.owner, mc.level.getGameTime()));
    }

    private static void rightDiscs(Capture capture, RenderPassInfo<HumanoidPlayerGeoRenderState> pass) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        armDiscs(capture, pass, "right", HassheinOutfitClient.rightDiscBuffer(capture.owner, mc.level.getGameTime()));
    }

    // Writes the world-space position of each arm disc into the given buffer
    private static void armDiscs(Capture capture, RenderPassInfo<HumanoidPlayerGeoRenderState> pass,
                                 String side, double[][] out) {
        GeoBone outfitArm = capture.model.getBone(
                "left".equals(side) ? "bipedLeftArm" : "bipedRightArm").orElse(null);
        if (outfitArm == null) return;
        Vec3 cam = pass.cameraState().pos;
        org.joml.Matrix4f m = pass.poseStack().last().pose();
        org.joml.Vector3f v = new org.joml.Vector3f();
        for (int k = 0; k < out.length; k++) {
            GeoBone disc = capture.model.getBone("gw_arm_oval_" + side + "_" + k).orElse(null);
            if (disc == null) continue;
            m.transformPosition((disc.pivotX() - outfitArm.pivotX()) / 16.0f,
                    (disc.pivotY() - outfitArm.pivotY()) / 16.0f,
                    (disc.pivotZ() - outfitArm.pivotZ()) / 16.0f, v);
            out[k][0] = v.x + cam.x;
            out[k][1] = v.y + cam.y;
            out[k][2] = v.z + cam.z;
        }
    }

    @SuppressWarnings("removal")
    private static Map<String, WearableIdleAnimation.Transform> pose(
            Identifier id, BakedGeoModel model, HassheinOutfitClient.Outfit outfit,
            HumanoidPlayerGeoRenderState state) {
        // The clip time is quantised to 60 frames per second, so 1.234 s gives frame 74 and the
        // key "deathdealing_hasshein_outfit|clip|74"; every time inside one frame shares a cached
        // pose.
        int frame = (int) Math.floor(outfit.clipSeconds() * 60.0D);
        String key = id.getPath() + '|' + outfit.clip() + '|' + frame;
        Map<String, WearableIdleAnimation.Transform> cached = POSES.get(key);
        if (cached != null) {
            return cached;
        }
        Animation animation = GeckoLibResources.getBakedAnimations().getAnimation(id, NO_FALLBACKS, outfit.clip());
        if (animation == null) {
            // A missing animation gives an empty pose that is not cached, so the lookup is tried
            // again on the next frame.
            return Map.of();
        }
        // Sample time is clamped to just under the animation length and then converted to ticks;
        // frame 74 gives 1.2333 s, which is about 24.67 ticks.
        double seconds = Math.min(frame / 60.0D, Math.max(0.0D, animation.length() - 0.001D));
        Map<String, WearableIdleAnimation.Transform> sampled =
                WearableIdleAnimation.sample(model, animation, seconds * 20.0D, state);
        POSES.put(key, sampled);
        return sampled;
    }

    /**
     * Builds the Kind map for every non-biped bone the first time a model is seen, and records
     * which kinds occur in PRESENT.
     */
    private static Map<GeoBone, Kind> kinds(BakedGeoModel model) {
        return KINDS.computeIfAbsent(model, m -> {
            Map<GeoBone, Kind> out = new IdentityHashMap<>();
            EnumPresence present = new EnumPresence();
            for (GeoBone top : m.topLevelBones()) {
                collect(top, out, present);
            }
            PRESENT.put(m, present);
            return out;
        });
    }

    private static void collect(GeoBone bone, Map<GeoBone, Kind> out, EnumPresence present) {
        // Biped bones get no Kind, but their children are still visited.
        if (!bone.name().startsWith("biped")) {
            Kind k = Kind.of(bone);
            out.put(bone, k);
            present.has()[k.ordinal()] = true;
        }
        for (GeoBone child : bone.children()) {
            collect(child, out, present);
        }
    }

    @Override
    public void submitRenderTask(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, SubmitNodeCollector collector) {

        HumanoidPlayerGeoRenderState state = pass.renderState();
        Capture capture = state.getGeckolibData(CAPTURE);
        if (capture == null || capture.model == null || state.isInvisible) {
            return;
        }
        // Must come before PRESENT.get, because kinds() is what fills PRESENT for a new model.
        Map<GeoBone, Kind> kinds = kinds(capture.model);
        EnumPresence present = PRESENT.get(capture.model);
        boolean firstPerson = state.firstPerson();
        Vec3 camera = pass.cameraState().pos;
        HassheinOutfitClient.Outfit o = capture.outfit;

        if (!ReiatsuShaderClient.isActive()) {
            // Without the shader, one translucent emissive pass draws every Kind (only is null)
            // straight from the texture.
            collector.order(ORDER).submitCustomGeometry(pass.poseStack(),
                    net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucentEmissive(capture.texture),
                    (p, buffer) -> drawAll(pass, capture, kinds, null, firstPerson, buffer));
            return;
        }

        float ox;
        float oy;
        float oz;
        // Origin for the shader: the recorded root anchor transformed to camera-relative space, or
        // the entity position minus the camera when the root was never recorded.
        if (capture.anchors[0] != null) {
            org.joml.Vector3f v = capture.anchors[0].pose().transformPosition(0.0f, 0.0f, 0.0f, new org.joml.Vector3f());
            ox = v.x;
            oy = v.y;
            oz = v.z;
        } else {

            ox = (float) (state.x - camera.x);
            oy = (float) (state.y - camera.y);
            oz = (float) (state.z - camera.z);
        }
        // Yaw in radians measured from π, so bodyRot 90 gives π/2.
        float yaw = (float) (Math.PI - Math.toRadians(state.bodyRot));
        net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext context = context();
        // GUI submissions use distance 0; world ones use the squared camera distance of the
        // origin.
        double distanceSq = context == net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext.GUI
                ? 0.0 : (double) ox * ox + (double) oy * oy + (double) oz * oz;

        if (formCentre == null) {
            // Layout values, given to nums with 0, 13.5 and -1.5, are scaled by 0.05859375, so
            // 13.5 becomes 0.791015625.
            float[] px = DeathdealingLayout.nums("HASSHEIN_LOOK", "form_centre_px", 0.00F, 13.50F, -1.50F);
            formCentre = new float[]{(float) (px[0] * 0.05859375),
                    (float) (px[1] * 0.05859375),
                    (float) (px[2] * 0.05859375)};
        }

        float[] glowTint = DeathdealingLook.tinted("HASSHEIN_LOOK", "outline_glow", o.reiatsu());
        // Packs the 0 to 1 tint into 0xRRGGBB; for example (1, 0.5, 0) becomes 0xFF8000, since
        // 127.5 rounds to 128.
        int palette = (Math.round(glowTint[0] * 255) << 16) | (Math.round(glowTint[1] * 255) << 8)
                | Math.round(glowTint[2] * 255);

        // Belt progress: at 0 or below the BELT kind is skipped, below 1 the shader gets the
        // forming parameters, and at 1 or above the part outline may be added.
        float belt = net.mcreator.bleachcraft.client.deathdealing.LethalOverdriveStaff.beltForm(capture.owner);
        // One submission per Kind present in the model, in enum order.
        for (Kind kind : Kind.values()) {
            if (present == null || !present.has()[kind.ordinal()]) {
                continue;
            }

            if (kind == Kind.BELT && belt <= 0.0f) {
                continue;
            }
            // Final copy of the loop variable so the draw lambda can capture it.
            Kind only = kind;
            DeathdealingMaterial.Builder builder = DeathdealingLook.galaxy(
                    (p, buffer) -> drawGalaxy(pass, capture, kinds, only, firstPerson, buffer),
                    capture.texture, kind.mode, o.time(),
                    1.0f,
                    kind == Kind.BELT ? Math.min(o.form(), belt) : o.form(),
                    ox, oy, oz, yaw, formCentre, kind.glow, kind.belt,
                    o.reiatsu(), o.ambient(),
                    kind == Kind.CLOTH ? o.ambientWeight() : 0.0f);
            builder.writesSceneDepth(true).bridgeDepthPrepass(true);
            if (kind == Kind.BELT && belt < 1.0f) {
                // Belt still forming: pass the form centre and reach to the shader
                builder.set(2, formCentre[0], formCentre[1], formCentre[2], beltReach(capture.model));
            }
            ReiatsuShaderDescriptor descriptor = PLAIN;
            ReiatsuMaterialState material = new ReiatsuMaterialState(descriptor,
                    ReiatsuProfileSnapshot.parityColor(palette), glowTint[0], glowTint[1], glowTint[2]);
            collector.order(ORDER).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
                    new ReiatsuSubmitNode(pass.poseStack().last(), capture.texture, material,
                            context, builder.build(), distanceSq,
                            "hasshein_outfit_" + kind.name().toLowerCase(Locale.ROOT)));

            // The belt outline is submitted only once the belt is fully formed, in world context,
            // and while HassheinPartOutline accepts parts; it redraws just the BELT bones.
            if (kind == Kind.BELT && belt >= 1.0f
                    && context == net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext.WORLD
                    && HassheinPartOutline.accepting()) {
                HassheinPartOutline.submit(capture.entityId, "belt", capture.texture,
                        pass.poseStack().last(),
                        (p, buffer) -> drawAll(pass, capture, kinds, Kind.BELT, firstPerson, buffer),
                        glowTint, distanceSq);
            }
        }
    }

    /**
     * Belt reach per model, cached by identity after the first computation.
     */
    private static final Map<BakedGeoModel, Float> BELT_REACH = new IdentityHashMap<>();

    // Largest distance from the form centre to any belt orb, plus a margin
    private static float beltReach(BakedGeoModel model) {
        return BELT_REACH.computeIfAbsent(model, m -> {
            float k = 0.05859375f;
            float reach = 0.0f;
            // Orb pivots are scaled by the same factor as formCentre, so both are in the same
            // units. With no orb_belt_ bones the reach falls back to 0.35. The margin adds 1.5 ×
            // 0.05859375 = 0.087890625.
            for (GeoBone b : m.boneLookup().get().values()) {
                if (!b.name().startsWith("orb_belt_")) {
                    continue;
                }
                float dx = b.pivotX() * k - formCentre[0];
                float dy = b.pivotY() * k - formCentre[1];
                float dz = b.pivotZ() * k - formCentre[2];
                reach = Math.max(reach, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
            }

            return (reach > 0.0f ? reach : 0.35f) + 1.5f * k;
        });
    }

    /**
     * Per-thread recorders reused across calls; drawGalaxy resets their counts before each use.
     */
    private static final ThreadLocal<HassheinPartOutline.Recorder> POSED =
            ThreadLocal.withInitial(HassheinPartOutline.Recorder::new);
    private static final ThreadLocal<HassheinPartOutline.Recorder> REST =
            ThreadLocal.withInitial(HassheinPartOutline.Recorder::new);

    /**
     * Records the geometry twice, once posed and once in rest pose (no anchor pose and no animated
     * transforms), and then emits the posed vertices. When both passes produced the same vertex
     * count, each vertex carries its rest position packed into the overlay and light channels;
     * otherwise the vertices use no overlay and full brightness. Colour -1 sets every channel to
     * full.
     */
    private static void drawGalaxy(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, Capture capture,
                                   Map<GeoBone, Kind> kinds, Kind only, boolean firstPerson,
                                   VertexConsumer buffer) {
        HassheinPartOutline.Recorder posed = POSED.get();
        HassheinPartOutline.Recorder rest = REST.get();
        posed.count = 0;
        rest.count = 0;
        drawAll(pass, capture, kinds, only, firstPerson, posed, false);
        drawAll(pass, capture, kinds, only, firstPerson, rest, true);
        int n = posed.count;
        for (int v = 0; v < n; v++) {
            int overlay = net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY;
            int light = FULL_BRIGHT;
            if (rest.count == n) {
                // Rest-pose position is packed into the overlay and light channels
                float k = 0.0625f * 15.0f;
                overlay = DeathdealingRender.restOverlay(rest.xyz[v * 3] * k, rest.xyz[v * 3 + 1] * k);
                light = DeathdealingRender.restLight(rest.xyz[v * 3 + 2] * k);
            }
            buffer.addVertex(posed.xyz[v * 3], posed.xyz[v * 3 + 1], posed.xyz[v * 3 + 2],
                    -1, posed.uv[v * 2], posed.uv[v * 2 + 1], overlay, light,
                    posed.normal[v * 3], posed.normal[v * 3 + 1], posed.normal[v * 3 + 2]);
        }
    }

    /**
     * Posed-only overload, used when rest coordinates are not needed.
     */
    private static void drawAll(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, Capture capture,
                                Map<GeoBone, Kind> kinds, Kind only, boolean firstPerson,
                                VertexConsumer buffer) {
        drawAll(pass, capture, kinds, only, firstPerson, buffer, false);
    }

    @SuppressWarnings("removal")
    private static void drawAll(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, Capture capture,
                                Map<GeoBone, Kind> kinds, Kind only, boolean firstPerson,
                                VertexConsumer buffer, boolean rest) {
        PoseStack stack = new PoseStack();
        for (int i = 0; i < ANCHORS.length; i++) {
            PoseStack.Pose anchorPose = capture.anchors[i];
            GeoBone playerBone = capture.playerBones[i];

            // The head anchor is skipped in first person
            if (anchorPose == null || playerBone == null || (firstPerson && i == 2)) {
                continue;
            }
            GeoBone outfitAnchor = capture.model.getBone(ANCHORS[i]).orElse(null);
            if (outfitAnchor == null) {
                continue;
            }

            stack.pushPose();
            try {
                if (!rest) {
                    stack.last().set(anchorPose);

                    playerBone.translateAwayFromPivotPoint(stack);
                }

                for (GeoBone child : outfitAnchor.children()) {
                    if (!child.name().startsWith("biped")) {
                        draw(pass, capture, child, stack, kinds, only, firstPerson, buffer, rest);
                    }
                }
            } finally {
                // Popping in finally keeps the shared stack balanced for the next anchor even if a
                // bone render throws.
                stack.popPose();
            }
        }
    }

    @SuppressWarnings("removal")
    private static void draw(RenderPassInfo<HumanoidPlayerGeoRenderState> pass, Capture capture, GeoBone bone,
                             PoseStack stack, Map<GeoBone, Kind> kinds, Kind only, boolean firstPerson,
                             VertexConsumer buffer, boolean rest) {
        String name = bone.name();
        // In first person the shawl and cap bones, and everything under them, are left out.
        if (firstPerson && (name.equals("cloth_shawl") || name.startsWith("cloth_cap"))) {
            return;
        }

        if (name.startsWith("gw_arm_oval_left_") || name.startsWith("gw_arm_oval_right_")) {
            // Only the last character is read, so disc indices run 0 to 9; "gw_arm_oval_right_3"
            // gives k = 3 and side 1.
            int k = name.charAt(name.length() - 1) - '0';
            int side = name.startsWith("gw_arm_oval_left_") ? 0 : 1;
            if (HassheinOutfitClient.discHidden(capture.owner, side, k, capture.outfit.cutscene())) {
                return;
            }
        }
        WearableIdleAnimation.Transform t = capture.pose.get(name);
        if (t != null) {
            // Bones animated to zero scale are hidden along with their children
            float sx = t.scaleX();
            float sy = t.scaleY();
            float sz = t.scaleZ();
            // All three axes must be zero; a bone flattened on just one axis is still drawn.
            if (sx == 0.0f && sy == 0.0f && sz == 0.0f) {
                return;
            }
        }

        stack.pushPose();
        try {
            // Without a sampled transform, or in rest mode, the bone's base rotation is applied
            // about its pivot in Z, Y, X order.
            if (t != null && !rest) {
                t.apply(stack, bone);
            } else {

                bone.translateToPivotPoint(stack);
                stack.mulPose(new org.joml.Quaternionf().rotationZYX(
                        bone.baseRotZ(), bone.baseRotY(), bone.baseRotX()));
                bone.translateAwayFromPivotPoint(stack);
            }
            // The filter decides only whether this bone renders; its children are still visited,
            // so a bone of another Kind does not hide matching descendants.
            if (only == null || kinds.get(bone) == only) {

                bone.render(pass, stack, buffer, FULL_BRIGHT,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1);
            }
            for (GeoBone child : bone.children()) {
                draw(pass, capture, child, stack, kinds, only, firstPerson, buffer, rest);
            }
        } finally {
            stack.popPose();
        }
    }
}
