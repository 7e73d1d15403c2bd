package net.mcreator.bleachcraft.client.menu;
import java.util.HashMap;
import java.util.Map;
import net.mcreator.bleachcraft.character.CharacterNameRules;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.customization.CustomizationPalette;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationDraft;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationSession;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryClient;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.customization.ReiatsuPaletteEdits;
import net.mcreator.bleachcraft.data.reiatsu.PaletteMode;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.hollowform.HollowNamePayloads;
import net.mcreator.bleachcraft.inventory.WeaponEditorSnapshot;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.jspecify.annotations.Nullable;

/**
 * The screen where a player builds a character's look, names it and confirms it.
 */
public final class BleachCharacterScreen extends Screen {
    private enum Phase { ARRIVE, IDLE, LEAVE }
    /** The three Reiatsu layers in draft order: primary, secondary, core. */
    private static final String[] REIATSU_KEYS = {"reiatsu", "reiatsu2", "reiatsu3"};

    private final boolean firstJoin;
    private final OpenHumanoidCustomizationPayload.ReturnDestination returnDestination;
    private final HumanoidCustomizationSession session;
    private final @Nullable BleachInventoryScreen inventoryReturnScreen;

    private @Nullable MenuMetrics metrics;
    private @Nullable HumanoidCustomizationDraft draft;
    private String race = "";
    private CustomizationSections.Tab tab = CustomizationSections.Tab.GENDER;
    /** When set, the camera shows this framing instead of the current section's default. */
    private CustomizationSections.@Nullable Framing viewOverride;
    /** The weapon editor state the weapon colours are read from; {@code null} while none is known. */
    private @Nullable WeaponEditorSnapshot snapshot;
    private String weaponTier = "sealed";
    private Phase phase = Phase.ARRIVE;
    private float leaveFrom;
    private String notice = "";
    /**
     * Timestamps set to -10 place effects far in the past, so nothing animates on open.
     */
    private float noticeAt = -10f;
    private @Nullable String focus;
    private boolean focusFirstPending;
    private @Nullable Slider activeSlider;
    private boolean spinning;
    private float scroll;
    private float modelYaw = 180f;
    /** Rotation of the weapon on the weapon view, turned instead of {@link #modelYaw}. */
    private float weaponSpin;
    /** Working HSV per channel, kept so hue and saturation survive a round trip through RGB. */
    private final Map<String, Hsv> hsv = new HashMap<>();
    /** Which of the three Reiatsu palette layers the swatch row edits. */
    private int reiatsuSlot;
    /**
     * Optimistic colour echo for the weapon, kept while a slider is held and for a moment after.
     * Without this, letting go of a channel would flicker back to the old colour until the next
     * snapshot arrives.
     */
    private final Map<String, LocalColour> localColours = new HashMap<>();
    /** Hold-to-confirm start time; negative while no hold is under way. */
    private float confirmAt = -1f;
    private boolean completionSent;
    private long completionCloseAt;
    private long finishReplyBy;
    private long inventoryReplyBy;
    private boolean leaving;
    private boolean naming;
    private final CharacterNameField nameField = new CharacterNameField();
    private String nameError = "";
    /** The section and place to come back to when the naming page closes. */
    private @Nullable NameReturn nameReturn;
    private float caretAt;
    /** Start of the refusal shake. */
    private float shakeAt = -10f;
    private float rulesLitAt = -10f;
    private float countLitAt = -10f;
    /** Refusals are rate limited: holding a key turns its repeats into one quiet instance. */
    private long lastRejectNanos = System.nanoTime() - 160_000_000L;
    private float nameTextLeft;

    /** Steps to the next framing; on the weapon view, resets the view instead. */
    private void cycleView() {
        if (weaponView()) {
            pickView("reset");
            return;
        }
        CustomizationSections.Framing[] stops = CustomizationSections.Framing.values();
        // The framing index wraps past the last value back to the first.
        viewOverride = stops[(framing().ordinal() + 1) % stops.length];
        // Stop the automatic spin.
        spinning = false;
    }

