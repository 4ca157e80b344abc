// Stand-in for the RBAC library's role policy, which no registry serves.
package io.confluent.security.rbac;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import java.util.Map;
import java.util.Set;

/** Which operations on which resource types each role grants. */
public class RbacRoles {

  private final Map<String, Map<String, Set<String>>> operationsByTypeByRole;

  /** Role name, then resource type name, then the names of the operations granted. */
  public RbacRoles(Map<String, Map<String, Set<String>>> operationsByTypeByRole) {
    this.operationsByTypeByRole = Map.copyOf(operationsByTypeByRole);
  }

  /** The roles that the store's bindings name. */
  public static RbacRoles loadDefaultPolicy() {
    Map<String, Set<String>> securityAdmin =
        Map.of("SecurityMetadata", Set.of("Alter", "Describe"));
    return new RbacRoles(Map.of(
        "CCloudRoleBindingAdmin", securityAdmin,
        "OrganizationAdmin", securityAdmin,
        "EnvironmentAdmin", securityAdmin,
        "CloudClusterAdmin", Map.of("Cluster", Set.of("Alter", "Describe"))));
  }

  public boolean grants(String role, ResourceType resourceType, Operation operation) {
    return operationsByTypeByRole.getOrDefault(role, Map.of())
        .getOrDefault(resourceType.name(), Set.of()).contains(operation.name());
  }
}
