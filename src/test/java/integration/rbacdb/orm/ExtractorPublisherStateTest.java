/*
 * Integration tests for the bookkeeping that tracks which role-binding changes have been published
 * as Kafka messages, run against one Postgres database shared by the whole suite. Each test reads
 * the change-id watermarks, adds or removes a role binding, reserves message sequence ids and, in
 * the successful case, records the publish. It then checks how the published watermark and the
 * sequence-to-change-id mapping moved. Because the database and service are shared, assertions
 * compare against values read at the start of each test, not fixed numbers.
 */
package integration.rbacdb.orm;

import io.confluent.rbacdb.orm.PublishAttributes;
import io.confluent.rbacdb.orm.UpdatedRoleBindings;
import io.confluent.rbacdb.orm.WhiteBoxRbacOrmDbService;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.testing.TestIndependenceUtil;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

@Test
public class ExtractorPublisherStateTest {

  private PostgresDbTestBed postgresDbTestBed;
  private WhiteBoxRbacOrmDbService rbacOrmDbService;
  private RbacRoles rbacRoles;

  /**
   * Runs once before the whole suite, so every test sees rows left by the others; the database
   * must exist before the service is built from its URL and credentials.
   */
  @BeforeSuite
  public void setup() throws MalformedObjectNameException {
    postgresDbTestBed = new PostgresDbTestBed();
    postgresDbTestBed.setupDb();

    rbacOrmDbService = new WhiteBoxRbacOrmDbService(postgresDbTestBed.getDbUrl(),
        postgresDbTestBed.getDbUser(), postgresDbTestBed.getDbPass(), false, 3);
  }

  /**
   * Closes the service before tearing down the database it connects to.
   */
  @AfterSuite
  public void teardown() throws Exception{
    rbacOrmDbService.close();
    postgresDbTestBed.teardownDb();
  }

  @Test(enabled = false)
  public void testNoPreviousWrite() {
    // Only meaningful on an empty database, where -1 is the value expected when nothing has been
    // published yet.
    Assert.assertEquals(rbacOrmDbService.maxPublishedRoleBindingLastChangeId(), -1L);
  }

  @Test
  public void testGetEventsKafkaMessageSequenceIds() {
    // n takes the values 1, 10, 100 and 1000; each batch must hold exactly n ids in ascending
    // order.
    for (int n = 1; n < 1001; n *= 10) {
      List<Long> ids = rbacOrmDbService.nextEventsKafkaMessageSequenceIds(n);
      Assert.assertEquals(ids.size(), n);
      List<Long> sorted = ids.stream().sorted().collect(Collectors.toList());
      Assert.assertEquals(ids, sorted);
    }
  }

  @Test
  public void testRecordSuccessfulWrite() {

    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("calling"));
    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("target"));
    String role = "OrgAdmin";
    String orgId = "organization=" + UUID.randomUUID();
    Scope scope = new Scope.Builder(orgId).build();

    // Asserted invariant: the latest change id is never behind the latest published change id.
    long previousChangeId = rbacOrmDbService.maxRoleBindingLastChangeId();
    long previousWrittenId = rbacOrmDbService.maxPublishedRoleBindingLastChangeId();
    Assert.assertTrue(previousChangeId >= previousWrittenId);

    rbacOrmDbService.addRoleBinding(callingPrincipal, targetPrincipal, role, scope);

    // Fetching from the published watermark returns the bindings not yet published, including the
    // one just added, so their last change id must exceed the earlier published id.
    UpdatedRoleBindings unwritten =
        rbacOrmDbService.recentlyUpdatedRoleBindings(rbacOrmDbService.maxPublishedRoleBindingLastChangeId());
    Assert.assertTrue(unwritten.lastChangeId > previousWrittenId);

    // One sequence id is reserved per pending binding and the last one marks the publish; get(size
    // - 1) relies on the binding added above making the list non-empty.
    List<Long> sequenceIds = rbacOrmDbService.nextEventsKafkaMessageSequenceIds(unwritten.roleBindings.size());
    long lastSequenceId = sequenceIds.get(sequenceIds.size() - 1);

    rbacOrmDbService.recordSuccessfulPublish(lastSequenceId, unwritten.lastChangeId,
        PublishAttributes.PERIODIC);

    // Using >= keeps the check true if the recorded watermark is already at or above this change
    // id.
    Assert.assertTrue(rbacOrmDbService.maxPublishedRoleBindingLastChangeId() >=
        unwritten.lastChangeId);

    // The recorded publish must map the last sequence id back to the change id it covered.
    Assert.assertEquals(rbacOrmDbService.roleBindingLastChangeIdForMessageSequenceId(lastSequenceId),
        unwritten.lastChangeId);
  }

  @Test
  public void testRecordUnsuccessfulWrite() {

    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("calling"));
    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", TestIndependenceUtil.uniquify("target"));
    String role = "OrgAdmin";
    String orgId = "organization=" + UUID.randomUUID();
    Scope scope = new Scope.Builder(orgId).build();

    // Can't verify previous changeId, as other tests may have created RoleBindings

    long previousWrittenId = rbacOrmDbService.maxPublishedRoleBindingLastChangeId();

    // Add RoleBinding
    rbacOrmDbService.addRoleBinding(callingPrincipal, targetPrincipal, role, scope);

    UpdatedRoleBindings unwritten =
        rbacOrmDbService.recentlyUpdatedRoleBindings(rbacOrmDbService.maxPublishedRoleBindingLastChangeId());
    Assert.assertTrue(unwritten.lastChangeId > previousWrittenId);

    // In case of an unsuccessful write, the publish is not recorded
    rbacOrmDbService.nextEventsKafkaMessageSequenceIds(unwritten.roleBindings.size());

    // Reserving sequence ids without calling recordSuccessfulPublish leaves the published
    // watermark where it was, so the new change stays pending.
    Assert.assertEquals(rbacOrmDbService.maxPublishedRoleBindingLastChangeId(), previousWrittenId);
    Assert.assertTrue(unwritten.lastChangeId > rbacOrmDbService.maxPublishedRoleBindingLastChangeId());

    // Remove RoleBinding
    rbacOrmDbService.removeRoleBinding(callingPrincipal, targetPrincipal, role, scope);

    // The removal is itself a change: querying from the unchanged watermark now yields a last
    // change id beyond the one produced by the add.
    UpdatedRoleBindings unwritten2 =
        rbacOrmDbService.recentlyUpdatedRoleBindings(rbacOrmDbService.maxPublishedRoleBindingLastChangeId());
    Assert.assertTrue(unwritten2.lastChangeId > unwritten.lastChangeId);

    Assert.assertEquals(rbacOrmDbService.maxPublishedRoleBindingLastChangeId(), previousWrittenId);
    Assert.assertTrue(unwritten2.lastChangeId > rbacOrmDbService.maxPublishedRoleBindingLastChangeId());
  }
}
