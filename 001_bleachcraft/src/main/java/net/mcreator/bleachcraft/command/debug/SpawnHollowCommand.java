/*
 * Implements an admin-only /spawnhollow debug command that spawns a hollow in front of whoever
 * runs it. Input is resolved in two passes: parseStaticOption first maps the tier and type words
 * to a fixed-model StaticSpawnOption, and only if that yields nothing does parseTier plus
 * parseVariant choose a procedural tier and variant for HollowEncounterFactory. Both paths share
 * calculateSpawnPlacement and placeEntityFacingSource, so every hollow lands a tier-dependent
 * horizontal distance along the source's look direction, turned toward the source. The command
 * reports the result to the source and returns 1 on success.
 */
package net.mcreator.bleachcraft.command.debug;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.HollowEncounterFactory;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class SpawnHollowCommand extends BleachCommand {
    /**
     * Offered as tab completions for the first argument; "BossDemon" is not a procedural tier and
     * resolves only through parseStaticOption.
     */
    private static final List<String> TIER_SUGGESTIONS = Arrays.asList("Demi", "Menos", "Adjuchas", "VastoLorde", "BossDemon");

    private SpawnHollowCommand() {
    }

    /**
     * Builds /spawnhollow <tier> [type]; both arguments are single words, and the type suggestions
     * are recomputed from whatever tier was already typed.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("spawnhollow")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("tier", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(TIER_SUGGESTIONS, builder))
                        .executes(ctx -> execute(ctx.getSource(), StringArgumentType.getString(ctx, "tier"), null))
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(typeSuggestionsFor(StringArgumentType.getString(ctx, "tier")), builder))
                                .executes(ctx -> execute(ctx.getSource(), StringArgumentType.getString(ctx, "tier"), StringArgumentType.getString(ctx, "type"))))));
    }

    /**
     * A null typeRaw means the type argument was omitted. The static lookup runs first, so a word
     * such as "demi mindless" never reaches the procedural parser, while "demi fishbone" falls
     * through to it.
     */
    private static int execute(CommandSourceStack source, String tierRaw, String typeRaw) {
        StaticSpawnOption staticOption = parseStaticOption(tierRaw, typeRaw);
        if (staticOption != null) {
            // The supported flag lets an enum entry stay parseable while refusing to spawn.
            if (!staticOption.supported) {
                return error(source, staticOption.label + " is not ported to the 26.2 target yet.");
            }
            return spawnStaticHollow(source, staticOption);
        }

        ParsedTier parsedTier = parseTier(tierRaw);
        if (parsedTier == null) {
            return error(source, "Invalid hollow tier. Use Demi, Menos, Adjuchas, VastoLorde, or BossDemon.");
        }

        // With no type given, the variant stays null and is handed to the factory as is; only a
        // type that was given but not recognised is rejected.
        ProceduralHollowEntity.HollowVariant variant = parseVariant(parsedTier.tier, typeRaw);
        if (typeRaw != null && variant == null) {
            return error(source, "Invalid hollow type for " + parsedTier.label + ".");
        }

        // Menos spawns 14 blocks out, Adjuchas 6, and Demi and Vasto 4.
        double distance = parsedTier.tier == ProceduralHollowEntity.HollowTier.MENOS
                ? 14.0D
                : parsedTier.tier == ProceduralHollowEntity.HollowTier.ADJUCHAS ? 6.0D : 4.0D;

        ServerLevel level = source.getLevel();
        SpawnPlacement placement = calculateSpawnPlacement(source, distance);
        Mob hollow = HollowEncounterFactory.create(level, parsedTier.tier, variant);
        placeEntityFacingSource(hollow, placement);
        level.addFreshEntity(hollow);

        // The variant is read back from the spawned entity so the message shows what the factory
        // chose; any mob that is not a CustomEntity is labelled Spider.
        String spawnedLabel = parsedTier.label + " ("
                + prettifyVariant(hollow instanceof ProceduralHollowEntity.CustomEntity legacy ? legacy.getVariant() : ProceduralHollowEntity.HollowVariant.SPIDER)
                + ")";
        success(source, "Spawned Hollow: " + spawnedLabel);
        return 1;
    }

    /**
     * Static hollows use the per-option spawn distance instead of the tier table in execute.
     */
    private static int spawnStaticHollow(CommandSourceStack source, StaticSpawnOption option) {
        ServerLevel level = source.getLevel();
        AbstractStaticHollowEntity hollow = createStaticHollow(option, level);
        // The entity type's create call can return null, so the caller reports an error instead of
        // placing nothing.
        if (hollow == null) {
            return error(source, "Unable to create static hollow: " + option.label);
        }

        SpawnPlacement placement = calculateSpawnPlacement(source, option.spawnDistance);
        placeEntityFacingSource(hollow, placement);
        // Mosquito is lifted 2.25 blocks after placement, so it appears above the source's height
        // rather than level with it.
        if (option == StaticSpawnOption.MOSQUITO) {
            hollow.setPos(hollow.getX(), hollow.getY() + 2.25D, hollow.getZ());
        }

        level.addFreshEntity(hollow);
        success(source, "Spawned Hollow: " + option.label);
        return 1;
    }

    /**
     * Only the horizontal part of the normalised look vector moves the spawn point, and Y is
     * copied from the source with no ground check. Looking level along +z with distance 4 gives
     * (x, y, z+4); looking 60 degrees down leaves a horizontal length of 0.5, so the hollow lands
     * only 2 blocks away, and looking straight down puts it at the source's own position.
     */
    private static SpawnPlacement calculateSpawnPlacement(CommandSourceStack source, double distance) {
        Vec3 origin = source.getPosition();
        // Fallback direction for sources without an entity, such as the server console.
        Vec3 look = new Vec3(0.0D, 0.0D, 1.0D);
        Entity sourceEntity = source.getEntity();
        if (sourceEntity != null) {
            look = sourceEntity.getLookAngle();
        }
        // Guards normalize against a zero-length vector.
        if (look.lengthSqr() < 0.0001D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }
        look = look.normalize();
        double spawnX = origin.x + look.x * distance;
        double spawnZ = origin.z + look.z * distance;
        double spawnY = origin.y;
        // Facing is requested only when an entity issued the command.
        return new SpawnPlacement(origin, spawnX, spawnY, spawnZ, sourceEntity != null);
    }

    /**
     * Position is always set; rotation is left untouched when there is no source entity to face.
     */
    private static void placeEntityFacingSource(Entity entity, SpawnPlacement placement) {
        entity.setPos(placement.x, placement.y, placement.z);
        if (!placement.faceSource) {
            return;
        }

        double dx = placement.sourceOrigin.x - placement.x;
        double dz = placement.sourceOrigin.z - placement.z;
        // Yaw toward the source in Minecraft's convention. With the source at the origin and the
        // hollow at z=4, dx=0 and dz=-4, so atan2 gives 180 degrees (equivalently -180), facing
        // back along -z.
        float yaw = (float) (Math.atan2(-dx, dz) * (180.0D / Math.PI));
        entity.setYRot(yaw);
        // The previous-tick rotation fields are set to the same yaw so client interpolation does
        // not sweep in from the default angle on the first frame.
        entity.yRotO = yaw;
        if (entity instanceof LivingEntity living) {
            living.setYHeadRot(yaw);
            living.yHeadRotO = yaw;
            living.setYBodyRot(yaw);
            living.yBodyRotO = yaw;
        }
    }

    /**
     * Every option is created with the TRIGGERED spawn reason; the switch covers all enum
     * constants, so adding one requires a case here.
     */
    private static AbstractStaticHollowEntity createStaticHollow(StaticSpawnOption option, ServerLevel level) {
        return switch (option) {
            case DEMI_MINDLESS -> BleachEntities.HOLLOW_DEMI_MINDLESS.get().create(level, EntitySpawnReason.TRIGGERED);
            case CYCLOPS -> BleachEntities.HOLLOW_CYCLOPS.get().create(level, EntitySpawnReason.TRIGGERED);
            case SCORPION -> BleachEntities.HOLLOW_SCORPION.get().create(level, EntitySpawnReason.TRIGGERED);
            case MOSQUITO -> BleachEntities.HOLLOW_MOSQUITO.get().create(level, EntitySpawnReason.TRIGGERED);
            case ADJUCHA_TENTACLES -> BleachEntities.HOLLOW_ADJUCHA_TENTACLES.get().create(level, EntitySpawnReason.TRIGGERED);
            case ADJUCHA_HORNED -> BleachEntities.HOLLOW_ADJUCHA_HORNED.get().create(level, EntitySpawnReason.TRIGGERED);
            case BOSS_DEMON -> BleachEntities.HOLLOW_BOSS_DEMON.get().create(level, EntitySpawnReason.TRIGGERED);
        };
    }

    /**
     * Suggestion lists mirror the aliases accepted by both parsers for each tier. An unrecognised
     * tier falls back to the procedural type names, and "static" or "new" list only the
     * fixed-model types.
     */
    private static List<String> typeSuggestionsFor(String tierRaw) {
        String tier = normalizeAlias(tierRaw);
        if ("demi".equals(tier) || "demihollow".equals(tier)) {
            return Arrays.asList("fishbone", "spider", "mindless", "cyclops", "scorpion", "mosquito");
        }
        if ("menos".equals(tier) || "menosgrande".equals(tier) || "gillian".equals(tier)) {
            return List.of("gillian");
        }
        if ("adjuchas".equals(tier) || "adjucha".equals(tier)) {
            return Arrays.asList("default", "fishbone", "tentacles", "horned");
        }
        if ("vasto".equals(tier) || "vastolorde".equals(tier)) {
            return Arrays.asList("water", "white");
        }
        if ("boss".equals(tier) || "bossdemon".equals(tier) || "demon".equals(tier)) {
            return List.of("demon");
        }
        if ("static".equals(tier) || "new".equals(tier)) {
            return Arrays.asList("mindless", "cyclops", "scorpion", "mosquito", "tentacles", "horned", "demon");
        }
        return Arrays.asList("fishbone", "spider", "gillian", "default", "water", "white");
    }

    /**
     * Returns null whenever the words do not name a fixed-model hollow, which sends execute down
     * the procedural path. Both arguments pass through normalizeAlias, so "Horned-Adjucha" and
     * "horned_adjucha" match the same way.
     */
    private static StaticSpawnOption parseStaticOption(String tierRaw, String typeRaw) {
        String tier = normalizeAlias(tierRaw);
        String type = normalizeAlias(typeRaw);

        // A lone first word may name a static hollow directly, for example /spawnhollow cyclops.
        if (type.isEmpty()) {
            if ("mindless".equals(tier) || "mindlessdemi".equals(tier) || "hollowdemimindless".equals(tier)) {
                return StaticSpawnOption.DEMI_MINDLESS;
            }
            if ("cyclops".equals(tier) || "cyclopsdemi".equals(tier) || "hollowcyclops".equals(tier)) {
                return StaticSpawnOption.CYCLOPS;
            }
            if ("scorpion".equals(tier) || "scorpionhollow".equals(tier) || "hollowscorpion".equals(tier)) {
                return StaticSpawnOption.SCORPION;
            }
            if ("mosquito".equals(tier) || "mosquitohollow".equals(tier) || "hollowmosquito".equals(tier)) {
                return StaticSpawnOption.MOSQUITO;
            }
            if ("tentacles".equals(tier) || "tentacleadjucha".equals(tier) || "hollowadjuchatentacles".equals(tier)) {
                return StaticSpawnOption.ADJUCHA_TENTACLES;
            }
            if ("horned".equals(tier) || "hornedadjucha".equals(tier) || "hollowadjuchahorned".equals(tier)) {
                return StaticSpawnOption.ADJUCHA_HORNED;
            }
            if ("bossdemon".equals(tier) || "demon".equals(tier) || "hollowbossdemon".equals(tier)) {
                return StaticSpawnOption.BOSS_DEMON;
            }
        }

        // Demi accepts only the four static types here; fishbone and spider are left for
        // parseVariant.
        if (("demi".equals(tier) || "demihollow".equals(tier))) {
            if ("mindless".equals(type) || "mindlessdemi".equals(type)) {
                return StaticSpawnOption.DEMI_MINDLESS;
            }
            if ("cyclops".equals(type) || "cyclopsdemi".equals(type)) {
                return StaticSpawnOption.CYCLOPS;
            }
            if ("scorpion".equals(type) || "scorpionhollow".equals(type)) {
                return StaticSpawnOption.SCORPION;
            }
            if ("mosquito".equals(type) || "mosquitohollow".equals(type)) {
                return StaticSpawnOption.MOSQUITO;
            }
        }

        // Adjuchas keeps default and fishbone procedural; only tentacles and horned are static.
        if (("adjuchas".equals(tier) || "adjucha".equals(tier))) {
            if ("tentacles".equals(type) || "tentacle".equals(type) || "tentacleadjucha".equals(type)) {
                return StaticSpawnOption.ADJUCHA_TENTACLES;
            }
            if ("horned".equals(type) || "hornedadjucha".equals(type)) {
                return StaticSpawnOption.ADJUCHA_HORNED;
            }
        }

        // Catches "boss" or "demon" with no type as well as explicit demon types, which is why
        // BossDemon works even though parseTier has no case for it.
        if (("boss".equals(tier) || "bossdemon".equals(tier) || "demon".equals(tier))
                && (type.isEmpty() || "demon".equals(type) || "bossdemon".equals(type))) {
            return StaticSpawnOption.BOSS_DEMON;
        }

        // The "static" and "new" tier words give access to every fixed-model hollow through the
        // second argument.
        if ("static".equals(tier) || "new".equals(tier)) {
            if ("mindless".equals(type) || "mindlessdemi".equals(type) || "hollowdemimindless".equals(type)) {
                return StaticSpawnOption.DEMI_MINDLESS;
            }
            if ("cyclops".equals(type) || "cyclopsdemi".equals(type) || "hollowcyclops".equals(type)) {
                return StaticSpawnOption.CYCLOPS;
            }
            if ("scorpion".equals(type) || "scorpionhollow".equals(type) || "hollowscorpion".equals(type)) {
                return StaticSpawnOption.SCORPION;
            }
            if ("mosquito".equals(type) || "mosquitohollow".equals(type) || "hollowmosquito".equals(type)) {
                return StaticSpawnOption.MOSQUITO;
            }
            if ("tentacles".equals(type) || "tentacleadjucha".equals(type) || "hollowadjuchatentacles".equals(type)) {
                return StaticSpawnOption.ADJUCHA_TENTACLES;
            }
            if ("horned".equals(type) || "hornedadjucha".equals(type) || "hollowadjuchahorned".equals(type)) {
                return StaticSpawnOption.ADJUCHA_HORNED;
            }
            if ("demon".equals(type) || "bossdemon".equals(type) || "hollowbossdemon".equals(type)) {
                return StaticSpawnOption.BOSS_DEMON;
            }
        }

        return null;
    }

    /**
     * Null becomes the empty string, so callers can test isEmpty instead of checking for null.
     * Case is lowered with the root locale, and hyphens, underscores and spaces are removed.
     */
    private static String normalizeAlias(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT)
                .replace("-", "")
                .replace("_", "")
                .replace(" ", "");
    }

    /**
     * Unlike normalizeAlias, this only trims and lowercases, so hyphenated spellings are listed
     * explicitly and underscore forms such as "demi_hollow" do not match.
     */
    private static ParsedTier parseTier(String raw) {
        if (raw == null) {
            return null;
        }

        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "demi", "demihollow", "demi-hollow" -> new ParsedTier(ProceduralHollowEntity.HollowTier.DEMI, "Demi");
            case "menos", "menosgrande", "menos-grande", "gillian" -> new ParsedTier(ProceduralHollowEntity.HollowTier.MENOS, "Menos");
            case "adjuchas", "adjucha" -> new ParsedTier(ProceduralHollowEntity.HollowTier.ADJUCHAS, "Adjuchas");
            case "vastolorde", "vasto", "vasto-lorde" -> new ParsedTier(ProceduralHollowEntity.HollowTier.VASTO, "VastoLorde");
            default -> null;
        };
    }

    /**
     * Returns null for a blank or unknown type. The accepted words depend on the tier, so
     * "fishbone" gives FISHBONE under Demi but ADJUCHAS_FISHBONE under Adjuchas.
     */
    private static ProceduralHollowEntity.HollowVariant parseVariant(ProceduralHollowEntity.HollowTier tier, String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }

        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return switch (tier) {
            case DEMI -> switch (normalized) {
                case "fishbone" -> ProceduralHollowEntity.HollowVariant.FISHBONE;
                case "spider" -> ProceduralHollowEntity.HollowVariant.SPIDER;
                default -> null;
            };
            case MENOS -> "gillian".equals(normalized) || "menos".equals(normalized)
                    ? ProceduralHollowEntity.HollowVariant.GILLIAN
                    : null;
            case ADJUCHAS -> switch (normalized) {
                case "default", "adjuchas" -> ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT;
                case "fishbone", "adjuchas_fishbone" -> ProceduralHollowEntity.HollowVariant.ADJUCHAS_FISHBONE;
                default -> null;
            };
            case VASTO -> switch (normalized) {
                case "water", "vasto_water" -> ProceduralHollowEntity.HollowVariant.VASTO_WATER;
                case "white", "vasto_white" -> ProceduralHollowEntity.HollowVariant.VASTO_WHITE;
                default -> null;
            };
        };
    }

    /**
     * Human-readable variant names used only in the success message.
     */
    private static String prettifyVariant(ProceduralHollowEntity.HollowVariant variant) {
        return switch (variant) {
            case FISHBONE -> "Fishbone";
            case SPIDER -> "Spider";
            case GILLIAN -> "Gillian";
            case ADJUCHAS_DEFAULT -> "Adjuchas";
            case ADJUCHAS_FISHBONE -> "Fishbone Adjuchas";
            case VASTO_WATER -> "Water";
            case VASTO_WHITE -> "White";
        };
    }

    /**
     * Fixed-model hollows, each with its message label, spawn distance in blocks, and whether
     * spawning is allowed.
     */
    private enum StaticSpawnOption {
        DEMI_MINDLESS("Mindless Hollow", 4.0D, true),
        CYCLOPS("Cyclops Hollow", 4.0D, true),
        SCORPION("Scorpion Hollow", 4.0D, true),
        MOSQUITO("Mosquito Hollow", 4.0D, true),
        ADJUCHA_TENTACLES("Tentacle Adjucha", 6.0D, true),
        ADJUCHA_HORNED("Horned Adjucha", 6.0D, true),
        BOSS_DEMON("Hollow Demon Boss", 9.0D, true);

        private final String label;
        private final double spawnDistance;
        private final boolean supported;

        StaticSpawnOption(String label, double spawnDistance, boolean supported) {
            this.label = label;
            this.spawnDistance = spawnDistance;
            this.supported = supported;
        }
    }

    /**
     * Result of calculateSpawnPlacement: the source origin used for aiming, the target
     * coordinates, and whether the entity should be turned toward the origin.
     */
    private static final class SpawnPlacement {
        private final Vec3 sourceOrigin;
        private final double x;
        private final double y;
        private final double z;
        private final boolean faceSource;

        private SpawnPlacement(Vec3 sourceOrigin, double x, double y, double z, boolean faceSource) {
            this.sourceOrigin = sourceOrigin;
            this.x = x;
            this.y = y;
            this.z = z;
            this.faceSource = faceSource;
        }
    }

    /**
     * Pairs a procedural tier with the label used in success and error messages.
     */
    private static final class ParsedTier {
        private final ProceduralHollowEntity.HollowTier tier;
        private final String label;

        private ParsedTier(ProceduralHollowEntity.HollowTier tier, String label) {
            this.tier = tier;
            this.label = label;
        }
    }
}
