/*
 * Static helpers for null-tolerant equality, hashing and ordering, unique photo file names, array
 * conversion and chunked iteration over lists; the methods share no state and need no call order.
 */
package com.talrerel.osmose.core.util;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.function.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CommonUtils {

  public static boolean objectsEqual(Object a, Object b) {
    if (a == null) {
      if (b != null) {
        return false;
      }
    } else if (!a.equals(b)) {
      return false;
    }
    return true;
  }

  /**
   * Folds one value into a running hash with multiplier 31, counting null as 0; for example, hash
   * 1 and an object hashing to 5 give 36.
   */
  public static int combineHash(int hash, Object obj) {
    return 31 * hash + (obj == null ? 0 : obj.hashCode());
  }

  public static long combineHashLong(long hash, Object obj) {
    return 31L * hash + (obj == null ? 0L : obj.hashCode());
  }

  /**
   * Orders null before any non-null value: null against "a" gives -1, and two nulls give 0.
   */
  public static <T> int compareNullable(Comparable<T> a, T b) {
    final int result;
    if (a != null) {
      if (b != null) {
        result = a.compareTo(b);
      } else {
        result = 1;
      }
    } else if (b != null) {
      result = -1;
    } else {
      result = 0;
    }
    return result;
  }

  /**
   * Unlike compareNullable, this puts null after any non-null string: "a" against null gives -1.
   */
  public static <T> int compareStrings(String a, String b) {
    final int result;
    if (a != null) {
      if (b != null) {
        result = a.compareTo(b);
      } else {
        result = -1;
      }
    } else if (b != null) {
      result = 1;
    } else {
      result = 0;
    }
    return result;
  }

  /**
   * An absent Optional orders before a present one, the same rule compareNullable applies to null.
   */
  public static <T> int compareOptionals(Optional<? extends Comparable<T>> a, Optional<? extends T> b) {
    final int result;
    if (a.isPresent()) {
      if (b.isPresent()) {
        result = a.get().compareTo(b.get());
      } else {
        result = 1;
      }
    } else if (b.isPresent()) {
      result = -1;
    } else {
      result = 0;
    }
    return result;
  }

  public static String newPhotoFileName() {
    SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault());

    // nanoTime is appended after the millisecond timestamp so that names built within the same
    // millisecond normally still differ.
    return dataFormat.format(new Date()) + System.nanoTime() + ".jpg";
  }

  public static String[] toStringArray(Collection<String> collection) {
    return collection.toArray(new String[collection.size()]);
  }

  // Hands the list to the consumer in consecutive chunks of at most partitionSize elements,
  // reusing the same partition list for every chunk
  public static <T> void partition(List<T> list, int partitionSize, Consumer<List<T>> consumer) {
    // Consumers must copy a chunk to keep it, because it is cleared and refilled on the next pass;
    // five elements with size 2 give [0,1], [2,3], [4], and an empty list never reaches the
    // consumer.
    List<T> partition = new ArrayList<T>(partitionSize);
    boolean remaining = !list.isEmpty();
    int index = 0;
    for (; remaining; remaining = index < list.size()) {
      partition.clear();
      for (int count = 0; count < partitionSize && index < list.size(); count++, index++) {
        partition.add(list.get(index));
      }
      consumer.accept(partition);
    }
  }
}
