/*
 * Turns key presses, pointer positions and clicks into moves between named sections (index, map,
 * task, active, report, incoming), and on each paint call composes that state into a 292×200 ARGB
 * pixel array. Every section change goes through go(), which stores a Flip holding a snapshot of
 * the old view; paint then draws old and new pages through DatenPages and sweeps leaves across the
 * spine until the flip's duration has passed. Hit rectangles are rebuilt on every paint and read
 * by pointer and click, so input always resolves against the most recently painted frame. Requests
 * for the world and sounds pile up in two lists that the caller empties with drainRequests and
 * drainSounds. The open and close timestamps, measured against the caller's now, choose between
 * the closed, swing and open phases.
 */
package net.mcreator.bleachcraft.client.daten.book;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

/**
 * The order book: a leather-bound two-page spread with gold tooling, ribbons and
 * fore-edge tabs, the page turns between its sections, and the closed cover that swings
 * open and shut. Each frame is painted into a 292×200 argb face; this class holds no
 * mouse and no clock, only {@code (bx, by)} on that face and {@code now} in fractional
 * seconds, handed in by the caller. What the book asks of the world is queued and read
 * through {@link #drainRequests}, and the sounds it wants played through
 * {@link #drainSounds}.
 */
public final class DatenBook {
     /**
      * Bounds of the open cover, with the X1 and Y1 values exclusive, as drawCover loops over
      * them. The closed cover spans x 140 to 276 and y 6 to 187, which is where CLOSED_W 136 and
      * CLOSED_H 181 come from.
      */
     static final int COVER_X0 = 4;
     static final int COVER_Y0 = 6;
     static final int COVER_X1 = 276;
     static final int COVER_Y1 = 187;
     static final int CLOSED_W = 136;
     static final int CLOSED_H = 181;
     /**
      * Seconds the book takes to rise into place, followed by the seconds the cover takes to
      * swing. paint writes the same values as the literals 0.24 and 0.42, and closed() waits for
      * their sum of 0.66.
      */
     public static final double RISE = 0.24;
     public static final double SWING = 0.42;
     /**
      * ACCEPT and TRACK come from "ok" on map or task, and DECLINE and DROP from "back" on task.
      * TURN comes from every turn go() starts, and CLOSE from close().
      */
     public enum RequestType {
          ACCEPT, DECLINE, DROP, TRACK, TURN, CLOSE
     }

     /**
          * One thing the book asked of the world, with the order it concerns.
          */
     public record Request(RequestType type, String orderId) {
     }

     /**
          * One sound the book wants played, with its volume and delay in seconds.
          */
     public record Sound(String name, float volume, double delay) {
     }

     /**
          * The painted face: 292×200 argb, how far the book is dropped (1 while it rises
          * into view, 0 once in place), and the face's phase.
          */
     public record Frame(int[] argb, double drop, String phase) {
     }

     /**
      * y is the top row of a 22-pixel-high tab drawn at x 274. The leather shades are, in order,
      * the top row and dither highlight, the body, and the right and bottom edges. icon names a
      * DatenSprites sprite.
      */
     private record Tab(String id, String label, int y, int[] leather, String icon) {
     }

     /**
      * The tab tops are 26 pixels apart, so the 22-pixel tabs leave a 4-pixel gap between them.
      */
     private static final Tab[] TABS = new Tab[]{
               new Tab("index", "Orders", 26,
                         new int[]{DatenSprites.rgb(40, 34, 40), DatenSprites.rgb(24, 20, 26),
                                   DatenSprites.rgb(12, 10, 14)}, "tabIndex"),
               new Tab("active", "Underway", 52,
                         new int[]{DatenSprites.rgb(150, 36, 34), DatenSprites.rgb(112, 22, 24),
                                   DatenSprites.rgb(70, 12, 16)}, "tabActive"),
               new Tab("report", "Reports", 78,
                         new int[]{DatenSprites.rgb(40, 88, 150), DatenSprites.rgb(26, 62, 116),
                                   DatenSprites.rgb(14, 36, 74)}, "tabReport")
     };
     /**
      * Sort key for the order list. Any priority not in the map ranks with "routine" through
      * getOrDefault(…, 2).
      */
     private static final Map<String, Integer> RANK = Map.of("emergency", 0, "urgent", 1, "routine", 2);
     /**
      * Position of each section in the bound book, used only to count the leaves a turn carries.
      * incoming and map share place 1, and any unknown name counts as place 0.
      */
     private static final Map<String, Integer> BOOK_PLACE =
               Map.of("index", 0, "incoming", 1, "map", 1, "task", 2, "active", 3, "report", 4);
     /**
      * Used only to pick the direction of a tab jump: a target later in this list turns forward,
      * and an earlier one turns back.
      */
     private static final List<String> SECTION_ORDER = List.of("index", "map", "task", "active", "report", "incoming");

     /**
          * One page turn: the view it leaves, its direction, the turn's start, its
          * duration, and how many leaves it carries — 2 when the sections lie two or more
          * places apart.
          */
     private record Flip(DatenPages.View from, int dir, double at, double dur, int leaves) {
     }

     private String page = "index";
     /**
      * Index into listed, kept within range by setOrders and the row and arrow handlers.
      */
     private int sel;
     /**
      * First visible row of the four-row order window.
      */
     private int listTop;
     /**
      * Id of the selected order, kept so that setOrders can find the same order again after
      * re-sorting moves it.
      */
     private String selectedId = "";
     /**
      * Set when map was entered from active, so that prevOf("map") returns to active instead of
      * index.
      */
     private boolean fromActive;
     private String tracked = "";
     private String incomingId = "";
     /**
      * Start times for the writing and stamping effects, passed into every View. Both are set
      * relative to now when an incoming order or report arrives.
      */
     private double writeAt;
     private double stampAt;
     private @Nullable DatenReport report;
     private @Nullable Flip flip;
     /**
      * Start time of the last open or close. At -10 the first paint sees a large elapsed time, so
      * the opening animation counts as already over.
      */
     private double openAt = -10;
     private boolean closing;
     /**
      * Always the sorted, unmodifiable copy made by setOrders.
      */
     private List<DatenOrder> listed = List.of();
     private DatenPages.@Nullable Hit hover;
     /**
      * Face coordinates of the pointer, or null while the pointer is outside the 292×200 face.
      */
     private int @Nullable [] pointer;
     /**
      * Phase of the last painted frame. hitAt only answers while this is "open".
      */
     private String facePhase = "closed";
     /**
      * Replaced on every paint. Hits added later lie on top, which is why hitAt scans from the
      * end.
      */
     private List<DatenPages.Hit> hits = new ArrayList<>();
     private final List<Request> requests = new ArrayList<>();
     private final List<Sound> sounds = new ArrayList<>();

     public String page() {
          return this.page;
     }

