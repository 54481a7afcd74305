/*
 * Stand-in for the test utilities of kafka-clients' test jar, which this build does not use.
 * Written from this project's callers.
 */
package org.apache.kafka.test;

import org.apache.kafka.common.metrics.KafkaMetric;
import org.apache.kafka.common.metrics.Metrics;

public class TestUtils {

  /**
   * The value of the registry's metric with the given name.
   */
  public static double getMetricValue(Metrics metrics, String name) {
    for (KafkaMetric metric : metrics.metrics().values()) {
      if (metric.metricName().name().equals(name)) {
        return ((Number) metric.metricValue()).doubleValue();
      }
    }
    throw new IllegalArgumentException("No metric " + name);
  }
}