    /** Turns the figure (or the weapon, on the weapon view) by the given degrees. */
    private void turn(float degrees) {
        spinning = false;
        if (weaponView()) {
            weaponSpin += degrees;
        } else {
            modelYaw += degrees;
        }
    }

    /** One brief confirmation line, replaced by the next rather than queued. */
    private void flash(String text) {
        notice = text;
        noticeAt = now();
    }

    /** True while an inventory reply is still awaited. */
    public boolean awaitingInventory() {
        // A reply is awaited while the deadline is positive. Zero means nothing is pending.
        return inventoryReplyBy > 0L;
    }

    /** Shows a weapon status message; blank messages are ignored. */
    public void setWeaponStatus(@Nullable String message) {
        if (message != null && !message.isBlank()) {
            flash(message);
        }
    }

    /** Leaves the screen, but only once a character has been confirmed and named. */
    private void back() {
        if (!ringShown()) {
            flash("To finish, confirm your character and choose a name.");
            return;
        }
        requestClose();
    }

    /** Tells the server this edit is over. */
    private void closeSession() {
        ClientPacketDistributor.sendToServer(
                HumanoidCustomizationActionPayload.close(session.nonce(), session.takeSequence()), new CustomPacketPayload[0]);
    }

    /** Ends the session and starts the leave transition. */
    private void requestClose() {
        // This guard keeps the close packet and the sound from being sent twice.
        if (leaving || phase == Phase.LEAVE) {
            return;
        }
        MenuSounds.press();
        closeSession();
        // The leave animation starts from the curtain's current position, so an interrupted
        // arrival reverses smoothly.
        leaveFrom = curtain(now());
        setPhase(Phase.LEAVE);
    }

    /** Gives the screen back, to the inventory when that is where it was opened from. */
    private void leaveScreen() {
        // The leaving flag makes this one-way. Later calls do nothing.
        if (leaving) {
            return;
        }
        leaving = true;
        // If returning to the inventory fails, the screen falls back to closing with no screen.
        if (returnDestination == OpenHumanoidCustomizationPayload.ReturnDestination.INVENTORY
                && BleachInventoryClient.returnFromCustomization(inventoryReturnScreen)) {
            return;
        }
        minecraft.gui.setScreen(null);
    }

    /** Opens the naming page, or starts the confirm hold once on it. */
    private void pressConfirm() {
        // Confirming exists only on first join, and it is ignored once a finish was sent.
        if (!firstJoin || completionSent) {
            return;
        }
        if (!naming) {
            openNaming(true);
            return;
        }
        startNameHold();
    }

    /** Drops a hold that has not completed. */
    private void stopHold() {
        confirmAt = -1f;
    }

    private float tickConfirm(float t) {
        if (confirmAt < 0f) {
            // With no hold running, the ring reads full once completion was sent and empty
            // otherwise.
            return completionSent ? 1f : 0f;
        }
        // A hold completes after 0.9 s. Completion clears confirmAt first, so confirmFirstJoin
        // runs once per hold.
        float held = MenuPaint.clamp01((t - confirmAt) / 0.9f);
        if (held >= 1f) {
            confirmAt = -1f;
            playUi(BleachSounds.CHARACTER_NAME_FINISH.get());
            confirmFirstJoin();
        }
        return held;
    }

