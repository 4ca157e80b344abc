/*
 * Walks one publishing cycle: three changes, reading them back from the starting id, drawing
 * message ids, recording the publish and finding nothing left to read. The expected ids assume the
 * change sequence continues straight after seeded in steps of 1 with no other writer.
 */
package io.confluent.rbacdb.orm;

import io.confluent.rbacdb.kafka.H2DBTestBed;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;
import java.util.List;
import java.util.Map;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.Test;

/** The publishing bookkeeping, reached through WhiteBoxRbacOrmDbService on H2. */
public class RbacOrmDbServicePublishTest {

  @Test
  public void testPublishBookkeeping() throws Exception {
    H2DBTestBed h2DBTestBed = new H2DBTestBed();
    h2DBTestBed.setupDb("publish");
    try (WhiteBoxRbacOrmDbService ormService = new WhiteBoxRbacOrmDbService(
        RbacRoles.loadDefaultPolicy(), h2DBTestBed.getDbUrl(), "user", "", false, 2)) {
      KafkaPrincipal caller = new KafkaPrincipal("User", "caller");
      KafkaPrincipal bob = new KafkaPrincipal("User", "bob");
      Scope acme = new Scope.Builder().addPath("organization=acme").build();
      Scope other = new Scope.Builder().addPath("organization=other").build();
      RoleBinding acmeAdmin = new RoleBinding(bob, "OrganizationAdmin", acme, null);
      RoleBinding otherAdmin = new RoleBinding(bob, "OrganizationAdmin", other, null);

      // No publish log row yet, so the null max comes back as 0.
      Assert.assertEquals(ormService.maxPublishedRoleBindingLastChangeId(), 0L);
      // Highest last change id among rows already present, 0 if none; the three changes below
      // should take seeded + 1, + 2 and + 3.
      long seeded = ormService.recentlyUpdatedRoleBindings(0L).maxLastChangeId();
      ormService.addRoleBinding(caller, bob, "OrganizationAdmin", acme);
      ormService.addRoleBinding(caller, bob, "OrganizationAdmin", other);
      // Updates the acme row in place with id seeded + 3; the other row keeps seeded + 2.
      ormService.removeRoleBinding(caller, bob, "OrganizationAdmin", acme);

      UpdatedRoleBindings updated = ormService.recentlyUpdatedRoleBindings(seeded);
      // One entry per row: acme now deleted, other still active.
      Assert.assertEquals(updated.deletedByRoleBinding(),
          Map.of(acmeAdmin, true, otherAdmin, false));
      Assert.assertEquals(updated.maxLastChangeId(), seeded + 3);

      List<Long> ids = ormService.nextEventsKafkaMessageSequenceIds(3);
      Assert.assertEquals(ids.size(), 3);
      // The ids are consecutive: the next call continues right after the last of the three.
      Assert.assertEquals(ormService.nextEventsKafkaMessageSequenceIds(1).get(0), ids.get(2) + 1);
      // Records the highest message id and the highest change id read, which becomes the next
      // since value.
      ormService.recordSuccessfulPublish(ids.get(2), updated.maxLastChangeId());
      Assert.assertEquals(ormService.maxPublishedRoleBindingLastChangeId(), seeded + 3);
      // Nothing changed after the recorded id, so a read from it is empty.
      Assert.assertTrue(ormService.recentlyUpdatedRoleBindings(seeded + 3)
          .deletedByRoleBinding().isEmpty());

      // The acme row last changed with the removal, so an end before it finds no row.
      Assert.assertEquals(ormService.fetchRoleBindings("acme", seeded + 3).deletedByRoleBinding(),
          Map.of(acmeAdmin, true));
      Assert.assertTrue(ormService.fetchRoleBindings("acme", seeded + 2).deletedByRoleBinding()
          .isEmpty());
    }
  }
}
