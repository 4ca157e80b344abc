package io.confluent.rbacdb.orm;

import io.confluent.security.rbac.RoleBinding;
import java.util.Map;

/**
 * Changed bindings, each with whether it is now deleted, and the highest last change id among them
 * (0 when there are none).
 */
public record UpdatedRoleBindings(Map<RoleBinding, Boolean> deletedByRoleBinding,
                                  long maxLastChangeId) {
}