    private void confirmFirstJoin() {
        if (completionSent) {
            return;
        }
        CharacterNameRules.Validation name = CharacterNameRules.validate(nameField.value());
        if (!name.isValid()) {
            refuseName(name.getError(), true);
            return;
        }

        if (hollowNaming()) {
            // A Hollow's name goes to the server as its own request.
            ClientPacketDistributor.sendToServer(new HollowNamePayloads.Request(true, name.getValue()),
                    new CustomPacketPayload[0]);
            completionSent = true;
            // The server must answer within five seconds. finishReplyBy stays nonzero until a
            // reply or a refusal clears it.
            finishReplyBy = System.currentTimeMillis() + 5000L;
            return;
        }
        if (returnDestination == OpenHumanoidCustomizationPayload.ReturnDestination.CHARACTER_FLOW) {
            // finishCreationOnce returning false means nothing was sent. The flag stays clear so
            // the player can try again.
            if (!CharacterFlowClient.finishCreationOnce(name.getValue())) {
                refuseName("CREATION CANNOT BE FINISHED RIGHT NOW.", false);
                return;
            }
            completionSent = true;
            finishReplyBy = System.currentTimeMillis() + 5000L;
            return;
        }

        // Otherwise the screen closes locally after a short delay.
        completionSent = true;
        // Only this local path sets completionCloseAt. That is what lets creationRefused tell a
        // local close apart from a pending server reply.
        completionCloseAt = System.currentTimeMillis() + 220L;
    }

    /** Shows a refused creation, reopening the naming page if a finish was still pending. */
    public void creationRefused(@Nullable String status) {
        // Blank or missing statuses are ignored, and this only applies on first join.
        if (!firstJoin || status == null || status.isBlank()) {
            return;
        }
        // A finish is treated as still pending only when no local close was scheduled. The local
        // path sets completionCloseAt, so a refusal arriving after it just flashes and does not
        // reopen naming.
        if (completionSent && completionCloseAt <= 0L) {
            completionSent = false;
            finishReplyBy = 0L;
            if (!naming) {
                openNaming(false);
            }
            refuseName(status, true);
            return;
        }
        flash(status);
    }

    private void openNaming(boolean sound) {
        // Naming opens only on first join, once at a time, and never after completion was sent.
        if (!firstJoin || naming || completionSent) {
            return;
        }
        // Remember where the player was, to return there when the naming page closes.
        nameReturn = new NameReturn(tab, scroll, focus, viewOverride);
        naming = true;
        // A locked Hollow's field is overwritten with the fixed name, and any earlier error is
        // cleared.
        if (hollowLocked()) {
            // A locked Hollow gets its name filled in.
            nameField.replace("Hollow");
            nameError = "";
        }
        viewOverride = null;
        spinning = false;
        // The naming page starts from the top.
        scroll = 0f;
        stopHold();
        caretAt = now();
        if (sound) {
            MenuSounds.press();
        }
        setFocus("name:field", false);
    }

    private void closeNaming(boolean sound) {
        if (!naming || completionSent) {
            return;
        }
        if (hollowNaming()) {
            // A Hollow cannot leave the naming page.
            reject();
            flash("A Name is revealed to you. Take it.");
            return;
        }
        NameReturn back = nameReturn;
        naming = false;
        nameReturn = null;
        nameError = "";
        stopHold();
        if (sound) {
            playUi(BleachSounds.CHARACTER_NAME_LEAVE.get());
        }
        // If there is no saved place, the first focusable item is chosen on the next opportunity.
        if (back == null) {
            focusFirstPending = true;
            return;
        }
        // The saved tab is reconciled against the current race, since the race may have changed
        // while naming was open.
        tab = CustomizationSections.reconcile(race, back.tab());
        scroll = back.scroll();
        viewOverride = back.viewOverride();
        if (back.focus() == null) {
            focusFirstPending = true;
        } else {
            setFocus(back.focus(), false);
        }
    }

    /** Jumping to another section from the naming page closes it first. */
    private void pickSection(int index) {
        if (naming) {
            if (completionSent) {
                return;
            }
            closeNaming(true);
            goSection(index);
            return;
        }
        pressed(goSection(index));
    }

    private void startNameHold() {
        if (!naming || completionSent || confirmAt >= 0f) {
            return;
        }
        CharacterNameRules.Validation result = CharacterNameRules.validate(nameField.value());
        if (!result.isValid()) {
            refuseName(result.getError(), true);
            return;
        }
        nameError = "";
        confirmAt = now();
        setFocus("confirm", false);
    }

