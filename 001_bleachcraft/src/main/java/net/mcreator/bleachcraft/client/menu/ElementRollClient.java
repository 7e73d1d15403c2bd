/*
 * Connects the Element Reroll screen and the Element bag tab to the player's synced variables and
 * to the last inventory snapshot. open() shows the roll screen or feeds a new result into the one
 * already open. sendUse() and act() turn clicks into BleachInventoryActionPayload packets with
 * open_screen set to false. state() and view() read the player variables and snapshot into plain
 * records for rendering. icon() paints one texture per race on first use and keeps it in ICONS for
 * later calls.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.elementroll.ElementRerollIcon;
import net.mcreator.bleachcraft.inventory.BleachInventoryClientState;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.ElementBagRules;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.mcreator.bleachcraft.network.ElementRollPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side glue between the Element Reroll minigame and the Inventory tab:
 * opens the roll screen, sends the player's choices and reads the bag state.
 */
public final class ElementRollClient {

    /**
     * Side length of the element icon block in the Element bag grid.
     */
    public static final int ICON_SIZE = 18;

    /**
     * Which of the three races an Element Reroll icon is painted for.
     */
    private enum IconRace { SHINIGAMI, HOLLOW, QUINCY }
    /**
     * Filled lazily by icon(), with at most one entry per IconRace; a failed paint stores nothing,
     * so the next call tries again.
     */
    private static final Map<IconRace, Identifier> ICONS = new EnumMap<>(IconRace.class);

    private ElementRollClient() {
    }

    // Reads race, rerolls and current element.
    public record State(String race, int count, String currentId) {}
    /** One filled Element bag slot; empty slots are null in the list. */
    public record Stored(String id, String race) {}
    /** A roll waiting on the player's choice: seed to replay + old id to deny. */
    public record Pending(String id, long seed, String previousId) {}
    /** Everything the Element bag tab renders, gathered in one place. */
    public record BagView
    (long souls, boolean owned, int slots, int max, long price, java.util.List<Stored> stored, String currentId, Pending pending) {}

