/*
 * Tests a role-binding cache over an H2-backed store in two modes: with a short time-to-live, and
 * with `max.size` 0. Each test builds a `DbAuthStoreConfig`, a `DbAuthCache` and a `DbAuthWriter`
 * that share one `RbacOrmService` and one `Metrics` registry. The cache is stored in a static
 * field of `TestDbAccessRuleProvider`, and an `EmbeddedAuthorizer` is set up with the "DB_TEST"
 * provider. Bindings are written through the writer. The tests then check what the cache reports
 * directly, what `authorize` decides after the TTL has passed, and the cache-size, hit-count,
 * miss-count and findrule-rate metrics.
 */
package io.confluent.rbacdb.kafka;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;
import org.apache.kafka.test.TestUtils;
import org.testcontainers.shaded.com.google.common.collect.ImmutableSet;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Each test method gets a fresh database from `setup` and closes its ORM connection in `tearDown`,
 * so no role bindings carry over between tests.
 */
public class DbAuthCacheExpirationTest {
  /**
   * Store used by both the cache and the writer in every test, so a write through the writer is
   * visible to the cache's next database read.
   */
  protected RbacOrmService ormService;
  /**
   * Starts as the database settings from the test bed; each test then adds its own cache size and
   * TTL keys before building `DbAuthStoreConfig`.
   */
  Map<String, String> configMap;

  private final KafkaPrincipal alice = new KafkaPrincipal("User", "alice");
  private final KafkaPrincipal bob = new KafkaPrincipal("User", "bob");

  /**
   * The scopes form a tree: `acmeOrg` is the parent of `acmeDev` and `acmeStg`, and each cluster
   * scope sits under one environment.
   */
  private final Scope acmeOrg = new Scope.Builder().addPath("organization=acme").build();
  private final Scope acmeDev =
      new Scope.Builder().addPath("organization=acme").addPath("environment=dev").build();
  private final Scope acmeStg =
      new Scope.Builder().addPath("organization=acme").addPath("environment=stg").build();
  /**
   * Cluster 1 sits under the stg environment, so a binding at `acmeStg` is expected to cover it.
   */
  private final Scope acmeStgLkc1 =
      new Scope.Builder()
          .addPath("organization=acme")
          .addPath("environment=stg")
          .addPath("cloud-cluster=1")
          .build();
  /**
   * Cluster 2 sits under the dev environment, so only a binding at `acmeDev` or `acmeOrg` is
   * expected to cover it.
   */
  private final Scope acmeDevLkc2 =
      new Scope.Builder()
          .addPath("organization=acme")
          .addPath("environment=dev")
          .addPath("cloud-cluster=2")
          .build();

  /**
   * Custom resource type that the Alter actions below target.
   */
  ResourceType SECURITY_METADATA_TYPE = new ResourceType("SecurityMetadata");

  ResourcePattern SECURITY_METADATA =
      new ResourcePattern(
          SECURITY_METADATA_TYPE, "security-metadata", PatternType.LITERAL);

  Operation ALTER = new Operation("Alter");

  /**
   * Each action asks for Alter on the same security-metadata resource and differs only in scope.
   * The scope is what decides which role binding, if any, grants it.
   */
  Action doRoleBindingOrg = new Action(acmeOrg, SECURITY_METADATA, ALTER);
  Action doRoleBindingEnvDev = new Action(acmeDev, SECURITY_METADATA, ALTER);
  Action doRoleBindingEnvDevLkc2 = new Action(acmeDevLkc2, SECURITY_METADATA, ALTER);
  Action doRoleBindingEnvStg = new Action(acmeStg, SECURITY_METADATA, ALTER);
  Action doRoleBindingEnvStgLkc1 = new Action(acmeStgLkc1, SECURITY_METADATA, ALTER);

