/*
 * Exercises RbacOrmDbService against an in-memory H2 database built fresh for each test method
 * from a schema script. Each test adds role bindings, reads them back through rbacRoleBindings,
 * removes them and checks they are gone. The advanced test also reads records tagged with a reason
 * string, including soft-deleted ones, to trace how each removal rewrites existing rows. setupDb
 * and tearDown bracket every test, so the ormService field is valid only between them.
 */
package io.confluent.rbacdb.orm;

import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.testing.TestIndependenceUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class RbacOrmDbServiceTest {

  /**
   * Replaced before each test method and closed after it; nothing should keep it across methods.
   */
  private RbacOrmDbService ormService;

  /**
   * The first %s is the database name and the second the schema script path; MODE=PostgreSQL and
   * DATABASE_TO_LOWER make H2 accept PostgreSQL-style SQL with lower-case identifiers, and INIT
   * runs the script when a connection opens.
   */
  private final String dbUrlStrFormat = "jdbc:h2:mem:%s;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;INIT=RUNSCRIPT FROM '%s'";
  /**
   * A relative path, resolved against the working directory, so the tests expect to run from the
   * module root.
   */
  private final String h2Schema = "src/test/resources/rbac_schema_h2.sql";

  @BeforeMethod
  public void setupDb(Method method) throws MalformedObjectNameException {
    String testName = method.getName();

    // Naming the database after the test method gives each test its own in-memory database, e.g.
    // testSqlInjection yields jdbc:h2:mem:testSqlInjection;..., so rows written by one test are
    // not seen by another.
    String dbUrl = String.format(dbUrlStrFormat, testName, h2Schema);
    ormService = new RbacOrmDbService(dbUrl, "user", "", true, 10);
  }

  @AfterMethod
  public void tearDown() throws Exception {
    // Runs after every test method, pass or fail, so each service built in setupDb is released.
    ormService.close();
  }

  @Test
  public void testGetInitialRoleBindings() {
    // The schema script seeds flowserviceadmin with an empty scope.
    Set<RoleBinding> roleBindings = ormService.rbacRoleBindings(new KafkaPrincipal("User", "flowserviceadmin"));

    // The seed script gives this principal exactly one binding.
    Assert.assertEquals(roleBindings.size(), 1);
    RoleBinding roleBinding = roleBindings.iterator().next();
    KafkaPrincipal flowserviceadmin = new KafkaPrincipal("User", "flowserviceadmin");
    Assert.assertEquals(roleBinding.principal(), flowserviceadmin);
    // A Builder with no paths gives the empty scope that the seed row is stored with.
    Assert.assertEquals(roleBinding.scope(), new Scope.Builder().build());
    Assert.assertEquals(roleBinding.role(), "CCloudRoleBindingAdmin");
  }

  @Test
  public void testBasicAddRemoveRoleBindings() {
    // A three-level scope, so the read-back binding must keep all three paths for contains to
    // match.
    Scope scope = new Scope.Builder()
        .addPath("organization=acme")
        .addPath("environment=stg")
        .addPath("cloud-cluster=1")
        .build();
    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", "testCallingUser");

    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", "testAddRemoveTargetUser");
    RoleBinding roleBinding = new RoleBinding(targetPrincipal,
        "CloudClusterAdmin",
        scope,
        null);

    // This overload takes no reason argument, unlike the five-argument calls in the advanced test.
    ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());

    Set<RoleBinding> roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 1);
    // Passes only if the stored binding reads back equal to the one built locally, principal, role
    // and scope alike.
    Assert.assertTrue(roleBindingForPrincipal.contains(roleBinding));

    ormService.removeRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());

    roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    // After removal the binding no longer appears in the principal's live set.
    Assert.assertEquals(roleBindingForPrincipal.size(), 0);
  }

  @Test
  public void testSqlInjection() {
    Scope scope = new Scope.Builder()
            .addPath("organization=acme")
            .addPath("environment=stg")
            .addPath("cloud-cluster=1")
            .build();
    // The principal name carries a quote, a semicolon and a full SQL statement; the asserts pass
    // only if it is stored as plain data, so the name comes back unchanged and the table still
    // answers the later remove and query.
    String name = "'; drop table rbac.rolebinding;";
    // Caller and target share the name, so it is written in both the calling and the target
    // principal positions.
    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", name);

    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", name);
    RoleBinding roleBinding = new RoleBinding(targetPrincipal,
            "CloudClusterAdmin",
            scope,
            null);

    ormService.addRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());

    Set<RoleBinding> roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 1);
    Assert.assertTrue(roleBindingForPrincipal.iterator().next().principal().getName().equals(name));

    ormService.removeRoleBinding(callingPrincipal, roleBinding.principal(), roleBinding.role(), roleBinding.scope());

    roleBindingForPrincipal = ormService.rbacRoleBindings(targetPrincipal);
    Assert.assertEquals(roleBindingForPrincipal.size(), 0);
  }

  @Test
  public void testAdvancedAddRemoveRoleBindings() {

    // Uniquified names keep these rows apart from any others in the database, such as the seeded
    // principal, so the counts below only see rows this test wrote.
    KafkaPrincipal alice = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("alice"));
    KafkaPrincipal bob = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("bob"));
    KafkaPrincipal caller = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("caller"));
    
    String acme = TestIndependenceUtil.uniquify("acme");
    Scope acmeOrg = new Scope.Builder().addPath("organization=" + acme).build();
    Scope acmeDev = new Scope.Builder().addPath("organization=" + acme).addPath("environment=dev").build();
    Scope acmeStg = new Scope.Builder().addPath("organization=" + acme).addPath("environment=stg").build();

    // Each reason tags the rows one step writes or removes, so
    // rbacRoleBindingRecordsIncludingDeleted(reasonN) isolates that step's rows, deleted or not.
    String reason = TestIndependenceUtil.uniquify("reason");
    String reason1 = reason + "-1";
    String reason2 = reason + "-2";
    String reason3 = reason + "-3";
    String reason4 = reason + "-4";
    String reason5 = reason + "-5";

    Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty());
    Assert.assertTrue(ormService.rbacRoleBindings(bob).isEmpty());

    // first add some role bindings to Bob
    // add bind and check
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeStg, reason1);
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 1);
    Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
    List<RoleBindingRecord> records1 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    Assert.assertEquals(records1.size(), 1);
    Assert.assertEquals(records1.stream().filter((r) ->  r.getDeleted()).count(), 0);

    // another
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeDev, reason1);
    // A different scope gives bob a second binding rather than replacing the first.
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 2);
    Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
    List<RoleBindingRecord> records11 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    Assert.assertEquals(records11.size(), 2);
    Assert.assertEquals(records11.stream().filter((r) ->  r.getDeleted()).count(), 0);

    // and again
    ormService.addRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg, reason2);
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 3);
    Assert.assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
    List<RoleBindingRecord> records12 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    Assert.assertEquals(records12.size(), 2);
    Assert.assertEquals(records12.stream().filter((r) ->  r.getDeleted()).count(), 0);
    List<RoleBindingRecord> records2 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
    Assert.assertEquals(records2.size(), 1);
    Assert.assertEquals(records2.stream().filter((r) ->  r.getDeleted()).count(), 0);

    // now also add a role binding to Alice
    ormService.addRoleBinding(caller, alice, "OrganizationAdmin", acmeOrg, reason1);
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 3);
    Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 1);
    List<RoleBindingRecord> records13 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    // reason1 now spans both principals: bob's two environment bindings plus alice's org binding
    // make 3.
    Assert.assertEquals(records13.size(), 3);
    Assert.assertEquals(records13.stream().filter((r) ->  r.getDeleted()).count(), 0);
    List<RoleBindingRecord> records21 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
    Assert.assertEquals(records21.size(), 1);
    Assert.assertEquals(records21.stream().filter((r) ->  r.getDeleted()).count(), 0);

    // remove bind and check
    ormService.removeRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg, reason3);
    List<RoleBindingRecord> records14 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    Assert.assertEquals(records14.size(), 3);
    Assert.assertEquals(records14.stream().filter((r) ->  r.getDeleted()).count(), 0);
    // The removed org binding leaves reason2 (1 to 0) and appears under reason3 flagged deleted,
    // so removal rewrites the row's reason and sets its deleted flag instead of dropping the row.
    List<RoleBindingRecord> records22 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
    Assert.assertEquals(records22.size(), 0);
    Assert.assertEquals(records22.stream().filter((r) ->  r.getDeleted()).count(), 0);
    List<RoleBindingRecord> records3 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason3);
    Assert.assertEquals(records3.size(), 1);
    Assert.assertEquals(records3.stream().filter(RoleBindingRecord::getDeleted).count(), 1);
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 2);
    Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 1);

    // Now make caller delete all role bindings from bob
    ormService.removeAllRoleBindingsForPrincipal(caller, bob, reason4);
    List<RoleBindingRecord> records15 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    // reason1 drops from 3 to 1: bob's two live environment bindings move to reason4 as deleted,
    // leaving only alice's org binding.
    Assert.assertEquals(records15.size(), 1);
    Assert.assertEquals(records15.stream().filter((r) ->  r.getDeleted()).count(), 0);
    List<RoleBindingRecord> records23 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
    Assert.assertEquals(records23.size(), 0);
    Assert.assertEquals(records23.stream().filter((r) ->  r.getDeleted()).count(), 0);
    List<RoleBindingRecord> records31 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason3);
    // Bob's org binding, already deleted under reason3, keeps that reason, so the principal-wide
    // removal leaves rows that are already deleted as they were.
    Assert.assertEquals(records31.size(), 1);
    Assert.assertEquals(records31.stream().filter(RoleBindingRecord::getDeleted).count(), 1);
    List<RoleBindingRecord> records4 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason4);
    Assert.assertEquals(records4.size(), 2);
    Assert.assertEquals(records4.stream().filter(RoleBindingRecord::getDeleted).count(), 2);
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 0);
    Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 1);

    // Finally make caller delete all role bindings on the org scope, which removes alice's
    ormService.removeAllRoleBindingsForScope(caller, acmeOrg, reason5);
    List<RoleBindingRecord> records16 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    // Alice's org binding leaves reason1, taking its count from 1 to 0.
    Assert.assertEquals(records16.size(), 0);
    Assert.assertEquals(records16.stream().filter((r) ->  r.getDeleted()).count(), 0);
    List<RoleBindingRecord> records24 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
    Assert.assertEquals(records24.size(), 0);
    Assert.assertEquals(records24.stream().filter((r) ->  r.getDeleted()).count(), 0);
    List<RoleBindingRecord> records32 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason3);
    // Bob's deleted binding on the same org scope stays under reason3, so the scope-wide removal
    // also leaves already-deleted rows alone.
    Assert.assertEquals(records32.size(), 1);
    Assert.assertEquals(records32.stream().filter(RoleBindingRecord::getDeleted).count(), 1);
    List<RoleBindingRecord> records41 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason4);
    Assert.assertEquals(records41.size(), 2);
    Assert.assertEquals(records41.stream().filter(RoleBindingRecord::getDeleted).count(), 2);
    List<RoleBindingRecord> records5 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason5);
    // Only alice's binding was live on acmeOrg, so reason5 holds exactly one deleted record.
    Assert.assertEquals(records5.size(), 1);
    Assert.assertEquals(records5.stream().filter(RoleBindingRecord::getDeleted).count(), 1);
    Assert.assertEquals(ormService.rbacRoleBindings(bob).size(), 0);
    Assert.assertEquals(ormService.rbacRoleBindings(alice).size(), 0);

  }
}
