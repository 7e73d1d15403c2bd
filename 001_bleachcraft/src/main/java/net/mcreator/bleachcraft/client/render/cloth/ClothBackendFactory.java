/*
 * Resolves the cloth backend at most once per process. It checks that the physicsmod mod is
 * loaded, hashes that mod's jar with SHA-256 and compares the digest with the pinned value, then
 * loads the backend class by name and instantiates it. Any failed check or exception leaves the
 * backend null, meaning rigid clothing, and stores a readable reason that diagnostic() returns.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.neoforged.fml.ModList;

/** Enables acceleration only for the byte-pinned physics backend. */
public final class ClothBackendFactory {
    /** SHA-256 of the supported Physics Mod Pro v185g artifact. */
    public static final String V185G_SHA256 =
            "072eb1f3896c1b2830790a254eaa971e572a679bf83fd94b43aca853629e60c9";

    /**
     * These fields are written only inside the synchronized get().
     */
    private static ClothBackend backend;
    private static boolean attempted;
    private static String diagnostic = "not initialized";

    private ClothBackendFactory() {}

    /**
     * The comparison ignores case, and a null argument gives false.
     */
    public static boolean supportedFingerprint(String sha256) {
        return V185G_SHA256.equalsIgnoreCase(sha256);
    }

    public static synchronized ClothBackend get() {
        if (attempted) return backend;
        // This is set before any work, so a failed or throwing attempt is final. Later calls
        // return the cached result, which may be null.
        attempted = true;
        if (!ModList.get().isLoaded("physicsmod")) {
            diagnostic = "Physics Mod Pro missing; rigid clothing"; return null;
        }
        try {
            Path jar = ModList.get().getModFileById("physicsmod").getFile().getFilePath();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The jar is hashed in 64 KiB chunks so it is never held whole in memory. The loop
            // stops when read returns -1 at end of stream.
            try (InputStream input = Files.newInputStream(jar)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
            }
            if (!supportedFingerprint(HexFormat.of().formatHex(digest.digest()))) {
                diagnostic = "unsupported Physics Mod artifact (requires inspected Pro v185g); rigid clothing";
                return null;
            }
            // The class is loaded by name, and only after the fingerprint matches, so nothing that
            // refers to the optional mod is linked before then. A LinkageError from that loading
            // is caught below.
            ClothBackend candidate = (ClothBackend) Class.forName(
                    "net.mcreator.bleachcraft.client.render.cloth.physics.ProClothBackend")
                    .getConstructor().newInstance();
            candidate.enabled();
            // The backend is assigned only after construction and enabled() return, so an
            // exception from either leaves it null.
            backend = candidate;
            diagnostic = "Physics Mod Pro v185g";
        } catch (ReflectiveOperationException | LinkageError | RuntimeException | IOException
                 | NoSuchAlgorithmException exception) {
            diagnostic = "Pro backend unavailable (" + exception.getClass().getSimpleName() + "); rigid clothing";
        }
        return backend;
    }

    public static String diagnostic() { return diagnostic; }
}
