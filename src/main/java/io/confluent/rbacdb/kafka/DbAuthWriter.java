package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.authorizer.Scope;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Writes role bindings to the store on a thread of its own. Each write completes its stage once
 * the store holds the change, or fails it with the store's error.
 */
public class DbAuthWriter implements AutoCloseable {

  /** The caller that the store records for this writer's changes. */
  static final KafkaPrincipal WRITER_PRINCIPAL = new KafkaPrincipal("User", "db-auth-writer");

  private final RbacOrmService ormService;
  private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "db-auth-writer");
    thread.setDaemon(true);
    return thread;
  });

  public DbAuthWriter(Scope scope, DbAuthStoreConfig config, RbacOrmService ormService,
                      Metrics metrics) {
    this.ormService = ormService;
  }

  /** Gives principal the role on the whole scope. */
  public CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal principal, String role,
                                                     Scope scope) {
    return CompletableFuture.runAsync(
        () -> ormService.addRoleBinding(WRITER_PRINCIPAL, principal, role, scope), executor);
  }

  public CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role,
                                                 Scope scope) {
    return CompletableFuture.runAsync(
        () -> ormService.removeRoleBinding(WRITER_PRINCIPAL, principal, role, scope), executor);
  }

  /** Lets the queued writes finish, then stops the writer's thread. */
  @Override
  public void close() throws InterruptedException {
    executor.shutdown();
    executor.awaitTermination(30, TimeUnit.SECONDS);
  }
}
