/*
 * Runs the race step of character creation as a self-timed animation: extractRenderState advances
 * a private clock each frame, calls update to move the selection, hold and commit state forward,
 * then paints layered pixel art scaled by the layout's texel size. Key and mouse handlers only
 * change selection or start and end a hold, and tick backs these up by polling the real key and
 * button state. A hold charges over 0.9 seconds; a full charge creates a Commit and asks
 * CharacterFlowClient.selectRace for the race. The commit then waits for a refusal via
 * applySnapshot, an acceptance via deferOpen, or a five-second timeout. Once accepted, tick runs
 * the deferred open after the gate ceremony's end time, endAt, has passed.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.ClanRollPortals;
import net.mcreator.bleachcraft.client.clanroll.HeaderSlab;
import net.mcreator.bleachcraft.client.clanroll.HellButterfly;
import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.racepick.RaceData;
import net.mcreator.bleachcraft.client.racepick.RaceEmblems;
import net.mcreator.bleachcraft.client.racepick.RaceGates;
import net.mcreator.bleachcraft.client.racepick.RacePieces;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The race step of character creation: three gates, one per race. Holding
 * Enter (or the mouse on a gate) charges the selected gate; a full charge asks
 * the server for that race and plays the gate ceremony while the answer is
 * awaited.
 */
public final class RacePickerScreen extends Screen {
   /**
    * RGB triples with channels 0..255; argb packs them with a separate alpha, and ClanRollArt.mix
    * blends them for effects.
    */
   private static final int[] INK = new int[]{6, 7, 10};
   private static final int[] PAPER = new int[]{246, 248, 251};
   private static final int[] OFFWHITE = new int[]{238, 241, 245};
   private static final int[] SILVER = new int[]{183, 190, 201};
   private static final int[] SILVER_DIM = new int[]{139, 147, 160};
   private static final int[] LINE = new int[]{0, 0, 0};
   private static final int[] AMBER = new int[]{255, 196, 107};
   /**
    * Copied from RaceData.RACES in the static block. gates, gateTex and lastPaint are built with
    * three entries and are indexed by race index, so every index taken from this list must stay
    * below three.
    */
   private static final List<RaceData.Race> RACES;
   /**
    * Width in texels set aside for the race medallion at the left of the info panel; drawInfo also
    * centres the pulse ring at half of it (38).
    */
   private static final int MEDALLION = 76;
   private static final int MARGIN = 2;
   /**
    * Refusal text used when a commit is still waiting REPLY_TIMEOUT seconds after it began.
    */
   private static final String STATUS_NO_REPLY = "NO ANSWER FROM THE SERVER. TRY AGAIN.";
   /**
    * GLFW key codes for Enter, keypad Enter and space, written as literals so they can be switch
    * labels beside the GLFW constants.
    */
   private static final int KEY_ENTER = 257;
   private static final int KEY_PAD_ENTER = 335;
   private static final int KEY_SPACE = 32;
   /**
    * Seconds of the screen's own clock, not wall time, that a commit waits for an answer before
    * update treats it as refused.
    */
   private static final double REPLY_TIMEOUT = 5.0;
   /**
    * Side length in texels of the square ring layer; drawInfo paints the pulse ring centred at
    * 64,64 in it.
    */
   private static final int RING = 128;
   /**
    * Footer hints, drawn right to left by drawFooter so the last entry sits at the right margin.
    */
   private static final Hint[] HINTS;
   // Cap height of the menu font, and how far its cell starts above the cap, in font pixels.
   private static final int CAP = 10;
   private static final int CAP_TOP = 2;
   /**
    * 64 flags read from the shadow sprite by loadAssets and handed to every gate render; it stays
    * null if the sprite could not be read.
    */
   private static boolean @Nullable [] shadow;
   /**
    * Butterfly sprite frames indexed first by bank (from HellButterfly.bankFor) and then by
    * wing-beat frame.
    */
   private static Texels @Nullable [][] butterflies;
   /**
    * Static, so the sprite read and butterfly build are attempted once for the class, even when
    * the read fails.
    */
   private static boolean assetsTried;
   private final MenuGround ground;
   private final MenuTextures textures;
   /**
    * The live textures receive freshly painted layers while the screen is shown and are closed in
    * removed.
    */
   private final MenuLiveTexture backTex;
   private final MenuLiveTexture frontTex;
   private final MenuLiveTexture veilTex;
   private final MenuLiveTexture ringTex;
   private final MenuLiveTexture dimTex;
   /**
    * Quantised dim level last uploaded to dimTex; -1 forces the next drawDim to upload.
    */
   private double dimLevel;
   private final MenuLiveTexture[] gateTex;
   private final RaceGates.GateView[] views;
   /**
    * Per gate, the 20-per-second animation step at which its texture was last repainted; -1 forces
    * a repaint after a resize.
    */
   private final int[] lastPaint;
   /**
    * Painted Texels cached by a key that includes kind and size; a resize drops every entry except
    * the medallions.
    */
   private final Map<String, Texels> pieces;
   /**
    * Description lines already wrapped, keyed by race id and column width; cleared on every
    * resize.
    */
   private final Map<String, List<String>> wraps;
   @Nullable
   private Texels back;
   @Nullable
   private Texels front;
   @Nullable
   private Texels veil;
   private final Texels ring;
   @Nullable
   private Layout L;
   /**
    * Window size as "WxH" in real pixels; a change forces measure and a reset of the
    * size-dependent caches.
    */
   private String sizeKey;
   /**
    * Hold plate rectangle in texels (x, y, width, height), refreshed on every drawHoldPlate call
    * and read by hitHold.
    */
   private int @Nullable [] holdBox;
   /**
    * Texel row for the status band, computed by drawHoldPlate so the band sits below the hold
    * plate; 0 until that has run.
    */
   private int statusTop;
   private CharacterFlowSnapshotPayload snapshot;
   /**
    * Clock time the screen counts as its arrival; every intro fade-in is measured from it.
    */
   private final double arriveAt;
   private int sel;
   /**
    * Clock time of the latest selection. The start value of -99 marks "nothing selected yet",
    * which select detects by testing for values at or below -50.
    */
   private double selAt;
   /**
    * +1 or -1 for the direction of the last selection change; steers speed lines and the slide-in
    * of the info panel.
    */
   private int dir;
   /**
    * Marker x in texels at the moment of the last selection, where the marker's slide starts; NaN
    * means no slide.
    */
   private double markerFrom;
   private final Gate[] gates;
   @Nullable
   private Hold hold;
   @Nullable
   private Release release;
   /**
    * Rush carried over from finished holds. cancelHold adds each ended hold's level squared times
    * 1.35, and only refuse resets it.
    */
   private double bank;
   @Nullable
   private Commit commit;
   /**
    * Clock time of the last refused commit; NaN until the first refusal. It drives the refusal
    * shake, ring and UI fade-back.
    */
   private double refusedAt;
   private String status;
   /**
    * Clock time the current status line appeared; drawStatus blinks the line for 0.36 s after it.
    */
   private double statusAt;
   /**
    * Clock time of the last attempt to select past either end; it drives a short shake.
    */
   private double bumpAt;
   /**
    * When to play the panel sound after a selection, and the selAt it belongs to. If another
    * selection comes before it plays, the two times differ and the sound is skipped.
    */
   private double panelAt;
   private double panelFor;
   /**
    * Set when backToSlots reports success; it blocks holds and further back requests until a new
    * snapshot clears it.
    */
   private boolean leaving;
   /**
    * What started the current hold, and the key doing it, so only the matching key or button
    * release ends it.
    */
   private Holding holding;
   private int heldKey;
   private boolean hoverHold;
   private double lastMouseX;
   private double lastMouseY;
   /**
    * Seconds since the screen was built, advanced only in extractRenderState; all animation and
    * timeouts read this clock.
    */
   private double clock;
   private long lastNanos;
   /**
    * Charging sound started by startHold; stopRiser stops it when the hold ends or the screen
    * closes.
    */
   @Nullable
   private SoundInstance riser;
   /**
    * Guards the stale-key capture in init so it runs only on the first init, not again after a
    * resize.
    */
   private boolean opened;
   /**
    * Confirm keys that were already down when the screen opened; they must be released before they
    * can start a hold.
    */
   private final Set<Integer> staleKeys;

   /**
    * Only fixes the starting animation state; textures and layout come later, because the layout
    * needs the window size at the first frame.
    */
   public RacePickerScreen(CharacterFlowSnapshotPayload snapshot) {
      super(Component.literal("Choose a race"));
      this.arriveAt = 0.0;
      this.selAt = -99.0;
      this.dir = 1;
      this.markerFrom = Double.NaN;
      this.gates = new Gate[]{new Gate(), new Gate(), new Gate()};
      this.refusedAt = Double.NaN;
      this.status = "";
      // Matches the 0.4 s delay before drawStatus fades in, so an initial status line blinks as it
      // appears.
      this.statusAt = 0.4;
      this.bumpAt = -99.0;
      this.panelAt = Double.NaN;
      this.holding = RacePickerScreen.Holding.NONE;
      this.heldKey = -1;
      this.lastMouseX = Double.NaN;
      this.lastMouseY = Double.NaN;
      this.staleKeys = new HashSet<>();
      this.textures = new MenuTextures("race_picker");
      this.ground = new MenuGround(this.textures, "race_picker", 0.5F, 0.42F);
      this.backTex = new MenuLiveTexture("race_picker/back");
      this.frontTex = new MenuLiveTexture("race_picker/front");
      this.veilTex = new MenuLiveTexture("race_picker/veil");
      this.ringTex = new MenuLiveTexture("race_picker/ring");
      this.dimTex = new MenuLiveTexture("race_picker/dim");
      this.dimLevel = -1.0;
      this.gateTex = new MenuLiveTexture[]{new MenuLiveTexture("race_picker/gate_0"), new MenuLiveTexture("race_picker/gate_1"), new MenuLiveTexture("race_picker/gate_2")};
      this.views = new RaceGates.GateView[RACES.size()];
      this.lastPaint = new int[]{-1, -1, -1};
      this.pieces = new HashMap<>();
      this.wraps = new HashMap<>();
      this.ring = new Texels(RING, RING);
      this.sizeKey = "";
      this.snapshot = snapshot;
      // A null snapshot or the default prompt gives an empty status, and drawStatus shows nothing
      // for that.
      this.status = shown(snapshot == null ? null : snapshot.status());

      for (int i = 0; i < this.views.length; i++) {
         this.views[i] = new RaceGates.GateView(RACES.get(i).gate());
      }

      // Seeds the frame timer so the first frame adds only the time since construction, capped at
      // 0.1 s.
      this.lastNanos = System.nanoTime();
   }

