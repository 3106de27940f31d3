/*
 * Static helpers with no shared state: string concatenation and builder helpers, small int hash
 * combiners, lookups from int codes to names, a two-way mapping between rotation codes and
 * degrees, null-check shims that treat 0 as null, and a visibility switch that adds, removes or
 * hides a view in a container. Methods that take a StringBuilder append to the caller's builder
 * and return its whole content.
 */
package app.dispatch;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.FragmentManager;
import androidx.media3.common.util.Log;

import app.channel.ChannelError;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.ReflectionFactory;
import kotlin.reflect.KProperty1;

import java.util.HashMap;

public abstract class Helpers {
    /**
     * Logs string + string2 at debug level, with string3 as the tag.
     */
    public static void logMessage(String string, String string2, String string3) {
        Log.d(string3, new StringBuilder(string).append(string2).toString());
    }

    /**
     * Codes 1 to 6 map to the six names, and any other code, 0 included, returns the four-letter
     * text "null" rather than a null reference.
     */
    public static String networkTypeName(int n) {
        switch (n) {
            case 1: {
                return "NOT_REQUIRED";
            }
            case 2: {
                return "CONNECTED";
            }
            case 3: {
                return "UNMETERED";
            }
            case 4: {
                return "NOT_ROAMING";
            }
            case 5: {
                return "METERED";
            }
            case 6: {
                return "TEMPORARILY_UNMETERED";
            }
        }
        return "null";
    }

    /**
     * Works like networkTypeName: codes 1 to 6 give the state names, and anything else gives the
     * text "null".
     */
    public static String workStateName(int n) {
        switch (n) {
            case 1: {
                return "ENQUEUED";
            }
            case 2: {
                return "RUNNING";
            }
            case 3: {
                return "SUCCEEDED";
            }
            case 4: {
                return "FAILED";
            }
            case 5: {
                return "BLOCKED";
            }
            case 6: {
                return "CANCELLED";
            }
        }
        return "null";
    }