     public int selected() {
          return this.sel;
     }

     public boolean flipping() {
          return this.flip != null;
     }

     public int flipLeaves() {
          return this.flip == null ? 0 : this.flip.leaves();
     }

     public String facePhase() {
          return this.facePhase;
     }

     public boolean closing() {
          return this.closing;
     }

     public List<DatenPages.Hit> hits() {
          // Returns a copy so that callers cannot change the list hitAt reads.
          return List.copyOf(this.hits);
     }

     public List<DatenBook.Request> drainRequests() {
          // Copy first, then clear, so each request reaches the caller exactly once.
          List<DatenBook.Request> out = List.copyOf(this.requests);
          this.requests.clear();
          return out;
     }

     public List<DatenBook.Sound> drainSounds() {
          List<DatenBook.Sound> out = List.copyOf(this.sounds);
          this.sounds.clear();
          return out;
     }

     /**
      * Sorts by RANK with List.sort, which is stable, so orders of equal priority keep the order
      * they were given in. A null list counts as empty.
      */
     public void setOrders(List<DatenOrder> orders, String trackedId) {
          List<DatenOrder> sorted = new ArrayList<>(orders == null ? List.of() : orders);
          sorted.sort(Comparator.comparingInt(o -> RANK.getOrDefault(o.priority(), 2)));
          this.listed = List.copyOf(sorted);
          this.tracked = trackedId == null ? "" : trackedId;
          // Follows the previously selected order to its new index. If that order is gone and a
          // map or task page is showing it, the book drops back to index and cancels any turn in
          // progress.
          int found = this.indexOf(this.selectedId);
          if (found >= 0) {
               this.sel = found;
          } else {
               if ((this.page.equals("map") || this.page.equals("task")) && !this.selectedId.isEmpty()) {
                    this.page = "index";
                    this.flip = null;
               }

               // Clamps a stale index. With three orders and sel 5 this gives min(5, 2) = 2. With
               // no orders min(sel, -1) is -1, and max(0, …) turns that into 0.
               this.sel = Math.max(0, Math.min(this.sel, this.listed.size() - 1));
          }

          // Keeps the window start within [0, size − 4] and then scrolls so that sel is visible.
          // For example, with size 10, sel 7 and listTop 2: since 7 ≥ 2 + 4, listTop becomes 4,
          // which shows rows 4 to 7.
          this.listTop = Math.max(0, Math.min(this.listTop, Math.max(0, this.listed.size() - 4)));
          if (this.sel < this.listTop) {
               this.listTop = this.sel;
          }

          if (this.sel >= this.listTop + 4) {
               this.listTop = this.sel - 4 + 1;
          }

          this.remember();
     }

     public List<DatenOrder> listed() {
          return this.listed;
     }

     /**
      * Returns the first match, so with duplicate ids the earlier order wins. Returns -1 for null,
      * empty or absent ids.
      */
     private int indexOf(String id) {
          if (id != null && !id.isEmpty()) {
               for (int i = 0; i < this.listed.size(); i++) {
                    if (this.listed.get(i).id().equals(id)) {
                         return i;
                    }
               }

               return -1;
          } else {
               return -1;
          }
     }

     private void remember() {
          // Gives "" when sel lies outside the list, for example when there are no orders at all.
          this.selectedId = this.sel >= 0 && this.sel < this.listed.size() ? this.listed.get(this.sel).id() : "";
     }

     /**
      * Counts the tracked order only while it is listed and active(). Otherwise the result is
      * null, which hides the way forward from the active page.
      */
     private @Nullable DatenOrder trackedOrder() {
          for (DatenOrder o : this.listed) {
               if (o.id().equals(this.tracked) && o.active()) {
                    return o;
               }
          }

          return null;
     }

     private @Nullable DatenOrder selectedOrder() {
          if (this.listed.isEmpty()) {
               return null;
          } else {
               // An out-of-range sel falls back to the first order instead of failing.
               return this.sel >= 0 && this.sel < this.listed.size() ? this.listed.get(this.sel) : this.listed.get(0);
          }
     }

     /**
      * The hover key reaches DatenPages only for live views. Views captured for a turn pass live
      * as false, so the outgoing pages show no highlight.
      */
     private DatenPages.View view(double now, boolean live) {
          return new DatenPages.View(this.page, this.sel, this.listTop, this.listed, this.tracked, this.report,
                    this.incomingId, now, this.writeAt, this.stampAt, live && this.hover != null ? this.hover.key() : "", live);
     }

     /**
      * Restarts the rise-and-swing timing and cancels both a pending close and any turn. A null or
      * empty atPage keeps the last page. The 0.66 delays match RISE + SWING, so writing and
      * stamping begin once the cover has swung open.
      */
     public void open(double now, @Nullable String atPage) {
          this.openAt = now;
          this.closing = false;
          this.flip = null;
          this.sounds.add(new DatenBook.Sound("book_open", 0.9F, 0.30));
          if (atPage != null && !atPage.isEmpty()) {
               this.page = atPage;
          }

          if (this.page.equals("incoming")) {
               this.writeAt = now + 0.66;
               this.sounds.add(new DatenBook.Sound("paper", 0.9F, 0.66));
          }

          if (this.page.equals("report")) {
               this.stampAt = now + 0.66;
          }
     }

     /**
      * Does nothing while a close is already running. openAt now marks the start of the close. The
      * CLOSE request is queued at once; closed() tells the caller when the animation has finished.
      */
     public void close(double now) {
          if (!this.closing) {
               this.openAt = now;
               this.closing = true;
               this.sounds.add(new DatenBook.Sound("book_open", 0.75F, 0.15));
               this.requests.add(new DatenBook.Request(DatenBook.RequestType.CLOSE, ""));
          }
     }

     public boolean closed(double now) {
          // True only when closing and 0.66 s have passed since close().
          return this.closing && now - this.openAt >= RISE + SWING;
     }

     /**
      * Resets the selection to the top and schedules the writing 0.36 s ahead, which equals the
      * length of a one-leaf turn. It then turns forward to incoming; from index (place 0) to
      * incoming (place 1) that is one leaf.
      */
     public void incoming(String orderId, double now) {
          this.incomingId = orderId == null ? "" : orderId;
          this.sel = 0;
          this.listTop = 0;
          this.remember();
          this.writeAt = now + 0.36;
          this.sounds.add(new DatenBook.Sound("paper", 0.9F, 0.36));
          this.go("incoming", 1, now);
     }

     /**
      * Records the id only: there is no turn, no sound and no timing change.
      */
     public void setIncoming(String orderId) {
          this.incomingId = orderId == null ? "" : orderId;
     }

     /**
      * Same pattern as incoming(). From index (place 0) to report (place 4) the turn carries 2
      * leaves and lasts 0.48 s.
      */
     public void report(DatenReport fulfilled, double now) {
          this.report = fulfilled;
          this.sel = 0;
          this.listTop = 0;
          this.remember();
          this.stampAt = now + 0.36;
          this.go("report", 1, now);
     }