   /**
    * A null payload is ignored. While a commit waits for an answer, a non-empty status becomes
    * that commit's refusal, and update plays it out later. Otherwise the status replaces the shown
    * line, clears leaving and is spoken when it is not empty.
    */
   public void applySnapshot(CharacterFlowSnapshotPayload next) {
      if (next != null) {
         this.snapshot = next;
         String line = shown(next.status());
         if (this.commit == null || !this.commit.waiting()) {
            this.leaving = false;
            this.status = line;
            if (!line.isEmpty()) {
               this.statusAt = this.clock;
               this.announce(line);
            }
         } else if (!line.isEmpty()) {
            this.commit.refusal = line;
            this.commit.refusedAt = this.clock;
         }
      }
   }

   /** Keeps the next screen back until the gate ceremony of a waiting choice has played out. */
   public boolean deferOpen(Runnable open) {
      // Returns false when no choice is waiting, leaving the caller to handle the open. On true,
      // the runnable is stored and tick runs it once the ceremony's end time has passed.
      if (this.commit == null || !this.commit.waiting() || open == null) {
         return false;
      } else {
         this.commit.acceptedAt = this.clock;
         this.commit.open = open;
         return true;
      }
   }

   /**
    * Strips whitespace and blanks the default prompt, case-insensitively, so only real messages
    * reach the status band; null gives "".
    */
   private static String shown(@Nullable String value) {
      if (value == null) {
         return "";
      } else {
         String line = value.strip();
         return line.equalsIgnoreCase("CHOOSE A RACE.") ? "" : line;
      }
   }

   /**
    * -1 when no snapshot is held; drawHeader then leaves the slot number out of its line.
    */
   private int activeSlot() {
      return this.snapshot == null ? -1 : this.snapshot.activeSlot();
   }

   private static double clamp01(double value) {
      return value < 0.0 ? 0.0 : (value > 1.0 ? 1.0 : value);
   }

   /**
    * Cubic ease-out, fast then slow; for example t = 0.5 gives 1 - 0.5^3 = 0.875.
    */
   private static double easeOut(double t) {
      return 1.0 - Math.pow(1.0 - clamp01(t), 3.0);
   }

   /**
    * Power-2.2 ease-in, slow then fast; input is clamped to 0..1.
    */
   private static double easeIn(double t) {
      return Math.pow(clamp01(t), 2.2);
   }

   /**
    * Returns 0 at t = 0 and 1 at t = 1 but rises past 1 in between, by an amount set by overshoot;
    * it gives selections and openings their springy settle.
    */
   private static double easeOutBack(double t, double overshoot) {
      t = clamp01(t);
      return 1.0 + (overshoot + 1.0) * Math.pow(t - 1.0, 3.0) + overshoot * Math.pow(t - 1.0, 2.0);
   }

   /** Quantises a 0..1 progress into {@code steps} held levels. */
   private static double held(double t, int steps) {
      // The small epsilon keeps exact fractions on their own level: t = 1/3 with 3 steps gives
      // ceil(1 - 1e-6) = 1, so 1/3 rather than 2/3, and t = 0.5 gives ceil(1.5) = 2, so 2/3.
      return Math.ceil(clamp01(t) * (double)steps - 1.0E-6) / (double)steps;
   }

   private static double held(double t) {
      return held(t, 3);
   }

   /**
    * When MenuGround reports still, animations snap to their end states and the procedural back,
    * front and veil layers are skipped.
    */
   private static boolean still() {
      return MenuGround.still();
   }

   /**
    * Effect colours per gate kind: speed-line colour, three mote colours and the selection wave
    * colour. Any kind other than the two named ones gets the default set.
    */
   private static GateFx fx(String gate) {
      switch (gate) {
         case "senkaimon":
            return new GateFx(new int[]{255, 236, 200}, new int[][]{{255, 226, 150}, {255, 250, 236}, {214, 190, 255}}, new int[]{255, 236, 190});
         case "garganta":
            return new GateFx(new int[]{196, 204, 228}, new int[][]{{150, 152, 170}, {220, 60, 90}, {92, 94, 110}}, new int[]{200, 210, 240});
         default:
            return new GateFx(new int[]{176, 214, 255}, new int[][]{{170, 210, 255}, {236, 246, 255}, {110, 160, 245}}, new int[]{150, 196, 255});
      }
   }

   private static Layout measure(int width, int height) {
      // t1 is screen pixels per texel, aiming for about 360 texel rows. If that leaves fewer than
      // 352 rows or 600 columns, it shrinks to the largest size that fits both. For example,
      // 1920x1080 keeps t1 = 3 (640x360), while 1280x1080 drops to min(1080/352, 1280/600) = 2.
      int t1 = (int)Math.max(1L, Math.round((double)height / 360.0));
      if (Math.ceil((double)height / (double)t1) < 352.0 || Math.ceil((double)width / (double)t1) < 600.0) {
         t1 = Math.max(1, Math.min(height / 352, width / 600));
      }

      // t2 is the scale for secondary text, tied to height alone; at 1080 it is round(2) = 2.
      int t2 = (int)Math.max(1L, Math.round((double)height / 540.0));
      int cols = (int)Math.ceil((double)width / (double)t1);
      int rows = (int)Math.ceil((double)height / (double)t1);
      // Centres a 360-row design vertically; taller grids put the spare rows above and below, and
      // shorter grids start at 0.
      int top = Math.max(0, (rows - 360) / 2);
      int mid = (int)Math.round((double)cols / 2.0);
      // Gate spacing is a third of the width, capped at 212 texels; at 640 columns it is min(212,
      // 211) = 211, putting the gates at 109, 320 and 531.
      int spacing = Math.min(212, (int)Math.floor((double)cols * 0.33));
      int[] gateX = new int[RACES.size()];

      for (int i = 0; i < gateX.length; i++) {
         // Index 1 lands on mid, with the others one spacing to either side.
         gateX[i] = mid + (i - 1) * spacing;
      }

      int ruleW = cols - 8;
      // small is t1 / 2.5 rounded, at least 1. The fixed offsets from top place the gates, header,
      // subline, rule, plates, info, status and footer in the 360-row design. ruleX centres the
      // rule, which is 8 texels narrower than the grid.
      return new Layout(width, height, t1, t2, (int)Math.max(1L, Math.round((double)t1 / 2.5)), cols, rows, mid, spacing, gateX, top + 108, top + 5, top + 24, top + 194, top + 204, top + 240, top + 318, top + 339, ruleW, (int)Math.round((double)mid - (double)ruleW / 2.0));
   }

   public boolean isPauseScreen() {
      return false;
   }

   public boolean shouldCloseOnEsc() {
      // Escape is handled in keyPressed through back, so the screen must not close itself.
      return false;
   }

   /**
    * Going back works only with no commit and no earlier back in flight. It drops any hold, plays
    * the deny sound, and records whether CharacterFlowClient accepted the request. Otherwise only
    * the deny sound plays.
    */
   private void back() {
      if (this.commit == null && !this.leaving) {
         this.releaseHold();
         this.deny(0.8F);
         this.leaving = CharacterFlowClient.backToSlots(this.activeSlot());
      } else {
         this.deny(0.8F);
      }
   }

   public boolean keyPressed(KeyEvent event) {
      if (event.isEscape()) {
         this.back();
         return true;
      } else {
         int key = event.key();
         switch (key) {
            case KEY_SPACE:
            case KEY_ENTER:
            case KEY_PAD_ENTER:
               // A confirm key starts a hold only when nothing else holds and the key was not
               // already down on opening; if startHold refuses, the key is not recorded.
               if (this.holding == RacePickerScreen.Holding.NONE && !this.staleKeys.contains(key) && this.startHold()) {
                  this.holding = RacePickerScreen.Holding.KEY;
                  this.heldKey = key;
               }
               break;
            case GLFW.GLFW_KEY_1:
            case GLFW.GLFW_KEY_2:
            case GLFW.GLFW_KEY_3:
               // Key code minus GLFW_KEY_1 gives index 0..2; the keypad case below does the same
               // from GLFW_KEY_KP_1.
               this.select(key - GLFW.GLFW_KEY_1);
               break;
            case GLFW.GLFW_KEY_A:
            case GLFW.GLFW_KEY_LEFT:
               // Stepping past either end passes -1 or 3 to select, which only triggers the bump
               // shake.
               this.select(this.sel - 1);
               break;
            case GLFW.GLFW_KEY_D:
            case GLFW.GLFW_KEY_RIGHT:
               this.select(this.sel + 1);
               break;
            case GLFW.GLFW_KEY_KP_1:
            case GLFW.GLFW_KEY_KP_2:
            case GLFW.GLFW_KEY_KP_3:
               this.select(key - GLFW.GLFW_KEY_KP_1);
               break;
            default:
               return super.keyPressed(event);
         }

         return true;
      }
   }

   public boolean keyReleased(KeyEvent event) {
      // Any release clears the key from the stale set, so it can start a hold on its next press.
      this.staleKeys.remove(event.key());
      if (this.holding == RacePickerScreen.Holding.KEY && event.key() == this.heldKey) {
         this.releaseHold();
         return true;
      } else {
         return super.keyReleased(event);
      }
   }

   /**
    * Positions are converted to real pixels to match the layout's pixel rectangles. Hover over the
    * hold plate is tracked on every event. A gate under the pointer is selected only when the
    * pointer actually moved, no hold or commit is active, and the 0.55 s intro has passed.
    */
   public void mouseMoved(double x, double y) {
      if (this.minecraft != null && this.L != null) {
         MenuMetrics metrics = MenuMetrics.of(this.minecraft);
         double px = metrics.real(x);
         double py = metrics.real(y);
         boolean moved = Double.isNaN(this.lastMouseX) || this.lastMouseX != px || this.lastMouseY != py;
         this.lastMouseX = px;
         this.lastMouseY = py;
         this.hoverHold = this.hitHold(px, py);
         if (!moved || this.hold != null || this.commit != null) {
            return;
         }

         int gate = this.hitGate(px, py);
         if (gate >= 0 && gate != this.sel && !(this.clock < 0.55)) {
            this.select(gate);
         }
      }
   }

