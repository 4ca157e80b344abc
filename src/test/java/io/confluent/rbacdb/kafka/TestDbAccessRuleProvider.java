package io.confluent.rbacdb.kafka;

import java.util.Map;

/**
 * The access rule provider named DB_TEST: it answers through the cache that a test puts in
 * dbAuthCache, and builds no store of its own.
 */
public class TestDbAccessRuleProvider extends DbAccessRuleProvider {

  public static volatile DbAuthCache dbAuthCache;

  @Override
  public String providerName() {
    return "DB_TEST";
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }

  @Override
  protected DbAuthCache dbAuthCache() {
    return dbAuthCache;
  }
}