     /**
      * Sets the report without turning to it.
      */
     public void setReport(@Nullable DatenReport last) {
          this.report = last;
     }

     /**
      * An empty result means there is no forward page. This drives both "next" and whether
      * pageCurl draws the clickable corner. index needs at least one order, and active needs a
      * tracked order that is still active.
      */
     private String nextOf(String p) {
          return switch (p) {
               case "index" -> this.listed.isEmpty() ? "" : "map";
               case "map" -> "task";
               case "active" -> this.trackedOrder() != null ? "map" : "";
               case "incoming" -> "map";
               default -> "";
          };
     }

     /**
      * Back from map depends on fromActive. An empty result means there is nowhere further back,
      * as on index.
      */
     private String prevOf(String p) {
          return switch (p) {
               case "map" -> this.fromActive ? "active" : "index";
               case "task" -> "map";
               case "active", "report", "incoming" -> "index";
               default -> "";
          };
     }

     /**
      * Worked cases: index to report is distance 4, so 2 leaves; map to task is 1, so 1 leaf; map
      * to incoming is 0, which still gives 1 leaf.
      */
     static int leavesBetween(String from, String to) {
          int d = Math.abs(BOOK_PLACE.getOrDefault(to, 0) - BOOK_PLACE.getOrDefault(from, 0));
          return d >= 2 ? 2 : 1;
     }

     /**
      * Skips a turn to the current page unless a turn is already running. incoming() and report()
      * call go directly, so they can start a new turn in the middle of one. The old view is
      * captured before page changes. Each extra leaf adds 0.12 s, and its sound is delayed by the
      * same step.
      */
     private void go(String target, int dir, double now) {
          if (!target.equals(this.page) || this.flip != null) {
               int leaves = leavesBetween(this.page, target);
               DatenPages.View from = this.view(now, false);
               this.page = target;
               this.flip = new DatenBook.Flip(from, dir, now, 0.36 + (leaves - 1) * 0.12, leaves);

               for (int i = 0; i < leaves; i++) {
                    this.sounds.add(new DatenBook.Sound("page_turn", i == 0 ? 1.0F : 0.7F, i * 0.12));
               }

               this.requests.add(new DatenBook.Request(DatenBook.RequestType.TURN, ""));
          }
     }

     /**
      * Clears fromActive so that "prev" from the map returns to index.
      */
     private void openSelected(double now) {
          if (!this.listed.isEmpty()) {
               this.fromActive = false;
               this.remember();
               this.go("map", 1, now);
          }
     }

     /**
      * Every key is ignored while a turn runs, while closing, or when the key is null. Breaking
      * out of either labelled block and the early returns all end the call; the labels only group
      * the cases.
      */
     public void press(String key, double now) {
          if (this.flip == null && !this.closing && key != null) {
               String p = this.page;
               // On the active page, actions apply to the tracked order; everywhere else they
               // apply to the selected order. Either can be null.
               DatenOrder o = p.equals("active") ? this.trackedOrder() : this.selectedOrder();
               done: {
                    ignored: {
                         switch (key) {
                              case "up":
                              case "down":
                                   // Outside index, or with an empty list, down acts as "next" and
                                   // up as "prev".
                                   if (!p.equals("index") || this.listed.isEmpty()) {
                                        this.press(key.equals("down") ? "next" : "prev", now);
                                        break done;
                                   }

                                   // floorMod wraps around. With 5 orders, pressing up at sel 0
                                   // gives floorMod(-1, 5) = 4, and the window then moves to
                                   // listTop = 4 − 4 + 1 = 1.
                                   this.sel = Math.floorMod(this.sel + (key.equals("down") ? 1 : -1), this.listed.size());
                                   if (this.sel < this.listTop) {
                                        this.listTop = this.sel;
                                   }

                                   if (this.sel >= this.listTop + 4) {
                                        this.listTop = this.sel - 4 + 1;
                                   }

                                   this.remember();
                                   this.sounds.add(new DatenBook.Sound("tick", 0.8F, 0.0));
                                   break done;
                              case "next":
                                   String n = this.nextOf(p);
                                   if (n.isEmpty()) {
                                        break ignored;
                                   }

                                   // nextOf returned non-empty, so trackedOrder() is non-null
                                   // here. The map therefore opens on the tracked order, and
                                   // "prev" will lead back to active.
                                   if (p.equals("active")) {
                                        this.sel = this.listed.indexOf(this.trackedOrder());
                                        this.fromActive = true;
                                        this.remember();
                                   }

                                   // Opens the incoming order's map. If that order is not listed,
                                   // row 0 is used instead.
                                   if (p.equals("incoming")) {
                                        this.sel = Math.max(0, this.indexOf(this.incomingId));
                                        this.fromActive = false;
                                        this.remember();
                                   }

                                   if (p.equals("index")) {
                                        this.fromActive = false;
                                   }

                                   this.go(n, 1, now);
                                   break done;
                              case "prev":
                                   String prev = this.prevOf(p);
                                   if (!prev.isEmpty()) {
                                        this.go(prev, -1, now);
                                   }
                                   break done;
                              // On map or task: an offered order is accepted; an order other than
                              // the tracked one is tracked; the tracked order itself flips between
                              // map (forward to task) and task (back to map).
                              case "ok":
                                   switch (p) {
                                        case "index":
                                             this.openSelected(now);
                                             break done;
                                        case "map":
                                        case "task":
                                             if (o == null) {
                                                  break ignored;
                                             }

                                             if (o.offered()) {
                                                  this.requests.add(new DatenBook.Request(DatenBook.RequestType.ACCEPT, o.id()));
                                                  this.sounds.add(new DatenBook.Sound("confirm", 1.0F, 0.0));
                                             } else if (!o.id().equals(this.tracked)) {
                                                  this.requests.add(new DatenBook.Request(DatenBook.RequestType.TRACK, o.id()));
                                                  this.sounds.add(new DatenBook.Sound("confirm", 0.8F, 0.0));
                                             } else {
                                                  this.go(p.equals("map") ? "task" : "map", p.equals("map") ? 1 : -1, now);
                                             }
                                             break done;
                                        case "active":
                                        case "incoming":
                                             this.press("next", now);
                                             break done;
                                        case "report":
                                             this.go("index", -1, now);
                                             break done;
                                        default:
                                             break done;
                                   }
                              // On index, back closes the book. On task it declines an offered
                              // order or drops a held one, resets the selection and returns to
                              // index. Anywhere else it acts as "prev".
                              case "back":
                                   if (p.equals("index")) {
                                        this.close(now);
                                        return;
                                   }

                                   if (p.equals("task") && o != null) {
                                        this.requests.add(new DatenBook.Request(o.offered() ? DatenBook.RequestType.DECLINE : DatenBook.RequestType.DROP, o.id()));
                                        this.sel = 0;
                                        this.listTop = 0;
                                        this.remember();
                                        this.go("index", -1, now);
                                        return;
                                   }

                                   this.press("prev", now);
                                   break done;
                              default:
                                   // Any tab id other than index or active leads to report. For
                                   // example, from task (position 2) to active (position 3) turns
                                   // forward, and from incoming (5) to report (4) turns back.
                                   if (key.startsWith("tab:")) {
                                        String id = key.substring(4);
                                        String target = id.equals("index") ? "index" : (id.equals("active") ? "active" : "report");
                                        if (target.equals(p)) {
                                             return;
                                        }

                                        this.go(target, SECTION_ORDER.indexOf(target) > SECTION_ORDER.indexOf(p) ? 1 : -1, now);
                                        break done;
                                   }

                                   // A malformed number is ignored. Clicking the row already
                                   // selected opens it, a different valid row selects it with a
                                   // tick, and an out-of-range row does nothing.
                                   if (key.startsWith("row:")) {
                                        int i;
                                        try {
                                             i = Integer.parseInt(key.substring(4));
                                        } catch (NumberFormatException bad) {
                                             return;
                                        }

                                        if (i == this.sel) {
                                             this.openSelected(now);
                                             break done;
                                        }

                                        if (i >= 0 && i < this.listed.size()) {
                                             this.sel = i;
                                             this.remember();
                                             this.sounds.add(new DatenBook.Sound("tick", 0.8F, 0.0));
                                             break done;
                                        }
                                   }
                                   break done;
                         }
                    }

                    return;
               }
          }
     }

