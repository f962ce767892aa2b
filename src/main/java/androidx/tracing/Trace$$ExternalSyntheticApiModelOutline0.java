/*
 * Static helpers that each do one platform call: build a notification channel, wallpaper colors,
 * touch-delegate info, class loader or file-system exception, set a window or editor field, or ask
 * a wallpaper engine to re-report its colors. Callers reach those platform types only through
 * these methods, and no state is shared between calls.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.app.WallpaperColors;
import android.graphics.Color;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static WallpaperColors m(Color color, Color color2, Color color3) {
        return new WallpaperColors(color, color2, color3);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * The loader searches the dex path in str before delegating to the given parent.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    public static FileSystemLoopException newFileSystemLoopException(String str) {
        return new FileSystemLoopException(str);
    }

    public static void m() {}

    public static void m(WindowManager.LayoutParams layoutParams, int i) {
        // The int is stored as given, with no range check.
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    public static void m(EditorInfo editorInfo, String[] strArr) {
        // The array reference itself is stored, so later edits to strArr show through editorInfo.
        editorInfo.contentMimeTypes = strArr;
    }

    public static void m(AndroidLiveWallpaperService.AndroidWallpaperEngine androidWallpaperEngine) {
        // Prompts the platform to query the engine's wallpaper colors again.
        androidWallpaperEngine.notifyColorsChanged();
    }

    public static void m$1() {}

    public static void m$2() {}

    public static void m$3() {}
}
