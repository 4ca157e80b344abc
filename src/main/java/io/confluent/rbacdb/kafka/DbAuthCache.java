/*
 * Answers authorization requests from a per-principal cache of role bindings. The first findRule
 * for a principal loads its active bindings from the store, and later calls reuse that set until
 * it expires, so a binding written meanwhile is seen only after the TTL. The three
 * rbacRoleBindings lookups pass straight to the store and never touch the cache. The constructor
 * registers a rate and three gauges under fixed names on the given Metrics.
 */
package io.confluent.rbacdb.kafka;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Rate;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Role-binding lookups, and authorization decisions from each principal's bindings, which are
 * cached per principal for the configured TTL. Lookups of bindings go to the store at once.
 */
public class DbAuthCache {

  /**
   * Group name shared by all four metrics this class registers.
   */
  private static final String METRIC_GROUP = "db-auth-cache";

  /**
   * Outer bound on decisions: an action outside it is DENIED whatever the bindings say.
   */
  private final Scope scope;
  private final RbacOrmService ormService;
  /**
   * An entry is one principal's full active set, empty when it has none, so principals without
   * bindings are cached too.
   */
  private final Cache<KafkaPrincipal, Set<RoleBinding>> roleBindingsByPrincipal;
  private final Sensor findRuleSensor;

  /** Decides for actions within scope; registers its metrics on metrics. */
  public DbAuthCache(Scope scope, DbAuthStoreConfig config, RbacOrmService ormService,
                     Metrics metrics) {
    this.scope = scope;
    this.ormService = ormService;
    // A size of 0 keeps nothing, so every request reads the store. expireAfterWrite counts the TTL
    // from the load, not the last read, so with the default 60000 ms a removed binding can stay in
    // use up to a minute. recordStats is needed for the hit and miss gauges, which would otherwise
    // stay 0.
    this.roleBindingsByPrincipal = CacheBuilder.newBuilder()
        .maximumSize(config.getLong(DbAuthStoreConfig.CACHE_MAX_SIZE_PROP))
        .expireAfterWrite(config.getLong(DbAuthStoreConfig.CACHE_TTL_MS_PROP),
            TimeUnit.MILLISECONDS)
        .recordStats()
        .build();
    findRuleSensor = metrics.sensor("findrule");
    findRuleSensor.add(metrics.metricName("findrule-rate", METRIC_GROUP,
        "Authorization rule lookups per second."), new Rate());
    addGauge(metrics, "cache-size", "Principals cached.", roleBindingsByPrincipal::size);
    addGauge(metrics, "hit-count", "Lookups answered from the cache.",
        () -> roleBindingsByPrincipal.stats().hitCount());
    addGauge(metrics, "miss-count", "Lookups that read the store.",
        () -> roleBindingsByPrincipal.stats().missCount());
  }

  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    return ormService.rbacRoleBindings(principal);
  }

  public Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes) {
    return ormService.rbacRoleBindings(scopes);
  }

  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    return ormService.rbacRoleBindings(principal, scopes);
  }

  /**
   * ALLOWED when one of the principal's bindings is in the action's scope or a scope above it,
   * within this cache's scope, and its role grants the action's operation on the resource type.
   */
  public AuthorizeResult findRule(KafkaPrincipal principal, Action action) {
    // Counted once per request, whether it is answered from the cache or the store.
    findRuleSensor.record();
    Set<RoleBinding> roleBindings;
    try {
      // Concurrent misses for one principal share a single load. Guava wraps a checked failure of
      // the loader in ExecutionException; a runtime failure of the store arrives as Guava's
      // UncheckedExecutionException and is not caught here.
      roleBindings = roleBindingsByPrincipal.get(principal,
          () -> ormService.rbacRoleBindings(principal));
    } catch (ExecutionException e) {
      throw new IllegalStateException("Role bindings of " + principal + " could not be read", e);
    }
    // The cache's own scope is checked first and short-circuits. Example: a binding at
    // organization=acme/environment=stg can match an action there or at its cloud-cluster=1 below,
    // but not one at organization=acme alone; a matching scope still needs the policy to grant the
    // operation on the resource type.
    boolean allowed = scope.containsScope(action.scope()) && roleBindings.stream()
        .anyMatch(binding -> binding.scope().containsScope(action.scope())
            && ormService.rbacRoles().grants(binding.role(),
                action.resourcePattern().resourceType(), action.operation()));
    return allowed ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED;
  }

  /**
   * Wraps value as a Measurable that ignores the config and time and calls value at each metric
   * read, so the gauges follow the live cache.
   */
  private static void addGauge(Metrics metrics, String name, String description,
                               LongSupplier value) {
    metrics.addMetric(metrics.metricName(name, METRIC_GROUP, description),
        (Measurable) (config, now) -> value.getAsLong());
  }
}