     /**
      * Answers only while the face is fully open and no turn is running. Scanning backwards
      * returns the hit drawn last, which is the topmost one.
      */
     private DatenPages.@Nullable Hit hitAt(int bx, int by) {
          if (this.facePhase.equals("open") && this.flip == null) {
               for (int i = this.hits.size() - 1; i >= 0; i--) {
                    if (this.hits.get(i).contains(bx, by)) {
                         return this.hits.get(i);
                    }
               }

               return null;
          } else {
               return null;
          }
     }

     /**
      * A pointer off the face clears both pointer and hover. The tick plays only when the hovered
      * key changes to a new non-null hit. On index, hovering a row also selects it.
      */
     public void pointer(int bx, int by) {
          boolean on = bx >= 0 && by >= 0 && bx < 292 && by < 200;
          this.pointer = on ? new int[]{bx, by} : null;
          DatenPages.Hit h = on ? this.hitAt(bx, by) : null;
          if (h != null && (this.hover == null || !this.hover.key().equals(h.key()))) {
               this.sounds.add(new DatenBook.Sound("tick", 0.45F, 0.0));
          }

          this.hover = h;
          if (h != null && h.act().startsWith("row:") && this.page.equals("index")) {
               try {
                    int i = Integer.parseInt(h.act().substring(4));
                    if (i >= 0 && i < this.listed.size()) {
                         this.sel = i;
                         this.remember();
                    }
               } catch (NumberFormatException e) {
               }
          }
     }

     public boolean pointerOnFace() {
          return this.pointer != null;
     }

     /**
      * A secondary click on an empty spot acts as "back". A secondary click on a hit is handled
      * like a primary click. A "prompt:" prefix is stripped to leave the key. The return value
      * says whether the click was used.
      */
     public boolean click(int bx, int by, boolean secondary, double now) {
          DatenPages.Hit h = this.hitAt(bx, by);
          if (secondary && h == null) {
               this.press("back", now);
               return true;
          } else if (h == null) {
               return false;
          } else {
               if (h.act().equals("next")) {
                    this.press("next", now);
               } else if (h.act().startsWith("prompt:")) {
                    this.press(h.act().substring(7), now);
               } else {
                    this.press(h.act(), now);
               }

               return true;
          }
     }

     /**
      * 292 × 200 = 58400 pixels, row-major. paint allocates a fresh array, so a Frame that was
      * already returned is not redrawn by the next paint.
      */
     private int[] face = new int[58400];
     /**
      * Shared by all instances and filled once inside the synchronized closedCover.
      */
     private static int[] closedCache;

     /**
      * Clips to the face and forces full alpha, keeping only the low 24 colour bits of c.
      */
     private void bset(int x, int y, int c) {
          if (x >= 0 && y >= 0 && x < 292 && y < 200) {
               this.face[y * 292 + x] = -16777216 | c & 16777215;
          }
     }

     /**
      * Blends each channel linearly by a/255. With a = 90, an old channel of 200 and a new one of
      * 40 give 200·0.647 + 40·0.353 ≈ 144. The result keeps the larger of the old alpha and a.
      */
     private void bset(int x, int y, int c, int a) {
          if (x >= 0 && y >= 0 && x < 292 && y < 200) {
               if (a >= 255) {
                    this.bset(x, y, c);
               } else {
                    int at = y * 292 + x;
                    int old = this.face[at];
                    double k = a / 255.0;
                    int r = (int)Math.round((old >> 16 & 0xFF) * (1.0 - k) + (c >> 16 & 0xFF) * k);
                    int g = (int)Math.round((old >> 8 & 0xFF) * (1.0 - k) + (c >> 8 & 0xFF) * k);
                    int b = (int)Math.round((old & 0xFF) * (1.0 - k) + (c & 0xFF) * k);
                    this.face[at] = Math.max(old >>> 24, a) << 24 | r << 16 | g << 8 | b;
               }
          }
     }

     /**
      * A diagonal glint band moves 70 px per second and repeats every 260 px. The second line
      * lifts Java's negative remainders into [0, 260). For x + 0.6y = 100: at now 1.4, s = 2,
      * which falls in the 45% blend; at now 1.0, s = 30, which gives the plain base.
      */
     static int bgold(int x, int y, DatenPages.Gilt level, double now) {
          double s = (x + y * 0.6 - now * 70.0) % 260.0;
          s = (s + 260.0) % 260.0;
          int c = DatenPages.giltBase(level);
          return s < 2.0 ? DatenPages.GOLD_HI : (s < 5.0 ? DatenSprites.mix(c, DatenPages.GOLD_HI, 0.45) : c);
     }

     /**
      * Two octaves of noise weighted 0.6 and 0.4, with dithering from th(x, y), are mapped to one
      * of four leather shades. The clamp keeps the index between 0 and 3.
      */
     static int leather(int x, int y) {
          double n = DatenPages.noise(x / 6.0, y / 6.0) * 0.6 + DatenPages.noise(x / 2.2, y / 2.2) * 0.4;
          int i = Math.max(0, Math.min(3, (int)Math.floor(n * 3.0 + (DatenPages.th(x, y) - 0.5) * 0.8)));
          return DatenPages.LEATHER[i];
     }

