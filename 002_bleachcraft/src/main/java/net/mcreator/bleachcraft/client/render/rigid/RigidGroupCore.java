/*
 * Captures the custom-geometry submits of one feature pass so that rigid models can be drawn
 * through a pluggable backend, while every other submit keeps its native place in the engine's
 * staged draws. A per-thread RendererState drives the lifecycle. beginPrepare opens a group entry,
 * and prepare decides eligibility and reserves backend capacity. selected and callback then route
 * each submit into a native slot, either as a captured packet or as native output, and endPrepare
 * turns pure slots into prepared draws or demotes them back to native emission. During execution,
 * beginExecute stages the group on the EXECUTING thread-local, executeSlot dispatches owned draws
 * by slot, and endExecute or finish closes it. Proof hooks record events along the way and, in
 * some proof modes, narrow eligibility or force the saved-replay route.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Solid owner for capture, preparation, and immutable ordered execution. */
public final class RigidGroupCore {
   /**
    * Upper bound on submits per group; prepare installs no group for larger batches, and the same
    * limit (written as a literal 64 in NativeSlots) bounds callbacks and native slots.
    */
   private static final int MAX_SUBMITS = 64;
   /**
    * At most 16 resident draws per group; the preflight advertises min(templates, 16) and
    * finishPreparation refuses admission when more pure slots are found.
    */
   private static final int MAX_DRAWS = 16;
   /**
    * Budget on replay bytes, estimated as quads × 4 vertices × 56 bytes; 16 MiB admits 74,898
    * quads (74,898 × 224 = 16,777,152), while one more quad exceeds it and refuses the group.
    */
   private static final int MAX_REPLAY_BYTES = 16 * 1024 * 1024;
   /**
    * Budget on packet bytes at 256 per cube and 256 per bone, so 1 MiB admits 4,096 cubes and
    * bones combined.
    */
   private static final int MAX_PACKET_BYTES = 1024 * 1024;
   /**
    * Preparation state of this thread, set by beginPrepare and removed in endPrepare; while it is
    * set, a second beginPrepare throws.
    */
   private static final ThreadLocal<RigidGroupCore.RendererState> PREPARING = new ThreadLocal<>();
   /**
    * Group being executed on this thread; set only when beginExecute finds a non-null group entry.
    */
   private static final ThreadLocal<RigidGroupCore.Group> EXECUTING = new ThreadLocal<>();
   /**
    * Volatile so an install from one thread is seen by the render thread; readers copy it into a
    * local once.
    */
   private static volatile RigidGroupContracts.Backend backend;

   /**
    * Static holder only; never instantiated.
    */
   private RigidGroupCore() {
   }

   /**
    * Grouping is enabled only when the system property "bleachcraft.rigidGrouped.enabled" is true,
    * a backend is installed and reports enabled, and a requested proof has not recorded a failure.
    */
   public static boolean enabled() {
      if (RigidGroupedProof.requested() && RigidGroupedProof.failure() != null) {
         return false;
      } else {
         // Read the volatile field once so the null check and the enabled() call use the same
         // instance.
         RigidGroupContracts.Backend installed = backend;
         return Boolean.getBoolean("bleachcraft.rigidGrouped.enabled") && installed != null && installed.enabled();
      }
   }

   /**
    * Rejects null and replaces any earlier backend; groups already created keep the backend they
    * copied in prepare.
    */
   public static void installBackend(RigidGroupContracts.Backend installed) {
      backend = Objects.requireNonNull(installed);
   }

   /**
    * Wraps the engine's renderer so prepare and callback can recognise grouped submits by type;
    * all three arguments must be non-null.
    */
   public static RigidGroupCore.Marker marker(RigidGroupCapture.Handle handle, RigidGroupCore.Capturer capturer, SubmitNodeCollector.CustomGeometryRenderer original) {
      return new RigidGroupCore.Marker(Objects.requireNonNull(handle), Objects.requireNonNull(capturer), Objects.requireNonNull(original));
   }

   /**
    * The actor is recorded only while a proof is active; otherwise the marker is returned
    * unchanged, so the call can be chained either way.
    */
   public static RigidGroupCore.Marker proofActor(RigidGroupCore.Marker marker, UUID actor) {
      if (RigidGroupedProof.active()) {
         marker.proofActor = actor;
      }

      return marker;
   }

