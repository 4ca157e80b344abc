// Stand-in for the maker's test helper, which no registry serves.
package io.confluent.testing;

import java.util.UUID;

public class TestIndependenceUtil {

  /** The string with a suffix that no other call gives. */
  public static String uniquify(String value) {
    return value + "-" + UUID.randomUUID();
  }
}
