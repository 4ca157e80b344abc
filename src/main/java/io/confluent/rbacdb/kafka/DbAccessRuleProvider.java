package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AccessRuleProvider;
import java.util.Map;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The access rule provider named DB: the authorizer host loads it through ServiceLoader and it
 * answers from the role bindings in the database that DbAuthStoreConfig's settings name.
 */
public class DbAccessRuleProvider implements AccessRuleProvider {

  private RbacOrmDbService ormService;
  private Metrics metrics;
  private DbAuthCache dbAuthCache;

  @Override
  public String providerName() {
    return "DB";
  }

  @Override
  public void configure(Map<String, ?> configs) {
    DbAuthStoreConfig config = new DbAuthStoreConfig(configs);
    ormService = ormService(config);
    metrics = new Metrics();
    dbAuthCache = new DbAuthCache(Scope.ROOT_SCOPE, config, ormService, metrics);
  }

  /** The store in the database that config names, with the health check on. */
  static RbacOrmDbService ormService(DbAuthStoreConfig config) {
    return new RbacOrmDbService(config.getString(DbAuthStoreConfig.DB_URL_PROP),
        config.getString(DbAuthStoreConfig.DB_USER_PROP),
        config.getPassword(DbAuthStoreConfig.DB_PASSWORD_PROP).value(), false,
        config.getInt(DbAuthStoreConfig.DB_CONNECTION_POOL_SIZE_PROP));
  }

  protected DbAuthCache dbAuthCache() {
    return dbAuthCache;
  }

  @Override
  public AuthorizeResult findRule(KafkaPrincipal principal, String host, Action action) {
    return dbAuthCache().findRule(principal, action);
  }

  @Override
  public void close() {
    if (ormService != null) {
      metrics.close();
      ormService.close();
    }
  }
}