   /**
    * Must run between beginPrepare and endPrepare. With no state, an empty list or more than 64
    * submits, no Group is installed and callback runs every original renderer directly.
    */
   public static void prepare(FeatureFrameContext context, List<CustomFeatureRenderer.Submit> submits) {
      RigidGroupCore.RendererState state = PREPARING.get();
      if (state != null && !submits.isEmpty() && submits.size() <= MAX_SUBMITS) {
         boolean proof = RigidGroupedProof.active() && RigidGroupedProof.group() != 0L;
         if (enabled() || proof) {
            RigidGroupContracts.Backend selected = backend;
            // The Group is installed before any refusal below, so a refused group still observes
            // slots and routes callbacks; with no reservation those callbacks go to native output.
            RigidGroupCore.Group group = new RigidGroupCore.Group(context.stagedVertexBuffer(), selected, RigidGroupedProof.group());
            state.groups.set(state.preparing, group);
            // Capture needs a backend, a pass that is not strictly ordered, grouping enabled, and
            // a proof mode other than ENGINE_CONTROL; otherwise a proof-only group just observes.
            if (selected != null && !state.strictlyOrdered && enabled() && (!proof || RigidGroupedProof.mode() != RigidGroupedProof.Mode.ENGINE_CONTROL)) {
               List<RigidGroupContracts.Template> templates = new ArrayList<>();
               long replayBytes = 0L;
               long packetBytes = 0L;

               for (CustomFeatureRenderer.Submit submit : submits) {
                  // Only Marker submits that pass eligible become candidates; other submits are
                  // left to native output.
                  if (submit.customGeometryRenderer() instanceof RigidGroupCore.Marker marker && eligible(submit, marker)) {
                     group.candidates.put(marker, Boolean.TRUE);
                     RigidGroupContracts.Template template = marker.template();
                     templates.add(template);
                     // 56 bytes is the largest vertex size eligible accepts, so each quad is
                     // charged its worst case. A template with 120 quads, 10 cubes and 3 bones
                     // adds 26,880 replay bytes and 3,328 packet bytes.
                     replayBytes += (long)template.quads().size() * 4L * 56L;
                     packetBytes += (long)template.cubes().size() * 256L + (long)template.boneCount() * 256L;
                     // Overflow refuses the whole group and leaves no reservation, even though
                     // earlier candidates were already recorded.
                     if (replayBytes > MAX_REPLAY_BYTES || packetBytes > MAX_PACKET_BYTES) {
                        refused("capture_budget");
                        return;
                     }
                  }
               }

               if (!templates.isEmpty()) {
                  // The int cast is in range because replay bytes are capped at 16 MiB; the
                  // supplier rechecks at admission and staging that every candidate's handle is
                  // still current.
                  group.preflight = new RigidGroupContracts.Preflight(
                     templates,
                     submits.size(),
                     Math.min(templates.size(), MAX_DRAWS),
                     (int)replayBytes,
                     () -> group.candidates.keySet().stream().allMatch(RigidGroupCore.Marker::resourceCurrent)
                  );
                  // Proof-injected fault that refuses the group before the backend is asked.
                  if (RigidGroupedProof.consumeFault("reservation_refusal")) {
                     refused("injected_reservation_refusal");
                     return;
                  }

                  // A reservation failure is treated as a refusal and not propagated to the
                  // engine.
                  try {
                     group.reservation = selected.reserve(group.preflight);
                  } catch (RuntimeException unavailable) {
                     refused("reservation_exception");
                     return;
                  }

                  if (group.reservation == null) {
                     refused("reservation_unavailable");
                     return;
                  }

                  // The arena is sized exactly to the estimate and later backs the saved-replay
                  // meshes; if it cannot be allocated, the reservation is released so the group
                  // falls back to native output.
                  try {
                     group.replayArena = ByteBufferBuilder.exactlySized((int)replayBytes);
                  } catch (RuntimeException unavailable) {
                     group.reservation.close();
                     group.reservation = null;
                     refused("replay_arena_unavailable");
                  }
               }
            }
         }
      }
   }

   /**
    * Checked in prepare and again in each callback, so a handle that goes stale in between routes
    * native. The material must draw quads, skip upload sorting, allow consolidation and use
    * vertices of at most 56 bytes, matching the replay budget.
    */
   private static boolean eligible(CustomFeatureRenderer.Submit submit, RigidGroupCore.Marker marker) {
      RenderType material = submit.renderType();
      return marker.resourceCurrent()
         && (!RigidGroupedProof.active() || RigidGroupedProof.fixtureActor(marker.proofActor))
         && material.primitiveTopology() == PrimitiveTopology.QUADS
         && !material.sortOnUpload()
         && material.canConsolidateConsecutiveGeometry()
         && material.format().getVertexSize() <= 56;
   }

   /**
    * Refusals are visible only as proof events; outside a proof they are silent.
    */
   private static void refused(String reason) {
      if (RigidGroupedProof.active()) {
         RigidGroupedProof.event("whole_group_refusal", reason, 0L, 0L);
      }
   }

