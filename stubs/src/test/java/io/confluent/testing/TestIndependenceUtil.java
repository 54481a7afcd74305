/*
 * Stand-in for a test utility of the broker-side authorizer framework's test kit, which no
 * registry here serves. Written from this project's callers.
 */
package io.confluent.testing;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class TestIndependenceUtil {
  private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
  private static final AtomicLong COUNTER = new AtomicLong();

  /**
   * The prefix plus a short suffix that no other call, in this run or another, returns.
   */
  public static String uniquify(String prefix) {
    return prefix + RUN + "-" + COUNTER.incrementAndGet();
  }
}
