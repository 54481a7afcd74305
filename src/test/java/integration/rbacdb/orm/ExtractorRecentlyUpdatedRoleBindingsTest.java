/*
 * Integration tests that run the RBAC ORM service against a Postgres test bed, checking two
 * things: that concurrent publishRecentlyUpdatedRoleBindings calls behave as expected under a lock
 * timeout, and that recentlyUpdatedRoleBindings reports each role-binding add, update, removal,
 * org duplication and org-wide delete. One service and one database are shared by the whole suite.
 * Each role-binding test therefore reads the current maximum change id first, makes its changes,
 * then asks for changes after that id and keeps only rows for its own random organization ids. An
 * UpdatedRoleBindings result carries parallel roleBindings and deleted lists plus a lastChangeId,
 * which the next query can use as its starting point.
 */
package integration.rbacdb.orm;

import static io.confluent.testing.TestIndependenceUtil.uniquify;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.apache.kafka.common.resource.PatternType.LITERAL;

import io.confluent.rbacdb.orm.ExtractorPublisherCount;
import io.confluent.rbacdb.orm.UpdatedRoleBindings;
import io.confluent.rbacdb.orm.WhiteBoxRbacOrmDbService;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jooq.exception.DataAccessException;
import org.testng.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

@Test
public class ExtractorRecentlyUpdatedRoleBindingsTest {
  /**
   * Owns the database lifecycle: setupDb in setup, teardownDb after the suite.
   */
  private PostgresDbTestBed postgresDbTestBed;
  /**
   * Shared service built without a lock timeout argument; the default-configuration lock test and
   * all role-binding tests use it.
   */
  private WhiteBoxRbacOrmDbService rbacOrmDbService;
  private RbacRoles rbacRoles;

  /**
   * Runs once for the whole suite, so all test methods share this database and service; setupDb
   * must run before the URL, user and password are read from the test bed.
   */
  @BeforeSuite
  public void setup() throws MalformedObjectNameException {
    postgresDbTestBed = new PostgresDbTestBed();
    postgresDbTestBed.setupDb();
    rbacOrmDbService = new WhiteBoxRbacOrmDbService(postgresDbTestBed.getDbUrl(),
        postgresDbTestBed.getDbUser(), postgresDbTestBed.getDbPass(), false,3);
  }

  /**
   * The service is closed before the database it connects to is torn down.
   */
  @AfterSuite
  public void teardown() throws Exception {
    rbacOrmDbService.close();
    postgresDbTestBed.teardownDb();
  }

  //test for multiple txn which get blocked on row locks
  public void testDBLockTimeoutWithPublishGreaterThanTimeout() throws Exception {
    // Each publish below holds its call open for 2000 ms, twice this timeout. The asserts expect
    // exactly one of the three concurrent calls to succeed and the other two to fail with a
    // DataAccessException.
    int lockTimeout = 1000;
    try (WhiteBoxRbacOrmDbService rbacOrmDbServiceWithTimeout = new WhiteBoxRbacOrmDbService(
          postgresDbTestBed.getDbUrl(), postgresDbTestBed.getDbUser(),
          postgresDbTestBed.getDbPass(), false, 3, lockTimeout
    )) {
      List<Future<Integer>> futures = new ArrayList<>();
      futures.add(runAlone(
          () -> publishEmptyWithSleep(rbacOrmDbServiceWithTimeout, 2000)));
      futures.add(runAlone(
          () -> publishEmptyWithSleep(rbacOrmDbServiceWithTimeout, 2000)));
      futures.add(runAlone(
          () -> publishEmptyWithSleep(rbacOrmDbServiceWithTimeout, 2000)));
      int publishCount = 0;
      int errorCount = 0;
      // get() blocks until each future finishes; an exception thrown inside the task arrives
      // wrapped in an ExecutionException.
      for (int i=0; i<futures.size(); i++) {
        try {
          int value = futures.get(i).get();
          // A successful call is expected to return 0.
          Assert.assertEquals(value, 0);
          publishCount++;
        } catch (ExecutionException e) {
          // Any other cause, such as the AssertionError from publishEmptyWithSleep, fails this
          // assert.
          Assert.assertTrue(e.getCause() instanceof DataAccessException);
          errorCount++;
        }
      }
      // One success plus two errors accounts for all three futures.
      Assert.assertEquals(1, publishCount);
      Assert.assertEquals(2, errorCount);
    }
  }

