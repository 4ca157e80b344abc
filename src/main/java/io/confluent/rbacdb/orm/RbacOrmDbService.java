/*
 * Reads and writes rows of the role-binding table through jOOQ over a HikariCP pool, turning a
 * RoleBinding into a row by joining its scope path with slashes and storing the principal's string
 * form, and back again. Reads of bindings skip deleted rows; every add or removal goes through
 * change, which draws the row's next last change id from a database sequence. The publishing
 * methods run on the DSLContext passed in: maxPublishedRoleBindingLastChangeId gives the since
 * value for recentlyUpdatedRoleBindings, whose maxLastChangeId, with the highest id from
 * nextEventsKafkaMessageSequenceIds, goes into recordSuccessfulPublish.
 */
package io.confluent.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Tables.PUBLISH_LOG;
import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool.PoolInitializationException;
import io.confluent.rbacdb.jooq.Sequences;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.tools.jdbc.JDBCUtils;

/**
 * The role-binding store in a SQL database (PostgreSQL, or H2 in PostgreSQL mode). Each binding is
 * one row of rbac.role_binding, keyed by principal, role and scope; a removal keeps the row with
 * deleted = true. Every change takes a new last change id, so the changes can be published in
 * order.
 */
public class RbacOrmDbService implements RbacOrmService {

  /**
   * The root scope, with no path elements, is stored as an empty string.
   */
  private static final String SCOPE_SEPARATOR = "/";
  private static final String ORGANIZATION_PREFIX = "organization=";

  private final RbacRoles rbacRoles;
  private final HikariDataSource dataSource;
  /**
   * Inferred once from the url, e.g. H2 for a jdbc:h2 url, and used for every statement.
   */
  private final SQLDialect dialect;

  /** Like the constructor below, with the default role policy. */
  public RbacOrmDbService(String dbUrl, String userName, String password, boolean skipHealthcheck,
                          int connectionPoolSize) {
    this(RbacRoles.loadDefaultPolicy(), dbUrl, userName, password, skipHealthcheck,
        connectionPoolSize);
  }

  /**
   * Opens a pool of connectionPoolSize connections. Unless skipHealthcheck, fails with an
   * IllegalStateException when the database does not accept a connection.
   */
  public RbacOrmDbService(RbacRoles rbacRoles, String dbUrl, String userName, String password,
                          boolean skipHealthcheck, int connectionPoolSize) {
    this.rbacRoles = rbacRoles;
    HikariConfig config = new HikariConfig();
    config.setJdbcUrl(dbUrl);
    config.setUsername(userName);
    config.setPassword(password);
    config.setMaximumPoolSize(connectionPoolSize);
    // The health check: unless skipped, the pool connects once as it opens.
    config.setInitializationFailTimeout(skipHealthcheck ? -1 : 1);
    // With a timeout of 1 ms HikariCP tries one connection at once and throws
    // PoolInitializationException if it fails; -1 skips the attempt, so a bad database then shows
    // only at the first query.
    try {
      dataSource = new HikariDataSource(config);
    } catch (PoolInitializationException e) {
      throw new IllegalStateException(
          "The database at " + dbUrl + " does not accept a connection", e);
    }
    dialect = JDBCUtils.dialect(dbUrl);
  }

  /**
   * A new context on each call; each statement borrows a pool connection and gives it back, so no
   * transaction spans two calls.
   */
  protected DSLContext getDSLContext() {
    return DSL.using(dataSource, dialect);
  }