     /**
      * cx and cy are the distances to the nearest vertical and horizontal cover edges; 275 and 186
      * are the last columns and rows. Corner pixels further than 3.2 from the rounding centre are
      * skipped. The line three pixels in is gilded, with every fourth diagonal pixel left dark.
      */
     private void drawCover(double now) {
          for (int y = COVER_Y0; y < COVER_Y1; y++) {
               for (int x = COVER_X0; x < COVER_X1; x++) {
                    int cx = Math.min(x - 4, 275 - x);
                    int cy = Math.min(y - 6, 186 - y);
                    if (cx >= 3 || cy >= 3 || !(Math.hypot(3 - cx, 3 - cy) > 3.2)) {
                         int c = leather(x, y);
                         if (y == 6 || cx == 0) {
                              c = DatenPages.LEATHER[3];
                         }

                         if (y == 186) {
                              c = DatenSprites.rgb(8, 7, 10);
                         }

                         int tool = Math.min(cx, cy);
                         if (tool == 3) {
                              c = (x + y) % 4 == 0 ? DatenSprites.GOLD_DARK : bgold(x, y, DatenPages.Gilt.MID, now);
                         }

                         this.bset(x, y, c);
                    }
               }
          }
     }

     /**
      * Four rows of page edge lie under the pages at y 174 to 177, and each row sticks out one
      * pixel further on both sides. The rows alternate between two parchment shades, and the last
      * row is the darkest. The loop at the end draws a 6×3 red-and-gold checker at the top of the
      * gutter.
      */
     private void drawSpineAndStack() {
          for (int k = 0; k < 4; k++) {
               int c = k % 2 != 0 ? DatenPages.PARCH[4] : DatenPages.PARCH[2];

               for (int x = 12 - k; x < 140; x++) {
                    this.bset(x, 174 + k, k == 3 ? DatenPages.PARCH[5] : c);
               }

               for (int x = 140; x < 268 + k; x++) {
                    this.bset(x, 174 + k, k == 3 ? DatenPages.PARCH[5] : c);
               }

               for (int y = 16; y < 174 + k; y++) {
                    this.bset(11 - k, y, c);
                    this.bset(268 + k, y, c);
               }
          }

          for (int x = 137; x <= 142; x++) {
               for (int y = 11; y < 14; y++) {
                    this.bset(x, y, (x + y) % 2 != 0 ? DatenSprites.rgb(150, 30, 30) : DatenSprites.GOLD);
               }
          }
     }

     private void drawRibbons(double now) {
          // sin × 0.6 rounds to -1, 0 or 1, so only the lower half of each ribbon shifts by at
          // most one pixel.
          int sway = (int)Math.round(Math.sin(now * 1.3) * 0.6);
          int[][] colours = new int[][]{
                    {DatenSprites.rgb(206, 52, 46), DatenSprites.rgb(160, 30, 30), DatenSprites.rgb(96, 16, 18)},
                    {DatenSprites.rgb(60, 56, 66), DatenSprites.rgb(30, 28, 34), DatenSprites.rgb(14, 12, 16)}
          };
          int[] xs = new int[]{134, 143};
          int[] lens = new int[]{15, 10};

          // Each ribbon is 4 pixels wide with a light left edge and a dark right edge, starting at
          // y 185. Its last row skips the two middle pixels, which leaves a forked tip.
          for (int r = 0; r < 2; r++) {
               int len = lens[r];

               for (int j = 0; j < len; j++) {
                    int x = xs[r] + (j > len / 2.0 ? sway : 0);
                    int y = 187 + j - 2;
                    boolean fork = j >= len - 2;

                    for (int i = 0; i < 4; i++) {
                         if (!fork || i != 1 && i != 2 || j != len - 1) {
                              this.bset(x + i, y, i == 0 ? colours[r][0] : (i == 3 ? colours[r][2] : colours[r][1]));
                         }
                    }
               }

               // Only the first, red ribbon is clickable, and it acts like the Underway tab.
               if (r == 0) {
                    this.hits.add(new DatenPages.Hit(xs[r] - 1, 185, 6, len + 1, "tab:active", "ribbon", null));
               }
          }
     }

     private void drawTabs(String current, double now) {
          for (DatenBook.Tab tab : TABS) {
               // map, task and incoming count as part of the Orders section, so its tab stays
               // raised on those pages.
               boolean on = tab.id().equals(current)
                         || (current.equals("map") || current.equals("task")) && tab.id().equals("index")
                         || current.equals("incoming") && tab.id().equals("index");
               boolean hot = this.hover != null && this.hover.key().equals("tab:" + tab.id());
               // The selected tab sticks out to 15 pixels and a hovered one to 13; the rest stay
               // at 12.
               int w = on ? 15 : (hot ? 13 : 12);
               int x0 = 274;

               for (int j = 0; j < 22; j++) {
                    for (int i = 0; i < w; i++) {
                         int xx = x0 + i;
                         int yy = tab.y() + j;
                         // In the top two and bottom two rows, the last two columns drop pixels
                         // further than 1.6 from (w−3, 2) or (w−3, 19), which rounds the outer
                         // corners.
                         boolean corner = i >= w - 2 && (j < 2 || j > 19) && Math.hypot(i - (w - 3), j < 2 ? (double)(2 - j) : (double)(j - 19)) > 1.6;
                         if (!corner) {
                              int c = i != w - 1 && j != 21 ? (j == 0 ? tab.leather()[0] : tab.leather()[1]) : tab.leather()[2];
                              if (i == w - 3 && j > 1 && j < 20) {
                                   c = bgold(xx, yy, DatenPages.Gilt.DARK, now);
                              }

                              if (DatenPages.th(xx, yy) < 0.12 && c == tab.leather()[1]) {
                                   c = tab.leather()[0];
                              }

                              this.bset(xx, yy, c);
                         }
                    }
               }

               // The icon is centred on the gilt stripe, and its GOLD_LIT pixels pick up the
               // moving glint.
               DatenSprites.draw(
                         (x, y, c) -> this.bset(x, y, c == DatenSprites.GOLD_LIT ? bgold(x, y, DatenPages.Gilt.LIT, now) : c),
                         tab.icon(),
                         x0 + (w - 3) / 2 - 1,
                         tab.y() + 7
               );
               // The hit is two pixels wider than the tab, and its key matches the "tab:" keys
               // press understands.
               this.hits.add(new DatenPages.Hit(x0, tab.y(), w + 2, 22, "tab:" + tab.id(), "tab:" + tab.id(), tab.label()));
          }
     }

     /**
      * Pages from DatenPages are 128×160. bset makes every pixel opaque.
      */
     private void blitPage(int[] page, int x, int y) {
          for (int j = 0; j < 160; j++) {
               for (int i = 0; i < 128; i++) {
                    this.bset(x + i, y + j, page[j * 128 + i]);
               }
          }
     }