   /**
    * Returns a bit: 1 for a body resource, 2 for a selected resource, 0 otherwise or for
    * non-fixture actors; callers OR these, so 3 means both appeared.
    */
   private static int proofKind(RigidGroupCore.Marker marker) {
      if (!RigidGroupedProof.fixtureActor(marker.proofActor)) {
         return 0;
      } else {
         String resource = marker.template().resourceKey();
         return resource.endsWith("#body") ? 1 : (resource.contains("#selected/") ? 2 : 0);
      }
   }

   /**
    * True only while this thread is preparing and its preparation installed a Group.
    */
   public static boolean observing() {
      RigidGroupCore.RendererState state = PREPARING.get();
      return state != null && state.preparing >= 0 && state.groups.get(state.preparing) != null;
   }

   /**
    * Engine hook for each chosen draw; a staging buffer that differs from the one captured in
    * prepare is an error.
    */
   public static void selected(StagedVertexBuffer buffer, StagedVertexBuffer.Draw draw, int index, PreparedRenderType prepared) {
      RigidGroupCore.RendererState state = PREPARING.get();
      RigidGroupCore.Group group = state != null && state.preparing >= 0 ? state.groups.get(state.preparing) : null;
      if (group != null) {
         if (group.buffer != buffer) {
            throw new IllegalStateException("Native rigid staging buffer changed");
         } else {
            // Later callbacks attach to this slot until the next selection.
            group.selected = group.slots.observe(draw, prepared, index);
         }
      }
   }

   /**
    * Without a Group the original callback runs unchanged.
    */
   public static void callback(CustomFeatureRenderer.Submit submit, VertexConsumer nativeConsumer, Runnable original) {
      RigidGroupCore.RendererState state = PREPARING.get();
      RigidGroupCore.Group group = state != null && state.preparing >= 0 ? state.groups.get(state.preparing) : null;
      if (group == null) {
         original.run();
      } else {
         group.callback(submit, nativeConsumer, original);
      }
   }

   /**
    * True means the group dispatched the draw itself; false when no group is executing or the slot
    * was not admitted, and the draw then stays with the engine.
    */
   public static boolean executeSlot(StagedVertexBuffer.Draw draw) {
      RigidGroupCore.Group group = EXECUTING.get();
      return group != null && group.visit(draw);
   }

   /**
    * With no executing group, the proof entry gets no token.
    */
   public static RigidGroupContracts.OwnedDrawToken nativeOutput() {
      RigidGroupCore.Group group = EXECUTING.get();
      if (group == null) {
         return RigidGroupedProof.enterDraw(null);
      } else {
         // execution stays null when there was no reservation to stage; otherwise both execution
         // and reservation are told that native output follows.
         if (group.execution != null) {
            group.execution.nativeOutput();
            group.reservation.hostOutput();
         }

         // visiting is null until executeSlot has looked up a draw, giving a null token.
         return RigidGroupedProof.enterDraw(group.visiting == null ? null : group.token(group.visiting));
      }
   }

   /**
    * A fresh PoseStack per cube keeps each cube under its own captured pose only.
    */
   private static void emit(RigidGroupCore.Node node, VertexConsumer consumer) {
      for (RigidGroupCapture.ReplayCube cube : node.packet.replay()) {
         PoseStack pose = new PoseStack();
         pose.last().set(cube.pose());
         cube.cube().render(pose, consumer, cube.light(), cube.overlay(), cube.color());
      }
   }

   public static final class Marker implements SubmitNodeCollector.CustomGeometryRenderer {
      private final RigidGroupCapture.Handle handle;
      private final RigidGroupCore.Capturer capturer;
      private final SubmitNodeCollector.CustomGeometryRenderer original;
      /**
       * Set only while a proof is active; null otherwise.
       */
      private UUID proofActor;

      private Marker(RigidGroupCapture.Handle handle, RigidGroupCore.Capturer capturer, SubmitNodeCollector.CustomGeometryRenderer original) {
         this.handle = handle;
         this.capturer = capturer;
         this.original = original;
      }

      public RigidGroupContracts.Template template() {
         return this.handle.template();
      }

      public boolean resourceCurrent() {
         return this.handle.current();
      }

      /**
       * Called from Group.callback inside an open capture scope.
       */
      RigidGroupCapture.Captured capture(PoseStack.Pose pose, RigidGroupContracts.IrisIds ids) {
         return this.capturer.capture(pose, ids);
      }

      /**
       * The engine's normal callback for native output; under a proof, enter and exit events
       * bracket it, and the exit is recorded even if the original throws.
       */
      @Override
      public void render(PoseStack.Pose pose, VertexConsumer consumer) {
         if (!RigidGroupedProof.active()) {
            this.original.render(pose, consumer);
         } else {
            RigidGroupedProof.event("engine_callback_enter", this.proofActor, this.template().generation(), 0L);
            if (RigidGroupedProof.fixtureActor(this.proofActor)) {
               RigidGroupedProof.template(this.template().resourceKey());
            }

            try {
               this.original.render(pose, consumer);
            } finally {
               RigidGroupedProof.event("engine_callback_exit", this.proofActor, 0L, 0L);
            }
         }
      }
   }