    /**
     * n is mapped to n - 1. Result 0 detaches the view, 1 attaches it if needed and shows
     * it, 2 sets GONE and 3 sets INVISIBLE; other results do nothing. Logging happens only when
     * FragmentManager.isLoggingEnabled(2) holds.
     */
    public static final void applyVisibility(int n, View view, ViewGroup container) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(container, "container");
        // Subtracting one turns the 1-based code into the branch index, so n = 2 gives n2 = 1 and
        // takes the attach-and-show branch, while n = 1 gives 0 and detaches.
        int n2 = n - 1;
        ViewGroup parentGroup = null;
        if (n2 != 0) {
            if (n2 == 1) {
                if (FragmentManager.isLoggingEnabled(2)) {
                    android.util.Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to VISIBLE");
                }
                ViewParent parent = view.getParent();
                // Attach the view to the container only when it has no parent yet
                if ((parent instanceof ViewGroup ? (ViewGroup) parent : parentGroup) == null) {
                    if (FragmentManager.isLoggingEnabled(2)) {
                        android.util.Log.v("FragmentManager",
                                "SpecialEffectsController: Adding view " + view + " to Container " + container);
                    }
                    container.addView(view);
                }
                view.setVisibility(0);
                return;
            }
            if (n2 == 2) {
                if (FragmentManager.isLoggingEnabled(2)) {
                    android.util.Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to GONE");
                }
                view.setVisibility(8);
                return;
            }
            if (n2 == 3) {
                if (FragmentManager.isLoggingEnabled(2)) {
                    android.util.Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
                }
                view.setVisibility(4);
                return;
            }
        } else {
            // The view is removed from whatever ViewGroup currently holds it, which need not be
            // container, and a view with no ViewGroup parent is left where it is.
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                parentGroup = (ViewGroup) parent;
            }
            if (parentGroup != null) {
                if (FragmentManager.isLoggingEnabled(2)) {
                    android.util.Log.v("FragmentManager",
                            "SpecialEffectsController: Removing view " + view + " from container " + parentGroup);
                }
                parentGroup.removeView(view);
            }
        }
    }

    /**
     * Inverts rotationToDegrees by trying codes 1 to 4 in order: 0 gives 1, 90 gives 2, 180 gives
     * 3 and 270 gives 4. Anything else, such as 45 or 360, throws IllegalArgumentException.
     */
    public static int rotationForDegrees(int n) {
        for (int n2 : new int[] {1, 2, 3, 4}) {
            if (Helpers.rotationToDegrees(n2) != n) continue;
            return n2;
        }
        throw new IllegalArgumentException("Invalid rotation degrees specified: " + n);
    }

    public static final boolean needsDimensionSwap(int n) {
        // Returns true only for codes 3, 4 and 6, and false for every other value, including 5.
        return n == 3 || n == 4 || n == 6;
    }

    /**
     * Codes 1 to 4 map to 0, 90, 180 and 270 degrees, and any other code reaches throw null, which
     * raises a NullPointerException.
     */
    public static int rotationToDegrees(int n) {
        if (n != 1) {
            if (n != 2) {
                if (n != 3) {
                    if (n == 4) return 270;
                    throw null;
                }
                return 180;
            }
            return 90;
        }
        return 0;
    }

    public static int combineHash(int n, int n2, int n3) {
        // A plain sum, so argument order does not matter and large values wrap around in int
        // arithmetic; for example, 1 + 2 + 3 = 6.
        return n + n2 + n3;
    }

    public static int combineHash4(int n, int n2, int n3, int n4) {
        return n + n2 + n3 + n4;
    }

    public static int combineLongHash(long l, int n, int n2) {
        // Long.hashCode folds the high and low 32 bits together, so for l = 5, n = 0 and n2 = 31
        // the result is (5 + 0) * 31 = 155.
        return (Long.hashCode(l) + n) * n2;
    }

    public static int combineStringHash(String string, int n, int n2) {
        return (string.hashCode() + n) * n2;
    }

    public static KProperty1 obtainResource(Class clazz, String string, String string2, int n, ReflectionFactory factory) {
        // Builds a one-receiver property reference from the class, the two strings and the int n,
        // and lets the reflection factory return it as a KProperty1.
        return factory.property1(new PropertyReference1Impl(clazz, string, string2, n));
    }

    public static String buildKey(int n, int n2, String string, String string2) {
        // Appends in the order string, n, string2, n2, so buildKey(3, 7, "a", "b") returns "a3b7".
        StringBuilder stringBuilder = new StringBuilder(string);
        stringBuilder.append(n);
        stringBuilder.append(string2);
        stringBuilder.append(n2);
        return stringBuilder.toString();
    }

    public static String concatWithInt(int n, String string, String string2) {
        StringBuilder stringBuilder = new StringBuilder(string);
        stringBuilder.append(n);
        stringBuilder.append(string2);
        return stringBuilder.toString();
    }

    public static String appendClassName(ReflectionFactory factory, Class clazz, StringBuilder stringBuilder) {
        // Appends the Kotlin class for clazz to the caller's builder, which stays changed after
        // the call, and returns everything the builder holds.
        stringBuilder.append(factory.getOrCreateKotlinClass(clazz));
        return stringBuilder.toString();
    }

    public static String concat(String string, String string2) {
        return new StringBuilder(string).append(string2).toString();
    }

    public static String concat3(String string, String string2, String string3) {
        StringBuilder stringBuilder = new StringBuilder(string);
        stringBuilder.append(string2);
        stringBuilder.append(string3);
        return stringBuilder.toString();
    }

    public static String concatWithThrowable(String string, Throwable throwable, String string2, String string3) {
        StringBuilder stringBuilder = new StringBuilder(string);
        stringBuilder.append(throwable);
        stringBuilder.append(string2);
        stringBuilder.append(string3);
        return stringBuilder.toString();
    }

    public static String appendLong(StringBuilder stringBuilder, long l, String string) {
        stringBuilder.append(l);
        stringBuilder.append(string);
        return stringBuilder.toString();
    }

    public static String appendStringChar(StringBuilder stringBuilder, String string, char c) {
        stringBuilder.append(string);
        stringBuilder.append(c);
        return stringBuilder.toString();
    }

    public static StringBuilder buildStringBuilder(int n, String string, String string2) {
        return new StringBuilder(string).append(n).append(string2);
    }

    public static StringBuilder newStringBuilder(String string, String string2, String string3) {
        return new StringBuilder(string).append(string2).append(string3);
    }

    // A value of 0 stands for null
    public static void checkNotNull(int value, String string) {
        // Nonzero values return at once, while 0 passes null to the Kotlin parameter check, which
        // throws and uses string as the parameter name.
        if (value != 0) return;
        Intrinsics.checkNotNullParameter(null, string);
    }

    public static void logInt(int n, String string, String string2) {
        Log.d(string2, new StringBuilder(string).append(n).toString());
    }

    public static void putTwo(int value, HashMap map, String string, int value2, String string2) {
        // Both ints are boxed as map values, and if string equals string2 the second put replaces
        // the first, leaving value2.
        map.put(string, value);
        map.put(string2, value2);
    }

    public static void requireNull(Object object) {
        // Any non-null argument throws ClassCastException, and null returns normally.
        if (object != null) {
            throw new ClassCastException();
        }
    }

    public static void reportEvent(String string, String string2, String string3) {
        // Wraps a ChannelError built from the three strings as a Kotlin Result failure value; the
        // method neither throws nor returns anything.
        ResultKt.createFailure(new ChannelError(string, string2, string3));
    }

    public static int combineIntHash(int n, int n2, int n3) {
        // Integer.hashCode(n) is n itself, so this computes (n + n2) * n3; for 2, 3 and 31 it
        // gives 155.
        return (Integer.hashCode(n) + n2) * n3;
    }

    // A value of 0 stands for null
    public static void checkNotNullWithMessage(int value, String string) {
        if (value != 0) return;
        // For 0, the Kotlin expression check receives null and throws, with string as the
        // expression text in its message.
        Intrinsics.checkNotNullExpressionValue(null, string);
    }
}