     /**
      * A two-pixel seam at x 139–140 covers the join between the two blitted pages.
      */
     private void gutter() {
          for (int y = 14; y < 174; y++) {
               this.bset(139, y, DatenSprites.rgb(70, 50, 34));
               this.bset(140, y, DatenSprites.rgb(96, 72, 48));
          }
     }

     /**
      * The curl appears only when nextOf gives a forward page. It is a 6-pixel shadow triangle
      * with a folded flap, growing to 9 pixels when hovered. Its hit presses "next".
      */
     private void pageCurl() {
          if (!this.nextOf(this.page).isEmpty()) {
               boolean hot = this.hover != null && this.hover.key().equals("corner");
               int n = hot ? 9 : 6;
               int x1 = 267;
               int y1 = 173;

               for (int j = 0; j < n; j++) {
                    for (int i = 0; i < n - j; i++) {
                         this.bset(x1 - i, y1 - j, DatenSprites.rgb(30, 24, 26));
                         int fx = x1 - n + 1 + j;
                         int fy = y1 - n + 1 + i;
                         this.bset(fx, fy, i + j == n - 1 ? DatenSprites.rgb(120, 92, 64) : (i + j > n - 3 ? DatenPages.PARCH[3] : DatenPages.PARCH[2]));
                    }
               }

               this.hits.add(new DatenPages.Hit(x1 - 14, y1 - 10, 16, 12, "next", "corner", null));
          }
     }

     /**
      * 136 × 181 = 24616 entries. Skipped corner pixels stay 0, which is fully transparent.
      * Leather is sampled at x + 140 so the texture matches the right half of the open cover. now
      * is fixed at 0, so the glint is frozen.
      */
     static synchronized int[] closedCover() {
          if (closedCache != null) {
               return closedCache;
          } else {
               int[] d = new int[24616];
               DatenFont.Setter put = (x, y, c) -> {
                    // Same limits as CLOSED_W and CLOSED_H, which stops glyphs and their shadow
                    // from spilling outside the array.
                    if (x >= 0 && y >= 0 && x < 135 + 1 && y < 180 + 1) {
                         d[y * CLOSED_W + x] = -16777216 | c;
                    }
               };

               for (int y = 0; y < CLOSED_H; y++) {
                    for (int x = 0; x < CLOSED_W; x++) {
                         // Only the right-hand corners are rounded, since cx measures just from
                         // the right edge; the left edge is the spine strip x < 4.
                         int cx = 135 - x;
                         int cy = Math.min(y, 180 - y);
                         if (cx >= 3 || cy >= 3 || !(Math.hypot(3 - cx, 3 - cy) > 3.2)) {
                              int c = leather(x + 140, y);
                              if (x < 4) {
                                   c = x == 3 ? DatenPages.LEATHER[0] : DatenPages.LEATHER[2];
                              }

                              if (y == 0) {
                                   c = DatenPages.LEATHER[3];
                              }

                              if (y == 180) {
                                   c = DatenSprites.rgb(8, 7, 10);
                              }

                              // Including x − 4 in the minimum makes both tooling frames run
                              // parallel to the spine as well. The inset-4 line is gilded and the
                              // inset-7 line is a dark dotted pattern.
                              int tool = Math.min(Math.min(cx, cy), x - 4);
                              if (tool == 4) {
                                   c = (x + y) % 4 == 0 ? DatenSprites.GOLD_DARK : bgold(x + 140, y, DatenPages.Gilt.MID, 0.0);
                              }

                              if (tool == 7) {
                                   c = (x + y) % 2 == 0 ? DatenSprites.GOLD_DARK : DatenPages.LEATHER[1];
                              }

                              put.set(x, y, c);
                         }
                    }
               }

               int ex = 70;
               int top = 46;
               BiConsumer<int[], DatenPages.Gilt> g = (xy, lvl) -> put.set(xy[0], xy[1], bgold(xy[0] + 140, xy[1], lvl, 0.0));

               // Two 4-pixel gilt bars at x 55 and 81 run from y 46 to y 123, each lit on the left
               // and dark on the right.
               for (int rx : new int[]{ex - 15, ex + 11}) {
                    for (int y = top; y < top + 78; y++) {
                         for (int i = 0; i < 4; i++) {
                              g.accept(new int[]{rx + i, y}, i == 0 ? DatenPages.Gilt.LIT : (i == 3 ? DatenPages.Gilt.DARK : DatenPages.Gilt.MID));
                         }
                    }

                    // Each end cap widens by one pixel per row on both sides, so row k spans rx −
                    // k to rx + 3 + k.
                    for (int k = 0; k < 4; k++) {
                         for (int i = -k; i < 4 + k; i++) {
                              g.accept(new int[]{rx + i, top - 6 + k}, k == 0 ? DatenPages.Gilt.LIT : DatenPages.Gilt.MID);
                         }
                    }

                    for (int k = 0; k < 4; k++) {
                         for (int i = -k; i < 4 + k; i++) {
                              g.accept(new int[]{rx + i, top + 78 + k}, k == 3 ? DatenPages.Gilt.DARK : DatenPages.Gilt.MID);
                         }
                    }
               }

               // Three crossbars at y 58, 82 and 106 span x 59 to 80, between the two bars.
               for (int ry : new int[]{top + 12, top + 36, top + 60}) {
                    for (int x = ex - 11; x < ex + 11; x++) {
                         for (int j = 0; j < 4; j++) {
                              g.accept(new int[]{x, ry + j}, j == 0 ? DatenPages.Gilt.LIT : (j == 3 ? DatenPages.Gilt.DARK : DatenPages.Gilt.MID));
                         }
                    }
               }

               String title = "Daten";
               int w = DatenFont.measure(title);
               java.util.List<int[]> marks = new java.util.ArrayList<>();
               // Glyph pixels are collected first so that the whole one-pixel shadow lands before
               // any gilding. Otherwise the shadow of one letter could overwrite the gold of its
               // neighbour.
               DatenFont.draw((x, y, c) -> marks.add(new int[]{x, y}), title, ex - 2 - w / 2, 146, DatenPages.INK, 1);

               for (int[] m : marks) {
                    put.set(m[0] + 1, m[1] + 1, DatenSprites.rgb(6, 5, 8));
               }

               for (int[] m : marks) {
                    g.accept(m, DatenPages.Gilt.LIT);
               }

               closedCache = d;
               return d;
          }
     }

     /**
      * Transparent entries are skipped, so the face beneath shows through the rounded corners. The
      * cover sits at (140, 6), the right half of the spread.
      */
     private void blitClosed() {
          int[] d = closedCover();

          for (int j = 0; j < CLOSED_H; j++) {
               for (int i = 0; i < CLOSED_W; i++) {
                    int c = d[j * CLOSED_W + i];
                    if (c >>> 24 != 0) {
                         this.bset(140 + i, 6 + j, c);
                    }
               }
          }
     }

