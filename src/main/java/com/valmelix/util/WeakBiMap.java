/*
 * Keeps a two-way association in two WeakHashMaps, each storing the opposite object inside a
 * WeakReference, so neither side keeps the other alive. An entry disappears once either object is
 * collected, and null keys or values are ignored.
 */
package com.valmelix.util;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * A simple, weak bi-map
 */
public class WeakBiMap {

  private WeakHashMap forwardMap = new WeakHashMap();
  private WeakHashMap reverseMap = new WeakHashMap();

  public void put(final Object key, final Object value) {
    if (key != null && value != null) {
      forwardMap.put(key, new WeakReference(value));
      reverseMap.put(value, new WeakReference(key));
    }
  }

  /**
   * Returns null both when no entry exists and when the referent was collected.
   */
  private static Object getReferent(final WeakHashMap targetMap, final Object thisKey) {
    final WeakReference weakThatKey = (WeakReference) targetMap.get(thisKey);
    if (weakThatKey == null) {
      return null;
    } else {
      final Object thatKey = weakThatKey.get();
      // Referent was collected; drop the stale entry
      if (thatKey == null) {
        targetMap.remove(thisKey);
      }
      return thatKey;
    }
  }

  public Object getValue(final Object key) {
    return getReferent(forwardMap, key);
  }

  public Object getKey(final Object value) {
    return getReferent(reverseMap, value);
  }

}