  //test for multiple txn not get blocked on row locks
  public void testDBLockTimeoutWithPublishLessThanTimeout() throws Exception {
    // Here each publish holds for only 500 ms, under the 1000 ms timeout, so both concurrent calls
    // are expected to succeed.
    int lockTimeout = 1000;
    try (WhiteBoxRbacOrmDbService rbacOrmDbServiceWithTimeout = new WhiteBoxRbacOrmDbService(
        postgresDbTestBed.getDbUrl(), postgresDbTestBed.getDbUser(),
        postgresDbTestBed.getDbPass(), false, 3, lockTimeout
    )) {
      List<Future<Integer>> futures = new ArrayList<>();
      futures.add(runAlone(
          () -> publishEmptyWithSleep(rbacOrmDbServiceWithTimeout, 500)));
      futures.add(runAlone(
          () -> publishEmptyWithSleep(rbacOrmDbServiceWithTimeout, 500)));
      for (int i=0; i<futures.size(); i++) {
        // Any failure inside a task makes get() throw, which fails the test.
        int value = futures.get(i).get();
        Assert.assertEquals(value, 0);
      }
    }
  }

  //test for multiple txn which get blocked on row locks with default DB connection params
  public void testDBLockTimeoutWithDefaultDBConfiguration() throws Exception {
    // Uses the shared service, which was built without a lock timeout. Both 2000 ms calls are
    // expected to succeed, so under these settings the second caller is expected to wait rather
    // than fail.
    List<Future<Integer>> futures = new ArrayList<>();
    futures.add(runAlone(
        () -> publishEmptyWithSleep(rbacOrmDbService, 2000)));
    futures.add(runAlone(
        () -> publishEmptyWithSleep(rbacOrmDbService, 2000)));
    for (int i=0; i<futures.size(); i++) {
      int value = futures.get(i).get();
      Assert.assertEquals(value, 0);
    }
  }

