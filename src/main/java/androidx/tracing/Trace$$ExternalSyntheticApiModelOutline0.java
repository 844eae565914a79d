/*
 * Static helpers that each make one Android platform call: building WindowInsets builders, setting
 * the colour space a bitmap decode prefers, creating touch delegate info from a map and setting an
 * editor's content MIME types, so callers reach these APIs through plain static methods.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * The builder starts from the values of the given insets.
     */
    public static android.view.WindowInsets.Builder m(WindowInsets windowInsets) {
        return new android.view.WindowInsets.Builder(windowInsets);
    }

    public static android.view.WindowInsets.Builder m() {
        return new android.view.WindowInsets.Builder();
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static android.view.accessibility.AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new android.view.accessibility.AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * The array reference is stored as is, so later changes to the caller's array show through.
     */
    public static void m(EditorInfo editorInfo, String[] mimeTypes) {
        editorInfo.contentMimeTypes = mimeTypes;
    }
}
