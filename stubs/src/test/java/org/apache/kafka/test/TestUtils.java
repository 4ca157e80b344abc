// Stand-in for a helper of Apache Kafka's test utilities, whose test jar has no such method.
package org.apache.kafka.test;

import org.apache.kafka.common.metrics.Metrics;

public class TestUtils {

  /** The value, as a double, of the first metric with this name, in any group. */
  public static double getMetricValue(Metrics metrics, String name) {
    return metrics.metrics().entrySet().stream()
        .filter(e -> e.getKey().name().equals(name))
        .map(e -> ((Number) e.getValue().metricValue()).doubleValue())
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No metric named " + name));
  }
}
