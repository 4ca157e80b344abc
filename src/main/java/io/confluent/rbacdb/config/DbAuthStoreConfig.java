/*
 * Declares the store's settings under one prefix, each with a type, a default and a lower bound,
 * and parses a raw property map against them through Kafka's AbstractConfig. Only the url has no
 * default, so a map without it fails as the config is built.
 */
package io.confluent.rbacdb.config;

import java.util.Map;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/** The settings of the role-binding store and of its authorization cache. */
public class DbAuthStoreConfig extends AbstractConfig {

  /**
   * Every key starts with this; DbAuthExample relies on it to pick the store's settings out of the
   * system properties.
   */
  public static final String PREFIX = "confluent.metadata.server.db.";
  public static final String DB_URL_PROP = PREFIX + "url";
  public static final String DB_USER_PROP = PREFIX + "user";
  public static final String DB_PASSWORD_PROP = PREFIX + "password";
  public static final String DB_CONNECTION_POOL_SIZE_PROP = PREFIX + "connection.pool.size";
  public static final String CACHE_MAX_SIZE_PROP = PREFIX + "auth.cache.max.size";
  public static final String CACHE_TTL_MS_PROP = PREFIX + "auth.cache.ttl.ms";

  /**
   * The password is typed PASSWORD, so it is read back as a Kafka Password, whose toString hides
   * the value.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(DB_URL_PROP, Type.STRING, Importance.HIGH, "JDBC url of the role-binding database.")
      .define(DB_USER_PROP, Type.STRING, "", Importance.HIGH, "Database user.")
      .define(DB_PASSWORD_PROP, Type.PASSWORD, "", Importance.HIGH, "Database password.")
      .define(DB_CONNECTION_POOL_SIZE_PROP, Type.INT, 10, ConfigDef.Range.atLeast(1),
          Importance.LOW, "Connections in the database pool.")
      .define(CACHE_MAX_SIZE_PROP, Type.LONG, 10000L, ConfigDef.Range.atLeast(0), Importance.MEDIUM,
          "Principals whose bindings the authorization cache keeps; 0 turns the cache off.")
      .define(CACHE_TTL_MS_PROP, Type.LONG, 60000L, ConfigDef.Range.atLeast(0), Importance.MEDIUM,
          "How long a principal's cached bindings are used.");

  /**
   * Values may arrive as strings, as in the tests' maps, and are parsed to the declared types; a
   * missing url, an unparsable value or one below its bound fails here with a ConfigException.
   */
  public DbAuthStoreConfig(Map<?, ?> props) {
    super(CONFIG, props);
  }
}
