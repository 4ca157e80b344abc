package io.confluent.rbacdb.orm;

import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import java.util.Set;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The role-binding store. A binding is active until it is removed.
 */
public interface RbacOrmService extends AutoCloseable {

  /** The role policy that decides what a binding's role grants. */
  RbacRoles rbacRoles();

  /** The principal's active bindings. */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal);

  /** The active bindings, of all principals, whose scope is one of scopes. */
  Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes);

  /** The principal's active bindings whose scope is one of scopes. */
  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  /** Adds the binding, or makes a removed one active again, on behalf of callingPrincipal. */
  void addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role,
                      Scope scope);

  /** Marks the binding deleted, on behalf of callingPrincipal. */
  void removeRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role,
                         Scope scope);

  @Override
  void close();
}
