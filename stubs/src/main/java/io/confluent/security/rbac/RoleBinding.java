// Stand-in for the RBAC library's RoleBinding, which no registry serves.
package io.confluent.security.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import java.util.Collection;
import java.util.Set;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** A role given to a principal in a scope; no resources (null) means the whole scope. */
public record RoleBinding(KafkaPrincipal principal, String role, Scope scope,
                          Collection<ResourcePattern> resources) {

  public RoleBinding {
    resources = resources == null ? Set.of() : Set.copyOf(resources);
  }
}
