// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** What the create-world screen has chosen so far. */
public class WorldCreationUiState {
    private final Path savesFolder;
    private final WorldCreationContext settings = new WorldCreationContext(WorldDataConfiguration.DEFAULT);
    /**
     * Holds only the default entry here, while the game fills this list from its registered normal
     * world presets.
     */
    private final List<WorldTypeEntry> normalPresetList = List.of(new WorldTypeEntry(null));
    private String name = "New World";
    private String seed = "";
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean allowCommands;
    private boolean generateStructures = true;
    private boolean bonusChest;
    private WorldTypeEntry worldType = normalPresetList.get(0);
    private GameRules gameRules = new GameRules();

    public WorldCreationUiState(Path savesFolder) { this.savesFolder = savesFolder; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSeed() { return seed; }
    public void setSeed(String seed) { this.seed = seed; }
    /** The folder the world would be saved in: its name, with a number when taken. */
    public String getTargetFolder() {
        String folder = name.trim().isEmpty() ? "World" : name.trim().replaceAll("[/\\\\:*?\"<>|]", "_");
        String candidate = folder;
        for (int n = 1; savesFolder.resolve(candidate).toFile().exists(); n++) candidate = folder + " (" + n + ")";
        return candidate;
    }
    public SelectedGameMode getGameMode() { return gameMode; }
    public void setGameMode(SelectedGameMode gameMode) { this.gameMode = gameMode; }
    public Difficulty getDifficulty() { return isHardcore() ? Difficulty.HARD : difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public boolean isHardcore() { return gameMode == SelectedGameMode.HARDCORE; }
    /**
     * Always false in this stub, whereas the game reports true when the debug world type is
     * chosen.
     */
    public boolean isDebug() { return false; }
    public boolean isAllowCommands() { return !isDebug() && (allowCommands || gameMode == SelectedGameMode.CREATIVE); }
    public void setAllowCommands(boolean allowCommands) { this.allowCommands = allowCommands; }
    public boolean isGenerateStructures() { return generateStructures; }
    public void setGenerateStructures(boolean generateStructures) { this.generateStructures = generateStructures; }
    public boolean isBonusChest() { return bonusChest; }
    public void setBonusChest(boolean bonusChest) { this.bonusChest = bonusChest; }
    public WorldTypeEntry getWorldType() { return worldType; }
    public void setWorldType(WorldTypeEntry worldType) { this.worldType = worldType; }
    public List<WorldTypeEntry> getNormalPresetList() { return normalPresetList; }
    public GameRules getGameRules() { return gameRules; }
    public void setGameRules(GameRules gameRules) { this.gameRules = gameRules; }
    public WorldCreationContext getSettings() { return settings; }
    /** The editor of the chosen preset; the stand-in has none. */
    public PresetEditor getPresetEditor() { return null; }

    /** The game mode choices of the create-world screen. */
    public enum SelectedGameMode {
        SURVIVAL("survival", GameType.SURVIVAL), HARDCORE("hardcore", GameType.SURVIVAL), CREATIVE("creative", GameType.CREATIVE),
        DEBUG("spectator", GameType.SPECTATOR);

        public final Component displayName;
        /** The game mode a world made with this choice is played in. */
        public final GameType gameType;
        private final Component info;

        SelectedGameMode(String id, GameType gameType) {
            this.displayName = Component.translatable("selectWorld.gameMode." + id);
            this.gameType = gameType;
            this.info = Component.translatable("selectWorld.gameMode." + id + ".line1");
        }

        public Component getInfo() { return info; }
    }

    /** A world type: a preset, or none for the default. */
    public record WorldTypeEntry(Holder<WorldPreset> preset) {
        public Component describePreset() {
            return preset == null ? Component.translatable("generator.minecraft.normal")
                    : Component.translatable("generator." + preset.getRegisteredName().replace(":", "."));
        }

        public boolean isAmplified() { return preset != null && preset.getRegisteredName().endsWith("amplified"); }
    }
}