   /**
    * Per-thread state for one frame: groups is indexed by preparation order, holding null for
    * passes without grouping and for groups already executed.
    */
   public static final class RendererState {
      private final List<RigidGroupCore.Group> groups = new ArrayList<>();
      /**
       * Index of the group being prepared, or -1 outside preparation.
       */
      private int preparing = -1;
      private boolean strictlyOrdered;
      /**
       * Proof group ids kept parallel to groups; created lazily.
       */
      private List<Long> proofGroups;
      /**
       * Proof group to restore when preparation ends.
       */
      private long previousProofGroup;

      /**
       * Appends a null placeholder that prepare may replace. The entry is always the last one, so
       * endPrepare can remove it without shifting earlier indices.
       */
      public void beginPrepare(boolean strictlyOrdered) {
         if (RigidGroupCore.PREPARING.get() != null) {
            throw new IllegalStateException("Nested rigid preparation");
         } else {
            this.strictlyOrdered = strictlyOrdered;
            this.preparing = this.groups.size();
            this.groups.add(null);
            RigidGroupCore.PREPARING.set(this);
         }
      }

      /**
       * Must follow beginPrepare. It pads proofGroups with zeros so the new id lands at the
       * placeholder's index; with groups of size 3 and one earlier id, one zero is added and the
       * new id sits at index 2.
       */
      public void beginProof(Object context, List<?> submits, boolean strictlyOrdered) {
         if (RigidGroupedProof.active()) {
            if (this.proofGroups == null) {
               this.proofGroups = new ArrayList<>();
            }

            while (this.proofGroups.size() < this.groups.size() - 1) {
               this.proofGroups.add(0L);
            }

            int kind = 0;

            for (Object item : submits) {
               if (item instanceof CustomFeatureRenderer.Submit submit && submit.customGeometryRenderer() instanceof RigidGroupCore.Marker marker) {
                  kind |= RigidGroupCore.proofKind(marker);
               }
            }

            long id = RigidGroupedProof.newGroup(context, submits.size(), strictlyOrdered, kind);
            this.proofGroups.add(id);
            this.previousProofGroup = RigidGroupedProof.enterGroup(id);
         }
      }

      /**
       * completed is true only when success is set and finishPreparation returned. The finally
       * block always clears PREPARING and preparing, so a later beginPrepare works even after a
       * failure.
       */
      public void endPrepare(boolean success) {
         boolean completed = false;

         try {
            RigidGroupCore.Group group = this.preparing < 0 ? null : this.groups.get(this.preparing);
            if (success && group != null) {
               group.finishPreparation();
            }

            completed = success;
         } finally {
            if (RigidGroupedProof.active()) {
               RigidGroupedProof.event("group_prepare_end", null, completed ? 1L : 0L, 0L);
            }

            if (this.proofGroups != null) {
               RigidGroupedProof.leaveGroup(this.previousProofGroup);
            }

            RigidGroupCore.PREPARING.remove();
            // A failed preparation drops its entry and closes the group, releasing its reservation
            // and arena, and removes the matching proof id.
            if (!completed && this.preparing >= 0) {
               RigidGroupCore.Group removed = this.groups.remove(this.preparing);
               if (removed != null) {
                  removed.close();
               }

               if (this.proofGroups != null && this.proofGroups.size() > this.preparing) {
                  this.proofGroups.remove(this.preparing);
               }
            }

            this.preparing = -1;
         }
      }

      /**
       * index must name an entry made by beginPrepare. A null entry leaves EXECUTING unset, so
       * executeSlot returns false; staging runs after EXECUTING is set.
       */
      public void beginExecute(int index) {
         if (RigidGroupCore.EXECUTING.get() != null) {
            throw new IllegalStateException("Nested rigid execution");
         } else {
            RigidGroupCore.Group group = this.groups.get(index);
            if (group != null) {
               RigidGroupCore.EXECUTING.set(group);
               group.stage();
            }
         }
      }

      /**
       * The entry and thread-local are cleared before cleanup so a group cannot run twice. On
       * failure the reservation is poisoned before close; if poisoning throws, the group is still
       * closed and any close failure is attached as suppressed.
       */
      public void endExecute(int index, boolean success) {
         RigidGroupCore.Group group = this.groups.get(index);
         this.groups.set(index, null);
         RigidGroupCore.EXECUTING.remove();
         if (group != null) {
            try {
               if (!success && group.reservation != null) {
                  group.reservation.poison();
               }
            } catch (RuntimeException | Error failure) {
               try {
                  group.close();
               } catch (RuntimeException | Error cleanup) {
                  failure.addSuppressed(cleanup);
               }

               throw failure;
            }

            group.close();
         }
      }