    /**
     * Bundles the server's roll result into a Roll and shows it; with no client player it does
     * nothing.
     */
    public static void open(String race, String elementId, String rarity, long seed, int rerollsLeft, String previousId, String message, boolean resumed) {
        
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) return;
        ElementRollScreen.Roll roll = new ElementRollScreen.Roll(race, elementId, rarity, seed, rerollsLeft, previousId, message, resumed);
        Screen current = minecraft.gui.screen();
        // Reusing the open screen replaces its result in place rather than stacking a second roll
        // screen; otherwise the screen that was showing is passed to the new one.
        if (current instanceof ElementRollScreen existing) {
            existing.begin(roll);// same entry, new result
        } else {
            minecraft.gui.setScreen(new ElementRollScreen(current, roll));
        }
    }

    /**
     * Asks the server to spend one element_reroll virtual item; no slot or choice goes with it.
     */
    public static void sendUse() {
        CompoundTag data = new CompoundTag();
        data.putString("item_id", "item:element_reroll");
        data.putBoolean("open_screen", false);
        ClientPacketDistributor.sendToServer
        (new BleachInventoryActionPayload(BleachInventoryActionPayload.Action.USE_VIRTUAL_ITEM, data));
    }

    // Sends the roll screen's button choices to the server.
    public static void act(String kind, int slot) {
        CompoundTag data = new CompoundTag();
        data.putBoolean("open_screen", false);
        BleachInventoryActionPayload.Action action;
        // A null kind becomes "", which falls to default like any unknown kind and returns without
        // sending. For example, act("deny", 3) sends ELEMENT_DECIDE with decision "deny" and slot
        // 3, while equip and release send the index under "slot_index" instead, and buy ignores
        // the slot entirely.
        switch (kind == null ? "" : kind) {
            
            case "buy" -> action = BleachInventoryActionPayload.Action.ELEMENT_BAG_BUY;
            
            case "accept", "deny", "store" -> {
                action = BleachInventoryActionPayload.Action.ELEMENT_DECIDE;
                data.putString("decision", kind);
                data.putInt("slot", slot);
            }
            
            case "equip" -> { action = BleachInventoryActionPayload.Action.EQUIP_ELEMENT; data.putInt("slot_index", slot); }
            
            case "release" -> { action = BleachInventoryActionPayload.Action.DELETE_ELEMENT; data.putInt("slot_index", slot); }
            default -> { return; }
        }
        ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(action, data));
    }

    
    /**
     * Calls state() first for the race and equipped id, then adds souls, bag slots and any pending
     * roll parsed from the snapshot; souls read 0 without a player and never go negative.
     */
    public static BagView view() {
        final State state = state();
        final Minecraft minecraft = Minecraft.getInstance();
        long souls = 0L;
        if (minecraft != null && minecraft.player != null) {
        	BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(minecraft.player);
            souls = vars == null ? 0L : Math.max(0L, vars.CarriedSouls);
        }
        final CompoundTag data = BleachInventoryClientState.getLastSnapshot();
        // Without a snapshot the bag reads as an empty inventory.
        final BleachInventoryData inventory = data != null && minecraft != null && minecraft.player != null
                ? BleachInventoryData.fromNbt(data, minecraft.player.registryAccess()) : new BleachInventoryData();
        // The bag's slot count comes from the virtual item counts; owned is true only when it is
        // above zero, and the price is looked up for that same count.
        int capacity = ElementBagRules.capacity(inventory.getVirtualItems());
        List<Stored> slots = new ArrayList<>(capacity);
        // Adds exactly one entry per slot index, so the list length always equals capacity: a
        // missing slot or one whose lab id comes back empty becomes null.
        for (int i = 0; i < capacity; i++) {
            final BleachInventoryData.ElementSlot slot = ElementBagRules.get(inventory.getElementStorage(), i);
            String race = (slot == null) ? "" : ElementBagRules.raceKey(slot.getRace(), slot.getElementId());
            String id = (slot == null) ? "" : ElementRollPayload.labId(race, slot.getElementId());
            slots.add(id.isEmpty() ? null : new Stored(id, race));
        }
        Pending pending = null;
        BleachInventoryData.PendingElementRoll roll = inventory.getPendingElementRoll();
        // A pending roll is shown only when its race matches the player's current lab race; for
        // example, a "hollow" roll seen by a "quincy" player gives a null pending. If labId cannot
        // name the element, the raw id is lowercased instead.
        if (roll != null && state.race().equals(roll.race())) {
            String id = ElementRollPayload.labId(roll.race(), roll.elementId());
            pending = new Pending(id.isEmpty() ? roll.elementId().toLowerCase(Locale.ROOT) : id,
            roll.seed(), roll.previousId());
        }
        // The slot list is wrapped unmodifiable so renderers cannot change the view they were
        // given.
        return new BagView
        (souls, capacity > 0, capacity, ElementBagRules.MAX_SLOTS, ElementBagRules.price(capacity),
                Collections.unmodifiableList(slots), state.currentId(), pending);
    }

    /**
     * With no player it returns shinigami, zero rerolls and a blank id; with a player but no
     * variables the race is still shinigami and the id stays blank.
     */
    public static State state() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null) {
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(minecraft.player);
            String race = (vars == null) ? "shinigami"
                    : ElementRollPayload.labRace(vars.Race, vars.Rank, vars.ArrancarStage);
        	// The one element the player knows for that race, already named for
            // labs. Blank when they have learned none.
            String current = "";
            if (vars != null) {
                String base;
                switch (race) {
                    // Quincy counts its current Schrift only when the Schrift flag is set; hollow
                    // uses the Resurreccion, and every other race uses the Shikai.
                    case "quincy" -> base = vars.Schrift ? vars.CurrentSchrift : "";
                    case "hollow" -> base = vars.CurrentResurreccion;
                    default -> base = vars.CurrentShikai;
                }
                current = ElementRollPayload.labId(race, base);
            }
            int count = 0;
            // This parses the snapshot on its own, so view() ends up parsing it twice per call.
            CompoundTag data = BleachInventoryClientState.getLastSnapshot();
            if (data != null) {
                BleachInventoryData inventory = BleachInventoryData.fromNbt(data, minecraft.player.registryAccess());
                // A missing reroll entry reads 0, and a negative stored count is raised to 0.
                count = Math.max(0, inventory.getVirtualItems().getOrDefault("item:element_reroll", 0));
            }
            return new State(race, count, current);
        }
        return new State("shinigami", 0, "");
    }

    
    /**
     * Gives the same race as state() but skips reading the snapshot and the equipped element.
     */
    public static String race() {
   
    	Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null) {
        	BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(minecraft.player);
            return vars == null ? "shinigami"
                    : ElementRollPayload.labRace(vars.Race, vars.Rank, vars.ArrancarStage);
        }
        return "shinigami";
    }

    public static Identifier icon(String race) {
       
    	// The equals calls are made on the literals, so a null race is safe and falls through to
    	// SHINIGAMI; "arrancar" shares the hollow art.
    	IconRace key = "quincy".equals(race) ? IconRace.QUINCY
                : "hollow".equals(race) || "arrancar".equals(race) ? IconRace.HOLLOW
                // Every other race uses the Shinigami art.
                : IconRace.SHINIGAMI;
    
    	// Painting and registering happen only once per race key; later calls return the stored
    	// Identifier.
    	Identifier cached = ICONS.get(key);
        if (cached != null) return cached;
        try {
            Texels texels = ElementRerollIcon.paint(key.name().toLowerCase(Locale.ROOT));
            // Copies the painted texels into a new image pixel by pixel, then registers it under
            // bleachcraft:dynamic/menu/element_reroll_<race> with a matching debug label.
            NativeImage image = new NativeImage(texels.cols, texels.rows, true);
            for (int y = 0; y < texels.rows; y++) {
                for (int x = 0; x < texels.cols; x++) {
                    image.setPixel(x, y, texels.get(x, y));
                }
            }
            cached = Identifier.fromNamespaceAndPath
            ("bleachcraft", "dynamic/menu/element_reroll_" + key.name().toLowerCase(Locale.ROOT));
            final String label = "BleachCraft element reroll " + key.name().toLowerCase(Locale.ROOT);
            Minecraft.getInstance().getTextureManager().register(cached, new DynamicTexture(() -> label, image));
            ICONS.put(key, cached);
            return cached;
        } catch (RuntimeException exception) {
            // Log and fall back to no icon.
            BleachcraftMod.LOGGER.warn("Could not make the Element Reroll icon.", exception);
            // Failure returns null and leaves ICONS untouched, so callers must cope with no icon
            // and the next call repaints.
            return null;
        }
    }
}