    private void refuseName(@Nullable String error, boolean shake) {
        nameError = error == null ? "" : error;
        reject();
        // Shaking is skipped when MenuGround.still() reports still mode. The error text is set
        // either way.
        if (shake && !MenuGround.still()) {
            shakeAt = now();
        }
    }

    private void nameEdit(CharacterNameField.Edit outcome) {
        caretAt = now();
        switch (outcome) {
            case TYPED, DELETED, EMPTY -> {
                stopHold();
                nameError = "";
            }
            case FULL -> {
                countLitAt = now();
                reject();
            }
            case REFUSED -> {
                rulesLitAt = now();
                reject();
            }
            default -> {
            }
        }
    }

    private void suggestName() {
        if (!naming || completionSent) {
            return;
        }
        if (hollowLocked()) {
            refuseLocked();
            return;
        }
        nameEdit(nameField.replace(CharacterNameField.suggest(race, nameField.value(), Math::random)));
    }

    private void caretFromPointer(float pointerX) {
        String value = nameField.value();
        // Letter spacing is two texels scaled by t1. That is the same 2f that namePrefixWidth
        // adds.
        float tracking = 2f * metrics.t1();
        float x = pointerX - nameTextLeft;
        int best = 0;
        float bestGap = Float.MAX_VALUE;
        for (int index = 0; index <= value.length(); index++) {
            // A boundary sits half the letter spacing before the next character.
            float gap = Math.abs(namePrefixWidth(value, index) - (index > 0 ? tracking / 2f : 0f) - x);
            if (gap < bestGap) {
                bestGap = gap;
                best = index;
            }
        }
        nameField.setCaret(best);
        caretAt = now();
    }

    /** Width of the first {@code count} characters, letter spacing included. */
    private float namePrefixWidth(String value, int count) {
        // The added tracking counts the spacing after the last character of the prefix. A count of
        // 0 or less has width 0.
        return count <= 0 ? 0f : MenuType.width(font, value.substring(0, count), metrics.t1(), 2f) + 2f * metrics.t1();
    }

    private int shakeTexels(float t) {
        // Before shakeAt, f is negative, so the first call returns 0.
        float f = (t - shakeAt) / 0.24f;
        if (f < 0f || f >= 1f || MenuGround.still()) {
            return 0;
        }
        // The shake runs for 0.24 s in five equal steps: -2, +2, -1, +1, then 0 texels. Each step
        // lasts 48 ms.
        return f < 0.20f ? -2 : f < 0.40f ? 2 : f < 0.60f ? -1 : f < 0.80f ? 1 : 0;
    }

    /** Plays the refusal sound, at most once per 160 ms. */
    private void reject() {
        long nanos = System.nanoTime();
        // A 160 ms window turns held-key repeats into a single sound. The field starts 160 ms in
        // the past, so the first refusal is always heard.
        if (nanos - lastRejectNanos < 160_000_000L) {
            return;
        }
        lastRejectNanos = nanos;
        playUi(BleachSounds.CHARACTER_NAME_REJECT.get());
    }