      /**
       * Returns the proof group to restore in leaveProofExecute, or 0 when no proof is active or
       * the index has no id.
       */
      public long enterProofExecute(int index) {
         if (RigidGroupedProof.active() && this.proofGroups != null && index < this.proofGroups.size()) {
            long previous = RigidGroupedProof.enterGroup(this.proofGroups.get(index));
            RigidGroupedProof.event("group_execute_begin", null, index, 0L);
            return previous;
         } else {
            return 0L;
         }
      }

      /**
       * leaveGroup runs whether or not a proof is active.
       */
      public void leaveProofExecute(long previous) {
         if (RigidGroupedProof.active()) {
            RigidGroupedProof.event("group_execute_end", null, 0L, 0L);
         }

         RigidGroupedProof.leaveGroup(previous);
      }

      /**
       * Closes every group still held, such as those never executed, and drops the proof ids.
       */
      public void finish() {
         for (RigidGroupCore.Group group : this.groups) {
            if (group != null) {
               group.close();
            }
         }

         this.groups.clear();
         if (this.proofGroups != null) {
            this.proofGroups.clear();
            this.proofGroups = null;
         }
      }

      /**
       * Same effect as finish.
       */
      public void close() {
         this.finish();
      }
   }

   /**
    * One engine draw within a group; captured packets wait here until admission makes the slot
    * resident or demotion emits them natively.
    */
   static final class NativeSlot<D, P, N> {
      final D draw;
      final P prepared;
      final int index;
      final List<N> packets = new ArrayList<>();
      /**
       * Once true it is never reset, and later callbacks for the slot go native.
       */
      boolean nativeOnly;
      /**
       * OR of the proof kind bits of every callback routed to this slot.
       */
      int memberKind;
      /**
       * Position in the owned list after admission; -1 means the engine draws the slot natively.
       */
      int ownedIndex = -1;

      NativeSlot(D draw, P prepared, int index) {
         this.draw = draw;
         this.prepared = prepared;
         this.index = index;
      }

      /** Marks the slot native-only and flushes its captured packets through {@code emit}. */
      void demote(Consumer<N> emit) {
         // The guard makes demotion idempotent; packets are emitted in capture order and then
         // dropped so none is emitted twice.
         if (!this.nativeOnly) {
            this.nativeOnly = true;

            for (N packet : this.packets) {
               emit.accept(packet);
            }

            this.packets.clear();
         }
      }
   }

   /**
    * Slots by draw identity plus the order they were first seen.
    */
   static final class NativeSlots<D, P, N> {
      final IdentityHashMap<D, RigidGroupCore.NativeSlot<D, P, N>> byDraw = new IdentityHashMap<>();
      final List<RigidGroupCore.NativeSlot<D, P, N>> ordered = new ArrayList<>();

      /**
       * A new draw must take the next index, below 64: after draws at 0 and 1 the next new draw
       * must arrive with index 2. A repeat must carry the same index and the same prepared
       * instance.
       */
      RigidGroupCore.NativeSlot<D, P, N> observe(D draw, P prepared, int index) {
         RigidGroupCore.NativeSlot<D, P, N> slot = this.byDraw.get(draw);
         if (slot == null) {
            if (index != this.ordered.size() || index >= 64) {
               throw new IllegalStateException("Native rigid slot order changed");
            }

            slot = new RigidGroupCore.NativeSlot<>(draw, prepared, index);
            this.byDraw.put(draw, slot);
            this.ordered.add(slot);
         } else if (slot.index != index || slot.prepared != prepared) {
            throw new IllegalStateException("Native rigid first snapshot changed");
         }

         return slot;
      }
   }

   /**
    * Produces the captured packet for a marker under the given pose and ids.
    */
   @FunctionalInterface
   public interface Capturer {
      RigidGroupCapture.Captured capture(PoseStack.Pose pose, RigidGroupContracts.IrisIds ids);
   }

