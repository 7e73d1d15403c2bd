/*
 * Stateless decision helpers for the Reiatsu render passes. They decide whether passes run for a
 * node count and whether an allocation must be redone for a requested size. They also grow a
 * ScissorState to cover another one, changing the accumulated object in place.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.systems.ScissorState;

final class ReiatsuLifecyclePolicy {
   private ReiatsuLifecyclePolicy() {
   }

   static boolean shouldRunPasses(int submittedNodes) {
      // A count of zero or less skips the passes.
      return submittedNodes > 0;
   }

   static boolean requiresReallocation(
         int currentWidth, int currentHeight, boolean allocated, int requestedWidth, int requestedHeight) {
      // Requested sizes below 1 are raised to 1, so a 0×0 request matches an existing 1×1
      // allocation and needs no reallocation.
      int width = Math.max(1, requestedWidth);
      int height = Math.max(1, requestedHeight);
      return !allocated || currentWidth != width || currentHeight != height;
   }

   static void includeScissor(ScissorState accumulated, ScissorState incoming) {
      // A disabled scissor means no clipping, so if either side is disabled the merged result is
      // unclipped too.
      if (!accumulated.enabled() || !incoming.enabled()) {
         accumulated.disable();
         return;
      }
      // Takes the bounding box of both rectangles. Example: (0,0,10,10) merged with (5,5,10,10)
      // gives (0,0,15,15).
      int minX = Math.min(accumulated.x(), incoming.x());
      int minY = Math.min(accumulated.y(), incoming.y());
      int maxX = Math.max(accumulated.x() + accumulated.width(), incoming.x() + incoming.width());
      int maxY = Math.max(accumulated.y() + accumulated.height(), incoming.y() + incoming.height());
      accumulated.enable(minX, minY, maxX - minX, maxY - minY);
   }
}
