/*
 * Builds the command tree for viewing and editing a player's Reiatsu visual profile. The
 * subcommands sit under "reiatsu" for the sender and under "reiatsu player <target>" for admins.
 * addProfileCommands attaches the same subcommand set to both places; only the TargetResolver that
 * picks the player differs. Each editing branch parses its arguments, then passes mutate a
 * function from the current profile to a new one, and mutate stores the result, syncs the
 * appearance and reports back. Numeric limits come from the Brigadier argument types, while
 * preset, palette, motion and texture names are checked in the executors and refused through
 * error.
 */
package net.mcreator.bleachcraft.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.MotionStyle;
import net.mcreator.bleachcraft.data.reiatsu.PaletteMode;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuStyleIds;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfiles;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Command for showing and editing a player's visual Reiatsu profile.
 *
 * <p>Each edit updates the requested part of the profile and synchronises the target's appearance.</p>
 */
public final class ReiatsuCommand extends BleachCommand {
    /**
     * Private because the class is only used through its static register method.
     */
    private ReiatsuCommand() {}

    /**
     * Registers one root literal carrying two copies of the subcommands: one acting on the command
     * sender, and one under the player literal acting on a selected player.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("reiatsu");
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player,
        // such as the server console, so such a source has to use the player branch.
        addProfileCommands(root, context -> context.getSource().getPlayerOrException());

        // EntityArgument.player() accepts a name or selector that must resolve to a single player,
        // and the resolver on the next line reads it back under the same "target" name.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> target = Commands.argument(
                "target", EntityArgument.player());
        // Children must be added before target is passed to then, because Brigadier's then builds
        // the child node at that moment and later additions to the builder would not reach the
        // tree.
        addProfileCommands(target, context -> EntityArgument.getPlayer(context, "target"));
        // Only sources at admin permission level can see or run the player branch, and the
        // requirement covers every subcommand beneath target; the sender branch on root has no
        // requirement here.
        root.then(Commands.literal("player")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(target));

        dispatcher.register(root);
    }

    /**
     * Attaches every profile subcommand to parent. targetResolver is called inside each executor
     * when the command runs, so the same builders serve the sender and a selected player.
     */
    private static void addProfileCommands(ArgumentBuilder<CommandSourceStack, ?> parent,
                                           TargetResolver targetResolver) {
        parent.then(Commands.literal("show")
                .executes(context -> show(context.getSource(), targetResolver.resolve(context))));

        // Preset names are lowercased with Locale.ROOT before lookup, so a mixed-case name selects
        // the same preset whatever the server locale.
        parent.then(Commands.literal("preset")
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            ReiatsuVisualProfiles.PRESET_NAMES.forEach(builder::suggest);
                            return builder.buildFuture();
                        })
                        .executes(context -> {
                            String name = StringArgumentType.getString(context, "name")
                                    .toLowerCase(Locale.ROOT);
                            if (!ReiatsuVisualProfiles.PRESET_NAMES.contains(name)) {
                                return error(context.getSource(), "Unknown preset: " + name);
                            }
                            // This mutation ignores the current profile and replaces it wholesale
                            // with the preset.
                            return mutate(context.getSource(), targetResolver.resolve(context),
                                    ignored -> ReiatsuVisualProfiles.preset(name), "preset " + name);
                        })));

        // All three component literals are attached before color joins parent, since a child is
        // built when then is called.
        LiteralArgumentBuilder<CommandSourceStack> color = Commands.literal("color");
        color.then(colorComponentBranch("primary", targetResolver));
        color.then(colorComponentBranch("secondary", targetResolver));
        color.then(colorComponentBranch("core", targetResolver));
        parent.then(color);

        parent.then(Commands.literal("palette")
                .then(Commands.argument("mode", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            for (PaletteMode mode : PaletteMode.values()) {
                                builder.suggest(mode.serializedName());
                            }
                            return builder.buildFuture();
                        })
                        .executes(context -> {
                            String raw = StringArgumentType.getString(context, "mode");
                            PaletteMode mode = PaletteMode.parse(raw);
                            // The parsed mode is not relied on by itself: its serialized name must
                            // equal the raw word, ignoring case, so any word that does not parse
                            // back to itself is refused rather than applied as whatever parse
                            // returned.
                            if (!mode.serializedName().equalsIgnoreCase(raw)) {
                                return error(context.getSource(),
                                        "Palette must be mono, analogous, or custom.");
                            }
                            // Only the palette mode changes here; the stored colours are left as
                            // they are.
                            return mutate(context.getSource(), targetResolver.resolve(context),
                                    profile -> profile.toBuilder().paletteMode(mode).build(),
                                    "palette " + mode.serializedName());
                        })));

        // The number given with each layer literal, 1 to 3, is the slot index later passed to the
        // builder's style method.
        LiteralArgumentBuilder<CommandSourceStack> texture = Commands.literal("texture");
        texture.then(textureLayerBranch("layer1", 1, targetResolver));
        texture.then(textureLayerBranch("layer2", 2, targetResolver));
        texture.then(textureLayerBranch("layer3", 3, targetResolver));
        parent.then(texture);

        parent.then(Commands.literal("layers")
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 3))
                        .executes(context -> {
                            // IntegerArgumentType.integer(1, 3) refuses other counts while
                            // parsing, so this executor never sees 0 or 4.
                            int count = IntegerArgumentType.getInteger(context, "count");
                            return mutate(context.getSource(), targetResolver.resolve(context),
                                    profile -> profile.toBuilder().layers(count).build(),
                                    "layers " + count);
                        })));

        LiteralArgumentBuilder<CommandSourceStack> motion = Commands.literal("motion");
        motion.then(Commands.argument("style", StringArgumentType.word())
                .suggests((context, builder) -> {
                    for (MotionStyle style : MotionStyle.values()) {
                        builder.suggest(style.serializedName());
                    }
                    return builder.buildFuture();
                })
                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.0D, 8.0D))
                        .executes(context -> {
                            String raw = StringArgumentType.getString(context, "style");
                            MotionStyle style = MotionStyle.parse(raw);
                            // Same round-trip check as the palette branch: a word is accepted only
                            // if the parsed style's name matches it ignoring case.
                            if (!style.serializedName().equalsIgnoreCase(raw)) {
                                return error(context.getSource(),
                                        "Motion must be steady, pulse, flow, or distort.");
                            }
                            // Speed is limited to 0..8 by the argument type; the pulse shortcut
                            // below uses the same range.
                            double speed = DoubleArgumentType.getDouble(context, "speed");
                            return mutate(context.getSource(), targetResolver.resolve(context),
                                    profile -> profile.toBuilder().motion(style, speed).build(),
                                    "motion " + style.serializedName());
                        })));

        LiteralArgumentBuilder<CommandSourceStack> pulse = Commands.literal("pulse");
        // Each pulse setter rebuilds the pair from the current profile and keeps the other half:
        // setting intensity 0.5 leaves pulseSpeed as stored.
        pulse.then(doubleSetting("speed", 0.0D, 4.0D, targetResolver, (profile, value) ->
                profile.toBuilder().pulse(value, profile.pulseIntensity()).build()));
        pulse.then(doubleSetting("intensity", 0.0D, 1.0D, targetResolver, (profile, value) ->
                profile.toBuilder().pulse(profile.pulseSpeed(), value).build()));
        // "motion pulse <speed>" reaches this literal rather than the style argument, so the pulse
        // style is selected here.
        pulse.then(Commands.argument("motionSpeed", DoubleArgumentType.doubleArg(0.0D, 8.0D))
                .executes(context -> {
                    MotionStyle style = MotionStyle.parse("pulse");
                    double speed = DoubleArgumentType.getDouble(context, "motionSpeed");
                    return mutate(context.getSource(), targetResolver.resolve(context),
                            profile -> profile.toBuilder().motion(style, speed).build(),
                            "motion " + style.serializedName());
                }));
        // Besides the bare speed form, "motion pulse speed 1" and "motion pulse intensity 0.5"
        // reach the pulse setters through the same literal.
        motion.then(pulse);

        LiteralArgumentBuilder<CommandSourceStack> distortion = Commands.literal("distortion");
        distortion.then(doubleSetting("speed", 0.0D, 4.0D, targetResolver, (profile, value) ->
                profile.toBuilder().distortion(value, profile.distortionIntensity()).build()));
        // Distortion intensity has a far narrower range, 0..0.08, than the other intensities; like
        // pulse, each setter keeps the other field from the current profile.
        distortion.then(doubleSetting("intensity", 0.0D, 0.08D, targetResolver, (profile, value) ->
                profile.toBuilder().distortion(profile.distortionSpeed(), value).build()));
        motion.then(distortion);
        parent.then(motion);

        // Each material setting replaces one field; fill maps to interiorFill.
        LiteralArgumentBuilder<CommandSourceStack> material = Commands.literal("material");
        material.then(doubleSetting("exposure", 0.0D, 4.0D, targetResolver, (profile, value) ->
                profile.toBuilder().exposure(value).build()));
        material.then(doubleSetting("contrast", 0.0D, 4.0D, targetResolver, (profile, value) ->
                profile.toBuilder().contrast(value).build()));
        material.then(doubleSetting("fill", 0.0D, 1.0D, targetResolver, (profile, value) ->
                profile.toBuilder().interiorFill(value).build()));
        parent.then(material);

        // Stars, energy and ripples each get a min and a max setter built by patternSizeBranch
        // with the same range.
        LiteralArgumentBuilder<CommandSourceStack> pattern = Commands.literal("pattern");
        pattern.then(patternSizeBranch("stars", targetResolver,
                (profile, value) -> profile.toBuilder().patternStarsMin(value).build(),
                (profile, value) -> profile.toBuilder().patternStarsMax(value).build()));
        pattern.then(patternSizeBranch("energy", targetResolver,
                (profile, value) -> profile.toBuilder().patternEnergyMin(value).build(),
                (profile, value) -> profile.toBuilder().patternEnergyMax(value).build()));
        pattern.then(patternSizeBranch("ripples", targetResolver,
                (profile, value) -> profile.toBuilder().patternRipplesMin(value).build(),
                (profile, value) -> profile.toBuilder().patternRipplesMax(value).build()));
        parent.then(pattern);

        LiteralArgumentBuilder<CommandSourceStack> glow = Commands.literal("glow");
        glow.then(doubleSetting("intensity", 0.0D, 8.0D, targetResolver,
                (profile, value) -> profile.toBuilder().glowIntensity(value).build()));
        glow.then(doubleSetting("softness", 0.0D, 1.0D, targetResolver,
                (profile, value) -> profile.toBuilder().glowSoftness(value).build()));
        // The radius lower bound is 0.1, not 0, unlike the other glow values.
        glow.then(doubleSetting("radius", 0.1D, 4.0D, targetResolver,
                (profile, value) -> profile.toBuilder().glowRadius(value).build()));
        parent.then(glow);

        LiteralArgumentBuilder<CommandSourceStack> outline = Commands.literal("outline");
        outline.then(doubleSetting("intensity", 0.0D, 4.0D, targetResolver,
                (profile, value) -> profile.toBuilder().outlineIntensity(value).build()));
        outline.then(doubleSetting("width", 0.0D, 4.0D, targetResolver,
                (profile, value) -> profile.toBuilder().outlineWidth(value).build()));
        parent.then(outline);

        LiteralArgumentBuilder<CommandSourceStack> sparkle = Commands.literal("sparkle");
        // Enabled is a true/false switch set through booleanSetting, while the other sparkle
        // values are numeric; size has a lower bound of 0.01.
        sparkle.then(booleanSetting("enabled", targetResolver,
                (profile, value) -> profile.toBuilder().sparkleEnabled(value).build()));
        sparkle.then(doubleSetting("intensity", 0.0D, 4.0D, targetResolver,
                (profile, value) -> profile.toBuilder().sparkleIntensity(value).build()));
        sparkle.then(doubleSetting("density", 0.0D, 128.0D, targetResolver,
                (profile, value) -> profile.toBuilder().sparkleDensity(value).build()));
        sparkle.then(doubleSetting("size", 0.01D, 2.0D, targetResolver,
                (profile, value) -> profile.toBuilder().sparkleSize(value).build()));
        sparkle.then(doubleSetting("speed", 0.0D, 4.0D, targetResolver,
                (profile, value) -> profile.toBuilder().sparkleSpeed(value).build()));
        parent.then(sparkle);

        LiteralArgumentBuilder<CommandSourceStack> light = Commands.literal("light");
        // Light uses the same switch-plus-numbers layout as sparkle, with radius allowed up to 12.
        light.then(booleanSetting("enabled", targetResolver,
                (profile, value) -> profile.toBuilder().lightEnabled(value).build()));
        light.then(doubleSetting("intensity", 0.0D, 4.0D, targetResolver,
                (profile, value) -> profile.toBuilder().lightIntensity(value).build()));
        light.then(doubleSetting("radius", 0.0D, 12.0D, targetResolver,
                (profile, value) -> profile.toBuilder().lightRadius(value).build()));
        parent.then(light);

        // A bare reset passes the group "all".
        LiteralArgumentBuilder<CommandSourceStack> reset = Commands.literal("reset")
                .executes(context -> reset(context.getSource(), targetResolver.resolve(context), "all"));
        // Each name in RESET_NAMES gets its own literal; the loop variable is a fresh effectively
        // final value per iteration, so each executor resets its own group.
        for (String group : ReiatsuVisualProfiles.RESET_NAMES) {
            reset.then(Commands.literal(group)
                    .executes(context -> reset(context.getSource(), targetResolver.resolve(context), group)));
        }
        parent.then(reset);
    }

    /**
     * Builds "<feature> min <value>" and "<feature> max <value>", each limited to 0.1..2.0 by the
     * argument type and set by a separate command.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> patternSizeBranch(
            String feature,
            TargetResolver targetResolver,
            ProfileDoubleMutation minimum,
            ProfileDoubleMutation maximum
    ) {
        return Commands.literal(feature)
                .then(doubleSetting("min", 0.1D, 2.0D, targetResolver, minimum))
                .then(doubleSetting("max", 0.1D, 2.0D, targetResolver, maximum));
    }

    /**
     * Builds the branch for one colour component. primary takes only a hex value, while secondary
     * and core also accept auto, which derives them from the stored primary colour.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> colorComponentBranch(
            String component,
            TargetResolver targetResolver
    ) {
        LiteralArgumentBuilder<CommandSourceStack> branch = Commands.literal(component);
        if (!"primary".equals(component)) {
            branch.then(Commands.literal("auto")
                    .executes(context -> mutate(context.getSource(), targetResolver.resolve(context),
                            profile -> {
                                // The component is checked inside the lambda, so deriveSecondary
                                // or deriveCore runs at update time on the primary colour stored
                                // then.
                                ReiatsuColor derived = "secondary".equals(component)
                                        ? ReiatsuVisualProfiles.deriveSecondary(profile.primaryColor())
                                        : ReiatsuVisualProfiles.deriveCore(profile.primaryColor());
                                // An auto change to secondary or core switches the palette to
                                // CUSTOM, as a hex change to those components does below.
                                ReiatsuVisualProfile.Builder builder = profile.toBuilder()
                                        .paletteMode(PaletteMode.CUSTOM);
                                return "secondary".equals(component)
                                        ? builder.secondaryColor(derived).build()
                                        : builder.coreColor(derived).build();
                            }, component + " color auto")));
        }
        return branch.then(Commands.argument("hex", StringArgumentType.word())
                .executes(context -> {
                    String raw = StringArgumentType.getString(context, "hex");
                    // parseHex yields an empty Optional for text it cannot read, and the message
                    // states the 3- or 6-digit form expected.
                    Optional<ReiatsuColor> parsed = ReiatsuColor.parseHex(raw);
                    if (parsed.isEmpty()) {
                        return error(context.getSource(),
                                "Color must be a 3- or 6-digit RGB hex value.");
                    }
                    // Parsing finishes before mutate, so a bad hex value is reported without
                    // touching the profile or syncing.
                    ReiatsuColor color = parsed.get();
                    return mutate(context.getSource(), targetResolver.resolve(context), profile -> {
                        ReiatsuVisualProfile updated;
                        // The default arm handles "primary", the only other value this builder is
                        // called with.
                        switch (component) {
                            case "secondary" -> updated = profile.toBuilder()
                                    .secondaryColor(color)
                                    .paletteMode(PaletteMode.CUSTOM)
                                    .build();
                            case "core" -> updated = profile.toBuilder()
                                    .coreColor(color)
                                    .paletteMode(PaletteMode.CUSTOM)
                                    .build();
                            default -> {
                                ReiatsuVisualProfile.Builder builder = profile.toBuilder()
                                        .primaryColor(color);
                                // In ANALOGOUS mode a new primary also re-derives secondary and
                                // core from it; in any other mode they stay as stored, and the
                                // palette mode is not changed.
                                if (profile.paletteMode() == PaletteMode.ANALOGOUS) {
                                    builder.secondaryColor(ReiatsuVisualProfiles.deriveSecondary(color));
                                    builder.coreColor(ReiatsuVisualProfiles.deriveCore(color));
                                }
                                updated = builder.build();
                            }
                        }
                        return updated;
                    }, component + " color " + color.hex());
                }));
    }

    /**
     * Builds "<name> <style>" for one texture layer, suggesting the ids from
     * ReiatsuStyleIds.COMMAND_VALUES.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> textureLayerBranch(
            String name,
            int layer,
            TargetResolver targetResolver
    ) {
        return Commands.literal(name)
                .then(Commands.argument("style", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            ReiatsuStyleIds.COMMAND_VALUES.forEach(builder::suggest);
                            return builder.buildFuture();
                        })
                        .executes(context -> {
                            String raw = StringArgumentType.getString(context, "style");
                            // Strips an optional namespace: for "bleachcraft:<id>" the path is
                            // "<id>", and text without a colon is used as it is.
                            String path = raw.contains(":") ? raw.substring(raw.indexOf(':') + 1) : raw;
                            // Accepted only when the lowercased path is a known command value and,
                            // if a namespace was given, that namespace is bleachcraft in any case;
                            // "other:<id>" fails even when <id> is known, and "BleachCraft:<id>"
                            // passes.
                            if (!ReiatsuStyleIds.COMMAND_VALUES.contains(path.toLowerCase(Locale.ROOT))
                                    || (raw.contains(":") && !raw.toLowerCase(Locale.ROOT)
                                    .startsWith("bleachcraft:"))) {
                                return error(context.getSource(),
                                        "Unknown Reiatsu texture style: " + raw);
                            }
                            // The raw text, not the stripped path, goes to ReiatsuStyleIds.parse,
                            // and the resulting Identifier is also printed in the success message.
                            Identifier style = ReiatsuStyleIds.parse(raw);
                            return mutate(context.getSource(), targetResolver.resolve(context),
                                    profile -> profile.toBuilder().style(layer, style).build(),
                                    name + " texture " + style);
                        }));
    }

    /**
     * Shared write path for every edit: the resolved player's AppearanceVariables applies mutation
     * to its stored profile, syncAppearance then sends the appearance out, and the sender gets a
     * message naming the player and description.
     */
    private static int mutate(CommandSourceStack source,
                              ServerPlayer player,
                              UnaryOperator<ReiatsuVisualProfile> mutation,
                              String description) {
        AppearanceVariables appearance = AppearanceVariables.get(player);
        appearance.updateReiatsuVisualProfile(mutation);
        // Sync runs after the update so the synced appearance already includes the change.
        appearance.syncAppearance(player);
        // The int from success is returned to Brigadier as the command result by every executor
        // that calls mutate.
        return success(source, "Updated " + player.getName().getString()
                + "'s Reiatsu " + description + ".");
    }

    /**
     * Builds "<name> <value>", where DoubleArgumentType refuses values outside minimum..maximum
     * before the executor runs; "glow radius 2.5" ends its message with "radius 2.5 .".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> doubleSetting(
            String name,
            double minimum,
            double maximum,
            TargetResolver targetResolver,
            ProfileDoubleMutation mutation
    ) {
        return Commands.literal(name)
                .then(Commands.argument("value", DoubleArgumentType.doubleArg(minimum, maximum))
                        .executes(context -> {
                            double value = DoubleArgumentType.getDouble(context, "value");
                            // The parsed value is captured by the lambda, which receives the
                            // profile current when the update is applied.
                            return mutate(context.getSource(), targetResolver.resolve(context),
                                    profile -> mutation.apply(profile, value), name + " " + value);
                        }));
    }

    /**
     * Same shape as doubleSetting for switches; BoolArgumentType accepts only the words true and
     * false.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> booleanSetting(
            String name,
            TargetResolver targetResolver,
            ProfileBooleanMutation mutation
    ) {
        return Commands.literal(name)
                .then(Commands.argument("value", BoolArgumentType.bool())
                        .executes(context -> {
                            boolean value = BoolArgumentType.getBool(context, "value");
                            return mutate(context.getSource(), targetResolver.resolve(context),
                                    profile -> mutation.apply(profile, value), name + " " + value);
                        }));
    }

    /**
     * Resets one named group, or "all" from the bare reset literal, through
     * ReiatsuVisualProfiles.reset, and syncs like any other edit; the message reads "<group>
     * reset".
     */
    private static int reset(CommandSourceStack source, ServerPlayer player, String group) {
        return mutate(source, player, profile -> ReiatsuVisualProfiles.reset(profile, group),
                group + " reset");
    }

    /**
     * Read-only: fetches the profile without mutation or sync and prints it on one line. Motion
     * shows style@speed, pulse and distortion show intensity@speed, pattern ranges show min..max,
     * and material, glow, outline, sparkle and light are slash-separated in the order their
     * setters are registered.
     */
    private static int show(CommandSourceStack source, ServerPlayer player) {
        ReiatsuVisualProfile profile = AppearanceVariables.get(player).getReiatsuVisualProfile();
        return success(source, player.getName().getString() + "'s Reiatsu: primary="
                + profile.primaryColor().hex() + ", secondary=" + profile.secondaryColor().hex()
                + ", core=" + profile.coreColor().hex()
                + ", palette=" + profile.paletteMode().serializedName()
                + ", styles=" + profile.styleIds()
                + ", layers=" + profile.layerCount()
                + ", motion=" + profile.motionStyle().serializedName()
                + '@' + profile.motionSpeed()
                + ", pulse=" + profile.pulseIntensity() + '@' + profile.pulseSpeed()
                + ", distortion=" + profile.distortionIntensity() + '@'
                + profile.distortionSpeed()
                + ", material=" + profile.exposure() + '/' + profile.contrast()
                + '/' + profile.interiorFill()
                + ", pattern stars=" + profile.patternSize().starsMin() + ".."
                + profile.patternSize().starsMax()
                + " energy=" + profile.patternSize().energyMin() + ".."
                + profile.patternSize().energyMax()
                + " ripples=" + profile.patternSize().ripplesMin() + ".."
                + profile.patternSize().ripplesMax()
                + ", glow=" + profile.glowIntensity() + '/' + profile.glowSoftness()
                + '/' + profile.glowRadius()
                + ", outline=" + profile.edgeIntensity() + '/' + profile.edgeWidth()
                + ", sparkle=" + profile.outerSparkleEnabled() + '/'
                + profile.outerSparkleIntensity() + '/' + profile.outerSparkleDensity()
                + ", light=" + profile.visualLightEnabled() + '/'
                + profile.visualLightIntensity() + '/' + profile.visualLightRadius());
    }

    /**
     * Picks the player a command acts on; a CommandSyntaxException it throws leaves the executor,
     * so Brigadier reports it to the sender and no mutation runs.
     */
    @FunctionalInterface
    private interface TargetResolver {
        ServerPlayer resolve(CommandContext<CommandSourceStack> context)
                throws CommandSyntaxException;
    }

    /**
     * Profile update taking a primitive double; it receives the current profile so other fields
     * can be carried over, as the pulse and distortion setters do.
     */
    @FunctionalInterface
    private interface ProfileDoubleMutation {
        ReiatsuVisualProfile apply(ReiatsuVisualProfile profile, double value);
    }

    /**
     * Boolean counterpart used by booleanSetting for the sparkle and light enabled switches.
     */
    @FunctionalInterface
    private interface ProfileBooleanMutation {
        ReiatsuVisualProfile apply(ReiatsuVisualProfile profile, boolean value);
    }
}