   /**
    * Per-pass grouping state, owning the reservation and replay arena until close.
    */
   private static final class Group implements AutoCloseable {
      final StagedVertexBuffer buffer;
      final RigidGroupContracts.Backend backend;
      final long proofGroup;
      /**
       * Identity-keyed set of markers chosen in prepare; the Boolean value only marks membership.
       */
      final IdentityHashMap<RigidGroupCore.Marker, Boolean> candidates = new IdentityHashMap<>();
      final RigidGroupCore.NativeSlots<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node> slots = new RigidGroupCore.NativeSlots<>();
      /**
       * Slot named by the latest selected hook; callbacks attach here.
       */
      RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node> selected;
      /**
       * Slot of the draw most recently looked up in visit; nativeOutput builds its token from it.
       */
      RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node> visiting;
      /**
       * Null means no grouped route, whether never reserved, refused or released after failed
       * admission.
       */
      RigidGroupContracts.Reservation reservation;
      RigidGroupContracts.Preflight preflight;
      ByteBufferBuilder replayArena;
      /**
       * resident and owned stay empty until admission and share one order, so resident.get(i)
       * belongs to owned.get(i), whose ownedIndex is i.
       */
      List<RigidGroupContracts.PreparedDraw> resident = List.of();
      List<RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node>> owned = List.of();
      RigidGroupExecution.Ordered execution;
      /**
       * Counts callbacks across the whole group, not per slot.
       */
      int callbackIndex;
      /**
       * Makes close run once.
       */
      boolean closed;

      Group(StagedVertexBuffer buffer, RigidGroupContracts.Backend backend, long proofGroup) {
         this.buffer = buffer;
         this.backend = backend;
         this.proofGroup = proofGroup;
      }

      /**
       * Identifies the slot by index and identity hashes of its draw and prepared type; kind is
       * reported as 0 once the slot is native.
       */
      RigidGroupContracts.OwnedDrawToken token(RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node> slot) {
         return new RigidGroupContracts.OwnedDrawToken(
            this.proofGroup,
            slot.index,
            System.identityHashCode(slot.draw),
            System.identityHashCode(slot.prepared),
            slot.nativeOnly ? 0 : slot.memberKind
         );
      }

      /**
       * Routes one submit into the selected slot, either capturing it as a packet or letting the
       * original write native vertices.
       */
      void callback(CustomFeatureRenderer.Submit submit, VertexConsumer nativeConsumer, Runnable original) {
         RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node> slot = Objects.requireNonNull(
            this.selected, "Required native rigid selection hook absent"
         );
         // Post-increment, so the first callback is index 0 and the 65th (index 64) throws.
         int index = this.callbackIndex++;
         if (index >= MAX_SUBMITS) {
            throw new IllegalStateException("Native rigid callback bound changed");
         } else {
            RigidGroupCore.Marker marker = submit.customGeometryRenderer() instanceof RigidGroupCore.Marker m ? m : null;
            int kind = marker == null ? 0 : RigidGroupCore.proofKind(marker);
            slot.memberKind |= kind;
            // eligible is checked again because the handle may have gone stale since prepare.
            boolean candidate = marker != null && this.candidates.containsKey(marker) && RigidGroupCore.eligible(submit, marker);
            // Used only for proof reporting; the branches follow the same priority as the routing
            // below.
            String reason = slot.nativeOnly
               ? "slot_already_native"
               : (
                  marker == null
                     ? "opaque_callback"
                     : (this.reservation == null ? "reservation_unavailable" : (!candidate ? "stale_or_unsupported_marker" : "captured_marker"))
               );
            if (RigidGroupedProof.active()) {
               RigidGroupedProof.member(
                  this.token(slot),
                  index,
                  marker == null ? null : marker.proofActor,
                  marker == null ? submit.customGeometryRenderer().getClass().getName() : marker.template().resourceKey(),
                  marker != null,
                  kind,
                  reason
               );
            }

            if (this.reservation != null && !slot.nativeOnly && candidate) {
               RigidGroupCapture.Captured packet;
               // The capture scope is closed before the packet is stored.
               try (RigidGroupContracts.CaptureScope scope = this.backend.openCaptureScope(submit)) {
                  RigidGroupedProof.event("ordered_submit", marker.proofActor, index, marker.template().generation());
                  RigidGroupedProof.template(marker.template().resourceKey());
                  RigidGroupedProof.event("capture_callback_enter", marker.proofActor, scope.ids().entityId(), scope.ids().itemId());

                  try {
                     packet = marker.capture(submit.pose(), scope.ids());
                  } finally {
                     RigidGroupedProof.event("capture_callback_exit", marker.proofActor, 0L, 0L);
                  }
               }

               slot.packets.add(new RigidGroupCore.Node(submit.renderType(), marker, packet));
               // A packet that cannot stay resident or lacks an actor demotes the whole slot,
               // emitting this and earlier packets natively in order.
               if (!packet.residentEligible() || packet.actor() == null) {
                  slot.demote(node -> this.emitNative(slot, node));
               }
            } else {
               // Earlier packets are flushed before the original runs so native vertices keep
               // submission order within the slot.
               if (this.reservation != null && !slot.nativeOnly) {
                  slot.demote(node -> this.emitNative(slot, node));
               } else if (marker == null || kind == 0) {
                  slot.nativeOnly = true;
               }

               original.run();
            }
         }
      }

