// Stand-in for the host's server info interface, which no registry serves.
package org.apache.kafka.server.authorizer.internals;

import java.util.Collection;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.metrics.Metrics;

public interface ConfluentAuthorizerServerInfo {

  ClusterResource clusterResource();

  int brokerId();

  Collection<Endpoint> endpoints();

  Endpoint interBrokerEndpoint();

  Metrics metrics();
}
