/*
 * Groups an ordered draw list into consecutive runs whose nodes share the same configured bloom
 * radius and the same render context, and hands each run to the consumer as a sublist view.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/** Splits draws into consecutive runs sharing bloom radius and render context, keeping their order. */
final class ReiatsuCaptureBatches {
	private ReiatsuCaptureBatches() {
	}

	static <T> void forEach(List<T> draws, Function<T, ReiatsuSubmitNode> node,
			Consumer<List<T>> consume) {
		if (draws.isEmpty()) {
			return;
		}
		int start = 0;
		ReiatsuSubmitNode first = node.apply(draws.getFirst());
		int radius = radiusBits(first);
		ReiatsuRenderContext context = first.context();
		for (int index = 1; index < draws.size(); index++) {
			ReiatsuSubmitNode next = node.apply(draws.get(index));
			int nextRadius = radiusBits(next);
			// Context is compared by reference. A run breaks only on a change, so radii 1, 1, 2, 1
			// yield three runs.
			if (nextRadius != radius || next.context() != context) {
				consume.accept(draws.subList(start, index));
				start = index;
				radius = nextRadius;
				context = next.context();
			}
		}
		consume.accept(draws.subList(start, draws.size()));
	}

	private static int radiusBits(ReiatsuSubmitNode node) {
		// Comparing raw bits makes NaN match itself but 0.0 differ from -0.0.
		return Float.floatToIntBits(ReiatsuPostPolicy.configuredBloomRadius(node.material()));
	}
}
