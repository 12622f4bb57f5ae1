/*
 * Collects ints in an array that starts with 8 slots and doubles when full.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * A growing list of ints.
 */
public class IntVector {
  private int[] data = new int[8];
  private int size = 0;

  public void add(int value) {
    if (size == data.length) {
      data = Arrays.copyOf(data, size * 2);
    }
    data[size++] = value;
  }

  /**
   * Copies only the size filled slots.
   */
  public int[] toArray() {
    return Arrays.copyOf(data, size);
  }
}
