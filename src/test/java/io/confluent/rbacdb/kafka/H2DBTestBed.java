package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory H2 database in PostgreSQL mode with the store's schema, kept until the JVM exits.
 */
public class H2DBTestBed {

  private String dbUrl;

  /** Each name is a database of its own. */
  public void setupDb(String name) {
    dbUrl = "jdbc:h2:mem:" + name + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1;"
        + "INIT=RUNSCRIPT FROM 'src/test/resources/rbac_schema_h2.sql'";
  }

  public String getDbUrl() {
    return dbUrl;
  }

  /** DbAuthStoreConfig's database settings for this database. */
  public Map<String, String> getConfigMap() {
    Map<String, String> configMap = new HashMap<>();
    configMap.put(DbAuthStoreConfig.DB_URL_PROP, dbUrl);
    configMap.put(DbAuthStoreConfig.DB_USER_PROP, "testuser");
    configMap.put(DbAuthStoreConfig.DB_PASSWORD_PROP, "testpass");
    return configMap;
  }
}
