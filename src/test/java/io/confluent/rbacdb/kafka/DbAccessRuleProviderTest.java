/*
 * Checks that a binding written through a separate store reaches the authorizer: bob is DENIED
 * before the write and ALLOWED after it, with the cache off so the second request reads the
 * database again.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.Test;

/** The DB provider as the authorizer host loads it, on an H2 database. */
public class DbAccessRuleProviderTest {

  @Test
  public void testDbProviderAllowsAfterWrite() throws Exception {
    H2DBTestBed h2DBTestBed = new H2DBTestBed();
    // The named in-memory database stays open while the JVM lives, so the provider's pool and the
    // test's pool reach the same data.
    h2DBTestBed.setupDb("dbProvider");
    Map<String, Object> configs = new HashMap<>(h2DBTestBed.getConfigMap());
    configs.put(EmbeddedAuthorizer.ACCESS_RULE_PROVIDERS_PROP, "DB");
    // With the default size, the first DENIED request would cache bob's empty set for 60000 ms and
    // the second assertion would still see DENIED.
    configs.put(DbAuthStoreConfig.CACHE_MAX_SIZE_PROP, "0");
    DbAuthStoreConfig config = new DbAuthStoreConfig(configs);
    KafkaPrincipal bob = new KafkaPrincipal("User", "bob");
    Scope acme = new Scope.Builder().addPath("organization=acme").build();
    List<Action> alter = List.of(new Action(acme, new ResourcePattern(
        new ResourceType("SecurityMetadata"), "security-metadata", PatternType.LITERAL),
        new Operation("Alter")));

    try (EmbeddedAuthorizer authorizer = new EmbeddedAuthorizer();
         RbacOrmDbService ormService = DbAccessRuleProvider.ormService(config);
         DbAuthWriter writer = new DbAuthWriter(Scope.ROOT_SCOPE, config, ormService,
             new Metrics())) {
      // The DB provider loaded here builds its own store and cache from the same configs.
      authorizer.configure(configs);
      Assert.assertEquals(authorizer.authorize(bob, "", alter), List.of(AuthorizeResult.DENIED));
      // get waits until the row is written; otherwise the next request could run first.
      writer.addClusterRoleBinding(bob, "OrganizationAdmin", acme).toCompletableFuture().get();
      // The action's scope equals the binding's scope, so the outcome rests on the role's grant.
      Assert.assertEquals(authorizer.authorize(bob, "", alter), List.of(AuthorizeResult.ALLOWED));
    }
  }
}