  /**
   * Runs the task on a single-thread executor of its own, which is shut down so that its thread
   * ends with the task.
   */
  private static <T> Future<T> runAlone(Callable<T> task) {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      return executor.submit(task);
    } finally {
      // shutdown only refuses new submissions; the task already submitted still runs to
      // completion.
      executor.shutdown();
    }
  }

  /**
   * Calls publishRecentlyUpdatedRoleBindings with a callback that ignores its input, sleeps for
   * sleep milliseconds to keep the call open, and then reports zero counts. The concurrent tests
   * rely on this sleep to overlap their calls.
   */
  private int publishEmptyWithSleep(
      WhiteBoxRbacOrmDbService rbacDBService, int sleep) {
    return rbacDBService.publishRecentlyUpdatedRoleBindings(updated -> {
      try {
        Thread.sleep(sleep);
      } catch (Exception e) {
        // An interrupted sleep fails here with an AssertionError. The timeout test then sees that
        // as an ExecutionException whose cause is not a DataAccessException.
        Assert.fail();
      }
      return new ExtractorPublisherCount(0,0);
    });
  }

  @Test
  public void testWriteReadBack() {
    // uniquify gives each principal a per-run name, and the random org id below isolates this
    // test's rows from others sharing the database.
    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", uniquify("calling"));
    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", uniquify("target"));
    // Taken before any write, so the later query returns only changes made after this point.
    long previousChangeId = rbacOrmDbService.maxRoleBindingLastChangeId();
    String role = "ResourceOwner";

    String orgId = "organization=" + UUID.randomUUID();
    Scope scope = new Scope.Builder(orgId, "environment=env-1", "cloud-cluster=lkc-123")
        .withKafkaCluster("lkc-123")
        .build();

    // Raw HashSet; both patterns go into one ResourceOwner binding.
    Set<ResourcePattern> written = new HashSet(Arrays.asList(
        new ResourcePattern("Topic", "clicks", LITERAL),
        new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)));
    rbacOrmDbService.addResourceRoleBindings(
        callingPrincipal, targetPrincipal, role, scope, written);
    Collection<ResourcePattern> read = rbacOrmDbService
        .rbacResources(targetPrincipal, role, scope);
    // Compared as strings, so the read collection must iterate in the same order as the written
    // HashSet.
    AssertJUnit.assertEquals(written.toString(), read.toString());

    UpdatedRoleBindings result = rbacOrmDbService.recentlyUpdatedRoleBindings(previousChangeId);
    // Without this filter, bindings written by other tests after previousChangeId would break the
    // singleton comparison.
    filterByOrgId(result, orgId);

    AssertJUnit.assertTrue(result.lastChangeId > previousChangeId);
    // Both patterns are expected in a single binding, not as two separate entries.
    AssertJUnit.assertEquals(result.roleBindings,
        singletonList(new RoleBinding(targetPrincipal, role, scope, written)));
  }

  /**
   * Removes, in place, every binding whose scope's first path element is not one of the given org
   * ids. It advances and removes on both iterators together so that roleBindings and deleted stay
   * index-aligned. Both lists must be the same length and support removal. Example: bindings
   * [A(org1), B(orgX)] with deleted [false, true] and orgIds {org1} become [A] and [false].
   */
  private void filterByOrgId(UpdatedRoleBindings updated, String... orgId) {
    Set<String> orgIds = new HashSet<>(asList(orgId));
    ListIterator<RoleBinding> roleBindings = updated.roleBindings.listIterator();
    ListIterator<Boolean> deleteds = updated.deleted.listIterator();
    while (roleBindings.hasNext()) {
      RoleBinding rb = roleBindings.next();
      // Keeps the deleted iterator on the same index as the binding just read.
      deleteds.next();
      // The first path element is the string passed as the first Scope.Builder argument, such as
      // "organization=<uuid>"; ancestor scopes built from it keep that element too.
      if (!orgIds.contains(rb.scope().path().get(0))) {
        roleBindings.remove();
        deleteds.remove();
      }
    }
  }

  /**
   * Queries changes since previousChangeId, filters them to orgIds, and asserts exactly one
   * changed binding with the expected patterns and deleted flag. It returns the new lastChangeId
   * so a caller can chain steps. Example: right after adding CloudClusterAdmin, it expects
   * [RoleBinding(target, CloudClusterAdmin, scope, {})] with deleted [false].
   */
  private long checkUpdatedRoleBinding(
      long previousChangeId,
      KafkaPrincipal targetPrincipal,
      String role,
      Scope scope,
      Set<ResourcePattern> expectedPatterns,
      boolean expectedDelete,
      String... orgIds) {
    UpdatedRoleBindings result = rbacOrmDbService.recentlyUpdatedRoleBindings(previousChangeId);
    filterByOrgId(result, orgIds);
    AssertJUnit.assertTrue(result.lastChangeId > previousChangeId);
    AssertJUnit.assertEquals(result.roleBindings,
        singletonList(
            new RoleBinding(targetPrincipal, role, scope, expectedPatterns)));
    AssertJUnit.assertEquals(result.deleted, singletonList(expectedDelete));
    return result.lastChangeId;
  }

  @Test
  public void sequentialTest() {
    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", uniquify("calling"));
    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", uniquify("target"));
    long previousChangeId = rbacOrmDbService.maxRoleBindingLastChangeId();
    // firstChangeId stays fixed for cumulative queries, while previousChangeId advances after
    // every step to isolate that step's single change.
    long firstChangeId = previousChangeId;
    String orgId = "organization=" + UUID.randomUUID();
    Scope kafkaScope = new Scope.Builder(orgId, "environment=env-1", "cloud-cluster=lkc-123")
        .withKafkaCluster("lkc-123")
        .build();

    String role;
    Scope scope;

    // Add CloudClusterAdmin role without resources
    // Test for added RoleBinding
    role = "CloudClusterAdmin";
    // CloudClusterAdmin is bound at the cloud-cluster ancestor of kafkaScope, not at kafkaScope
    // itself.
    scope = kafkaScope.ancestorWithBindingScope("cloud-cluster");
    rbacOrmDbService.addRoleBinding(callingPrincipal, targetPrincipal, role, scope);
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, Collections.emptySet(), false, orgId);

    // Add ResourceOwner role with resources
    // test added RoleBinding
    Set<ResourcePattern> expectedPatterns = new HashSet<>();
    // expectedPatterns tracks the full pattern set the ResourceOwner binding should hold after
    // each step.
    role = "ResourceOwner";
    scope = kafkaScope;
    Set<ResourcePattern> patterns = new HashSet<>(asList(
        new ResourcePattern("Topic", "clicks", LITERAL)));
    expectedPatterns.addAll(patterns);
    AssertJUnit.assertEquals(expectedPatterns.size(), 1);
    rbacOrmDbService
        .addResourceRoleBindings(callingPrincipal, targetPrincipal, role, scope, patterns);
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, expectedPatterns, false, orgId);

    UpdatedRoleBindings cumulative;

    // Cumulative view since the start of the test. Across these asserts, each binding appears
    // once, positioned by its latest change, and carries its current patterns and deleted flag.
    cumulative = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(cumulative, orgId);
    AssertJUnit.assertEquals(cumulative.roleBindings, asList(
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope.ancestorWithBindingScope("cloud-cluster"),
            Collections.emptySet()),
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope, patterns)));
    AssertJUnit.assertEquals(cumulative.deleted, asList(false, false));

    // Add ResourceOwner role with resources again
    // test added RoleBinding
    role = "ResourceOwner";
    scope = kafkaScope;
    patterns = new HashSet<>(asList(
        new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)));
    // expectedPatterns becomes {clicks, payroll-}; the second add is expected to merge into the
    // existing ResourceOwner binding rather than create a new one.
    expectedPatterns.addAll(patterns);
    AssertJUnit.assertEquals(expectedPatterns.size(), 2);
    rbacOrmDbService
        .addResourceRoleBindings(callingPrincipal, targetPrincipal, role, scope, patterns);
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, expectedPatterns, false, orgId);
    cumulative = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(cumulative, orgId);
    AssertJUnit.assertEquals(cumulative.roleBindings, asList(
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope.ancestorWithBindingScope("cloud-cluster"),
            Collections.emptySet()),
        new RoleBinding(targetPrincipal, role, scope, expectedPatterns)));
    // The ResourceOwner entry stays second because it was changed last.
    AssertJUnit.assertEquals(cumulative.deleted, asList(false, false));

    // Remove CloudClusterAdmin role without resources
    // test removed RoleBinding
    role = "CloudClusterAdmin";
    scope = kafkaScope.ancestorWithBindingScope("cloud-cluster");
    // A removed binding is reported with deleted true and an empty pattern set.
    rbacOrmDbService.removeRoleBinding(callingPrincipal, targetPrincipal, role, scope);
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, Collections.emptySet(), true, orgId);
    cumulative = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(cumulative, orgId);
    // CloudClusterAdmin moves to the end because its removal is now its latest change.
    AssertJUnit.assertEquals(cumulative.roleBindings, asList(
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope, expectedPatterns),
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope.ancestorWithBindingScope("cloud-cluster"), Collections.emptySet())));
    AssertJUnit.assertEquals(cumulative.deleted, asList(false, true));

    // Remove payroll- ResourcePattern from ResourceOwner RoleBinding
    // test updated RoleBinding
    role = "ResourceOwner";
    scope = kafkaScope;
    patterns = new HashSet<>(asList(
        new ResourcePattern("Topic", "payroll-", PatternType.PREFIXED)));
    // Leaves {clicks}. Removing some but not all patterns is reported as an update (deleted false)
    // carrying the remaining patterns.
    expectedPatterns.removeAll(patterns);
    AssertJUnit.assertEquals(expectedPatterns.size(), 1);
    // removeResourceRoleBindings takes filters, so each pattern is converted with toFilter.
    rbacOrmDbService
        .removeResourceRoleBindings(callingPrincipal, targetPrincipal, role, scope, patterns.stream()
            .map(ResourcePattern::toFilter)
            .collect(Collectors.toList()));
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, expectedPatterns, false, orgId);
    cumulative = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(cumulative, orgId);
    AssertJUnit.assertEquals(cumulative.roleBindings, asList(
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope.ancestorWithBindingScope("cloud-cluster"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, role, scope, expectedPatterns)));
    AssertJUnit.assertEquals(cumulative.deleted, asList(true, false));

    // Remove clicks ResourcePattern from ResourceOwner RoleBinding
    // test removed RoleBinding
    role = "ResourceOwner";
    scope = kafkaScope;
    patterns = new HashSet<>(asList(
        new ResourcePattern("Topic", "clicks", LITERAL)));
    // Removing the last pattern empties the set, and the binding is then reported as deleted.
    expectedPatterns.removeAll(patterns);
    AssertJUnit.assertEquals(expectedPatterns.size(), 0);
    rbacOrmDbService
        .removeResourceRoleBindings(callingPrincipal, targetPrincipal, role, scope, patterns.stream()
            .map(ResourcePattern::toFilter)
            .collect(Collectors.toList()));
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, expectedPatterns, true, orgId);
    cumulative = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(cumulative, orgId);
    AssertJUnit.assertEquals(cumulative.roleBindings, asList(
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope.ancestorWithBindingScope("cloud-cluster"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, role, scope, expectedPatterns)));
    AssertJUnit.assertEquals(cumulative.deleted, asList(true, true));

    // Add CloudClusterAdmin role without resources again
    // Test for added RoleBinding
    role = "CloudClusterAdmin";
    scope = kafkaScope.ancestorWithBindingScope("cloud-cluster");
    rbacOrmDbService.addRoleBinding(callingPrincipal, targetPrincipal, role, scope);
    // Re-adding after a removal is reported as a live binding again (deleted false).
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, Collections.emptySet(), false, orgId);
    cumulative = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(cumulative, orgId);
    // ResourceOwner is still deleted at this point; both entries carry an empty set because
    // expectedPatterns is empty.
    AssertJUnit.assertEquals(cumulative.roleBindings, asList(
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope, Collections.emptySet()),
        new RoleBinding(targetPrincipal, role, scope, expectedPatterns)));
    AssertJUnit.assertEquals(cumulative.deleted, asList(true, false));

    // Add ResourceOwner role with clicks ResourcePattern again
    // test updated RoleBinding
    role = "ResourceOwner";
    scope = kafkaScope;
    patterns = new HashSet<>(asList(
        new ResourcePattern("Topic", "clicks", LITERAL)));
    // expectedPatterns goes from empty to {clicks}, so the re-added binding is reported as live
    // with one pattern.
    expectedPatterns.addAll(patterns);
    AssertJUnit.assertEquals(expectedPatterns.size(), 1);
    rbacOrmDbService
        .addResourceRoleBindings(callingPrincipal, targetPrincipal, role, scope, patterns);
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, expectedPatterns, false, orgId);
    cumulative = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(cumulative, orgId);
    AssertJUnit.assertEquals(cumulative.roleBindings, asList(
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope.ancestorWithBindingScope("cloud-cluster"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, role, scope, expectedPatterns)));
    AssertJUnit.assertEquals(cumulative.deleted, asList(false, false));
  }

  @Test
  public void MultiOrgTest() {
    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", uniquify("calling"));
    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", uniquify("target"));
    long previousChangeId = rbacOrmDbService.maxRoleBindingLastChangeId();
    long firstChangeId = previousChangeId;
    String orgId1 = "organization=" + UUID.randomUUID();
    Scope kafkaScope1 = new Scope.Builder(orgId1, "environment=env-1", "cloud-cluster=lkc-123")
        .withKafkaCluster("lkc-123")
        .build();
    String orgId2 = "organization=" + UUID.randomUUID();
    Scope kafkaScope2 = new Scope.Builder(orgId2, "environment=env-1", "cloud-cluster=lkc-123")
        .withKafkaCluster("lkc-123")
        .build();

    String role;
    Scope scope;

    // Add CloudClusterAdmin role without resources
    // Test for added RoleBinding
    role = "CloudClusterAdmin";
    scope = kafkaScope1.ancestorWithBindingScope("cloud-cluster");
    rbacOrmDbService.addRoleBinding(callingPrincipal, targetPrincipal, role, scope);
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, Collections.emptySet(), false, orgId1, orgId2);

    // Add ResourceOwner role with resources
    // test added RoleBinding
    Set<ResourcePattern> patterns = new HashSet<>(asList(
        new ResourcePattern("Topic", "clicks", LITERAL)));
    role = "ResourceOwner";
    scope = kafkaScope1;
    rbacOrmDbService
        .addResourceRoleBindings(callingPrincipal, targetPrincipal, role, scope, patterns);
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, patterns, false, orgId1, orgId2);

    // Add CloudClusterAdmin role without resources
    // Test for added RoleBinding
    role = "CloudClusterAdmin";
    scope = kafkaScope2.ancestorWithBindingScope("cloud-cluster");
    rbacOrmDbService.addRoleBinding(callingPrincipal, targetPrincipal, role, scope);
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, Collections.emptySet(), false, orgId1, orgId2);

    // Add ResourceOwner role with resources
    // test added RoleBinding
    role = "ResourceOwner";
    scope = kafkaScope2;
    rbacOrmDbService
        .addResourceRoleBindings(callingPrincipal, targetPrincipal, role, scope, patterns);
    previousChangeId = checkUpdatedRoleBinding(previousChangeId, targetPrincipal,
        role, scope, patterns, false, orgId1, orgId2);

    UpdatedRoleBindings updated;

    updated = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(updated, orgId1, orgId2);
    // All four bindings are listed in the order they were added, one pair per org, and none is
    // deleted.
    AssertJUnit.assertEquals(updated.roleBindings, asList(
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope1.ancestorWithBindingScope("cloud-cluster"),
            Collections.emptySet()),
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope1, patterns),
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope2.ancestorWithBindingScope("cloud-cluster"),
            Collections.emptySet()),
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope2, patterns)
        ));
    AssertJUnit.assertEquals(updated.deleted, asList(false, false, false, false));

  }

  @Test
  public void orgMergeTest() {
    KafkaPrincipal callingPrincipal = new KafkaPrincipal("User", uniquify("calling"));
    KafkaPrincipal targetPrincipal = new KafkaPrincipal("User", uniquify("target"));
    // Fixed principal that performs the merge and the org-wide removal.
    KafkaPrincipal flowServiceAdmin = new KafkaPrincipal("User", "flowserviceadmin");

    long previousChangeId = rbacOrmDbService.maxRoleBindingLastChangeId();
    long firstChangeId = previousChangeId;
    // The bare UUID is kept separately because duplicateRoleBindingsForOrganization takes resource
    // ids, while scopes use the "organization=" form.
    String orgResourceId1 = UUID.randomUUID().toString();
    String orgId1 = "organization=" + orgResourceId1;
    Scope kafkaScope1 = new Scope.Builder(orgId1, "environment=env-1", "cloud-cluster=lkc-123")
        .withKafkaCluster("lkc-123")
        .build();
    String orgResourceId2 = UUID.randomUUID().toString();
    String orgId2 = "organization=" + orgResourceId2;
    Scope kafkaScope2 = new Scope.Builder(orgId2, "environment=env-1", "cloud-cluster=lkc-123")
        .withKafkaCluster("lkc-123")
        .build();

    // Add OrganizationAdmin role without resources
    String role = "OrganizationAdmin";
    Scope scope = kafkaScope1.ancestorWithBindingScope("organization");
    rbacOrmDbService.addRoleBinding(callingPrincipal, targetPrincipal, role, scope);

    // Add CloudClusterAdmin role without resources
    role = "CloudClusterAdmin";
    scope = kafkaScope1.ancestorWithBindingScope("cloud-cluster");
    rbacOrmDbService.addRoleBinding(callingPrincipal, targetPrincipal, role, scope);

    // Add ResourceOwner role with resources
    Set<ResourcePattern> expectedPatterns = new HashSet<>();
    role = "ResourceOwner";
    scope = kafkaScope1;
    Set<ResourcePattern> patterns = new HashSet<>(asList(
        new ResourcePattern("Topic", "clicks", LITERAL)));
    expectedPatterns.addAll(patterns);
    AssertJUnit.assertEquals(expectedPatterns.size(), 1);
    rbacOrmDbService
        .addResourceRoleBindings(callingPrincipal, targetPrincipal, role, scope, patterns);

    // Add EnvironmentAdmin role without resources
    role = "EnvironmentAdmin";
    scope = kafkaScope2.ancestorWithBindingScope("environment");
    rbacOrmDbService.addRoleBinding(callingPrincipal, targetPrincipal, role, scope);

    // All four bindings, in insertion order, none deleted.
    UpdatedRoleBindings updated = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(updated, orgId1, orgId2);
    AssertJUnit.assertEquals(updated.roleBindings, asList(
        new RoleBinding(targetPrincipal, "OrganizationAdmin",
            kafkaScope1.ancestorWithBindingScope("organization"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope1.ancestorWithBindingScope("cloud-cluster"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope1, expectedPatterns),
        new RoleBinding(targetPrincipal, "EnvironmentAdmin",
            kafkaScope2.ancestorWithBindingScope("environment"), Collections.emptySet())));
    AssertJUnit.assertEquals(updated.deleted, asList(false, false, false, false));

    // Do the org merge: orgToDelete (=orgId1), orgToKeep (=orgId2)
    rbacOrmDbService.duplicateRoleBindingsForOrganization(
        flowServiceAdmin, orgResourceId1, orgResourceId2, "{}");

    // Starting from the pre-merge lastChangeId returns only the changes made by the merge.
    updated = rbacOrmDbService.recentlyUpdatedRoleBindings(updated.lastChangeId);
    filterByOrgId(updated, orgId1, orgId2);
    // Check that all role bindings are now for orgId2 except the EnvironmentAdmin
    AssertJUnit.assertEquals(updated.roleBindings, asList(
        new RoleBinding(targetPrincipal, "OrganizationAdmin",
            kafkaScope2.ancestorWithBindingScope("organization"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope2.ancestorWithBindingScope("cloud-cluster"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope2, expectedPatterns)
    ));
    AssertJUnit.assertEquals(updated.deleted, asList(false, false, false));
    // Saved so that the delete step can be inspected on its own.
    long postMergeChangeId = updated.lastChangeId;

    // Seven entries: the four originals are still present and live, so duplicating does not remove
    // the source bindings.
    updated = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(updated, orgId1, orgId2);
    AssertJUnit.assertEquals(updated.roleBindings, asList(
        new RoleBinding(targetPrincipal, "OrganizationAdmin",
            kafkaScope1.ancestorWithBindingScope("organization"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope1.ancestorWithBindingScope("cloud-cluster"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope1, expectedPatterns),
        new RoleBinding(targetPrincipal, "EnvironmentAdmin",
            kafkaScope2.ancestorWithBindingScope("environment"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "OrganizationAdmin",
            kafkaScope2.ancestorWithBindingScope("organization"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope2.ancestorWithBindingScope("cloud-cluster"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope2, expectedPatterns)
    ));
    AssertJUnit.assertEquals(updated.deleted,
        asList(false, false, false, false, false, false, false));

    // Delete orgToDelete (=orgId1)
    rbacOrmDbService.removeAllRoleBindingsForScope(flowServiceAdmin,
        kafkaScope1.ancestorWithBindingScope("organization"), "{}");

    // Only changes after the merge: the three org1 bindings, all deleted. They are compared as
    // sets, so their order is not asserted.
    UpdatedRoleBindings postDelete = rbacOrmDbService.recentlyUpdatedRoleBindings(postMergeChangeId);
    filterByOrgId(postDelete, orgId1, orgId2);
    AssertJUnit.assertEquals(new HashSet(postDelete.roleBindings), new HashSet(asList(
        new RoleBinding(targetPrincipal, "OrganizationAdmin",
            kafkaScope1.ancestorWithBindingScope("organization"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope1.ancestorWithBindingScope("cloud-cluster"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope1, Collections.emptySet()) // The resource pattern has been removed
    )));
    AssertJUnit.assertEquals(postDelete.deleted, asList(true, true, true));

    // Full history since the start: the four live org2 bindings, followed by the three deleted
    // org1 ones.
    updated = rbacOrmDbService.recentlyUpdatedRoleBindings(firstChangeId);
    filterByOrgId(updated, orgId1, orgId2);
    // Check that orgId1 now has no role bindings and orgId2's ones exist
    ArrayList<RoleBinding> expectedRoleBindings = new ArrayList<>(asList(
        new RoleBinding(targetPrincipal, "EnvironmentAdmin",
            kafkaScope2.ancestorWithBindingScope("environment"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "OrganizationAdmin",
            kafkaScope2.ancestorWithBindingScope("organization"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "CloudClusterAdmin",
            kafkaScope2.ancestorWithBindingScope("cloud-cluster"), Collections.emptySet()),
        new RoleBinding(targetPrincipal, "ResourceOwner",
            kafkaScope2, expectedPatterns)
    ));
    // The deleted entries are appended in the order the earlier query returned them, so the test
    // does not fix their order itself.
    expectedRoleBindings.addAll(postDelete.roleBindings);
    AssertJUnit.assertEquals(updated.roleBindings, expectedRoleBindings);
    // Four live org2 entries, then three deleted org1 entries.
    AssertJUnit.assertEquals(updated.deleted, asList(false, false, false, false, true, true, true));
  }

}
