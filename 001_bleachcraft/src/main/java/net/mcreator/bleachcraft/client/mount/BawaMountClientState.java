/*
 * Keeps the latest mount view sent by the server and builds toggle requests from it. accept must
 * have stored an owned view before nextToggle returns anything, and clear drops both the view and
 * the toggle counter.
 */
package net.mcreator.bleachcraft.client.mount;

import java.util.Objects;

import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.network.BawaMountTogglePayload;

public final class BawaMountClientState {
	private static BawaMountService.MountView view;
	private static int sequence;

	private BawaMountClientState() {}

	public static void accept(BawaMountService.MountView incoming) {
		// A new session nonce or character replaces the view and restarts toggle numbering. Within
		// the same session, an older revision is ignored, while an equal or newer one replaces the
		// view.
		if (view == null || view.sessionNonce() != incoming.sessionNonce()
				|| !Objects.equals(view.characterId(), incoming.characterId())) {
			sequence = 0;
		} else if (incoming.revision() < view.revision()) {
			return;
		}
		view = incoming;
	}

	public static boolean owned() {
		return view != null && view.owned() && view.characterId() != null;
	}

	public static BawaMountTogglePayload nextToggle() {
		if (!owned()) return null;
		// The counter is pre-incremented, so the first toggle after a reset carries 1.
		return new BawaMountTogglePayload(view.sessionNonce(), ++sequence, view.characterId(), view.revision());
	}

	public static BawaMountService.MountView view() {
		return view;
	}

	public static void clear() {
		view = null;
		sequence = 0;
	}
}