  /**
   * The database is keyed by the test method's name, so tests that run in sequence work on
   * separate schemas.
   */
  @BeforeMethod
  public void setup(Method method) throws SQLException, MalformedObjectNameException {
    H2DBTestBed h2DBTestBed = new H2DBTestBed();
    h2DBTestBed.setupDb(method.getName());
    this.configMap = h2DBTestBed.getConfigMap();
    // The cache and writer built later in each test take this service, so it must exist before any
    // test body runs.
    ormService =
        new RbacOrmDbService(h2DBTestBed.getDbUrl(), "testuser", "testpass", true, 10);
  }

  /**
   * Only the ORM service is closed here; each test closes its own authorizer and writer.
   */
  @AfterMethod
  public void tearDown() throws Exception {
    ormService.close();
  }

  @Test
  public void testDBAuthCacheWithCacheDisabled() throws Exception {
    verifyDBAuthCache(false);
  }

  @Test
  public void testDBAuthCacheWithCacheEnabled() throws Exception {
    verifyDBAuthCache(true);
  }

  /**
   * Runs the same sequence of grants, a revoke and permission checks for both cache modes. When
   * caching is on, it sleeps one TTL (100 ms) before each block of `authorize` checks, so
   * decisions cached before a write have expired. With `max.size` 0 the checks run right away.
   */
  public void verifyDBAuthCache(boolean enableCache) throws Exception {

    // Declared outside the try so the finally block can close it; it stays null if anything fails
    // before the writer is built.
    DbAuthWriter dbAuthWriter = null;
    try (
        EmbeddedAuthorizer dbAuthorizer = new EmbeddedAuthorizer()
    ) {
      configureAuthorizer(dbAuthorizer, "DB_TEST");

      // A TTL of 100 ms matches the `Thread.sleep(100)` calls below. Raising the TTL without
      // raising those sleeps would make the later `authorize` checks see stale decisions.
      if (enableCache) {
        configMap.put("confluent.metadata.server.db.auth.cache.max.size", "5");
        configMap.put("confluent.metadata.server.db.auth.cache.ttl.ms", "100");
      } else {
        // Size 0 is the disabled mode; `testFindRuleInvocationMetric` shows every lookup in this
        // mode still counts as a miss and the cache size stays 0.
        configMap.put("confluent.metadata.server.db.auth.cache.max.size", "0");
      }
      DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(configMap);
      Metrics metrics = new Metrics();
      DbAuthCache dbAuthCache =
          new DbAuthCache(
              Scope.ROOT_SCOPE,
              dbAuthStoreConfig,
              ormService,
              metrics);

      dbAuthWriter =
          new DbAuthWriter(Scope.ROOT_SCOPE, dbAuthStoreConfig, ormService, metrics);
      // The authorizer was configured with the "DB_TEST" provider, and the `authorize` results
      // below follow writes made to this cache's store. The assignment therefore has to happen
      // before the first `authorize` call.
      TestDbAccessRuleProvider.dbAuthCache = dbAuthCache;
      // Both principals start with no bindings because the database is new for this method.
      assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty());
      assertTrue(dbAuthCache.rbacRoleBindings(bob).isEmpty());

      // test allow scopes:
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingOrg)).get(0),
          AuthorizeResult.DENIED);
      // Before any grant, each scope is denied; with caching on, these lookups may leave DENIED
      // decisions that only the later sleep clears.
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.DENIED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStgLkc1)).get(0),
          AuthorizeResult.DENIED);

      // Waits up to one second for the write to finish, so the reads below run against the stored
      // binding.
      dbAuthWriter
          .addClusterRoleBinding(bob, "EnvironmentAdmin", acmeStg)
          .toCompletableFuture().get(1, TimeUnit.SECONDS);

      // These direct queries see the new binding at once in both modes; only the `authorize` path
      // waits on the sleep.
      assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 1);

      assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");
      // The scope-set query counts bindings at exactly the listed scopes. The one binding is at
      // `acmeStg`, so its parent `acmeOrg` and its sibling `acmeDev` each count 0.
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 0);
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 0);

      // Principal-and-scopes query: bob's only binding is at `acmeStg`, which is in the set
      // {acmeStg, acmeOrg}, so the count is 1.
      assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);
      if (enableCache) {
        Thread.sleep(100);
      }
      // EnvironmentAdmin at `acmeStg` grants stg (ALLOWED) but neither its parent org nor the
      // sibling dev (both DENIED).
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.ALLOWED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingOrg)).get(0),
          AuthorizeResult.DENIED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvDev)).get(0),
          AuthorizeResult.DENIED);
      // The cluster scope `acmeStgLkc1` lies under `acmeStg`, so the environment-level binding
      // covers it.
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStgLkc1)).get(0),
          AuthorizeResult.ALLOWED);
      // Cluster 2 lies under dev, where bob has no binding yet.
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvDevLkc2)).get(0),
          AuthorizeResult.DENIED);

      // Repeats checks made just above, so when caching is on they can be answered from entries
      // made moments earlier; the results must not change.
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingOrg)).get(0),
          AuthorizeResult.DENIED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvDev)).get(0),
          AuthorizeResult.DENIED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvDevLkc2)).get(0),
          AuthorizeResult.DENIED);

      // add DEV role for bob:

      dbAuthWriter
          .addClusterRoleBinding(bob, "EnvironmentAdmin", acmeDev)
          .toCompletableFuture().get(1, TimeUnit.SECONDS);

      // Bob now has two bindings, stg and dev, each on its own scope, so both the stg set and the
      // dev set count 1.
      assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 2);

      assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 0);

      if (enableCache) {
        Thread.sleep(100);
      }
      // The new dev binding is outside {acmeStg, acmeOrg}, so this count stays 1.
      assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);

      // After the sleep, the dev binding grants dev and its cluster `acmeDevLkc2`; stg stays
      // allowed and org stays denied.
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvDev)).get(0),
          AuthorizeResult.ALLOWED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingOrg)).get(0),
          AuthorizeResult.DENIED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvDevLkc2)).get(0),
          AuthorizeResult.ALLOWED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStgLkc1)).get(0),
          AuthorizeResult.ALLOWED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingOrg)).get(0),
          AuthorizeResult.DENIED);

      // Add OrganizationAdmin privilege for bob

      dbAuthWriter
          .addClusterRoleBinding(bob, "OrganizationAdmin", acmeOrg)
          .toCompletableFuture().get(1, TimeUnit.SECONDS);
      // Third binding, at the org level, held by bob alongside the two environment ones.
      assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 3);

      assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 1);
      // Both the stg and org bindings match the set now, giving 2.
      assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 2);
      if (enableCache) {
        Thread.sleep(100);
      }
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.ALLOWED);
      // OrganizationAdmin at the parent scope is what makes org ALLOWED; dev and stg are also
      // covered by their own bindings.
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingOrg)).get(0),
          AuthorizeResult.ALLOWED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvDev)).get(0),
          AuthorizeResult.ALLOWED);

      // Remove OrganizationAdmin privilege for bob
      dbAuthWriter
          .removeRoleBinding(bob, "OrganizationAdmin", acmeOrg)
          .toCompletableFuture().get(1, TimeUnit.SECONDS);
      // Revoking the org binding leaves stg and dev, so bob is back to two bindings and `acmeOrg`
      // counts 0.
      assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 2);

      assertTrue(dbAuthCache.rbacRoleBindings(alice).isEmpty(), "alice still no role");
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 0);
      assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);
      if (enableCache) {
        Thread.sleep(100);
      }
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.ALLOWED);
      // Once the TTL has passed after the revoke, the org check falls back to DENIED, while the
      // environment grants remain.
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingOrg)).get(0),
          AuthorizeResult.DENIED);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvDev)).get(0),
          AuthorizeResult.ALLOWED);

      // test alice role additions

      // Add OrganizationAdmin privilege for alice
      assertEquals(
          dbAuthorizer.authorize(
              alice, "", Collections.singletonList(doRoleBindingOrg)).get(0),
          AuthorizeResult.DENIED);
      // Alice has had no bindings in this test, so all three checks are denied before her grant.
      assertEquals(
          dbAuthorizer.authorize(
              alice, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.DENIED);
      assertEquals(
          dbAuthorizer.authorize(
              alice, "", Collections.singletonList(doRoleBindingEnvDev)).get(0),
          AuthorizeResult.DENIED);

      // Alice's org binding also makes alice show up in the org scope-set count, while bob's
      // counts stay the same.
      dbAuthWriter
          .addClusterRoleBinding(alice, "OrganizationAdmin", acmeOrg)
          .toCompletableFuture().get(1, TimeUnit.SECONDS);

      assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 2);
      assertEquals(dbAuthCache.rbacRoleBindings(alice).size(), 1);

      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
      // The scope-set query counts bindings from all principals: this single org binding is
      // alice's, since bob's was revoked.
      assertEquals(dbAuthCache.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 1);
      // The principal filter leaves out alice's org binding, so bob's count stays at 1 (his stg
      // binding).
      assertEquals(dbAuthCache.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);
      if (enableCache) {
        Thread.sleep(100);
      }
      // Alice's one org-level binding is enough to allow stg and dev as well, because both lie
      // under `acmeOrg`.
      assertEquals(
          dbAuthorizer.authorize(
              alice, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.ALLOWED);
      assertEquals(
          dbAuthorizer.authorize(
              alice, "", Collections.singletonList(doRoleBindingOrg)).get(0),
          AuthorizeResult.ALLOWED);
      assertEquals(
          dbAuthorizer.authorize(
              alice, "", Collections.singletonList(doRoleBindingEnvDev)).get(0),
          AuthorizeResult.ALLOWED);
    } finally {
      // Runs after the try-with-resources has already closed the authorizer.
      if (dbAuthWriter != null) {
        dbAuthWriter.close();
      }
    }
  }

  /**
   * Shows that a cached decision outlives a revoke until the TTL passes: the ALLOWED result is
   * served from the cache right after the binding is removed, then becomes DENIED after a 100 ms
   * sleep.
   */
  @Test
  public void testDBAuthCacheEvictions() throws Exception {

    DbAuthWriter dbAuthWriter = null;
    try (
        EmbeddedAuthorizer dbAuthorizer = new EmbeddedAuthorizer()
    ) {
      configureAuthorizer(dbAuthorizer, "DB_TEST");

      configMap.put("confluent.metadata.server.db.auth.cache.max.size", "5");
      configMap.put("confluent.metadata.server.db.auth.cache.ttl.ms", "100");
      DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(configMap);

      Metrics metrics = new Metrics();
      DbAuthCache dbAuthCache =
          new DbAuthCache(
              Scope.ROOT_SCOPE,
              dbAuthStoreConfig,
              ormService,
              metrics);

      dbAuthWriter =
          new DbAuthWriter(Scope.ROOT_SCOPE, dbAuthStoreConfig, ormService, metrics);
      // Stored before any `authorize` call so the "DB_TEST" provider reads this test's cache.
      TestDbAccessRuleProvider.dbAuthCache = dbAuthCache;
      assertTrue(dbAuthCache.rbacRoleBindings(bob).isEmpty());

      dbAuthWriter
          .addClusterRoleBinding(bob, "EnvironmentAdmin", acmeStg)
          .toCompletableFuture().get(1, TimeUnit.SECONDS);

      // The ALLOWED check just below caches a decision for bob at `acmeStg` with a 100 ms TTL.
      assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 1);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.ALLOWED);

      dbAuthWriter
          .removeRoleBinding(bob, "EnvironmentAdmin", acmeStg)
          .toCompletableFuture().get(1, TimeUnit.SECONDS);
      // The direct query already shows the revoke, with 0 bindings.
      assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 0);
      // Still ALLOWED because the decision cached by the check above has not expired. This relies
      // on this line running within 100 ms of that check.
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.ALLOWED);
      // Sleeping one full TTL expires the entry, so the next lookup reads the store and finds no
      // binding.
      Thread.sleep(100);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.DENIED);
    } finally {
      if (dbAuthWriter != null) {
        dbAuthWriter.close();
      }
    }
  }

  /**
   * The opposite of the eviction test: a DENIED decision cached before a grant hides the grant
   * until the TTL passes.
   */
  @Test
  public void testDBAuthCacheAdditions() throws Exception {

    DbAuthWriter dbAuthWriter = null;
    try (
        EmbeddedAuthorizer dbAuthorizer = new EmbeddedAuthorizer()
    ) {
      configureAuthorizer(dbAuthorizer, "DB_TEST");

      configMap.put("confluent.metadata.server.db.auth.cache.max.size", "5");
      configMap.put("confluent.metadata.server.db.auth.cache.ttl.ms", "100");
      DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(configMap);

      Metrics metrics = new Metrics();
      DbAuthCache dbAuthCache =
          new DbAuthCache(
              Scope.ROOT_SCOPE,
              dbAuthStoreConfig,
              ormService,
              metrics);

      dbAuthWriter =
          new DbAuthWriter(Scope.ROOT_SCOPE, dbAuthStoreConfig, ormService, metrics);
      TestDbAccessRuleProvider.dbAuthCache = dbAuthCache;
      assertTrue(dbAuthCache.rbacRoleBindings(bob).isEmpty());

      // This DENIED result is cached for bob at `acmeStg` with a 100 ms TTL.
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.DENIED);

      dbAuthWriter
          .addClusterRoleBinding(bob, "EnvironmentAdmin", acmeStg)
          .toCompletableFuture().get(1, TimeUnit.SECONDS);

      assertEquals(dbAuthCache.rbacRoleBindings(bob).size(), 1);
      // Still DENIED even though the binding exists, because the cached decision from above is
      // used within its TTL.
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.DENIED);
      // After one TTL the stale entry has expired, and the fresh lookup sees the binding.
      Thread.sleep(100);
      assertEquals(
          dbAuthorizer.authorize(
              bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
          AuthorizeResult.ALLOWED);
    } finally {
      if (dbAuthWriter != null) {
        dbAuthWriter.close();
      }
    }
  }

  /**
   * With caching off, checks that the findrule rate rises during lookups and falls to zero when
   * idle, and that every lookup is counted as a miss while size and hits stay 0.
   */
  @Test
  public void testFindRuleInvocationMetric() throws Exception {
    DbAuthWriter dbAuthWriter = null;
    try (
        EmbeddedAuthorizer dbAuthorizer = new EmbeddedAuthorizer()
    ) {
      configureAuthorizer(dbAuthorizer, "DB_TEST");

      // No TTL is set because the cache size is 0 in this test.
      configMap.put("confluent.metadata.server.db.auth.cache.max.size", "0");
      DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(configMap);

      // A 1-second sample window lets `verifyMetricValue` watch the rate drop to zero after two
      // idle seconds.
      Metrics metrics = new Metrics(
          new MetricConfig().timeWindow(1, TimeUnit.SECONDS)
      );

      dbAuthWriter =
          new DbAuthWriter(Scope.ROOT_SCOPE, dbAuthStoreConfig, ormService, metrics);

      // Assigned directly because this test only reads the cache through the authorizer and its
      // metrics.
      TestDbAccessRuleProvider.dbAuthCache =
          new DbAuthCache(
              Scope.ROOT_SCOPE,
              dbAuthStoreConfig,
              ormService,
              metrics);

      for (int i = 0; i < 10; i++) {
        assertEquals(
            dbAuthorizer.authorize(
                bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.DENIED);
      }
      verifyMetricValue(metrics, "findrule-rate");
      // Ten lookups with the cache off: size 0, hits 0, misses 10.
      verifyCacheMetric(metrics, 0, 0, 10);
      dbAuthWriter
          .addClusterRoleBinding(bob, "EnvironmentAdmin", acmeStg)
          .toCompletableFuture().get(1, TimeUnit.SECONDS);

      for (int i = 0; i < 10; i++) {
        assertEquals(
            dbAuthorizer.authorize(
                bob, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.ALLOWED);
      }
      verifyMetricValue(metrics, "findrule-rate");
      // Ten more lookups give misses 10 + 10 = 20; the miss count is a running total, unlike the
      // windowed rate.
      verifyCacheMetric(metrics, 0, 0, 20);
    } finally {
      if (dbAuthWriter != null) {
        dbAuthWriter.close();
      }
    }
  }

  /**
   * Traces the cache counters through four passes of 100 principals with max size 200 and TTL 5000
   * ms: fill, reuse, expire and reload, then reuse.
   */
  @Test
  public void testCacheMetrics() throws Exception {
    DbAuthWriter dbAuthWriter = null;
    try (
        EmbeddedAuthorizer dbAuthorizer = new EmbeddedAuthorizer()
    ) {
      configureAuthorizer(dbAuthorizer, "DB_TEST");

      // 200 is more than the 100 principals used, so no entry is evicted for size; only the TTL
      // removes entries.
      configMap.put("confluent.metadata.server.db.auth.cache.max.size", "200");

      // The 5000 ms TTL is longer than the 2-second sleep in `verifyMetricValue`, so entries from
      // the first pass are still live for the second.
      configMap.put("confluent.metadata.server.db.auth.cache.ttl.ms", "5000");
      DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(configMap);

      Metrics metrics = new Metrics(
          new MetricConfig().timeWindow(1, TimeUnit.SECONDS)
      );

      dbAuthWriter =
          new DbAuthWriter(Scope.ROOT_SCOPE, dbAuthStoreConfig, ormService, metrics);

      TestDbAccessRuleProvider.dbAuthCache =
          new DbAuthCache(
              Scope.ROOT_SCOPE,
              dbAuthStoreConfig,
              ormService,
              metrics);
      // Nothing has been looked up yet, so all three counters start at 0.
      verifyCacheMetric(metrics, 0, 0, 0);

      // Each of bob0 to bob99 is a new key: 100 misses and 100 entries.
      for (int i = 0; i < 100; i++) {
        KafkaPrincipal principal = new KafkaPrincipal("User", "bob" + i);
        assertEquals(
            dbAuthorizer.authorize(
                principal, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.DENIED);
      }
      verifyMetricValue(metrics, "findrule-rate");
      // After the first pass: size 100, hits 0, misses 100.
      verifyCacheMetric(metrics, 100, 0, 100);

      // Update cache
      for (int i = 0; i < 100; i++) {
        KafkaPrincipal principal = new KafkaPrincipal("User", "bob" + i);
        assertEquals(
            dbAuthorizer.authorize(
                principal, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.DENIED);
      }
      verifyMetricValue(metrics, "findrule-rate");
      // Same 100 principals again, within the TTL, so all are hits: size 100, hits 100, misses
      // unchanged at 100.
      verifyCacheMetric(metrics, 100, 100, 100);

      // Add cluster role bindings and update the cache
      for (int i = 0; i < 100; i++) {
        KafkaPrincipal principal = new KafkaPrincipal("User", "bob" + i);
        dbAuthWriter
            .addClusterRoleBinding(principal, "EnvironmentAdmin", acmeStg)
            .toCompletableFuture().get(1, TimeUnit.SECONDS);
      }
      // 6000 ms is more than the 5000 ms TTL, so every entry expires and the next pass sees the
      // new bindings.
      Thread.sleep(6000);
      for (int i = 0; i < 100; i++) {
        KafkaPrincipal principal = new KafkaPrincipal("User", "bob" + i);
        assertEquals(
            dbAuthorizer.authorize(
                principal, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.ALLOWED);
      }
      verifyMetricValue(metrics, "findrule-rate");
      // The expired keys are reloaded: misses 100 + 100 = 200, size back to 100 for the same 100
      // keys, hits still 100.
      verifyCacheMetric(metrics, 100, 100, 200);

      // Caching cluster role bindings
      for (int i = 0; i < 100; i++) {
        KafkaPrincipal principal = new KafkaPrincipal("User", "bob" + i);
        assertEquals(
            dbAuthorizer.authorize(
                principal, "", Collections.singletonList(doRoleBindingEnvStg)).get(0),
            AuthorizeResult.ALLOWED);
      }
      verifyMetricValue(metrics, "findrule-rate");
      // The fresh entries answer the last pass: hits 100 + 100 = 200, misses stay 200.
      verifyCacheMetric(metrics, 100, 200, 200);
    } finally {
      if (dbAuthWriter != null) {
        dbAuthWriter.close();
      }
    }
  }

  /**
   * Checks that a windowed rate is above zero right after activity, then waits 2 s with no calls
   * and expects exactly 0.0. This depends on the 1-second window set in the tests' `MetricConfig`.
   */
  private void verifyMetricValue(Metrics metrics, String attribute) throws InterruptedException {
    assertTrue(TestUtils.getMetricValue(metrics, attribute) > 0);
    // This sleep also moves time forward for the cache TTL, which the later phases of
    // `testCacheMetrics` take into account.
    Thread.sleep(2000);
    assertEquals(TestUtils.getMetricValue(metrics, attribute), 0.0);
  }

  /**
   * Reads the three cache metrics by name from the shared registry and compares them exactly,
   * since they are whole counts stored as doubles.
   */
  private void verifyCacheMetric(Metrics metrics, double cacheSize,
                                 double hitCount, double missCount) {
    assertEquals(TestUtils.getMetricValue(metrics, "cache-size"), cacheSize);
    assertEquals(TestUtils.getMetricValue(metrics, "hit-count"), hitCount);
    assertEquals(TestUtils.getMetricValue(metrics, "miss-count"), missCount);
  }

  /**
   * Sets the access-rule providers, supplies server info, then starts the authorizer and blocks on
   * `join` so no `authorize` call runs before startup finishes.
   */
  private void configureAuthorizer(EmbeddedAuthorizer authorizer, String accessRuleProvider) {
    Map<String, Object> props = new HashMap<>();
    props.put("confluent.authorizer.access.rule.providers", accessRuleProvider);
    authorizer.configure(props);
    authorizer.configureServerInfo(serverInfo());
    // The empty map and no-op callback are the remaining arguments to `start`; only completion
    // matters here.
    authorizer.start(serverInfo(), Collections.emptyMap(), () -> {
    }).join();
  }

  /**
   * Each call builds a new fixed description: cluster id "clusterId", broker 0, and one local
   * PLAINTEXT endpoint that also serves as the inter-broker endpoint.
   */
  private ConfluentAuthorizerServerInfo serverInfo() {
    Endpoint endpoint = new Endpoint(
        "PLAINTEXT", SecurityProtocol.PLAINTEXT, "127.0.0.1", 9092);
    return new ConfluentAuthorizerServerInfo() {
      @Override
      public ClusterResource clusterResource() {
        return new ClusterResource("clusterId");
      }

      @Override
      public int brokerId() {
        return 0;
      }

      @Override
      public Collection<Endpoint> endpoints() {
        return Collections.singleton(endpoint);
      }

      @Override
      public Endpoint interBrokerEndpoint() {
        return endpoint;
      }

      // Returns a new registry on each call, apart from the `Metrics` the tests pass to the cache,
      // so the cache metrics are read from the test's own registry.
      @Override
      public Metrics metrics() {
        return new Metrics();
      }
    };
  }
}
