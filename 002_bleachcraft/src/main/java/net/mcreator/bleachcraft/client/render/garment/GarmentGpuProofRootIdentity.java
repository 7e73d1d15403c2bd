/*
 * Builds a comparable identity for a proof root directory. read first checks, without following
 * links, that the path is a plain directory. It then returns the file system's own file key when
 * there is one. On the default Windows file system without a key, it opens the directory natively
 * and returns a volume plus file-id record. Any other case throws IOException.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.sun.jna.Memory;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HexFormat;

final class GarmentGpuProofRootIdentity {
    private GarmentGpuProofRootIdentity() {
    }

    static Object read(Path root) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isDirectory() || attributes.isSymbolicLink()) {
            throw new IOException("Proof root is not a plain directory");
        }
        Object key = attributes.fileKey();
        if (key != null) return key;
        // Only the default file system on Windows takes the native route, because root.toString()
        // is handed straight to a Win32 path-based open.
        if (Platform.isWindows() && root.getFileSystem().equals(FileSystems.getDefault())) {
            return Windows.read(root);
        }
        throw new IOException("Owned proof root identity is unavailable");
    }

    private record WindowsIdentity(long volume, String fileId) {}

    private static final class Windows {
        static WindowsIdentity read(Path root) throws IOException {
            Kernel32 kernel = Kernel32.INSTANCE;
            // Backup semantics are needed to open a directory handle, and the reparse-point flag
            // keeps a link from being followed, so the checks below see the entry itself. All
            // share modes are allowed so that other users of the directory are not blocked.
            WinNT.HANDLE handle = kernel.CreateFile(root.toString(), 0x80,
                    WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE | WinNT.FILE_SHARE_DELETE,
                    null, WinNT.OPEN_EXISTING,
                    WinNT.FILE_FLAG_BACKUP_SEMANTICS | WinNT.FILE_FLAG_OPEN_REPARSE_POINT, null);
            if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
                throw new IOException("Cannot open proof root identity: Win32 " + kernel.GetLastError());
            }
            try (Memory attributes = new Memory(8); Memory identity = new Memory(24)) {
                // Directory and reparse flags are checked again on the opened handle, because the
                // path could have changed after the attribute check above.
                if (!kernel.GetFileInformationByHandleEx(handle, 9, attributes, new WinDef.DWORD(8)))
                    throw new IOException("Cannot inspect proof root attributes: Win32 " + kernel.GetLastError());
                int flags = attributes.getInt(0);
                if ((flags & WinNT.FILE_ATTRIBUTE_DIRECTORY) == 0
                        || (flags & WinNT.FILE_ATTRIBUTE_REPARSE_POINT) != 0) {
                    throw new IOException("Proof root is not a plain Windows directory");
                }
                if (!kernel.GetFileInformationByHandleEx(handle, 18, identity, new WinDef.DWORD(24)))
                    throw new IOException("Cannot read proof root identity: Win32 " + kernel.GetLastError());
                // The first 8 bytes of the identity buffer become the volume and the next 16 are
                // hex-encoded as the file id, so two records are equal only when both match.
                return new WindowsIdentity(identity.getLong(0),
                        HexFormat.of().formatHex(identity.getByteArray(8, 16)));
            } finally {
                // The handle is closed on every path, and a close failure thrown from finally
                // replaces the result or any earlier exception.
                if (!kernel.CloseHandle(handle))
                    throw new IOException("Cannot close proof root identity handle: Win32 " + kernel.GetLastError());
            }
        }
    }
}