      /**
       * Replays a packet into the engine's vertex builder for the slot's draw, under a replay
       * scope opened from the packet's own ids.
       */
      private void emitNative(RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node> slot, RigidGroupCore.Node node) {
         try (RigidGroupContracts.CaptureScope scope = this.backend.openReplayScope(node.packet.irisIds())) {
            VertexConsumer consumer = this.buffer.getVertexBuilder(slot.draw);
            RigidGroupCore.emit(node, consumer);
            RigidGroupedProof.event("native_saved_prefix_emit", node.marker.proofActor, slot.index, node.packet.replay().size());
         }
      }

      /**
       * Runs only after a successful preparation; with no reservation nothing changes and every
       * slot stays native.
       */
      void finishPreparation() {
         if (this.reservation != null) {
            List<RigidGroupContracts.PreparedDraw> draws = new ArrayList<>();
            List<RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node>> selectedSlots = new ArrayList<>();

            for (RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node> slot : this.slots.ordered) {
               if (!slot.nativeOnly && !slot.packets.isEmpty()) {
                  // The first packet's template instance is the reference; a different template, a
                  // non-resident packet or a missing actor makes the slot impure.
                  RigidGroupContracts.Template template = slot.packets.getFirst().marker.template();
                  List<RigidGroupContracts.Actor> actors = new ArrayList<>(slot.packets.size());
                  boolean pure = true;

                  for (RigidGroupCore.Node node : slot.packets) {
                     // &= evaluates every node, so actors gets one entry per packet. With slots A
                     // pure, B mixed and C pure, A gets ownedIndex 0, B is demoted and C gets 1.
                     pure &= node.marker.template() == template && node.packet.residentEligible() && node.packet.actor() != null;
                     actors.add(node.packet.actor());
                  }

                  if (!pure) {
                     slot.demote(pending -> this.emitNative(slot, pending));
                  } else {
                     slot.ownedIndex = draws.size();
                     selectedSlots.add(slot);
                     draws.add(new RigidGroupContracts.PreparedDraw(slot.prepared, template, actors, this.token(slot)));
                  }
               }
            }

            boolean accepted = false;
            // Admission needs 1 to 16 draws and all candidate handles current; a backend exception
            // counts as refusal.
            if (!draws.isEmpty() && draws.size() <= MAX_DRAWS && this.preflight.generationsCurrent().getAsBoolean()) {
               try {
                  accepted = this.reservation.acceptPreparedDraws(draws);
               } catch (RuntimeException unavailable) {
                  RigidGroupCore.refused("prepared_admission_exception");
               }
            }

            RigidGroupedProof.event("prepared_admission", null, accepted ? 1L : 0L, draws.size());
            // On refusal each selected slot is demoted, emitting natively while still in
            // preparation, and the reservation is released.
            if (accepted) {
               this.resident = List.copyOf(draws);
               this.owned = List.copyOf(selectedSlots);
            } else {
               for (RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node> slot : selectedSlots) {
                  slot.ownedIndex = -1;
                  slot.demote(pending -> this.emitNative(slot, pending));
               }

               this.reservation.close();
               this.reservation = null;
            }

            // Reports every slot's final route for the proof.
            if (RigidGroupedProof.active()) {
               for (RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node> slot : this.slots.ordered) {
                  RigidGroupedProof.slot(this.token(slot), slot.ownedIndex, slot.nativeOnly ? "native_mixed_or_demoted" : "pure_owned");
               }
            }
         }
      }

      /**
       * Failures release proof resources and then rethrow.
       */
      void stage() {
         if (this.reservation != null) {
            try {
               this.stageOwned();
            } catch (RuntimeException | Error failure) {
               this.retireAfterFailure(failure);
               throw failure;
            }
         }
      }

      private void stageOwned() {
         // A proof mode or a one-shot fault forces the saved-replay route.
         boolean forced = RigidGroupedProof.active()
            && (RigidGroupedProof.mode() == RigidGroupedProof.Mode.SAVED_REPLAY || RigidGroupedProof.consumeFault("pre_output_stale"));
         if (forced) {
            RigidGroupedProof.event("forced_saved_replay", null, this.owned.size(), 0L);
         } else if (RigidGroupedGpuProof.armed() && this.proofGroup != 0L) {
            this.originals(true, references -> {
               for (int i = 0; i < references.size(); i++) {
                  RigidGroupContracts.OriginalDraw original = references.get(i);
                  int count = original.mesh().drawState().vertexCount();
                  int actors = this.resident.get(i).actors().size();
                  // Vertices must split evenly across actors: 96 vertices over 2 actors gives 48
                  // each, and 3,072 bytes over 96 vertices gives a stride of 32.
                  if (count == 0 || count % actors != 0) {
                     throw new IllegalStateException("Grouped proof reference shape");
                  }

                  int stride = original.mesh().vertexBuffer().remaining() / count;
                  RigidGroupedGpuProof.expect(
                     original.token(), original.prepared(), this.resident.get(i).template(),
                     original.mesh().vertexBuffer().duplicate(), stride, actors, count / actors
                  );
               }
            });
         }

         // The third argument builds saved-replay meshes in the replay arena and hands them to
         // stageReplay.
         this.execution = new RigidGroupExecution.Ordered(this.owned.size(), this.reservation::dispatch, () -> {
            RigidGroupedGpuProof.retireUnused(this.resident, "saved_replay");
            this.originals(false, this.reservation::stageReplay);
         });
         // The flag is false when replay is forced or any candidate handle has gone stale.
         this.execution.stage(!forced && this.preflight.generationsCurrent().getAsBoolean(), () -> this.reservation.stageResident(this.resident));
      }

