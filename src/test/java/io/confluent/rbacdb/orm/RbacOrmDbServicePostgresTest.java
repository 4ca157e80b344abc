/*
 * Runs one add, remove and re-add of a binding against PostgreSQL from PostgresDbTestBed, checking
 * the reads after each step, then opens a second store with a wrong password.
 */
package io.confluent.rbacdb.orm;

import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import java.util.Set;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.Test;
import utils.PostgresDbTestBed;

/**
 * The store on PostgreSQL, logged in as the store's own role cc_rbac_api; with a wrong password
 * the health check fails.
 */
public class RbacOrmDbServicePostgresTest {

  @Test
  public void testAddReadRemoveOnPostgres() {
    PostgresDbTestBed testBed = new PostgresDbTestBed();
    testBed.setupDb();
    // Health check on and a pool of two, so a bad url or login fails right here.
    try (RbacOrmDbService ormService = new RbacOrmDbService(testBed.getDbUrl(),
        testBed.getDbUser(), testBed.getDbPass(), false, 2)) {
      KafkaPrincipal caller = new KafkaPrincipal("User", "caller");
      KafkaPrincipal alice = new KafkaPrincipal("User", "alice");
      Scope acmeStg = new Scope.Builder().addPath("organization=acme").addPath("environment=stg")
          .build();

      ormService.addRoleBinding(caller, alice, "EnvironmentAdmin", acmeStg, "grant");
      Assert.assertEquals(ormService.rbacRoleBindings(alice),
          Set.of(new RoleBinding(alice, "EnvironmentAdmin", acmeStg, null)));

      // The row stays, with deleted true and reason revoke; reads of active bindings skip it.
      ormService.removeRoleBinding(caller, alice, "EnvironmentAdmin", acmeStg, "revoke");
      Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty());
      // Found by its new reason, the removed row is still in the table.
      Assert.assertTrue(ormService.rbacRoleBindingRecordsIncludingDeleted("revoke").get(0)
          .getDeleted());

      // Adding a removed binding again makes its row active again.
      ormService.addRoleBinding(caller, alice, "EnvironmentAdmin", acmeStg, "grant");
      // One, not two: the conflict on principal, role and scope turns the insert into an update of
      // the old row.
      Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 1);

      // With the health check on, the failed login surfaces as IllegalStateException while the
      // pool opens.
      Assert.assertThrows(IllegalStateException.class, () -> new RbacOrmDbService(
          testBed.getDbUrl(), testBed.getDbUser(), "wrong", false, 1));
    } finally {
      // Runs even when an assertion fails, so the database is always torn down.
      testBed.teardownDb();
    }
  }
}