     /**
      * Positions beyond the face come back as 0, which is transparent. drawLeaf skips those
      * pixels.
      */
     private int[] snapshot(int x0, int y0, int w, int h) {
          int[] d = new int[w * h];

          for (int j = 0; j < h; j++) {
               for (int i = 0; i < w; i++) {
                    int x = x0 + i;
                    int y = y0 + j;
                    d[j * w + i] = x < 292 && y < 200 ? this.face[y * 292 + x] : 0;
               }
          }

          return d;
     }

     /**
      * Sets full alpha on each pixel, because drawLeaf skips any source pixel whose alpha is zero.
      */
     private static int[] opaque(int[] rgbPage) {
          int[] out = new int[rgbPage.length];

          for (int i = 0; i < out.length; i++) {
               out[i] = -16777216 | rgbPage[i];
          }

          return out;
     }

     /**
      * At theta 0 the leaf lies flat on the right showing front; at π it lies on the left showing
      * back; near π/2 it is edge-on and only a dark line is drawn at the spine. At π/3 with w =
      * 128 the leaf is 64 pixels wide, shade is 0.775, the shadow is 6 pixels and the lift is
      * about 6.1.
      */
     private void drawLeaf(int[] front, int[] back, int w, int h, int top, double theta) {
          double c = Math.cos(theta);
          int ext = (int)Math.round(w * Math.abs(c));
          if (ext < 1) {
               for (int y = top - 6; y < top + h + 6; y++) {
                    this.bset(140, y, DatenSprites.rgb(60, 44, 30));
               }
          } else {
               boolean onRight = c > 0.0;
               int[] src = onRight ? front : back;
               double lift = Math.sin(theta) * 7.0;
               double shade = 0.55 + 0.45 * Math.abs(c);
               int shadowW = (int)Math.round((1.0 - Math.abs(c)) * 12.0);

               for (int s = 1; s <= shadowW; s++) {
                    int x = onRight ? 140 + ext + s : 140 - ext - s;

                    for (int y = top; y < top + h; y++) {
                         // The shadow is dithered, and the threshold drops with each column away
                         // from the leaf, so the shadow thins out.
                         if (DatenPages.th(x, y) < 0.7 - (double)s / (shadowW + 1)) {
                              this.bset(x, y, DatenSprites.rgb(40, 28, 20), 90);
                         }
                    }
               }

               for (int i = 0; i < ext; i++) {
                    double outward = (i + 0.5) / ext;
                    int x = onRight ? 140 + i : 139 - i;
                    // On the left the columns are mirrored: the column next to the spine reads
                    // source column w − 1, the back's spine edge.
                    int u = onRight ? (int)Math.floor(outward * w) : w - 1 - (int)Math.floor(outward * w);
                    // The outer edge rises and the leaf stretches vertically by up to lift pixels
                    // at each end. Rows are resampled from h source rows into hh.
                    int grow = (int)Math.round(lift * outward);
                    int y0 = top - grow;
                    int hh = h + grow * 2;
                    double curl = 0.92 + 0.08 * Math.sin(outward * Math.PI);
                    double k = shade * curl;

                    for (int j = 0; j < hh; j++) {
                         int v = Math.min(h - 1, (int)Math.floor((double)j / hh * h));
                         int s = src[v * w + Math.min(w - 1, Math.max(0, u))];
                         if (s >>> 24 != 0) {
                              this.bset(x, y0 + j, DatenSprites.rgb(
                                        (int)Math.round((s >> 16 & 0xFF) * k),
                                        (int)Math.round((s >> 8 & 0xFF) * k),
                                        (int)Math.round((s & 0xFF) * k)
                              ));
                         }
                    }

                    // The outermost column is overdrawn as a dark line to edge the leaf.
                    if (i == ext - 1) {
                         for (int j = 0; j < hh; j++) {
                              this.bset(x, y0 + j, DatenSprites.rgb(70, 52, 36));
                         }
                    }
               }
          }
     }

