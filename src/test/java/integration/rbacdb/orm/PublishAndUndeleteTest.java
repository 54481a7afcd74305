/*
 * Runs the role binding store against a Postgres test database. One test checks that a publish
 * pass hands a newly added binding to the callback and records how far it got, so that a second
 * pass leaves the binding out. The other checks that an undelete naming a delete reason other than
 * the recorded one is refused with a client error. Both tests share one service and one database,
 * set up once for the class. Each test uses uniquified principals and organizations, so rows left
 * by one test don't match the other.
 */
package integration.rbacdb.orm;

import static io.confluent.testing.TestIndependenceUtil.uniquify;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.orm.ExtractorPublisherCount;
import io.confluent.rbacdb.orm.UpdatedRoleBindings;
import io.confluent.rbacdb.orm.WhiteBoxRbacOrmDbService;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.ClientErrorException;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

public class PublishAndUndeleteTest {
  private final PostgresDbTestBed testBed = new PostgresDbTestBed();
  private WhiteBoxRbacOrmDbService service;

  @BeforeClass
  public void setup() throws Exception {
    testBed.setupDb();
    service = new WhiteBoxRbacOrmDbService(testBed.getDbUrl(), testBed.getDbUser(),
        testBed.getDbPass(), false, 3);
  }

  @AfterClass
  public void teardown() {
    service.close();
    testBed.teardownDb();
  }

  @Test
  public void testPublishHandsOnEachChangeOnceAndRecordsIt() {
    KafkaPrincipal principal = new KafkaPrincipal("User", uniquify("target"));
    Scope scope = CloudScope.envScope(uniquify("org-"), "env-1");
    service.addRoleBinding(principal, principal, "EnvironmentAdmin", scope);
    // The null resource pattern makes this the whole-scope binding, which must equal what the
    // publisher hands over.
    RoleBinding binding = new RoleBinding(principal, "EnvironmentAdmin", scope, null);

    List<UpdatedRoleBindings> published = new ArrayList<>();
    // Two passes run: the first should pick up the new binding, and the second should leave it
    // out.
    for (int i = 0; i < 2; i++) {
      service.publishRecentlyUpdatedRoleBindings(updated -> {
        published.add(updated);
        return new ExtractorPublisherCount(updated.roleBindings.size(), updated.roleBindings.size());
      });
    }
    UpdatedRoleBindings first = published.get(0);
    assertTrue(first.roleBindings.contains(binding));
    // The recorded high-water mark must equal the change id that the first batch covered, and the
    // message sequence id reserved for that batch must map back to the same change id.
    assertEquals(service.maxPublishedRoleBindingLastChangeId(), first.lastChangeId);
    assertEquals(service.roleBindingLastChangeIdForMessageSequenceId(first.lastMessageSequenceId),
        first.lastChangeId);
    assertFalse(published.get(1).roleBindings.contains(binding));
  }

  @Test(expectedExceptions = ClientErrorException.class)
  public void testUndeleteWithAnotherDeleteReasonThrows() {
    KafkaPrincipal principal = new KafkaPrincipal("User", uniquify("target"));
    Scope scope = CloudScope.envScope(uniquify("org-"), "env-1");
    CloudRoleBinding added = service.addRoleBinding(principal, principal, "EnvironmentAdmin", scope);
    // The delete is recorded with the reason "delete", while the undelete below names "other",
    // which the test expects to be refused.
    service.deleteRoleBindingsByIds(principal, Collections.singleton(added.getResourceId()),
        "{\"reason\": \"delete\"}");
    service.undeleteRoleBindingsForScope(principal, scope, "{\"reason\": \"other\"}",
        "{\"reason\": \"undelete\"}");
  }
}