      /**
       * Unknown draws are errors; unadmitted slots return false so the engine draws them, and
       * admitted slots dispatch by ownedIndex.
       */
      boolean visit(StagedVertexBuffer.Draw draw) {
         this.visiting = this.slots.byDraw.get(draw);
         if (this.visiting == null) {
            throw new IllegalStateException("Unobserved native rigid draw");
         } else if (this.visiting.ownedIndex < 0) {
            return false;
         } else if (this.execution == null) {
            throw new IllegalStateException("Rigid ordered route was not staged");
         } else {
            try {
               this.execution.dispatch(this.visiting.ownedIndex);
               return true;
            } catch (RuntimeException | Error failure) {
               this.retireAfterFailure(failure);
               throw failure;
            }
         }
      }

      /**
       * A cleanup failure is attached to the original failure rather than replacing it.
       */
      private void retireAfterFailure(Throwable failure) {
         try {
            RigidGroupedGpuProof.retireUnused(this.resident, "host_failure");
         } catch (RuntimeException | Error cleanup) {
            failure.addSuppressed(cleanup);
         }
      }

      /**
       * Builds one mesh per owned slot in owned order, so indices match resident. Reference meshes
       * use a temporary arena that is closed afterwards.
       */
      private void originals(boolean reference, Consumer<List<RigidGroupContracts.OriginalDraw>> output) {
         List<RigidGroupContracts.OriginalDraw> originals = new ArrayList<>();
         ByteBufferBuilder arena = reference ? ByteBufferBuilder.exactlySized(this.preflight.maximumReplayBytes()) : this.replayArena;

         try {
            for (RigidGroupCore.NativeSlot<StagedVertexBuffer.Draw, PreparedRenderType, RigidGroupCore.Node> slot : this.owned) {
               BufferBuilder builder = null;

               for (RigidGroupCore.Node node : slot.packets) {
                  try (RigidGroupContracts.CaptureScope scope = this.backend.openReplayScope(node.packet.irisIds())) {
                     if (builder == null) {
                        // The builder is created from the first packet's material, so all packets
                        // in a slot share one format.
                        VertexFormat format = this.backend.replayFormat(node.material);
                        if (format == null || format.getVertexSize() > 56) {
                           throw new IllegalStateException("Original rigid replay format unavailable");
                        }

                        builder = new BufferBuilder(arena, PrimitiveTopology.QUADS, format);
                     }

                     RigidGroupCore.emit(node, builder);
                     RigidGroupedProof.event(reference ? "reference_cube_emit" : "saved_replay_cube_emit", node.marker.proofActor, node.packet.replay().size(), slot.index);
                  }
               }

               // The outer check fails when the slot had no packets, the inner one when building
               // returned no mesh.
               MeshData mesh = Objects.requireNonNull(Objects.requireNonNull(builder).build(), "Empty saved rigid slot");
               originals.add(new RigidGroupContracts.OriginalDraw(slot.prepared, mesh, this.token(slot)));
            }

            // Meshes are closed in the finally block once the consumer returns, so the consumer
            // must finish with them before returning.
            output.accept(List.copyOf(originals));
         } finally {
            for (RigidGroupContracts.OriginalDraw draw : originals) {
               draw.mesh().close();
            }

            if (reference) {
               arena.close();
            }
         }
      }

      @Override
      public void close() {
         if (!this.closed) {
            this.closed = true;

            try {
               if (this.reservation != null) {
                  this.reservation.close();
               }
            } finally {
               try {
                  if (this.replayArena != null) {
                     this.replayArena.close();
                  }
               } finally {
                  RigidGroupedGpuProof.retireUnused(this.resident, "host_close");
               }
            }
         }
      }
   }

   /**
    * One captured submit: its material, its marker and the packet replayed natively or in saved
    * replay.
    */
   private record Node(RenderType material, RigidGroupCore.Marker marker, RigidGroupCapture.Captured packet) {
   }
}
