/*
 * The authorizer's provider and this method's writer each open their own connection pool on the
 * same database, so the write reaches the decisions only through the database. The join on the
 * write before the first decision is what orders them.
 */
package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.authorizer.Action;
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

/**
 * Does the authorizer host's part: loads the DB provider with the confluent.metadata.server.db.*
 * settings given as system properties, writes one binding and prints the decisions for its scope,
 * the parent scope and a child scope.
 */
public class DbAuthExample {

  public static void main(String[] args) throws Exception {
    // Each value is copied as a string, e.g. -Dconfluent.metadata.server.db.url=..., and parsed by
    // the config; without the url property the run fails when the config is built.
    Map<String, Object> configs = new HashMap<>();
    System.getProperties().stringPropertyNames().stream()
        .filter(name -> name.startsWith(DbAuthStoreConfig.PREFIX))
        .forEach(name -> configs.put(name, System.getProperty(name)));
    // Selects the provider whose providerName is DB.
    configs.put(EmbeddedAuthorizer.ACCESS_RULE_PROVIDERS_PROP, "DB");
    // Parsed here as well to build the writer's own store; the provider parses the same map
    // separately.
    DbAuthStoreConfig config = new DbAuthStoreConfig(configs);

    KafkaPrincipal alice = new KafkaPrincipal("User", "alice");
    Scope org = new Scope.Builder().addPath("organization=acme").build();
    Scope env = new Scope.Builder().addPath("organization=acme").addPath("environment=stg").build();
    Scope cluster = new Scope.Builder().addPath("organization=acme").addPath("environment=stg")
        .addPath("cloud-cluster=1").build();
    ResourcePattern securityMetadata = new ResourcePattern(
        new ResourceType("SecurityMetadata"), "security-metadata", PatternType.LITERAL);

    // Resources close in reverse order: the writer first, letting queued writes finish, then its
    // store's pool, then the authorizer.
    try (EmbeddedAuthorizer authorizer = new EmbeddedAuthorizer();
         RbacOrmDbService ormService = DbAccessRuleProvider.ormService(config);
         DbAuthWriter writer = new DbAuthWriter(Scope.ROOT_SCOPE, config, ormService,
             new Metrics())) {
      authorizer.configure(configs);
      // Waits for the authorizer to finish starting before any decision is asked for.
      authorizer.start(null, Map.of(), () -> { }).join();
      // join blocks until the row is in the database, so alice's first decision, a cache miss,
      // loads it.
      writer.addClusterRoleBinding(alice, "EnvironmentAdmin", env).toCompletableFuture().join();
      System.out.println(alice + " is EnvironmentAdmin at " + env.path());
      // Per findRule, the binding at env covers env and the cluster below it but never its parent,
      // so it cannot allow the org decision.
      for (Scope scope : List.of(env, org, cluster)) {
        Action alter = new Action(scope, securityMetadata, new Operation("Alter"));
        // The host is passed empty since DbAccessRuleProvider ignores it; get(0) is the single
        // result for the single action.
        System.out.println("Alter SecurityMetadata at " + scope.path() + ": "
            + authorizer.authorize(alice, "", List.of(alter)).get(0));
      }
    }
  }
}
