/*
 * Opens up internal RbacOrmDbService queries for tests by subclassing it and adding public
 * wrappers. Each wrapper obtains a DSLContext from the parent and hands it to a parent method,
 * most of them overloads of the same name taking the context first. They cover reading the highest
 * published last-change id, reserving message sequence ids, recording a publish, and fetching
 * changed bindings.
 */
package io.confluent.rbacdb.orm;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.rbacdb.jooq.Tables;
import io.confluent.security.rbac.RbacRoles;

import java.util.List;

import javax.management.MalformedObjectNameException;

import org.jooq.Condition;
import org.jooq.DSLContext;

/**
 * A white-box tester for RbacOrmDbService. This class should be used only in unit or integration tests.
 */
public class WhiteBoxRbacOrmDbService extends RbacOrmDbService {

  public WhiteBoxRbacOrmDbService(RbacRoles rbacRoles,
                                  String dbUrl,
                                  String userName,
                                  String password,
                                  boolean skipHealthcheck,
                                  int connectionPoolSize) throws MalformedObjectNameException {
    super(rbacRoles,
          dbUrl,
          userName,
          password,
          skipHealthcheck,
          connectionPoolSize);
  }

  @VisibleForTesting
  public long maxPublishedRoleBindingLastChangeId() {
    DSLContext dsl = getDSLContext();
    return maxPublishedRoleBindingLastChangeId(dsl);
  }

  @VisibleForTesting
  public List<Long> nextEventsKafkaMessageSequenceIds(int n) {
    DSLContext dsl = getDSLContext();
    return nextEventsKafkaMessageSequenceIds(dsl, n);
  }

  @VisibleForTesting
  public void recordSuccessfulPublish(long maxEventsKafkaMessageSequenceId, long maxRoleBindingLastChangeId) {
    DSLContext dsl = getDSLContext();
    recordSuccessfulPublish(dsl, maxEventsKafkaMessageSequenceId, maxRoleBindingLastChangeId);
  }
  
  /**
   * Returns bindings whose changes come after the given last-change id, as decided by the parent
   * query.
   */
  @VisibleForTesting
  public UpdatedRoleBindings recentlyUpdatedRoleBindings(long sinceLastChangeId) {
    DSLContext dsl = getDSLContext();
    return recentlyUpdatedRoleBindings(dsl, sinceLastChangeId);
  }

  @VisibleForTesting
  public UpdatedRoleBindings fetchRoleBindings(String orgId, long endLastChangeId) {
    // jOOQ's between is inclusive at both ends, so endLastChangeId 5 selects the org's rows with
    // last-change ids 0 through 5.
    Condition whereCondition = Tables.ROLE_BINDING.ORGANIZATION_ID.equal(orgId)
        .and(Tables.ROLE_BINDING.LAST_CHANGE_ID.between(0L, endLastChangeId));

    DSLContext dsl = getDSLContext();
    return queryUpdatedRoleBindings(dsl, whereCondition);
  }
}
