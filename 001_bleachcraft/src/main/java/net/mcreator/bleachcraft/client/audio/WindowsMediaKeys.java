package net.mcreator.bleachcraft.client.audio;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;

import org.lwjgl.glfw.GLFWNativeWin32;

/** The keyboard's media keys on Windows. GLFW does not report them, so a low-level keyboard hook on its own thread catches them. */
final class WindowsMediaKeys {

	private static final int VK_MEDIA_NEXT_TRACK = 0xB0;
	private static final int VK_MEDIA_PREV_TRACK = 0xB1;
	private static final int VK_MEDIA_STOP = 0xB2;
	private static final int VK_MEDIA_PLAY_PAUSE = 0xB3;

	private static volatile boolean active;
	private static volatile long gameWindow;
	private static volatile boolean installed;
	private static Thread thread;
	/**
	 * Kept in a static field so the callback stays reachable.
	 */
	private static WinUser.LowLevelKeyboardProc procedure; // must stay reachable, or the GC collects the callback out from under the hook

	private WindowsMediaKeys() {
	}

	static void install(long glfwWindow, Consumer<BleachMusicControls.Command> commands) {
		// Installs at most once; a failed attempt that got as far as starting the thread is not
		// retried.
		if (thread != null)
			return;
		try {
			// The hook compares native handles, so the GLFW window is converted to its Win32
			// handle; 0 means none is available and nothing is installed.
			gameWindow = GLFWNativeWin32.glfwGetWin32Window(glfwWindow);
			if (gameWindow == 0L)
				return;
			thread = new Thread(() -> run(commands), "BleachCraft media keys");
			thread.setDaemon(true);
			thread.start();
		} catch (Throwable failure) { // the native libraries may be missing
			BleachcraftMod.LOGGER.warn("Media keys unavailable: {}", failure.toString());
		}
	}

	/** Media keys are only handled while active. */
	static void setActive(boolean value) {
		active = value;
	}

	static boolean installed() {
		return installed;
	}

	static BleachMusicControls.Command fromVirtualKey(int key) {
		return switch (key) {
			case VK_MEDIA_NEXT_TRACK -> BleachMusicControls.Command.NEXT;
			case VK_MEDIA_PREV_TRACK -> BleachMusicControls.Command.PREVIOUS;
			// Stop is mapped to pause rather than ending playback.
			case VK_MEDIA_STOP -> BleachMusicControls.Command.PAUSE;
			case VK_MEDIA_PLAY_PAUSE -> BleachMusicControls.Command.PLAY_PAUSE;
			default -> null;
		};
	}

	private static void run(Consumer<BleachMusicControls.Command> commands) {
		// Autorepeat delivers downs with no up between them; one tap must fire once.
		Set<Integer> down = new HashSet<>();
		procedure = (code, wParam, info) -> {
			try {
				// A negative code must be passed on untouched.
				if (code >= 0 && active) {
					BleachMusicControls.Command command = fromVirtualKey(info.vkCode);
					// Keys only count while the game window is in front; otherwise they pass
					// through to other programs.
					if (command != null && foreground()) {
						int message = wParam.intValue();
						if (message == WinUser.WM_KEYDOWN || message == WinUser.WM_SYSKEYDOWN) {
							if (down.add(info.vkCode))
								commands.accept(command);
						} else {
							down.remove(info.vkCode);
						}
						// Returning non-zero swallows the key so other programs do not also act on it.
						return new WinDef.LRESULT(1);
					}
				}
				// Key ups are still tracked while inactive or unfocused, so a key released there
				// is not left marked down and does not block the next press.
				if (info != null && (wParam.intValue() == WinUser.WM_KEYUP || wParam.intValue() == WinUser.WM_SYSKEYUP))
					down.remove(info.vkCode);
			} catch (Throwable failure) {
				BleachcraftMod.LOGGER.warn("Media key handling failed: {}", failure.toString());
			}
			// Every key the hook does not swallow is passed on to the next hook in the chain.
			return User32.INSTANCE.CallNextHookEx(null, code, wParam, new WinDef.LPARAM(Pointer.nativeValue(info.getPointer())));
		};
		// A low-level hook is called on the thread that installed it, which must therefore run the
		// message loop below.
		WinUser.HHOOK hook = User32.INSTANCE.SetWindowsHookEx(WinUser.WH_KEYBOARD_LL, procedure, Kernel32.INSTANCE.GetModuleHandle(null), 0);
		if (hook == null) {
			BleachcraftMod.LOGGER.warn("Media keys unavailable: the keyboard hook was refused ({})", Kernel32.INSTANCE.GetLastError());
			return;
		}
		installed = true;
		try {
			WinUser.MSG message = new WinUser.MSG();
			// GetMessage returns 0 on quit and -1 on error; either ends the loop and removes the
			// hook.
			while (User32.INSTANCE.GetMessage(message, null, 0, 0) > 0) {
				User32.INSTANCE.TranslateMessage(message);
				User32.INSTANCE.DispatchMessage(message);
			}
		} finally {
			installed = false;
			User32.INSTANCE.UnhookWindowsHookEx(hook);
		}
	}

	private static boolean foreground() {
		WinDef.HWND window = User32.INSTANCE.GetForegroundWindow();
		return window != null && Pointer.nativeValue(window.getPointer()) == gameWindow;
	}
}
