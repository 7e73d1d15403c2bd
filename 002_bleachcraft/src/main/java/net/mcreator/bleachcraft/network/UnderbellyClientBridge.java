package net.mcreator.bleachcraft.network;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;

/**
 * Delivers payloads to their client receivers reflectively, so this common-side
 * file never names a client class (a dedicated server does not have them on the
 * classpath).
 */
final class UnderbellyClientBridge {

	/**
	 * Empty results are cached too, so a missing receiver is looked up and logged once. The key is
	 * the class name alone, so the first payloadType seen for a name fixes the handle.
	 */
	private static final Map<String, Optional<MethodHandle>> HANDLES = new ConcurrentHashMap<>();

	private UnderbellyClientBridge() {
	}

	/**
	 * @param className the client receiver's {@code accept} class; if it cannot be found,
	 *                  the payload is dropped after one log line.
	 */
	static <T> void deliver(String className, Class<T> payloadType, T payload) {
		Optional<MethodHandle> handle = HANDLES.computeIfAbsent(className, name -> {
			try {
				Class<?> type = Class.forName(name);
				// Needs a public class with a public static void accept(payloadType).
				return Optional.of(MethodHandles.publicLookup()
						.findStatic(type, "accept", MethodType.methodType(void.class, payloadType)));
			} catch (ReflectiveOperationException | LinkageError e) {
				BleachcraftMod.LOGGER.info("Underbelly: no client receiver {} yet; its payloads are dropped", name);
				return Optional.empty();
			}
		});
		if (handle.isEmpty())
			return;
		try {
			handle.get().invoke(payload);
		} catch (Throwable t) {
			BleachcraftMod.LOGGER.warn("Underbelly: {} failed on a payload", className, t);
		}
	}
}
