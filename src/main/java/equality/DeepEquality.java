/*
 * Compares two values recursively: primitive arrays element by element, object arrays as lists,
 * lists in order and maps by key, with nested values going through the same checks.
 */
package equality;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Equality of the Pigeon data classes: lists, maps and arrays compare by their contents. */
public final class DeepEquality {
  private DeepEquality() {}

  public static boolean deepEquals(Object a, Object b) {
    if (a instanceof byte[] && b instanceof byte[]) {
      return Arrays.equals((byte[]) a, (byte[]) b);
    }
    if (a instanceof int[] && b instanceof int[]) {
      return Arrays.equals((int[]) a, (int[]) b);
    }
    if (a instanceof long[] && b instanceof long[]) {
      return Arrays.equals((long[]) a, (long[]) b);
    }
    if (a instanceof double[] && b instanceof double[]) {
      return Arrays.equals((double[]) a, (double[]) b);
    }
    if (a instanceof Object[] && b instanceof Object[]) {
      // Object arrays become list views, so their elements are compared by the list branch.
      return deepEquals(Arrays.asList((Object[]) a), Arrays.asList((Object[]) b));
    }
    if (a instanceof List && b instanceof List) {
      List<?> listA = (List<?>) a;
      List<?> listB = (List<?>) b;
      // Sizes are checked first, so the iterator over listB cannot run out inside the loop.
      if (listA.size() != listB.size()) {
        return false;
      }
      Iterator<?> itB = listB.iterator();
      for (Object item : listA) {
        if (!deepEquals(item, itB.next())) {
          return false;
        }
      }
      return true;
    }
    if (a instanceof Map && b instanceof Map) {
      Map<?, ?> mapA = (Map<?, ?>) a;
      Map<?, ?> mapB = (Map<?, ?>) b;
      if (mapA.size() != mapB.size()) {
        return false;
      }
      for (Map.Entry<?, ?> entry : mapA.entrySet()) {
        // containsKey is checked separately so a missing key is not taken as equal to a null
        // value, e.g. {k=null} against {j=null}.
        if (!mapB.containsKey(entry.getKey()) || !deepEquals(entry.getValue(), mapB.get(entry.getKey()))) {
          return false;
        }
      }
      return true;
    }
    // Mismatched kinds, such as an int[] against a long[], also end up here.
    return a == null ? b == null : a.equals(b);
  }
}