     /**
      * Opening: under 0.24 s is closed, and up to 0.66 s is swing, in eighths; at since 0.40,
      * ceil(0.16/0.42·8)/8 = 0.5. Closing runs the swing back over 0.42 s and then reports closed.
      */
     public DatenBook.Frame paint(double now) {
          this.face = new int[58400];
          this.hits = new ArrayList<>();
          double since = now - this.openAt;
          String phase = "open";
          double swing = 1.0;
          if (!this.closing && since < 0.24) {
               phase = "closed";
          } else if (!this.closing && since < RISE + SWING) {
               phase = "swing";
               swing = Math.ceil((since - 0.24) / 0.42 * 8.0) / 8.0;
          } else if (this.closing && since < 0.42) {
               phase = "swing";
               swing = 1.0 - Math.ceil(since / 0.42 * 8.0) / 8.0;
          } else if (this.closing) {
               phase = "closed";
          }

          this.facePhase = phase;
          // drop moves in quarter steps: from 1 to 0 during the first 0.24 s of opening, and from
          // 0 to 1 between 0.42 and 0.66 s of closing. At since 0.1 when opening, ceil(1.67)/4 =
          // 0.5, so drop is 0.5.
          double drop = this.closing
                    ? Math.ceil(DatenPages.clamp01((since - 0.42) / 0.24) * 4.0) / 4.0
                    : 1.0 - Math.ceil(DatenPages.clamp01(since / 0.24) * 4.0) / 4.0;
          // A closed face registers no hits, and hitAt ignores input anyway until the phase is
          // "open".
          if (phase.equals("closed")) {
               this.blitClosed();
               return new DatenBook.Frame(this.face, drop, phase);
          } else {
               // A turn ends only here, so press stays blocked until a paint arrives after the
               // turn's duration.
               if (this.flip != null && now - this.flip.at() >= this.flip.dur()) {
                    this.flip = null;
               }

               if (this.flip != null) {
                    DatenBook.Flip f = this.flip;
                    // The outgoing view keeps its old page, selection and window, but uses the
                    // current data and time and shows no hover.
                    DatenPages.View from = new DatenPages.View(
                              f.from().page(), f.from().sel(), f.from().listTop(), this.listed, this.tracked,
                              this.report, this.incomingId, now, this.writeAt, this.stampAt, "", false
                    );
                    DatenPages.View live = this.view(now, true);
                    // Hits from the outgoing pages are thrown away, so only the new pages' hits
                    // remain.
                    java.util.List<DatenPages.Hit> discard = new ArrayList<>();
                    int[] oldL = DatenPages.paint(from, true, discard).rgb;
                    int[] oldR = DatenPages.paint(from, false, discard).rgb;
                    int[] newL = DatenPages.paint(live, true, this.hits).rgb;
                    int[] newR = DatenPages.paint(live, false, this.hits).rgb;
                    this.drawCover(now);
                    this.drawSpineAndStack();
                    this.drawTabs(this.page, now);
                    this.drawRibbons(now);
                    // Turn progress is rounded up to tenths. At 0.2 s into a 0.36 s turn,
                    // ceil(5.56)/10 gives 0.6.
                    double p = Math.ceil((now - f.at()) / f.dur() * 10.0) / 10.0;
                    int[] blankR = opaque(DatenPages.blankLeaf(false));
                    int[] blankL = opaque(DatenPages.blankLeaf(true));
                    // Forward turn: old left and new right lie underneath. The turning leaf
                    // carries the old right page on its front and the new left page on its back,
                    // sweeping from 0 to π.
                    if (f.dir() > 0) {
                         this.blitPage(oldL, 12, 14);
                         this.blitPage(newR, 140, 14);

                         // Blank extra leaves are drawn first so the main leaf lies on top, and
                         // they run on a staggered clock. For k = 1, q = 1.35p − 0.2, so at p 0.6
                         // that leaf is at 0.61. A leaf is shown only while q is strictly between
                         // 0 and 1.
                         for (int k = f.leaves() - 1; k >= 1; k--) {
                              double q = DatenPages.clamp01(p * (1.0 + k * 0.35) - k * 0.2);
                              if (q > 0.0 && q < 1.0) {
                                   this.drawLeaf(blankR, blankL, 128, 160, 14, q * Math.PI);
                              }
                         }

                         this.drawLeaf(opaque(oldR), opaque(newL), 128, 160, 14, p * Math.PI);
                    } else {
                         this.blitPage(newL, 12, 14);
                         this.blitPage(oldR, 140, 14);

                         for (int k = f.leaves() - 1; k >= 1; k--) {
                              double q = DatenPages.clamp01(p * (1.0 + k * 0.35) - k * 0.2);
                              if (q > 0.0 && q < 1.0) {
                                   this.drawLeaf(blankR, blankL, 128, 160, 14, (1.0 - q) * Math.PI);
                              }
                         }

                         this.drawLeaf(opaque(newR), opaque(oldL), 128, 160, 14, (1.0 - p) * Math.PI);
                    }

                    // The seam is redrawn after the leaves so that it stays on top of them.
                    this.gutter();
               } else {
                    DatenPages.View live = this.view(now, true);
                    int[] l = DatenPages.paint(live, true, this.hits).rgb;
                    int[] r = DatenPages.paint(live, false, this.hits).rgb;
                    this.drawCover(now);
                    this.drawSpineAndStack();
                    this.blitPage(l, 12, 14);
                    this.blitPage(r, 140, 14);
                    this.gutter();
                    this.drawTabs(this.page, now);
                    this.drawRibbons(now);
                    this.pageCurl();
                    // The left half of the open cover becomes the back of the swinging cover. The
                    // left 140 columns are then made transparent, so only what the leaf paints
                    // there stays visible, and the hits are cleared so nothing can be clicked
                    // mid-swing. swing 0 means the cover lies closed on the right.
                    if (phase.equals("swing")) {
                         int[] leftHalf = this.snapshot(COVER_X0, COVER_Y0, CLOSED_W, CLOSED_H);

                         for (int y = 0; y < 200; y++) {
                              for (int x = 0; x < 140; x++) {
                                   this.face[y * 292 + x] &= 16777215;
                              }
                         }

                         this.hits = new ArrayList<>();
                         this.drawLeaf(closedCover(), leftHalf, CLOSED_W, CLOSED_H, COVER_Y0, swing * Math.PI);
                    }
               }

               // The vignette appears only when the book is in place and fully open. The label
               // slip and the cursor also wait until drop reaches 0.
               if (drop == 0.0 && phase.equals("open")) {
                    this.vignette();
               }

               if (drop == 0.0) {
                    if (this.hover != null && this.hover.label() != null) {
                         this.slip(this.hover);
                    }

                    if (this.pointer != null) {
                         // The cursor glints for the first 0.18 s of every 2.6 s.
                         this.cursor(this.pointer[0], this.pointer[1], now % 2.6 < 0.18);
                    }
               }

               return new DatenBook.Frame(this.face, drop, phase);
          }
     }

     /**
      * Darkens pixels toward a brown tint by up to 16%, ramping from radius 56 to 147.2 around
      * (140, 94). A pixel at distance 101.6 lies halfway along the ramp and gets 8%. Transparent
      * pixels and alpha are left untouched.
      */
     private void vignette() {
          double cx = 140.0;
          double cy = 94.0;
          double r0 = 56.0;
          double r1 = 147.2;

          for (int y = 14; y < 174; y++) {
               for (int x = 12; x < 268; x++) {
                    int at = y * 292 + x;
                    if (this.face[at] >>> 24 != 0) {
                         double d = Math.hypot(x + 0.5 - cx, y + 0.5 - cy);
                         double a = 0.16 * DatenPages.clamp01((d - r0) / (r1 - r0));
                         if (!(a <= 0.0)) {
                              this.face[at] = this.face[at] & -16777216
                                        | DatenSprites.mix(this.face[at] & 16777215, DatenSprites.rgb(40, 24, 10), a);
                         }
                    }
               }
          }
     }

     /**
      * The slip is 13 pixels high and as wide as the text plus 6. It sits 2 pixels left of the hit
      * and 6 pixels below its top, with a one-pixel ink border.
      */
     private void slip(DatenPages.Hit hov) {
          String label = hov.label();
          int w = DatenFont.measure(label) + 6;
          int sx = hov.x() - w - 2;
          int sy = hov.y() + 6;

          for (int j = 0; j < 13; j++) {
               for (int i = 0; i < w; i++) {
                    boolean border = i == 0 || j == 0 || i == w - 1 || j == 12;
                    this.bset(sx + i, sy + j, border ? DatenPages.INK : DatenSprites.rgb(240, 228, 196));
               }
          }

          DatenFont.draw((x, y, c) -> this.bset(x, y, c), label, sx + 3, sy + 2, DatenPages.INK, 1);
     }

     /**
      * Draws the "pfeil" sprite with its tip at the pointer. While glint is set, sprite pixels
      * keyed 'C' and 'v' are recoloured to the REI_LIT and REI shades.
      */
     private void cursor(int bx, int by, boolean glint) {
          DatenSprites.draw(
                    (x, y, c) -> this.bset(x, y, c),
                    "pfeil",
                    bx,
                    by,
                    1,
                    null,
                    glint ? (c, key, i, j) -> key == 'C' ? DatenSprites.REI_LIT : (key == 'v' ? DatenSprites.REI : c) : null,
                    Integer.MAX_VALUE
          );
     }
}