    private static void playUi(SoundEvent sound) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(sound, 1.0f, 1.0f));
    }

    /** Asks the server for the zanpakuto and sheathe editor state. */
    private void requestWeaponSync() {
        CompoundTag args = new CompoundTag();
        args.putBoolean("open_screen", false);
        // Both requests share one args tag with the current tier. open_screen is false so that no
        // editor screen is opened.
        args.putString("tier", weaponTier);
        ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(
                BleachInventoryActionPayload.Action.ZANPAKUTO_EDITOR_SYNC, args), new CustomPacketPayload[0]);
        ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(
                BleachInventoryActionPayload.Action.SHEATHE_EDITOR_SYNC, args), new CustomPacketPayload[0]);
    }

    // ---- Draft edits -------------------------------------------------------------------------

    private void setGender(boolean female) {
        // Unchanged values return early, so nothing is sent to the server. setPerMille and
        // setChestHidden follow the same rule.
        if (female == draft.female) {
            return;
        }
        draft.female = female;
        applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_GENDER, female ? 1 : 0, 0, 0);
    }

    private void setChestHidden(boolean hidden) {
        if (hidden == draft.chestHidden) {
            return;
        }
        draft.chestHidden = hidden;
        applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_CHEST_HIDDEN, hidden ? 1 : 0, 0, 0);
    }

    private void setStyle(HumanoidCustomizationActionPayload.Action action, int index) {
        switch (action) {
            case SET_HAIR_TYPE -> draft.hairType = index;
            case SET_HAIR_TYPE_2 -> draft.hairType2 = index;
            case SET_EYE_TYPE -> draft.eyeType = index;
            case SET_MOUTH_TYPE -> draft.mouthType = index;
            case SET_MARKING_TYPE -> draft.markingType = index;
            default -> {
                return;
            }
        }
        // Optional slots are sent shifted by one, so that 0 means none.
        boolean optional = action == HumanoidCustomizationActionPayload.Action.SET_HAIR_TYPE_2
                || action == HumanoidCustomizationActionPayload.Action.SET_MARKING_TYPE;
        // hairType2 and markingType use -1 for none, and it goes on the wire as 0. The max guards
        // any index below -1, so index 2 is sent as 3 and -1 is sent as 0.
        applyLocalAndSend(action, optional ? Math.max(0, index + 1) : index, 0, 0);
    }

    private void setPerMille(HumanoidCustomizationActionPayload.Action action, int value) {
        if (action == HumanoidCustomizationActionPayload.Action.SET_EYE_HEIGHT) {
            if (value == draft.eyeHeightPermille) {
                return;
            }
            draft.eyeHeightPermille = value;
        } else {
            if (value == draft.markingSizePermille) {
                return;
            }
            draft.markingSizePermille = value;
        }
        applyLocalAndSend(action, value, 0, 0);
    }

    private static HumanoidCustomizationActionPayload.@Nullable Action colourAction(String key) {
        return switch (key) {
            case "skin" -> HumanoidCustomizationActionPayload.Action.SET_SKIN_COLOR;
            case "hair1" -> HumanoidCustomizationActionPayload.Action.SET_HAIR_COLOR;
            case "hair2" -> HumanoidCustomizationActionPayload.Action.SET_HAIR_2_COLOR;
            case "eye" -> HumanoidCustomizationActionPayload.Action.SET_EYE_COLOR;
            case "reiatsu" -> HumanoidCustomizationActionPayload.Action.SET_REIATSU_COLOR;
            case "reiatsu2" -> HumanoidCustomizationActionPayload.Action.SET_REIATSU_SECONDARY_COLOR;
            case "reiatsu3" -> HumanoidCustomizationActionPayload.Action.SET_REIATSU_CORE_COLOR;
            default -> null;
        };
    }

    /** The human-facing colour of a channel: the draft for the player's appearance, the last
     *  echo, or the held weapon's stored customization for a weapon channel. */
    private int readColour(String key) {
        return switch (key) {
            case "skin" -> CustomizationPalette.rgb(draft.skinR, draft.skinG, draft.skinB);
            case "hair1" -> CustomizationPalette.rgb(draft.hairR, draft.hairG, draft.hairB);
            case "hair2" -> CustomizationPalette.rgb(draft.hair2R, draft.hair2G, draft.hair2B);
            case "eye" -> CustomizationPalette.rgb(draft.eyeR, draft.eyeG, draft.eyeB);
            // The primary is masked to 24 bits, matching the masks setColour applies. Under MONO,
            // secondary and core read the primary, so every layer shows one colour.
            case "reiatsu" -> draft.reiatsuColor.rgb() & 0xFFFFFF;
            case "reiatsu2" -> (draft.reiatsuMode == PaletteMode.MONO
                    ? draft.reiatsuColor : draft.reiatsuSecondary).rgb();
            case "reiatsu3" -> (draft.reiatsuMode == PaletteMode.MONO
                    ? draft.reiatsuColor : draft.reiatsuCore).rgb();
            default -> weaponColour(key);
        };
    }

    /**
     * A weapon channel's working colour: an unexpired local echo (so a change made a moment ago
     * still shows before the server agrees), otherwise the snapshot's stored value.
     */
    private int weaponColour(String key) {
        LocalColour local = localColours.get(key);
        // An echo wins while any slider is held, not only this channel's slider. After release it
        // lasts 1.5 s, and then the snapshot is the only source again.
        if (local != null && (activeSlider != null || System.currentTimeMillis() - local.at() < 1500L)) {
            return local.rgb();
        }
        WeaponEditorSnapshot s = snapshot;
        ItemStack weapon = s == null ? ItemStack.EMPTY : s.weapon();
        return switch (key) {
            case "guard" -> CustomZanpakutoData.getGuardColor(weapon, weaponTier) & 0xFFFFFF;
            case "handle" -> CustomZanpakutoData.getHandleColor(weapon, weaponTier) & 0xFFFFFF;
            case "blade" -> CustomZanpakutoData.getBladeColor(weapon, weaponTier) & 0xFFFFFF;
            case "sheathe0" -> s == null ? 0 : s.sheathBaseRgb();
            case "sheathe1" -> s == null ? 0 : s.sheathHighlightRgb();
            case "sheathe2" -> s == null ? 0 : s.sheathWrapRgb();
            default -> 0;
        };
    }

    /** The weapon-side action for a weapon channel, or {@code null} for an appearance channel. */
    private static BleachInventoryActionPayload.@Nullable Action weaponColourAction(String key) {
        return switch (key) {
            case "guard" -> BleachInventoryActionPayload.Action.ZANPAKUTO_SET_GUARD_COLOR;
            case "handle" -> BleachInventoryActionPayload.Action.ZANPAKUTO_SET_HANDLE_COLOR;
            case "blade" -> BleachInventoryActionPayload.Action.ZANPAKUTO_SET_BLADE_COLOR;
            case "sheathe0" -> BleachInventoryActionPayload.Action.SHEATHE_SET_BASE_COLOR;
            case "sheathe1" -> BleachInventoryActionPayload.Action.SHEATHE_SET_ACCESSORY_COLOR;
            case "sheathe2" -> BleachInventoryActionPayload.Action.SHEATHE_SET_WRAP_COLOR;
            default -> null;
        };
    }

    /** Applies a colour to the channel's owner: the player's appearance, or the held weapon. */
    private void setColour(String key, int rgb) {
        // Alpha is stripped here, so every owner and every echo stores 24-bit RGB.
        int value = rgb & 0x00FFFFFF;
        HumanoidCustomizationActionPayload.Action action = colourAction(key);
        if (action != null) {
            int red = CustomizationPalette.red(value);
            int green = CustomizationPalette.green(value);
            int blue = CustomizationPalette.blue(value);
            switch (key) {
                case "skin" -> { draft.skinR = red; draft.skinG = green; draft.skinB = blue; }
                case "hair1" -> { draft.hairR = red; draft.hairG = green; draft.hairB = blue; }
                case "hair2" -> { draft.hair2R = red; draft.hair2G = green; draft.hair2B = blue; }
                case "eye" -> { draft.eyeR = red; draft.eyeG = green; draft.eyeB = blue; }
                // Reiatsu channels write their own layer of the palette.
                default -> draft.setReiatsuPalette(ReiatsuPaletteEdits.withLayer(
                        draft.reiatsuPalette(), reiatsuSlotOf(key), new ReiatsuColor(value)));
            }
            applyLocalAndSend(action, red, green, blue);
            return;
        }
        BleachInventoryActionPayload.Action weaponAction = weaponColourAction(key);
        if (weaponAction != null) {
            // The echo is recorded before the send is queued, so the next frame already shows the
            // new colour.
            localColours.put(key, new LocalColour(value, System.currentTimeMillis()));
            queue(() -> sendWeapon(weaponAction, null, value));
        }
    }

    /** Picking a full swatch replaces the working HSV rather than trusting round trip. */
    private void pickColour(String key, int rgb) {
        // The HSV is dropped so that the swatch's own hue is taken from its RGB. Otherwise a stale
        // entry could be reused.
        hsv.remove(key);
        setColour(key, rgb);
    }

    /** The Reiatsu channel the slider row currently edits. */
    private String reiatsuKey() {
        // The slot is clamped, so an out-of-range reiatsuSlot still selects a valid key.
        return REIATSU_KEYS[Math.clamp(reiatsuSlot, 0, REIATSU_KEYS.length - 1)];
    }

    /** Which draft slot a channel writes: 0 primary, 1 secondary, 2 core. */
    private static int reiatsuSlotOf(String key) {
        return switch (key) {
            case "reiatsu2" -> 1;
            case "reiatsu3" -> 2;
            default -> 0;
        };
    }

    /** Toggles whether the secondary and core layers follow the primary. */
    private void setReiatsuFollowsPrimary(boolean auto) {
        draft.setReiatsuPalette(auto
                ? ReiatsuPaletteEdits.derived(draft.reiatsuColor)
                : ReiatsuPaletteEdits.matchPrimary(draft.reiatsuPalette()));
        // The freshly derived hue must not be overridden by a stale working HSV echo.
        hsv.remove("reiatsu2");
        hsv.remove("reiatsu3");
        applyLocalAndSend(HumanoidCustomizationActionPayload.Action.SET_REIATSU_PALETTE_MODE,
                auto ? 1 : 0, 0, 0);
        flash(auto ? "Secondary and core follow the primary." : "One color on every layer.");
    }

    /** The label for the current Reiatsu palette mode. */
    private String reiatsuModeName() {
        return switch (draft.reiatsuMode) {
            case MONO -> "One Color";
            case ANALOGOUS -> "Auto";
            case CUSTOM -> "Custom";
        };
    }

    /**
     * The channel's current working HSV, rebuilt from the colour only when that colour changed
     * underneath us, so hue and saturation are not lost on colours that cannot hold them.
     */
    private float[] hsvOf(String key) {
        int rgb = readColour(key);
        Hsv held = hsv.get(key);
        // The cache is trusted only while the colour it was built from is still the current one.
        // Any outside change, such as a server snapshot or a swatch, forces a rebuild from RGB.
        if (held != null && held.rgb() == rgb) {
            return held.hsv();
        }
        float[] fresh = CustomizationPalette.toHsb(rgb);
        hsv.put(key, new Hsv(rgb, fresh));
        return fresh;
    }

    /** One HSV slider has moved: keep the new HSV and apply its colour. */
    private void setChannel(String key, int channel, float value) {
        // The array is cloned because the cached array is shared. Writing into it directly would
        // change the cached HSV before the new record is stored.
        float[] next = hsvOf(key).clone();
        next[channel] = value;
        // The HSV is stored against the exact RGB it produced. The next hsvOf call then matches
        // and keeps the slider's hue, even at zero saturation or zero brightness.
        int rgb = CustomizationPalette.fromHsb(next[0], next[1], next[2]) & 0x00FFFFFF;
        hsv.put(key, new Hsv(rgb, next));
        setColour(key, rgb);
    }

    /** A weapon colour the player has just touched, with the moment of the touching. */
    private record LocalColour(int rgb, long at) {}

    /** A channel's working HSV, tagged with the colour that produced it for cache validation. */
    private record Hsv(int rgb, float[] hsv) {}

    /** Where the player was when the naming page opened. */
    private record NameReturn(CustomizationSections.Tab tab, float scroll, @Nullable String focus,
            CustomizationSections.@Nullable Framing viewOverride) {}
}