  @Override
  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    // Principals are stored in toString form, e.g. User:alice, the form roleBinding parses back.
    return activeRoleBindings(ROLE_BINDING.PRINCIPAL.eq(principal.toString()));
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes) {
    return activeRoleBindings(scopeIn(scopes));
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    return activeRoleBindings(ROLE_BINDING.PRINCIPAL.eq(principal.toString()).and(scopeIn(scopes)));
  }

  /** The rows whose current reason is reason, deleted ones included. */
  public List<RoleBindingRecord> rbacRoleBindingRecordsIncludingDeleted(String reason) {
    // Matches only the reason of a row's latest change, since every change overwrites it.
    return getDSLContext().selectFrom(ROLE_BINDING).where(ROLE_BINDING.REASON.eq(reason)).fetch();
  }

  @Override
  public void addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role,
                             Scope scope) {
    addRoleBinding(callingPrincipal, principal, role, scope, null);
  }

  public void addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal, String role,
                             Scope scope, String reason) {
    // One map serves both the insert and the conflict update, so a re-add sets deleted false, a
    // new change id, the caller and the reason on the existing row.
    Map<Field<?>, Object> change = change(callingPrincipal, reason, false);
    // organization_id is the remainder of the first organization= element: acme for
    // organization=acme/environment=stg, null for a path without one. The update part does not set
    // it, and a conflicting row has the same scope.
    getDSLContext().insertInto(ROLE_BINDING)
        .set(ROLE_BINDING.PRINCIPAL, principal.toString())
        .set(ROLE_BINDING.ROLE, role)
        .set(ROLE_BINDING.SCOPE, scopeString(scope))
        .set(ROLE_BINDING.ORGANIZATION_ID, scope.path().stream()
            .filter(element -> element.startsWith(ORGANIZATION_PREFIX))
            .map(element -> element.substring(ORGANIZATION_PREFIX.length()))
            .findFirst().orElse(null))
        .set(change)
        .onConflict(ROLE_BINDING.PRINCIPAL, ROLE_BINDING.ROLE, ROLE_BINDING.SCOPE)
        .doUpdate()
        .set(change)
        .execute();
  }

  @Override
  public void removeRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal,
                                String role, Scope scope) {
    removeRoleBinding(callingPrincipal, principal, role, scope, null);
  }

  public void removeRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal principal,
                                String role, Scope scope, String reason) {
    // Matches at most one row, as principal, role and scope form the conflict key used by the add.
    markDeleted(callingPrincipal, reason, ROLE_BINDING.PRINCIPAL.eq(principal.toString())
        .and(ROLE_BINDING.ROLE.eq(role))
        .and(ROLE_BINDING.SCOPE.eq(scopeString(scope))));
  }

  public void removeAllRoleBindingsForPrincipal(KafkaPrincipal callingPrincipal,
                                                KafkaPrincipal principal, String reason) {
    markDeleted(callingPrincipal, reason, ROLE_BINDING.PRINCIPAL.eq(principal.toString()));
  }

  public void removeAllRoleBindingsForScope(KafkaPrincipal callingPrincipal, Scope scope,
                                            String reason) {
    // Exact scope string only; bindings in scopes below it are kept.
    markDeleted(callingPrincipal, reason, ROLE_BINDING.SCOPE.eq(scopeString(scope)));
  }

  /** The highest role binding change id that a successful publish recorded, 0 before any. */
  protected long maxPublishedRoleBindingLastChangeId(DSLContext dsl) {
    // The max over all log rows, so the latest of several publishes counts; an empty log yields
    // one row holding null.
    Long max = dsl.select(DSL.max(PUBLISH_LOG.MAX_ROLE_BINDING_LAST_CHANGE_ID))
        .from(PUBLISH_LOG).fetchOne().value1();
    return max == null ? 0L : max;
  }

  protected List<Long> nextEventsKafkaMessageSequenceIds(DSLContext dsl, int n) {
    return dsl.nextvals(Sequences.EVENTS_KAFKA_MESSAGE_SEQUENCE_ID_SEQ, n);
  }

  protected void recordSuccessfulPublish(DSLContext dsl, long maxEventsKafkaMessageSequenceId,
                                         long maxRoleBindingLastChangeId) {
    // Adds a row rather than updating one, so the log keeps every publish.
    dsl.insertInto(PUBLISH_LOG)
        .set(PUBLISH_LOG.MAX_EVENTS_KAFKA_MESSAGE_SEQUENCE_ID, maxEventsKafkaMessageSequenceId)
        .set(PUBLISH_LOG.MAX_ROLE_BINDING_LAST_CHANGE_ID, maxRoleBindingLastChangeId)
        .execute();
  }

  /** The bindings changed after sinceLastChangeId, deleted ones included. */
  protected UpdatedRoleBindings recentlyUpdatedRoleBindings(DSLContext dsl,
                                                            long sinceLastChangeId) {
    // Strictly greater, so passing the last published id skips changes already published.
    return queryUpdatedRoleBindings(dsl, ROLE_BINDING.LAST_CHANGE_ID.gt(sinceLastChangeId));
  }

  protected UpdatedRoleBindings queryUpdatedRoleBindings(DSLContext dsl, Condition condition) {
    Map<RoleBinding, Boolean> deletedByRoleBinding = new HashMap<>();
    // Starting at 0 makes a query with no rows report 0, like maxPublishedRoleBindingLastChangeId
    // before any publish.
    long maxLastChangeId = 0L;
    for (RoleBindingRecord record : dsl.selectFrom(ROLE_BINDING).where(condition).fetch()) {
      // Deleted rows come back with true, so a reader learns of removals as well as adds.
      deletedByRoleBinding.put(roleBinding(record), record.getDeleted());
      maxLastChangeId = Math.max(maxLastChangeId, record.getLastChangeId());
    }
    return new UpdatedRoleBindings(deletedByRoleBinding, maxLastChangeId);
  }

  @Override
  public void close() {
    dataSource.close();
  }

  private Set<RoleBinding> activeRoleBindings(Condition condition) {
    // No matching row gives an empty set, never null.
    return getDSLContext().selectFrom(ROLE_BINDING)
        .where(condition.and(ROLE_BINDING.DELETED.isFalse()))
        .fetch().stream()
        .map(RbacOrmDbService::roleBinding)
        .collect(Collectors.toSet());
  }

  /** Marks the active rows that match condition deleted, with the removal's reason. */
  private void markDeleted(KafkaPrincipal callingPrincipal, String reason, Condition condition) {
    // Rows already deleted are left alone, so removing a removed binding keeps its earlier change
    // id and reason; no match updates nothing and raises no error.
    getDSLContext().update(ROLE_BINDING)
        .set(change(callingPrincipal, reason, true))
        .where(condition.and(ROLE_BINDING.DELETED.isFalse()))
        .execute();
  }

  /** The columns that every add or removal sets. */
  private static Map<Field<?>, Object> change(KafkaPrincipal callingPrincipal, String reason,
                                              boolean deleted) {
    Map<Field<?>, Object> change = new HashMap<>();
    change.put(ROLE_BINDING.DELETED, deleted);
    // A sequence expression, not a number: the database draws the value as the statement runs, so
    // concurrent writers each get their own id.
    change.put(ROLE_BINDING.LAST_CHANGE_ID, Sequences.ROLE_BINDING_LAST_CHANGE_ID_SEQ.nextval());
    change.put(ROLE_BINDING.CHANGED_BY, callingPrincipal.toString());
    // Null from the interface methods, which clears the reason left by the row's previous change.
    change.put(ROLE_BINDING.REASON, reason);
    return change;
  }

  private static Condition scopeIn(Set<Scope> scopes) {
    // Exact match on the joined scope strings; a binding in a child scope does not match its
    // parent.
    return ROLE_BINDING.SCOPE.in(scopes.stream().map(RbacOrmDbService::scopeString)
        .collect(Collectors.toList()));
  }

  private static String scopeString(Scope scope) {
    return String.join(SCOPE_SEPARATOR, scope.path());
  }

  private static RoleBinding roleBinding(RoleBindingRecord record) {
    Scope.Builder scope = new Scope.Builder();
    // Splitting an empty string yields one empty element, which would give the root scope a blank
    // path element instead of none. Example: organization=acme/environment=stg splits into two
    // elements.
    if (!record.getScope().isEmpty()) {
      for (String element : record.getScope().split(SCOPE_SEPARATOR)) {
        scope.addPath(element);
      }
    }
    return new RoleBinding(SecurityUtils.parseKafkaPrincipal(record.getPrincipal()),
        record.getRole(), scope.build(), null);
  }
}