   public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
      // Only the left button is handled, and only once a layout exists. Any other click goes
      // unhandled, while every left click is reported as handled even when it hits nothing.
      if (event.button() != 0 || this.minecraft == null || this.L == null) {
         return false;
      } else {
         MenuMetrics metrics = MenuMetrics.of(this.minecraft);
         double px = metrics.real(event.x());
         double py = metrics.real(event.y());
         int gate = this.hitGate(px, py);
         if (gate >= 0) {
            if (gate != this.sel) {
               this.select(gate);
            }

            // Pressing on a gate selects it and starts charging at once, so one long press can
            // both pick and choose.
            if (this.startHold()) {
               this.holding = RacePickerScreen.Holding.POINTER;
            }
         } else if (this.hitHold(px, py) && this.startHold()) {
            this.holding = RacePickerScreen.Holding.POINTER;
         }

         return true;
      }
   }

   public boolean mouseReleased(MouseButtonEvent event) {
      if (event.button() == 0 && this.holding == RacePickerScreen.Holding.POINTER) {
         this.releaseHold();
         return true;
      } else {
         return super.mouseReleased(event);
      }
   }

   public void tick() {
      if (this.minecraft != null && this.holding != RacePickerScreen.Holding.NONE) {
         // Polls the real key or left-button state, so a hold also ends when the window loses
         // focus or the release event never arrives.
         boolean down = this.minecraft.isWindowActive() && (this.holding == RacePickerScreen.Holding.KEY ? this.heldKey >= 0 && InputConstants.isKeyDown(this.minecraft.getWindow(), this.heldKey) : GLFW.glfwGetMouseButton(this.minecraft.getWindow().handle(), 0) == 1);
         if (!down) {
            this.releaseHold();
         }
      }

      if (this.minecraft != null && !this.staleKeys.isEmpty()) {
         // Clears stale keys once they are physically up, in case their release event was consumed
         // elsewhere.
         this.staleKeys.removeIf((key) -> !InputConstants.isKeyDown(this.minecraft.getWindow(), key));
      }

      Commit current = this.commit;
      if (current != null) {
         // Runs the stored open at most once: done is set and open cleared before running it, and
         // only after endAt for an accepted commit.
         if (current.accepted() && !current.done && this.clock >= endAt(current)) {
            current.done = true;
            Runnable open = current.open;
            current.open = null;
            if (open != null) {
               open.run();
            }
         }

      }
   }

   /**
    * Reads the shadow sprite once for the class and builds the butterfly frames. The butterflies
    * are built even when the sprite cannot be read; in that case shadow stays null and a warning
    * is logged.
    */
   private static void loadAssets() {
      if (!assetsTried) {
         assetsTried = true;
         Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "textures/particle/shadows.png");

         try (InputStream stream = Minecraft.getInstance().getResourceManager().getResource(id).orElseThrow(() -> {
               return new IllegalStateException("missing " + id);
            }).open(); NativeImage image = NativeImage.read(stream)) {
            // The sprite is an 8x8 grid; each cell's centre alpha decides one bit of the pattern.
            boolean[] pattern = new boolean[64];
            int cellW = image.getWidth() / 8;
            int cellH = image.getHeight() / 8;

            for(int cell = 0; cell < 64; ++cell) {
               // The low three bits of cell pick the column and the high three the row; for
               // example, cell 10 samples the centre of column 2, row 1. The top byte of the pixel
               // is alpha, and a value over 128 sets the flag.
               pattern[cell] = (image.getPixel((cell & 7) * cellW + cellW / 2, (cell >> 3) * cellH + cellH / 2) >>> 24) > 128;
            }

            // Assigned only after all 64 cells are read, so shadow is never left half-filled.
            shadow = pattern;
         } catch (Exception exception) {
            BleachcraftMod.LOGGER.warn("Could not read the shadow sprite for the race picker.", exception);
         }

         butterflies = HellButterfly.makeButterfly(0.6);
      }
   }

   /**
    * Runs on opening and on each resize; the opened flag limits the stale-key capture to the first
    * run.
    */
   protected void init() {
      CharacterSelectType.invalidateAdvances();
      loadAssets();
      if (!this.opened && this.minecraft != null) {
         this.opened = true;

         // Keys already down when the screen opens must be released before they can start a hold.
         for (int key : new int[]{KEY_ENTER, KEY_PAD_ENTER, KEY_SPACE}) {
            if (InputConstants.isKeyDown(this.minecraft.getWindow(), key)) {
               this.staleKeys.add(key);
            }
         }
      }

   }

   /**
    * Stops the charging sound and closes every texture this screen owns before the base class
    * cleanup.
    */
   public void removed() {
      this.stopRiser();
      this.ground.close();
      this.textures.close();
      this.backTex.close();
      this.frontTex.close();
      this.veilTex.close();
      this.ringTex.close();
      this.dimTex.close();

      for (MenuLiveTexture live : this.gateTex) {
         live.close();
      }

      super.removed();
   }

   private void play(SoundEvent sound, float pitch, float volume) {
      if (this.minecraft != null) {
         this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
      }

   }

   /**
    * Picks the selection tick for the gate kind, with pitch varied randomly between 0.96 and 1.04.
    */
   private void tickFor(int index) {
      String gate = RACES.get(index).gate();
      SoundEvent sound;
      switch(gate) {
      case "senkaimon" -> sound = BleachSounds.RACE_PICKER_TICK_SENKAIMON.get();
      case "garganta" -> sound = BleachSounds.RACE_PICKER_TICK_GARGANTA.get();
      default -> sound = BleachSounds.RACE_PICKER_TICK_SCHATTEN.get();
      }

      this.play(sound, (float)(0.96 + Math.random() * 0.08), 0.6F);
   }

   private void deny(float volume) {
      this.play(BleachSounds.UI_BUTTON_MINOR.get(), 0.8F, volume);
   }

   private void stopRiser() {
      if (this.riser != null && this.minecraft != null) {
         this.minecraft.getSoundManager().stop(this.riser);
      }

      this.riser = null;
   }

   /**
    * Speaks only when the narrator is active, and never for null or empty text.
    */
   private void announce(String text) {
      if (this.minecraft != null && text != null && !text.isEmpty() && this.minecraft.getNarrator().isActive()) {
         this.minecraft.getNarrator().saySystemNow(Component.literal(text));
      }

   }

   private void describe() {
      RaceData.Race race = RACES.get(this.sel);
      // For example "Name, 2 of 3. Playstyle. Line one line two Hold Enter to choose."
      this.announce(race.name() + ", " + (this.sel + 1) + " of " + RACES.size() + ". " + race.playstyle() + ". " + String.join(" ", race.lines()) + " Hold Enter to choose.");
   }

   private static double openingCurve(String kind, double since) {
      // Garganta waits 0.22 s and then springs open over 0.5 s with overshoot capped at 1.06.
      // Other kinds start after 0.04 s and ease out over 0.58 s.
      return "garganta".equals(kind) ? Math.min(1.06, easeOutBack((since - 0.22) / 0.5, 1.4)) : easeOut((since - 0.04) / 0.58);
   }

   /**
    * A target gate past its openAt moves from openFrom toward 1. Otherwise the gate closes from
    * closeFrom to its kind's closed value over 0.2 s. With the defaults (closeAt -99, closeFrom 0)
    * a gate that never opened sits at its closed value.
    */
   private double openOf(int index, double t) {
      Gate gate = this.gates[index];
      String kind = RACES.get(index).gate();
      double closed = RaceGates.closed(kind);
      if (gate.target && t >= gate.openAt) {
         if (still()) {
            return 1.0;
         } else {
            double since = t - gate.openAt;
            return gate.openFrom + (1.0 - gate.openFrom) * openingCurve(kind, since);
         }
      } else if (still()) {
         return closed;
      } else {
         double progress = easeIn((t - gate.closeAt) / 0.2);
         return gate.closeFrom + (closed - gate.closeFrom) * progress;
      }
   }

   /**
    * The selected gate grows from growFrom to 1 over 0.34 s with overshoot 1.7; a deselected gate
    * shrinks from growFrom to 0 over 0.22 s.
    */
   private double growOf(int index, double t) {
      Gate gate = this.gates[index];
      if (still()) {
         return gate.target ? 1.0 : 0.0;
      } else {
         double since = t - gate.growAt;
         return gate.target ? gate.growFrom + (1.0 - gate.growFrom) * easeOutBack(since / 0.34, 1.7) : gate.growFrom * (1.0 - easeIn(since / 0.22));
      }
   }

   /**
    * A commit pins the charge at 1. A hold rises from its starting level at 1 per 0.9 s, so an
    * empty charge fills in 0.9 s and a partial one sooner. After release the level falls at 1 per
    * 0.3 s, so 0.6 drains in 0.18 s.
    */
   private double chargeAt(double t) {
      if (this.commit != null) {
         return 1.0;
      } else if (this.hold != null) {
         return clamp01(this.hold.from() + (t - this.hold.at()) / 0.9);
      } else if (this.release != null) {
         double level = this.release.level() - (t - this.release.at()) / 0.3;
         return Math.max(0.0, level);
      } else {
         return 0.0;
      }
   }

   private double rushAt(double t) {
      double charge = this.chargeAt(t);
      // Rush is the banked total plus the current charge squared times 1.35; a full charge adds
      // 1.35.
      return this.bank + charge * charge * 0.9 * 0.5 * 3.0;
   }

   /**
    * strain ramps 0..1 over the commit's first 0.3 s. through counts progress through the gate in
    * units of 1.05 s from ripAt, and stays -1 until the server accepts.
    */
   @Nullable
   private Phase commitAt(double t) {
      Commit current = this.commit;
      if (current == null) {
         return null;
      } else {
         double since = t - current.at;
         double through = current.accepted() ? (t - current.ripAt()) / 1.05 : -1.0;
         return new Phase(since, clamp01(since / 0.3), through, current.race);
      }
   }

   private Frame gateFrame(int index, double t) {
      RaceData.Race race = RACES.get(index);
      String kind = race.gate();
      Gate gate = this.gates[index];
      boolean selected = index == this.sel;
      Phase phase = this.commitAt(t);
      double charge = selected ? this.chargeAt(t) : 0.0;
      double grow = this.growOf(index, t);
      RaceGates.Size sizes = RaceGates.size(kind);
      // Size moves from the idle to the selected size by grow, capped two texels above the
      // selected size so the grow overshoot stays small; idle 40, selected 60 and grow 1.1 give
      // round(62) = 62, the cap.
      int size = (int)Math.min((double)(sizes.selected() + 2), Math.round((double)sizes.idle() + (double)(sizes.selected() - sizes.idle()) * grow));
      double open = this.openOf(index, t);
      // Every gate kind except senkaimon bulges past fully open while charging, by up to 0.14 for
      // garganta and 0.1 for the rest.
      if (selected && charge > 0.0 && !"senkaimon".equals(kind)) {
         double stretch = "garganta".equals(kind) ? 0.14 : 0.1;
         open = Math.max(open, 1.0) + stretch * charge;
      }

      if (phase != null && selected && !still()) {
         double strain = "senkaimon".equals(kind) ? 0.0 : 0.08;
         open += strain * phase.strain();
      }

      double since = t - gate.openAt;
      double rush = selected ? this.rushAt(t) : 0.0;
      boolean calm = still();
      // Each gate's arrival starts 0.09 s after the one to its left and appears in three held
      // steps over 0.18 s.
      double arrive = held((t - this.arriveAt - 0.1 - (double)index * 0.09) / 0.18);
      // Unselected gates are dimmed by their kind, and further by up to 0.4 as a commit builds
      // strain. The last frame argument forces full dimming until the gate has arrived.
      double dim = selected ? 0.0 : RaceGates.dim(kind) + (phase != null ? 0.4 * phase.strain() : 0.0);
      RaceGates.GateFrame frame = new RaceGates.GateFrame(size, open, since, calm, rush * 220.0, selected && since < 3.2, calm ? rush : t * 0.35 + rush, open, new ClanRollPortals.Glow(race.tone().mid(), "senkaimon".equals(kind) ? 0.0 : 0.8 * charge), new ClanRollPortals.Glow(race.tone().light(), ("senkaimon".equals(kind) ? 0.22 : 0.12) * charge), charge, race.tone(), 1.0 - (1.0 - dim) * arrive);
      return new Frame(frame, arrive);
   }

   /**
    * Returns a texel offset from the largest of several decaying sources: a fresh selection, a
    * bump, a charge above 0.45, a commit and a refusal. For example, 0.1 s after a selection the
    * amplitude is 2.2 × (1 - 1/3) ≈ 1.47. Amplitudes below 0.5 give no shake.
    */
   private int[] shakeAt(double t) {
      if (still()) {
         return new int[]{0, 0};
      } else {
         double amp = 0.0;
         double sinceSelect = t - this.selAt;
         if (sinceSelect >= 0.0 && sinceSelect < 0.3) {
            amp = Math.max(amp, 2.2 * (1.0 - sinceSelect / 0.3));
         }

         double sinceBump = t - this.bumpAt;
         if (sinceBump >= 0.0 && sinceBump < 0.2) {
            amp = Math.max(amp, 1.5 * (1.0 - sinceBump / 0.2));
         }

         double charge = this.chargeAt(t);
         if (this.hold != null && charge > 0.45) {
            amp = Math.max(amp, (charge - 0.45) * 2.4);
         }

         Phase phase = this.commitAt(t);
         if (phase != null) {
            if (phase.through() < 0.0) {
               amp = Math.max(amp, 1.0 + 2.0 * phase.strain());
            } else {
               amp = Math.max(amp, 4.5 * clamp01(1.0 - phase.through() / 0.45));
            }
         }

         if (!Double.isNaN(this.refusedAt)) {
            double sinceRefusal = t - this.refusedAt;
            if (sinceRefusal >= 0.0 && sinceRefusal < 0.3) {
               amp = Math.max(amp, 3.0 * (1.0 - sinceRefusal / 0.3));
            }
         }

         if (amp < 0.5) {
            return new int[]{0, 0};
         } else {
            // Fast sine and cosine of the clock give a jitter, with the vertical offset at 70 % of
            // the horizontal.
            return new int[]{(int)Math.round(Math.sin(t * 97.0) * amp), (int)Math.round(Math.cos(t * 71.0) * amp * 0.7)};
         }
      }
   }

   /**
    * The UI fades out in three held steps over 0.24 s once a commit starts, and fades back in the
    * same way after a refusal.
    */
   private double uiAlpha(double t) {
      double fade;
      Phase phase;
      if ((phase = this.commitAt(t)) != null) {
         fade = phase.since() / 0.24;
         return 1.0 - held(fade);
      } else {
         return !Double.isNaN(this.refusedAt) ? held((t - this.refusedAt) / 0.24) : 1.0;
      }
   }

   private double dealt(double t, double delay) {
      // Info elements wait for the later of the selection time and the 0.55 s intro, plus their
      // own delay, then appear in three steps over 0.16 s.
      return still() ? 1.0 : held((t - Math.max(this.selAt, 0.55) - delay) / 0.16);
   }

   private int currentMarkerX(double t) {
      // L must exist; select and drawRule only call this once a layout is built.
      int to = this.L.gateX()[this.sel];
      double from = Double.isNaN(this.markerFrom) ? (double)to : this.markerFrom;
      // Slides with a small overshoot over 0.28 s from where the marker stood at selection time.
      double progress = still() ? 1.0 : easeOutBack((t - this.selAt) / 0.28, 1.2);
      return (int)Math.round(from + ((double)to - from) * progress);
   }

   private void openGate(int index, double t) {
      Gate gate = this.gates[index];
      // A gate that is already fully open restarts from 1, not from its stretched or overshooting
      // value; openFrom is then clamped between the kind's closed value and 1.
      double from = gate.target && t >= gate.openAt ? 1.0 : this.openOf(index, t);
      gate.growFrom = this.growOf(index, t);
      gate.growAt = t;
      gate.target = true;
      double closed = RaceGates.closed(RACES.get(index).gate());
      gate.openFrom = Math.max(closed, Math.min(1.0, from));
      gate.openAt = t;
   }

   private void closeGate(int index, double t) {
      Gate gate = this.gates[index];
      // Capped at 1 so a gate stretched by charge closes from fully open.
      gate.closeFrom = Math.min(1.0, this.openOf(index, t));
      gate.closeAt = t;
      gate.growFrom = this.growOf(index, t);
      gate.growAt = t;
      gate.target = false;
   }

   private void select(int index) {
      double t = this.clock;
      // Selection is locked during a commit and before the first layout. An index outside the
      // races only sets bumpAt.
      if (this.commit == null && this.L != null) {
         if (index >= 0 && index < RACES.size()) {
            // Re-selecting the current gate does nothing, except before the first selection (selAt
            // still -99), so the first pick always runs.
            if (index != this.sel || !(this.selAt > -50.0)) {
               // The hold is cancelled before anything else, so its charge is banked; the marker
               // start is then taken while sel still names the old gate.
               this.cancelHold(t);
               int previous = this.sel;
               this.markerFrom = (double)this.currentMarkerX(t);
               this.dir = index > previous ? 1 : -1;
               if (previous != index) {
                  this.closeGate(previous, t);
               }

               this.sel = index;
               this.selAt = t;
               this.openGate(index, t);
               this.tickFor(index);
               // The panel sound is scheduled 0.14 s later and tagged with this selection's time,
               // so a quicker reselection skips it.
               this.panelAt = t + 0.14;
               this.panelFor = this.selAt;
               this.describe();
            }
         } else {
            this.bumpAt = t;
         }
      }
   }

   private boolean startHold() {
      double t = this.clock;
      // Holds are refused during a commit, after a back request, and during the 0.55 s intro. A
      // new hold resumes from the current, possibly decaying, charge.
      if (this.commit == null && !this.leaving && !(t < 0.55)) {
         double from = this.chargeAt(t);
         // A second start while already holding keeps the existing hold and reports success, so
         // mouse and key cannot restart the charge.
         if (this.hold != null) {
            return true;
         } else {
            this.hold = new Hold(t, from);
            this.release = null;
            this.stopRiser();
            this.riser = SimpleSoundInstance.forUI(BleachSounds.CLAN_ROLL_START.get(), 1.0F, 0.7F);
            if (this.minecraft != null) {
               this.minecraft.getSoundManager().play(this.riser);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * The ended level is banked as level squared × 1.35 and begins decaying as a Release; without a
    * hold nothing happens.
    */
   private void cancelHold(double t) {
      if (this.hold != null) {
         double level = this.chargeAt(t);
         this.bank += level * level * 0.9 * 0.5 * 3.0;
         this.hold = null;
         this.release = new Release(t, level);
         this.stopRiser();
      }
   }

   private void releaseHold() {
      this.holding = RacePickerScreen.Holding.NONE;
      this.heldKey = -1;
      this.cancelHold(this.clock);
   }

   private static double endAt(Commit current) {
      // In still mode the ceremony ends 0.45 s after the later of acceptance and commit + 0.1.
      // Otherwise it ends 0.3 s after the 1.05 s pass through the gate; a commit at 2.0 accepted
      // at 2.1 has ripAt 2.3 and ends at 3.65.
      return still() ? Math.max(current.at + 0.1, current.acceptedAt) + 0.45 : current.ripAt() + 1.05 + 0.3;
   }

   private void commit(double t) {
      RaceData.Race race = RACES.get(this.sel);
      // Clearing hold and release leaves chargeAt pinned at 1 through the commit.
      this.hold = null;
      this.release = null;
      this.commit = new Commit(t, this.sel);
      this.riser = null;
      this.play(BleachSounds.CLAN_ROLL_REVEAL_LEGENDARY.get(), 1.0F, 0.9F);
      // If the request cannot be sent, an empty refusal is queued, so update undoes the commit
      // without changing the status line.
      if (!CharacterFlowClient.selectRace(this.activeSlot(), race.value())) {
         this.commit.refusal = "";
         this.commit.refusedAt = t;
      }

      this.announce(race.name() + " chosen.");
   }

   /**
    * Drops the commit, resets the banked rush and marks the refusal time. The chosen gate, still
    * the target, snaps shut from fully open over 0.2 s and reopens from closed 0.5 s later through
    * openOf. An empty line keeps the current status.
    */
   private void refuse(double t, String line) {
      Commit current = this.commit;
      this.commit = null;
      this.refusedAt = t;
      this.bank = 0.0;
      Gate gate = this.gates[current.race];
      gate.closeFrom = 1.0;
      gate.closeAt = t;
      gate.openAt = t + 0.5;
      gate.openFrom = RaceGates.closed(RACES.get(current.race).gate());
      if (line != null && !line.isEmpty()) {
         this.status = line;
         this.statusAt = t;
         this.announce(line);
      }

      this.deny(0.9F);
   }

   private void update(double t) {
      double first = 0.55;
      // At the end of the 0.55 s intro the current gate opens if no gate has opened yet (openAt
      // still at its far-off default). It is stamped at exactly 0.55 so the animation matches the
      // intro timing even on a late frame.
      if (this.selAt < first && t >= first && this.gates[this.sel].openAt > t + 50.0) {
         this.openGate(this.sel, first);
         this.selAt = first;
         this.tickFor(this.sel);
         this.describe();
      }

      if (!Double.isNaN(this.panelAt) && t >= this.panelAt) {
         if (this.selAt == this.panelFor && this.commit == null) {
            this.play(BleachSounds.CLAN_ROLL_RESULT.get(), 1.0F, 0.32F);
         }

         this.panelAt = Double.NaN;
      }

      // A hold that reaches full charge turns into a commit on the same frame.
      if (this.hold != null && this.chargeAt(t) >= 1.0) {
         this.commit(t);
      }

      Commit current = this.commit;
      if (current != null) {
         if (current.waiting() && t - current.at >= REPLY_TIMEOUT) {
            current.refusal = STATUS_NO_REPLY;
            current.refusedAt = t;
         }

         // A refusal waits at least 0.3 s after the commit, so the strain build-up plays fully
         // before the gate slams shut.
         if (current.refusal != null && t >= Math.max(current.at + 0.3, current.refusedAt)) {
            this.refuse(t, current.refusal);
         } else {
            // When the accepted gate starts its pass-through, garganta also plays its own sound,
            // once, guarded by ripped.
            if (current.accepted() && !current.ripped && t >= current.ripAt()) {
               current.ripped = true;
               if ("garganta".equals(RACES.get(current.race).gate())) {
                  this.play(BleachSounds.GARGANTA_SFX.get(), 1.0F, 0.9F);
               }
            }

         }
      }
   }

   /**
    * Returns a screen-pixel rectangle for the gate column: spacing - 8 texels wide, centred on the
    * gate, from 84 texels above gateY down to 14 below plateY. At 1080p, gate 0 gives x = T(7.5) =
    * 23, y = 72, width 609, height 582.
    */
   private int[] gateRect(int index) {
      int x = this.L.T((double)this.L.gateX()[index] - (double)this.L.spacing() / 2.0 + 4.0);
      int y = this.L.T((double)(this.L.gateY() - 84));
      return new int[]{x, y, this.L.T((double)(this.L.spacing() - 8)), this.L.T((double)(this.L.plateY() + 14 - (this.L.gateY() - 84)))};
   }

   /**
    * Rectangles of neighbouring gates are 8 texels apart and do not overlap, so the first match is
    * the only one; -1 means no gate.
    */
   private int hitGate(double px, double py) {
      for (int i = 0; i < RACES.size(); i++) {
         int[] rect = this.gateRect(i);
         if (px >= (double)rect[0] && px < (double)(rect[0] + rect[2]) && py >= (double)rect[1] && py < (double)(rect[1] + rect[3])) {
            return i;
         }
      }

      return -1;
   }

   private boolean hitHold(double px, double py) {
      // holdBox is in texels and is converted here to screen pixels; before the first hold plate
      // is drawn, nothing hits.
      int[] box = this.holdBox;
      return box != null && px >= (double)this.L.T((double)box[0]) && px < (double)this.L.T((double)(box[0] + box[2])) && py >= (double)this.L.T((double)box[1]) && py < (double)this.L.T((double)(box[1] + box[3]));
   }

   /**
    * Painting runs only on a cache miss; the key must include every value the painter depends on,
    * or stale art is reused.
    */
   private Texels piece(String key, Supplier<Texels> paint) {
      return this.pieces.computeIfAbsent(key, (ignored) -> paint.get());
   }

   private MenuTextures.@Nullable Tex tex(String key, Supplier<Texels> paint) {
      // The Texels cache and MenuTextures are both consulted by key, and the image is built from
      // the cached piece only inside the supplier.
      return this.textures.get(key, "k", () -> image(this.piece(key, paint)));
   }

   private static NativeImage image(Texels texels) {
      NativeImage image = new NativeImage(texels.cols, texels.rows, true);
      copy(texels, image);
      return image;
   }

   /**
    * Copies the row-major argb array, where index y × cols + x holds pixel (x, y).
    */
   private static void copy(Texels texels, NativeImage image) {
      int[] argb = texels.argb;

      for (int y = 0; y < texels.rows; y++) {
         int row = y * texels.cols;

         for (int x = 0; x < texels.cols; x++) {
            image.setPixel(x, y, argb[row + x]);
         }
      }
   }

   private static void upload(MenuLiveTexture live, Texels layer) {
      // Skips the copy and upload when ensure returns null.
      NativeImage image = live.ensure(layer.cols, layer.rows);
      if (image != null) {
         copy(layer, image);
         live.upload();
      }
   }

   private void put(GuiGraphicsExtractor graphics, MenuTextures.@Nullable Tex tex, double x, double y, double alpha) {
      // x and y are in texels and are converted to pixels here; a null texture or non-positive
      // alpha draws nothing.
      if (tex != null && !(alpha <= 0.0)) {
         MenuTextures.draw(graphics, tex, (float)this.L.T(x), (float)this.L.T(y), this.L.t1(), MenuPaint.white((float)clamp01(alpha)));
      }
   }

   private static int argb(int[] rgb, double alpha) {
      // Alpha is clamped and scaled to a byte, so 0.5 gives round(127.5) = 128 in the top byte.
      int a = (int)Math.round(clamp01(alpha) * 255.0);
      return a << 24 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
   }

   private int textWidth(String text, int size, double tracking) {
      // tracking is extra spacing per font pixel, scaled by size.
      return CharacterSelectType.width(this.font, text, size, (float)(tracking * (double)size));
   }

   /**
    * Rounds the pixel width up to whole texels, so text never spills past a plate sized from it.
    */
   private int texelsOf(String text, int size, double tracking) {
      return (int)Math.ceil((double)this.textWidth(text, size, tracking) / (double)this.L.t1());
   }

   private int capTexels(int size) {
      // Cap height in texels, rounded up; with size 2 and t1 3 it is ceil(20 / 3) = 7.
      return (int)Math.ceil((double)(CAP * size) / (double)this.L.t1());
   }

   private int rowsFor(int rows, int size, int pad) {
      // At least the requested rows, but tall enough for the cap height plus pad texels above and
      // below.
      return Math.max(rows, this.capTexels(size) + 2 * pad);
   }

   /** Screen-pixel offset that centres the font's cap height inside {@code rows} texels. */
   private int centred(int rows, int size) {
      // With 16 rows, t1 3 and size 3, the offset is (48 - 30) / 2 = 9 pixels.
      return (int)Math.round((double)(rows * this.L.t1() - CAP * size) / 2.0);
   }

   /** Draws text; {@code align} is 0 for centred, positive for right-aligned, negative for left-aligned. */
   private void text(GuiGraphicsExtractor graphics, String value, double x, double top, int size, int[] colour, double alpha, double tracking, int align, int @Nullable [] outline) {
      // Text with alpha under about 4/255 is skipped, as are null and empty strings.
      if (!(alpha * 255.0 < 4.0) && value != null && !value.isEmpty()) {
         int width = this.textWidth(value, size, tracking);
         double left = align == 0 ? x - (double)width / 2.0 : (align > 0 ? x - (double)width : x);
         float lx = (float)Math.round(left);
         // The font cell starts CAP_TOP font pixels above the cap, so shifting up by that amount
         // puts the cap's top at top.
         float cell = (float)(Math.round(top) - CAP_TOP * size);
         float track = (float)(tracking * (double)size);
         if (outline != null) {
            int line = argb(outline, alpha);
            // The outline repeats the text in eight directions, one font pixel (size screen
            // pixels) away, under the main text.
            int[][] offsets = new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};

            for (int[] offset : offsets) {
               CharacterSelectType.draw(graphics, this.font, value, lx + (float)(offset[0] * size), cell + (float)(offset[1] * size), size, track, line);
            }
         }

         CharacterSelectType.draw(graphics, this.font, value, lx, cell, size, track, argb(colour, alpha));
      }
   }

   /**
    * Left empty because the ground is drawn inside extractRenderState, under the same scaled pose
    * as the rest of the screen.
    */
   public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
   }

   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
      long nowNanos = System.nanoTime();
      // Each frame adds at most 0.1 s, so a stall pauses the animations and the reply timeout
      // instead of skipping them.
      this.clock += Math.min(0.1, (double)(nowNanos - this.lastNanos) / 1.0E9);
      this.lastNanos = nowNanos;
      if (this.minecraft == null) {
         return;
      }

      MenuMetrics metrics = MenuMetrics.of(this.minecraft);
      String size = metrics.width() + "x" + metrics.height();
      // On a size change, everything measured in texels is rebuilt. Medallion art is kept because
      // its key has no size, while wrapped text, texture caches, gate repaint steps and the dim
      // level are reset.
      if (!size.equals(this.sizeKey) || this.L == null) {
         this.sizeKey = size;
         this.L = measure(metrics.width(), metrics.height());
         this.back = new Texels(this.L.cols(), this.L.rows());
         this.front = new Texels(this.L.cols(), this.L.rows());
         this.veil = new Texels(this.L.cols(), this.L.rows());
         this.pieces.keySet().removeIf((key) -> !key.startsWith("medallion|"));
         this.wraps.clear();
         this.textures.close();
         Arrays.fill(this.lastPaint, -1);
         this.dimLevel = -1.0;
      }

      double t = this.clock;
      // State is updated before drawing, so a commit or refusal triggered this frame is already
      // visible in it.
      this.update(t);
      Matrix3x2fStack pose = graphics.pose();
      pose.pushMatrix();

      try {
         // Undoing the GUI scale lets every draw work in real window pixels, matching the layout.
         pose.scale(1.0F / metrics.guiScale(), 1.0F / metrics.guiScale());
         this.ground.draw(graphics, metrics);
         this.drawDim(graphics, t);
         double ui = this.uiAlpha(t);
         int[] shake = this.shakeAt(t);
         pose.pushMatrix();

         try {
            // Only the back layer, rule, gates and front layer shake; the text and flash above are
            // drawn outside this translation.
            pose.translate((float)(shake[0] * this.L.t1()), (float)(shake[1] * this.L.t1()));
            boolean moving = !still();
            if (moving) {
               this.paintBack(t);
               upload(this.backTex, this.back);
               MenuTextures.draw(graphics, this.backTex.tex(), 0.0F, 0.0F, this.L.t1(), -1);
            }

            this.drawRule(graphics, t, ui);
            this.drawGates(graphics, t);
            if (moving) {
               this.paintFront(t);
               upload(this.frontTex, this.front);
               MenuTextures.draw(graphics, this.frontTex.tex(), 0.0F, 0.0F, this.L.t1(), -1);
            }
         } finally {
            pose.popMatrix();
         }

         this.drawFlash(graphics, t);
         this.drawHeader(graphics, t, ui);
         this.drawPlates(graphics, t, ui);
         this.drawInfo(graphics, t, ui);
         this.drawStatus(graphics, t, ui);
         this.drawFooter(graphics, t, ui);
         // The veil and the opening curtain go on a later stratum so they cover everything drawn
         // before.
         graphics.nextStratum();
         this.drawVeil(graphics, t);
         // The opening curtain starts as solid ink and clears in four steps over 0.35 s.
         double curtain = 1.0 - held((t - this.arriveAt) / 0.35, 4);
         if (curtain > 0.0) {
            graphics.fill(0, 0, this.L.W(), this.L.H(), argb(INK, curtain));
         }
      } finally {
         pose.popMatrix();
      }
   }

   private void drawDim(GuiGraphicsExtractor graphics, double t) {
      Phase phase = this.commitAt(t);
      // Dimming grows from 0.12 with the charge and reaches at least 0.42 to 0.72 during a commit.
      double level = 0.12 + 0.3 * this.chargeAt(t);
      if (phase != null) {
         level = Math.max(level, 0.42 + 0.3 * phase.strain());
      }

      // Rounded to sixteenths so the full-screen layer is repainted only when the level changes
      // step; a charge of 0.5 gives 0.27, which rounds to 4/16 = 0.25.
      double quantised = (double)Math.round(level * 16.0) / 16.0;
      if (quantised <= 0.0) {
         return;
      }

      if (quantised != this.dimLevel) {
         this.dimLevel = quantised;
         upload(this.dimTex, this.piece("dim|" + quantised, () -> ClanRollPortals.paintDim(this.L.cols(), this.L.rows(), quantised)));
      }

      this.put(graphics, this.dimTex.tex(), 0.0, 0.0, 1.0);
   }

   /**
    * Always clears the layer, then paints speed lines for 0.45 s after a selection and, once the
    * gate is more than 0.3 open, motes flowing into it.
    */
   private void paintBack(double t) {
      Texels layer = this.back;
      layer.clear();
      if (still()) {
         return;
      }

      RaceData.Race race = RACES.get(this.sel);
      Frame frame = this.gateFrame(this.sel, t);
      RaceGates.GateFrame gate = frame.gate();
      GateFx fx = fx(race.gate());
      double since = t - this.selAt;
      if (since >= 0.0 && since < 0.45) {
         double strength = 0.8 * Math.pow(1.0 - since / 0.45, 1.5);
         // Lines travel 900 texels per second in the selection direction, fading with a 1.5 power
         // over 0.45 s.
         ClanRollPortals.Frame lines = stageFrame((double)this.dir * since * 900.0, t);
         ClanRollPortals.paintSpeedLines(layer, lines, fx.lines(), 90, strength, new int[]{this.L.infoY() - 30, this.L.rows()}, 0.4);
      }

      if (gate.open() > 0.3 && frame.arrive() > 0.0) {
         // Motes stop 30 texels from garganta's centre; for other gates they stop 6 texels outside
         // the current opening.
         double stop = "garganta".equals(race.gate()) ? 30.0 : (double)gate.size() * Math.min(1.0, gate.open()) + 6.0;
         ClanRollPortals.paintInflow(layer, this.L.gateX()[this.sel], this.L.gateY(), stop, stageFrame(0.0, t + this.rushAt(t) * 0.4), fx.motes(), 60 + (int)Math.round(50.0 * gate.charge()), 200.0, 0.2 + gate.charge() * 0.9, "schatten".equals(race.gate()) ? 2.6 : 1.2);
      }
   }

   /**
    * Builds a portal frame carrying only the time and travel, with black zero-strength glows, for
    * the shared speed-line and inflow painters.
    */
   private static ClanRollPortals.Frame stageFrame(double travel, double t) {
      ClanRollPortals.Glow none = new ClanRollPortals.Glow(new int[]{0, 0, 0}, 0.0);
      return new ClanRollPortals.Frame("", null, t, travel, 0.0, 1.0, 0, 9.0, none, none, 0.0, 0.0, 1.0, false);
   }

   /**
    * Paints butterflies, a selection ring, focus lines while charging, the pass-through rings and
    * rip bolts after acceptance, and a contracting amber ring after a refusal.
    */
   private void paintFront(double t) {
      Texels layer = this.front;
      layer.clear();
      if (still()) {
         return;
      }

      this.paintButterflies(layer, t);
      int index = this.sel;
      RaceData.Race race = RACES.get(index);
      GateFx fx = fx(race.gate());
      int cx = this.L.gateX()[index];
      int cy = this.L.gateY();
      double wave = (t - this.selAt - 0.02) / 0.5;
      if (wave > 0.0 && wave < 1.0) {
         ClanRollPortals.paintRing(layer, (double)cx, (double)cy, 24.0 + easeOut(wave) * 150.0, 3.0, fx.wave(), 0.85 * (1.0 - wave));
      }

      double charge = this.chargeAt(t);
      Phase phase = this.commitAt(t);
      // Focus lines need a charge above 0.05 and stop once the pass-through is more than 0.2
      // along.
      if (charge > 0.05 && (phase == null || !(phase.through() > 0.2))) {
         ClanRollPortals.paintFocusLines(layer, (double)cx, (double)cy, 120.0, 0.45 * charge * charge, ClanRollArt.mix(fx.lines(), race.tone().light(), 0.5), t, 80);
      }

      if (phase != null && phase.through() >= 0.0) {
         double through = phase.through();
         if (through < 0.6) {
            ClanRollPortals.paintRing(layer, (double)cx, (double)cy, 40.0 + easeOut(through / 0.6) * 300.0, 4.0, race.tone().light(), 1.0 - through / 0.6);
         }

         if (through > 0.08 && through < 0.7) {
            ClanRollPortals.paintRing(layer, (double)cx, (double)cy, 30.0 + easeOut((through - 0.08) / 0.62) * 240.0, 2.0, PAPER, 0.8 * (1.0 - (through - 0.08) / 0.62));
         }

         if (through < 0.4) {
            boolean tear = "garganta".equals(race.gate());
            RaceGates.paintRipBolts(layer, (double)cx, (double)cy, tear ? 100.0 : 66.0, t, race.tone(), 1.0 - through / 0.4, 6, tear ? 0.4 : 1.0);
         }
      }

      if (!Double.isNaN(this.refusedAt)) {
         double refusal = (t - this.refusedAt) / 0.4;
         if (refusal > 0.0 && refusal < 1.0) {
            // The refusal ring shrinks from 70 to 20 texels and fades out over 0.4 s.
            ClanRollPortals.paintRing(layer, (double)cx, (double)cy, 70.0 - easeOut(refusal) * 50.0, 3.0, AMBER, 0.8 * (1.0 - refusal));
         }
      }
   }

   /**
    * Drawn only while the "shinigami" race is selected, its gate is at least 0.3 open and the
    * frames exist. Two butterflies hover near the upper corners of the gate and are pulled toward
    * its centre, fading out, as a commit proceeds.
    */
   private void paintButterflies(Texels layer, double t) {
      Texels[][] frames = butterflies;
      int index = RaceData.index("shinigami");
      if (index != this.sel || frames == null) {
         return;
      }

      Frame frame = this.gateFrame(index, t);
      if (frame.gate().open() < 0.3) {
         return;
      }

      int cx = this.L.gateX()[index];
      int cy = this.L.gateY();
      Phase phase = this.commitAt(t);
      double pull = phase != null ? easeIn(phase.since() / 0.7) : 0.0;
      ClanRollArt.MoonGate gate = this.views[index].geo(frame.gate().size()).gate;
      double half = gate.w() / 2.0;

      for (int k = 0; k < 2; k++) {
         double phaseOffset = (double)k * 1.7;
         double angle = t * 0.5 + phaseOffset;
         double x = (double)cx + (double)(k != 0 ? 1 : -1) * (half - 22.0) + Math.sin(phaseOffset + t * 0.3) * 10.0;
         double y = (double)cy - gate.h() / 2.0 + 22.0 + Math.cos(phaseOffset * 1.3 + t * 0.4) * 6.0;
         x += ((double)cx - x) * pull;
         y += ((double)cy - y) * pull;
         double vx = -Math.sin(angle) * 16.0;
         // The bank comes from the sine-based horizontal speed; the beat frame advances 14 times a
         // second, with the second butterfly three frames ahead.
         Texels sprite = frames[HellButterfly.bankFor(vx * 0.05)][(int)(Math.floor(t * 14.0 + (double)(k * 3)) % (double)HellButterfly.BEAT.length)];
         layer.blit(sprite, (int)Math.round(x - (double)sprite.cols / 2.0), (int)Math.round(y - (double)sprite.rows / 2.0), 0.95 * frame.arrive() * (1.0 - pull * pull));
      }
   }

   private void drawGates(GuiGraphicsExtractor graphics, double t) {
      // The selected gate is drawn last so it sits on top of the others.
      int[] order = new int[RACES.size()];
      int count = 0;

      for (int i = 0; i < RACES.size(); i++) {
         if (i != this.sel) {
            order[count++] = i;
         }
      }

      // count is one less than the number of races here, so sel fills the last slot.
      order[count] = this.sel;
      int step = (int)Math.floor(t * 20.0);

      for (int index : order) {
         Frame frame = this.gateFrame(index, t);
         if (!(frame.arrive() <= 0.0)) {
            RaceGates.GateView view = this.views[index];
            // Unselected gates repaint at most 20 times a second; the selected gate repaints every
            // frame, and a missing texture always forces a repaint.
            if (index == this.sel || this.lastPaint[index] != step || this.gateTex[index].tex() == null) {
               upload(this.gateTex[index], view.render(frame.gate(), shadow));
               this.lastPaint[index] = step;
            }

            // The rendered gate's own centre, cx and cy, is placed on the layout's gate position.
            this.put(graphics, this.gateTex[index].tex(), (double)(this.L.gateX()[index] - view.cx), (double)(this.L.gateY() - view.cy), frame.arrive());
         }
      }
   }

   private void drawFlash(GuiGraphicsExtractor graphics, double t) {
      Phase phase = this.commitAt(t);
      if (!still() && phase != null && !(phase.through() < 0.0)) {
         // A full-screen flash in the race's light tone mixed with paper fades out over the first
         // 0.16 of the pass-through.
         double strength = 1.0 - phase.through() / 0.16;
         if (strength > 0.0) {
            graphics.fill(0, 0, this.L.W(), this.L.H(), argb(ClanRollArt.mix(RACES.get(phase.race()).tone().light(), PAPER, 0.5), 0.6 * strength));
         }
      }
   }

   private void drawHeader(GuiGraphicsExtractor graphics, double t, double ui) {
      double alpha = ui * held((t - this.arriveAt - 0.05) / 0.2);
      if (alpha <= 0.0) {
         return;
      }

      String title = "Choose a race";
      // The title slab is 44 texels wider than the title so the text has margins.
      int cols = this.texelsOf(title, this.L.t1(), 2.0) + 44;
      this.put(graphics, this.tex("slab|" + cols + "|both", () -> HeaderSlab.paint(cols, 16, true, "both")), (double)Math.round((double)this.L.mid() - (double)cols / 2.0), (double)this.L.headerY(), alpha);
      this.text(graphics, title, (double)this.L.T((double)this.L.mid()), (double)(this.L.T((double)this.L.headerY()) + this.centred(16, this.L.t1())), this.L.t1(), INK, alpha, 2.0, 0, null);
      int slot = this.activeSlot();
      // The slot number is shown one-based; with no snapshot the slot part is left out.
      String line = slot >= 0 ? "New character - Slot " + (slot + 1) + " - The choice is final for this character" : "New character - The choice is final for this character";
      this.text(graphics, line, (double)this.L.T((double)this.L.mid()), (double)this.L.T((double)this.L.sublineY()), this.L.t2(), OFFWHITE, alpha, 1.0, 0, LINE);
   }

   private void drawRule(GuiGraphicsExtractor graphics, double t, double ui) {
      double alpha = ui * held((t - this.arriveAt - 0.3) / 0.2);
      if (alpha <= 0.0) {
         return;
      }

      int unit = this.L.t1();
      // The rule is at least 202 texels wide, which leaves room for both 100-texel end pieces.
      int cols = Math.max(202, this.L.ruleW());
      int tint = MenuPaint.white((float)alpha);
      MenuTextures.Tex middle = this.textures.get("base_middle", String.valueOf(cols), () -> InventoryArt.baseMiddle(cols));
      float left = (float)(this.L.ruleX() * unit);
      float lineY = (float)(this.L.ruleY() * unit);
      if (middle != null) {
         MenuTextures.draw(graphics, middle, left, lineY - (float)(17 * unit), unit, tint);
      }

      MenuTextures.draw(graphics, InventoryArt.baseEnd(true), left, lineY, unit, tint);
      MenuTextures.draw(graphics, InventoryArt.baseEnd(false), left + (float)((cols - 100) * unit), lineY, unit, tint);
      int x = this.currentMarkerX(t);
      // The marker cycles through 8 frames of 15 pixels each, one every 0.12 s, taken side by side
      // from one strip.
      int step = (int)(Math.floor(t / 0.12) % 8.0);
      MenuTextures.drawRegion(graphics, InventoryArt.marker(), (float)((x - 7) * unit), (float)((this.L.ruleY() - 7) * unit), unit, step * 15, 0, 15, 15, tint);
   }

   private void drawPlates(GuiGraphicsExtractor graphics, double t, double ui) {
      for (int i = 0; i < RACES.size(); i++) {
         // Plates fade in one after another, 0.09 s apart, once the header and rule have begun.
         double alpha = ui * held((t - this.arriveAt - 0.2 - (double)i * 0.09) / 0.18);
         if (!(alpha <= 0.0)) {
            boolean selected = i == this.sel;
            String label = RACES.get(i).name();
            int cap = this.rowsFor(9, this.L.small(), 2);
            int cols = this.texelsOf(label, this.L.t2(), 2.0) + cap + 14;
            int rows = Math.max(this.rowsFor(14, this.L.t2(), 2), cap + 4);
            int x = (int)Math.round((double)this.L.gateX()[i] - (double)cols / 2.0);
            // The selected plate starts two texels higher and settles as its dealt progress
            // reaches 1.
            int lift = selected && !still() ? (int)Math.round(2.0 * (1.0 - this.dealt(t, 0.0))) : 0;
            int y = this.L.plateY() - lift;
            this.put(graphics, this.tex("plate|" + cols + "|" + rows + "|" + selected, () -> ClanRollArt.paintPlate(cols, rows, selected ? ClanRollArt.PLATE_PAPER : RacePieces.DIM_PLATE)), (double)x, (double)y, alpha);
            int capY = y + (rows - cap) / 2;
            this.put(graphics, this.tex("cap|" + cap + "|" + selected, () -> RacePieces.keyCap(cap, cap, selected)), (double)(x + 4), (double)capY, alpha);
            this.text(graphics, String.valueOf(i + 1), (double)this.L.T((double)(x + 4) + (double)cap / 2.0), (double)(this.L.T((double)capY) + this.centred(cap, this.L.small())), this.L.small(), selected ? INK : SILVER, alpha, 0.0, 0, null);
            this.text(graphics, label, (double)this.L.T((double)(x + 4 + cap + 4)), (double)(this.L.T((double)y) + this.centred(rows, this.L.t2())), this.L.t2(), selected ? INK : SILVER_DIM, alpha, 2.0, -1, null);
         }
      }
   }

   /**
    * The authored lines are kept when every one fits in cols. Otherwise all words are rejoined and
    * wrapped greedily. A word wider than cols still gets a line of its own instead of being split.
    */
   private List<String> wrapped(RaceData.Race race, int cols) {
      return this.wraps.computeIfAbsent(race.id() + "|" + cols, (key) -> {
         boolean fits = true;

         for (String line : race.lines()) {
            fits &= this.texelsOf(line, this.L.t2(), 1.0) <= cols;
         }

         if (fits) {
            return race.lines();
         }

         List<String> out = new ArrayList<>();
         String line = "";

         for (String word : String.join(" ", race.lines()).split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && this.texelsOf(next, this.L.t2(), 1.0) > cols) {
               out.add(line);
               line = word;
            } else {
               line = next;
            }
         }

         if (!line.isEmpty()) {
            out.add(line);
         }

         return out;
      });
   }

   private void drawInfo(GuiGraphicsExtractor graphics, double t, double ui) {
      RaceData.Race race = RACES.get(this.sel);
      int room = this.L.cols() - 48 - MEDALLION - 12;
      // Width comes from the widest line of any race, at least 220 texels, so the panel does not
      // change width between races.
      int widest = 220;

      for (RaceData.Race other : RACES) {
         for (String line : other.lines()) {
            widest = Math.max(widest, this.texelsOf(line, this.L.t2(), 1.0));
         }
      }

      int descCols = Math.min(room, widest);
      List<String> lines = this.wrapped(race, descCols);
      // Twelve pixels of the secondary font per line, converted to texels and rounded up.
      int pitch = (int)Math.ceil(12.0 * (double)this.L.t2() / (double)this.L.t1());
      int width = MEDALLION + 12 + descCols;
      int x0 = (int)Math.round((double)this.L.mid() - (double)width / 2.0);
      int xDesc = x0 + MEDALLION + 12;
      int y0 = this.L.infoY();
      double medallionAlpha = this.dealt(t, 0.0) * ui;
      if (medallionAlpha > 0.0) {
         int medallionY = y0 + 22 - 38 - 4;
         this.put(graphics, this.tex("medallion|" + race.id(), () -> RaceEmblems.medallionArt(race)), (double)(x0 - 4 + this.slide(medallionAlpha)), (double)medallionY, medallionAlpha);
         // After a selection a ring pulses out from the medallion centre, 38 texels in, growing
         // from 40 to 54 texels over 0.35 s.
         double pulse = (t - this.selAt) / 0.35;
         if (!still() && pulse > 0.0 && pulse < 1.0) {
            this.ring.clear();
            ClanRollPortals.paintRing(this.ring, 64.0, 64.0, 40.0 + easeOut(pulse) * 14.0, 2.0, race.tone().light(), 1.0 - pulse);
            upload(this.ringTex, this.ring);
            this.put(graphics, this.ringTex.tex(), (double)x0 + 38.0 - 64.0, (double)(medallionY + 4) + 38.0 - 64.0, 1.0);
         }
      }

      double nameAlpha = this.dealt(t, 0.04) * ui;
      if (nameAlpha > 0.0) {
         int nameCols = this.texelsOf(race.name(), this.L.t1(), 2.0) + 36;
         this.put(graphics, this.tex("slab|" + nameCols + "|right", () -> HeaderSlab.paint(nameCols, 16, true, "right")), (double)(xDesc + this.slide(nameAlpha)), (double)y0, nameAlpha);
         this.text(graphics, race.name(), (double)this.L.T((double)(xDesc + 8 + this.slide(nameAlpha))), (double)(this.L.T((double)y0) + this.centred(16, this.L.t1())), this.L.t1(), INK, nameAlpha, 2.0, -1, null);
         String tag = race.playstyle();
         int tagCols = this.texelsOf(tag, this.L.t2(), 1.0) + 10;
         int tagRows = this.rowsFor(10, this.L.t2(), 2);
         int tagY = y0 + 2 - tagRows;
         int tagX = xDesc + 5 + this.slide(nameAlpha);
         this.put(graphics, this.tex("tag|" + race.id() + "|" + tagCols + "|" + tagRows, () -> ClanRollArt.paintPlate(tagCols, tagRows, race.tone().plate())), (double)tagX, (double)tagY, nameAlpha);
         // The "hollow" race's tag text is drawn in paper colour; every other tag uses ink.
         this.text(graphics, tag, (double)this.L.T((double)tagX + (double)tagCols / 2.0), (double)(this.L.T((double)tagY) + this.centred(tagRows, this.L.t2())), this.L.t2(), "hollow".equals(race.id()) ? PAPER : INK, nameAlpha, 1.0, 0, null);
      }

      for (int k = 0; k < lines.size(); k++) {
         double alpha = this.dealt(t, 0.08 + 0.03 * (double)k) * ui;
         this.text(graphics, lines.get(k), (double)this.L.T((double)(xDesc + 1 + this.slide(alpha))), (double)this.L.T((double)(y0 + 21 + k * pitch)), this.L.t2(), OFFWHITE, alpha, 1.0, -1, null);
      }

      // The hold plate goes under the description, never less than 47 texels below the panel top.
      this.drawHoldPlate(graphics, t, ui, xDesc, Math.max(y0 + 47, y0 + 21 + lines.size() * pitch + 3), descCols);
   }

   /**
    * Offsets up to 4 texels in the selection direction, shrinking to 0 as progress reaches 1.
    */
   private int slide(double progress) {
      return still() ? 0 : (int)Math.round((1.0 - progress) * 4.0 * (double)this.dir);
   }

   private void drawHoldPlate(GuiGraphicsExtractor graphics, double t, double ui, int x, int y, int cols) {
      double alpha = this.dealt(t, 0.3) * ui;
      RaceData.Race race = RACES.get(this.sel);
      int capRows = this.rowsFor(9, this.L.small(), 2);
      int rows = Math.max(this.rowsFor(14, this.L.t2(), 2), capRows + 4);
      // holdBox and statusTop are set before the alpha check, so hit testing and status placement
      // work while the plate is still hidden.
      this.holdBox = new int[]{x, y, cols + 4, rows + 4};
      // The status sits five texels below the plate but stays between the layout's status row and
      // 14 texels above the footer.
      this.statusTop = Math.min(this.L.footerY() - 14, Math.max(this.L.statusY(), y + rows + 4 + 5));
      if (alpha <= 0.0) {
         return;
      }

      double charge = this.chargeAt(t);
      // The plate art switches to pressed during a hold or commit, and to hover when the pointer
      // is over it.
      String state = this.hold == null && this.commit == null ? (this.hoverHold ? "hover" : "idle") : "pressed";
      MenuTextures.Tex plate = this.textures.get("hold|" + cols + "|" + state, "k", () -> CharacterArt.button(cols, rows, state, "primary"));
      this.put(graphics, plate, (double)x, (double)y, alpha);
      if (charge > 0.0) {
         // The fill covers the plate in proportion to the charge; 220 columns at 0.5 charge fill
         // 110, and a one-texel accent bar marks its leading edge.
         int fillCols = (int)Math.round((double)cols * charge);
         MenuTextures.Tex fill = this.tex("fill|" + cols + "|" + rows, () -> RacePieces.holdFill(cols, rows - 2));
         if (fill != null && fillCols > 0) {
            MenuTextures.drawRegion(graphics, fill, (float)this.L.T((double)(x + 2)), (float)this.L.T((double)(y + 2 + 1)), this.L.t1(), 0, 0, fillCols, rows - 2, MenuPaint.white((float)alpha));
         }

         int headX = this.L.T((double)(x + 2 + Math.max(0, fillCols - 1)));
         int headY = this.L.T((double)(y + 2 + 1));
         graphics.fill(headX, headY, headX + this.L.t1(), headY + this.L.T((double)(rows - 2)), argb(RacePieces.ACCENT, alpha));
      }

      String label = this.commit != null ? "Choosing " + race.name() : "Hold to choose " + race.name();
      int capCols = this.texelsOf("Enter", this.L.small(), 1.0) + 6;
      // The label drops to tracking 1 when its tracked width plus the key cap would not fit inside
      // the plate.
      int track = this.texelsOf(label, this.L.t2(), 2.0) + capCols + 5 > cols - 4 ? 1 : 2;
      int labelCols = this.texelsOf(label, this.L.t2(), (double)track);
      int left = x + 2 + (int)Math.round((double)(cols - capCols - 5 - labelCols) / 2.0);
      int top = y + 2 + (int)Math.round((double)(rows - capRows) / 2.0);
      this.put(graphics, this.tex("cap|" + capCols + "|" + capRows + "|paper", () -> RacePieces.keyCap(capCols, capRows, true)), (double)left, (double)top, alpha);
      this.text(graphics, "Enter", (double)this.L.T((double)left + (double)capCols / 2.0), (double)(this.L.T((double)top) + this.centred(capRows, this.L.small())), this.L.small(), INK, alpha, 1.0, 0, null);
      this.text(graphics, label, (double)this.L.T((double)(left + capCols + 5)), (double)(this.L.T((double)(y + 2)) + this.centred(rows, this.L.t2())), this.L.t2(), INK, alpha, (double)track, -1, null);
   }

   private void drawStatus(GuiGraphicsExtractor graphics, double t, double ui) {
      if (this.status.isEmpty()) {
         return;
      }

      double since = t - this.statusAt;
      // For the first 0.36 s after a new status, every other 0.09 s slot (0.09 to 0.18 and 0.27 to
      // 0.36) drops to 35 % alpha.
      double blink = !still() && !(since > 0.36) && Math.floorMod((long)Math.floor(since / 0.09), 2) != 0 ? 0.35 : 1.0;
      double alpha = ui * blink * held((t - this.arriveAt - 0.4) / 0.2);
      if (alpha <= 0.0) {
         return;
      }

      int cols = this.texelsOf(this.status, this.L.t2(), 1.0);
      // Falls back to the layout's status row until drawHoldPlate has computed statusTop.
      int statusY = this.statusTop != 0 ? this.statusTop : this.L.statusY();
      int bandRows = this.rowsFor(11, this.L.t2(), 3);
      this.put(graphics, this.tex("band|" + cols + "|" + bandRows, () -> RacePieces.statusBand(cols, bandRows)), (double)Math.round((double)this.L.mid() - (double)(cols + 40) / 2.0), (double)(statusY - 3), alpha);
      this.text(graphics, this.status, (double)this.L.T((double)this.L.mid()), (double)(this.L.T((double)(statusY - 3)) + this.centred(bandRows, this.L.t2())), this.L.t2(), AMBER, alpha, 1.0, 0, null);
   }

   private void drawFooter(GuiGraphicsExtractor graphics, double t, double ui) {
      double alpha = ui * held((t - this.arriveAt - 0.5) / 0.2);
      if (alpha <= 0.0) {
         return;
      }

      // Each hint is laid out from the right edge, 14 texels in: label, a 4-texel gap, key caps 2
      // texels apart, then 12 texels before the next hint.
      int y = this.L.footerY();
      int x = this.L.cols() - 14;
      int capRows = this.rowsFor(11, this.L.small(), 2);
      int rows = Math.max(capRows, this.capTexels(this.L.t2()));

      // Hints are laid out right to left from the right margin.
      for (int h = HINTS.length - 1; h >= 0; h--) {
         Hint hint = HINTS[h];
         x -= this.texelsOf(hint.label(), this.L.t2(), 2.0);
         this.text(graphics, hint.label(), (double)this.L.T((double)x), (double)(this.L.T((double)y) + this.centred(rows, this.L.t2())), this.L.t2(), OFFWHITE, alpha, 2.0, -1, null);
         x -= 4;

         for (int k = hint.caps().length - 1; k >= 0; k--) {
            String key = hint.caps()[k];
            boolean glyph = key.equals("<") || key.equals(">");
            // Arrow caps are square; text caps are at least square and six texels wider than their
            // text.
            int capCols = glyph ? capRows : Math.max(capRows, this.texelsOf(key, this.L.small(), 1.0) + 6);
            int capY = y + (rows - capRows) / 2;
            x -= capCols;
            this.put(graphics, this.tex("fcap|" + capCols + "|" + capRows, () -> RacePieces.keyCap(capCols, capRows, false)), (double)x, (double)capY, alpha);
            if (glyph) {
               int arrow = key.equals("<") ? -1 : 1;
               this.put(graphics, this.tex("arrow|" + key, () -> RacePieces.arrowGlyph(arrow, false)), (double)(x + (capCols - 3) / 2), (double)(capY + (capRows - 5) / 2), alpha);
            } else {
               this.text(graphics, key, (double)this.L.T((double)x + (double)capCols / 2.0), (double)(this.L.T((double)capY) + this.centred(capRows, this.L.small())), this.L.small(), OFFWHITE, alpha, 1.0, 0, null);
            }

            x -= 2;
         }

         x -= 12;
      }

      // Space left between the 14-texel left margin and the leftmost hint, less an 8-texel gap.
      int room = x + 12 - 14 - 8;
      String message = "Character creation must be completed";
      int tracking = 2;
      // If the message does not fit, it first tightens its tracking, then switches to the shorter
      // wording, and is dropped if even that does not fit.
      if (this.texelsOf(message, this.L.t2(), 2.0) > room) {
         tracking = 1;
      }

      if (this.texelsOf(message, this.L.t2(), 1.0) > room) {
         message = "Creation must be completed";
      }

      if (this.texelsOf(message, this.L.t2(), (double)tracking) > room) {
         return;
      }

      this.text(graphics, message, (double)this.L.T(14.0), (double)(this.L.T((double)y) + this.centred(rows, this.L.t2())), this.L.t2(), SILVER_DIM, alpha, (double)tracking, -1, null);
   }

   /**
    * In still mode, ink fades in over 0.4 s after acceptance. Otherwise the pass-through effect is
    * painted over the chosen gate, and ink covers the screen as through goes from 1 to about 1.24.
    */
   private void drawVeil(GuiGraphicsExtractor graphics, double t) {
      Phase phase = this.commitAt(t);
      Commit current = this.commit;
      if (phase == null || current == null) {
         return;
      }

      RaceData.Race race = RACES.get(phase.race());
      double ink = 0.0;
      if (still()) {
         if (current.accepted()) {
            ink = clamp01((t - Math.max(current.at + 0.1, current.acceptedAt)) / 0.4);
         }
      } else {
         if (phase.through() >= 0.0) {
            Texels layer = this.veil;
            layer.clear();
            RaceGates.GateFrame gate = this.gateFrame(phase.race(), t).gate();
            RaceGates.paintThrough(layer, race.gate(), this.L.gateX()[phase.race()], this.L.gateY(), gate.size(), clamp01(phase.through()), t, race.tone());
            upload(this.veilTex, layer);
            MenuTextures.draw(graphics, this.veilTex.tex(), 0.0F, 0.0F, this.L.t1(), -1);
         }

         // The divisor equals 0.25 / 1.05, so, with through counted in units of 1.05 s, the ink
         // takes 0.25 s.
         ink = clamp01((phase.through() - 1.0) / 0.23809523809523808);
      }

      if (ink > 0.0) {
         // Four held steps keep the ink fade in the stepped style of the rest of the screen.
         graphics.fill(0, 0, this.L.W(), this.L.H(), argb(INK, held(ink, 4)));
      }
   }

   static {
      RACES = RaceData.RACES;
      // Drawn from right to left by drawFooter, so the last hint sits at the right margin.
      HINTS = new Hint[]{new Hint(new String[]{"<", ">"}, "Select"), new Hint(new String[]{"1", "2", "3"}, "Race"), new Hint(new String[]{"Enter"}, "Hold to choose"), new Hint(new String[]{"Esc"}, "Back")};
   }

   /**
    * Most positions and sizes are in texels. W and H are the window size in real pixels; t1 and t2
    * scale the main and secondary text; gateX holds one centre per race.
    */
   private record Layout(int W, int H, int t1, int t2, int small, int cols, int rows, int mid, int spacing, int[] gateX, int gateY, int headerY, int sublineY, int ruleY, int plateY, int infoY, int statusY, int footerY, int ruleW, int ruleX) {
      /** Converts texels to screen pixels. */
      int T(double texels) {
         return (int)Math.round(texels * (double)this.t1);
      }
   }

   /**
    * Animation state for one gate. openAt at its far-off default means the gate never opened, and
    * closeAt at -99 means any closing finished long ago, so it rests closed.
    */
   private static final class Gate {
      double openAt = 99999.0;
      double openFrom;
      double closeAt = -99.0;
      double closeFrom;
      double growAt = -99.0;
      double growFrom;
      boolean target;
   }

   /**
    * A hold started at clock time at, with charge level from.
    */
   private record Hold(double at, double from) {
   }

   /**
    * A release at clock time at, decaying from charge level.
    */
   private record Release(double at, double level) {
   }

   /**
    * A choice sent to the server for race index race at clock time at. acceptedAt is NaN until
    * deferOpen accepts it, and refusal is null until a refusal arrives; refusedAt gates when that
    * refusal is acted on. ripped and done keep the garganta sound and the deferred open to one run
    * each.
    */
   private static final class Commit {
      final double at;
      final int race;
      double acceptedAt;
      @Nullable
      Runnable open;
      @Nullable
      String refusal;
      double refusedAt;
      boolean ripped;
      boolean done;

      Commit(double at, int race) {
         this.acceptedAt = Double.NaN;
         this.at = at;
         this.race = race;
      }

      boolean accepted() {
         return !Double.isNaN(this.acceptedAt);
      }

      boolean waiting() {
         // Waiting means neither accepted nor refused; applySnapshot and deferOpen act only while
         // this holds.
         return !this.accepted() && this.refusal == null;
      }

      double ripAt() {
         // The pass-through starts at acceptance, but never before 0.3 s after the commit;
         // accepted 0.1 s in, it starts at 0.3.
         return Math.max(this.at + 0.3, this.acceptedAt);
      }
   }

   /**
    * Timing of a commit for one frame: seconds since it began, strain 0..1, pass-through progress
    * (-1 before acceptance) and race index.
    */
   private record Phase(double since, double strain, double through, int race) {
   }

   /**
    * Which input started the current hold; NONE when no hold is held.
    */
   private enum Holding {
      NONE,
      KEY,
      POINTER
   }

   /**
    * Colours for one gate kind's speed lines, motes and selection wave.
    */
   private record GateFx(int[] lines, int[][] motes, int[] wave) {
   }

   /**
    * One footer hint: key caps (with "<" and ">" drawn as arrows) and the label to their right.
    */
   private record Hint(String[] caps, String label) {
   }

   /**
    * A gate's render frame together with its 0..1 arrival level, which drawGates uses as draw
    * alpha.
    */
   private record Frame(RaceGates.GateFrame gate, double arrive) {
   }
}
