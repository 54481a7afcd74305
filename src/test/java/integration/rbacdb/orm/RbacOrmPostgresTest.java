/*
 * Integration tests that run WhiteBoxRbacOrmDbService against a PostgreSQL database supplied by
 * PostgresDbTestBed. They cover adding, removing and replacing role bindings, bulk removal by
 * principal or scope, copying an organization's bindings, id-based delete/undelete and concurrent
 * writes. The database is prepared once per class in startContainer and torn down in
 * stopContainer. Each test method gets a freshly built service that tearDown closes, so rows
 * written by one test stay visible to the tests that run after it. Tests therefore either use
 * names no other test writes or filter results down to their own principals, scopes or reason
 * strings before counting. Many checks read the raw ROLE_BINDING rows as well as the RoleBinding
 * view, and their DELETED and MODIFIED columns show that removals flag rows instead of dropping
 * them.
 */
package integration.rbacdb.orm;

import static com.google.common.collect.Sets.newHashSet;
import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;
import static io.confluent.testing.TestIndependenceUtil.uniquify;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.rbacdb.orm.WhiteBoxRbacOrmDbService;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jooq.Record;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

public class RbacOrmPostgresTest {

  /**
   * Replaced before every test method by setUp and closed by tearDown, so no service instance
   * carries over between tests; only the database contents do.
   */
  WhiteBoxRbacOrmDbService ormService;

  /**
   * Static, so one database serves every test method in the class. It must be set up before setUp
   * reads its URL and credentials to build a service.
   */
  private static final PostgresDbTestBed postgresDbTestBed = new PostgresDbTestBed();

  @BeforeClass
  public static void startContainer() {
    // Runs once, before any @BeforeMethod, which is what lets setUp read the connection details
    // from the test bed.
    postgresDbTestBed.setupDb();
  }

  @AfterClass
  public static void stopContainer() {
    // Runs after the last test method and its @AfterMethod, so every service built here has
    // already been closed when the database is torn down.
    postgresDbTestBed.teardownDb();
  }

  @BeforeMethod
  public void setUp() throws MalformedObjectNameException {
    // Built per method from the URL, user and password the test bed exposes after setupDb; the
    // last two constructor arguments are passed through as they stand.
    ormService = new WhiteBoxRbacOrmDbService(postgresDbTestBed.getDbUrl(), postgresDbTestBed.getDbUser(), postgresDbTestBed.getDbPass(), false, 10);
  }

  @AfterMethod
  public void tearDown() throws Exception {
    // Pairs with the per-method construction in setUp, so services do not pile up across the
    // class.
    ormService.close();
  }

  @Test
  public void testGetInitialRoleBindings() {
    // No test here binds flowserviceadmin, so these six bindings must already exist in the
    // database as setupDb prepares it.
    Set<RoleBinding> roleBindings = ormService.rbacRoleBindings(new KafkaPrincipal("User", "flowserviceadmin"));
    // Six bindings and, below, six distinct role names, so each listed role appears exactly once
    // and no role is duplicated.
    assertEquals(roleBindings.size(), 6);
    KafkaPrincipal flowserviceadmin = new KafkaPrincipal("User", "flowserviceadmin");
    for (RoleBinding roleBinding: roleBindings) {
      assertEquals(roleBinding.principal(), flowserviceadmin);
      // Every seeded binding sits at the scope built with no path and no cluster, and its
      // principal is flowserviceadmin itself.
      assertEquals(roleBinding.scope(), new Scope.Builder().build());
    }
    assertEquals(roleBindings.stream().map(r -> r.role()).collect(Collectors.toSet()),
        newHashSet(
            "CCloudRoleBindingAdmin",
            "CCloudTopicRoleBindingAdmin",
            "CCloudGroupRoleBindingAdmin",
            "CCloudInternalRoleBindingAdmin",
            "CCloudSubjectRoleBindingAdmin",
            "CCloudIdentityProviderAdmin"
        ));
  }

  @Test
  public void testAdvancedAddRemoveRoleBindings() {
    // Fixed names are used here, so the test depends on no other test binding alice or bob; the
    // isEmpty checks at the start guard that assumption.
    KafkaPrincipal alice = new KafkaPrincipal("User", "alice");
    KafkaPrincipal bob = new KafkaPrincipal("User", "bob");
    KafkaPrincipal caller = new KafkaPrincipal("User", "caller");
    // Three scopes: the organization and two environments under it. Scope-set queries below count
    // only bindings at exactly the given scope, so a binding at acmeStg is not counted when asking
    // for acmeOrg.
    Scope acmeOrg = new Scope.Builder().addPath("organization=acme").build();
    Scope acmeDev = new Scope.Builder().addPath("organization=acme").addPath("environment=dev").build();
    Scope acmeStg = new Scope.Builder().addPath("organization=acme").addPath("environment=stg").build();

    // Initially alice and bob have no bindings
    assertTrue(ormService.rbacRoleBindings(alice).isEmpty());
    assertTrue(ormService.rbacRoleBindings(bob).isEmpty());

    // Add a binding for bob and check
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeStg);
    assertEquals(ormService.rbacRoleBindings(bob).size(), 1);
    assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
    // With only bob's acmeStg binding present, the scope-set query counts 1 for acmeStg and 0 for
    // both acmeDev and acmeOrg, even though acmeOrg is acmeStg's parent.
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 0);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 0);
    // The principal-plus-scopes query returns bob's bindings at any of the given scopes. acmeStg
    // matches and acmeOrg has nothing yet, giving 1.
    assertEquals(ormService.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);

    // Add another binding for bob and check
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeDev);
    assertEquals(ormService.rbacRoleBindings(bob).size(), 2);
    assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 0);
    // Still 1, because the new acmeDev binding lies outside the queried set {acmeStg, acmeOrg}.
    assertEquals(ormService.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);

    // Add yet another binding for bob and check
    ormService.addRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg);
    assertEquals(ormService.rbacRoleBindings(bob).size(), 3);
    assertTrue(ormService.rbacRoleBindings(alice).isEmpty(), "alice still no role");
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 1);
    // Both acmeStg and acmeOrg now hold one of bob's bindings, so the count rises to 2 while bob's
    // total is 3.
    assertEquals(ormService.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 2);

    // Add binding for alice and check
    ormService.addRoleBinding(caller, alice, "OrganizationAdmin", acmeOrg);
    assertEquals(ormService.rbacRoleBindings(bob).size(), 3);
    assertEquals(ormService.rbacRoleBindings(alice).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
    // Scope queries count bindings across principals: bob's and alice's OrganizationAdmin bindings
    // make 2 at acmeOrg.
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 2);
    assertEquals(ormService.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 2);

    // Delete another binding for bob and check
    ormService.removeRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg);
    assertEquals(ormService.rbacRoleBindings(bob).size(), 2);
    assertEquals(ormService.rbacRoleBindings(alice).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeStg)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeDev)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(acmeOrg)).size(), 1);
    // Back to 1, since only acmeStg of the queried pair still holds a binding of bob.
    assertEquals(ormService.rbacRoleBindings(bob, ImmutableSet.of(acmeStg, acmeOrg)).size(), 1);

  }

  /**
   * Each row is orgId, envId, cloudClusterId, clusterType, logicalClusterId. A null leaves that
   * part out of the scope, and every row must end in IllegalArgumentException.
   */
  @DataProvider
  public Object[][] badScopes() {
    return new Object[][] {
        { null, "dev", "lkc-1", null, null }, // missing org
        { null, null, "lkc-1", null, null }, // missing org and env
        { "acme", null, "lkc-1", null, null}, // missing env
        { "acme", null, null, "schema-registry-cluster", "lsrc-1" }, // missing environment
        { "acme", "dev", null, "ksql-cluster", "lksql-2" }, // missing cloud cluster
        { "acme", null, null, "ksql-cluster", "lksql-2" }, // missing environment and cloud cluster
        { null, null, null, "ksql-cluster", "lksql-2" }, // missing organization, environment, and cloud cluster
        { "acme", null, "lkc-1", "ksql-cluster", "lksql-2" } // missing environment
    };
  }
  /**
   * TestNG counts a row as passing only if IllegalArgumentException escapes the method. A row
   * whose scope was accepted and bound without error would fail the test.
   */
  @Test(dataProvider = "badScopes", expectedExceptions = IllegalArgumentException.class)
  public void testBadScope(String orgId, String envId, String cloudClusterId, String clusterType, String logicalClusterId) {
    KafkaPrincipal carol = new KafkaPrincipal("User", "carol");
    KafkaPrincipal caller = new KafkaPrincipal("User", "caller");

    // Builds the path in organization, environment, cloud-cluster order and skips null parts. For
    // example, {"acme", null, "lkc-1", null, null} yields organization=acme followed directly by
    // cloud-cluster=lkc-1, with no environment in between.
    Scope.Builder builder = new Scope.Builder();
    if (orgId != null) {
      builder.addPath("organization=" + orgId);
    }
    if (envId != null) {
      builder.addPath("environment=" + envId);
    }
    if (cloudClusterId != null) {
      builder.addPath("cloud-cluster=" + cloudClusterId);
    }
    if (clusterType != null) {
      // When cloudClusterId is null, the Kafka cluster id falls back to the literal "filler", so
      // every row with a clusterType also carries a Kafka cluster. For example, {null, null, null,
      // "ksql-cluster", "lksql-2"} gets no path at all, Kafka cluster filler and
      // ksql-cluster=lksql-2.
      builder.withKafkaCluster(cloudClusterId == null ? "filler" : cloudClusterId);
      builder.withCluster(clusterType, logicalClusterId);
    }
    Scope scope = builder.build();

    // The role name is the same for every row, so only the shape of the scope decides whether the
    // call is rejected.
    ormService.addRoleBinding(caller, carol, "EnvironmentAdmin", scope);
  }

  @Test
  public void testKnownScopes() {

    // principals
    KafkaPrincipal harold = new KafkaPrincipal("User", "harold");
    // harold has a fixed name, but the checks below never count harold's bindings. They compare
    // known scopes after filtering them through the science table.
    KafkaPrincipal caller = new KafkaPrincipal("User", "caller");

    // scopes
    Scope scienceOrg = new Scope.Builder().addPath("organization=science").build();
    // Science-organization scopes. A scope with only a cloud-cluster path element and one that
    // also carries a Kafka or typed cluster are distinct even when their paths match, for example
    // scienceStgLkc2 versus scienceStgLkc2Kafka and scienceStgLkc2Ksql.
    Scope scienceDev = new Scope.Builder().addPath("organization=science").addPath("environment=dev").build();
    Scope scienceDevLkc1 = new Scope.Builder().addPath("organization=science").addPath("environment=dev").addPath("cloud-cluster=lkc-1").build();
    Scope scienceDevLkc1Kafka = new Scope.Builder().addPath("organization=science").addPath("environment=dev").addPath("cloud-cluster=lkc-1").withKafkaCluster("lkc-1").build();

    Scope scienceStg = new Scope.Builder().addPath("organization=science").addPath("environment=stg").build();
    Scope scienceStgLkc2 = new Scope.Builder().addPath("organization=science").addPath("environment=stg").addPath("cloud-cluster=lkc-2").build();
    Scope scienceStgLkc2Kafka = new Scope.Builder().addPath("organization=science").addPath("environment=stg").addPath("cloud-cluster=lkc-2").withKafkaCluster("lkc-2").build();
    Scope scienceStgLkc2Ksql = new Scope.Builder().addPath("organization=science").addPath("environment=stg").addPath("cloud-cluster=lkc-2").withCluster("ksql-cluster", "ksql-3").build();

    // schema registry cluster
    Scope srCluster = new Scope.Builder().addPath("organization=science").addPath("environment=stg").withCluster("schema-registry-cluster", "sr-99").build();

    // table of all science scopes
    Set<Scope> scienceScopes = ImmutableSet.of(
        scienceOrg, scienceDev, scienceStg, scienceDevLkc1, scienceStgLkc2,
        scienceDevLkc1Kafka, scienceStgLkc2Kafka, scienceStgLkc2Ksql,
        Scope.ROOT_SCOPE,
        srCluster
    );

    // resources
    ResourcePattern topicBilling = new ResourcePattern("Topic", "billing", PatternType.LITERAL);
    // A literal Cluster resource named "*", bound below on the ksql cluster scope.
    ResourcePattern clusterStar = new ResourcePattern("Cluster", "*", PatternType.LITERAL);

    // Initially harold has no bindings
    assertTrue(ormService.rbacRoleBindings(harold).isEmpty());

    // Bind role of environment admin for stg environment
    ormService.addRoleBinding(caller, harold, "EnvironmentAdmin", scienceStg);
    // knownScopes covers the whole shared database, so it is intersected with the science table
    // before comparing. ROOT_SCOPE is part of that table and is expected in every result.
    assertEquals(
        ormService.knownScopes().stream().filter(scienceScopes::contains).collect(Collectors.toSet()),
        ImmutableSet.of(Scope.ROOT_SCOPE, scienceStg));

    // Add the role of organization admin
    ormService.addRoleBinding(caller, harold, "OrganizationAdmin", scienceOrg);
    // Binding a role at scienceOrg adds that scope to the known set.
    assertEquals(
        ormService.knownScopes().stream().filter(scienceScopes::contains).collect(Collectors.toSet()),
        ImmutableSet.of(Scope.ROOT_SCOPE, scienceStg, scienceOrg));

    // Delete the role of organization admin
    ormService.removeRoleBinding(caller, harold, "OrganizationAdmin", scienceOrg);
    // Once the only binding at scienceOrg is removed, that scope drops out again, so known scopes
    // follow live bindings and not every row ever written.
    assertEquals(
        ormService.knownScopes().stream().filter(scienceScopes::contains).collect(Collectors.toSet()),
        ImmutableSet.of(Scope.ROOT_SCOPE, scienceStg));

    // Bind role of cloud cluster admin
    ormService.addRoleBinding(caller, harold, "CloudClusterAdmin", scienceDevLkc1);
    // scienceDevLkc1 joins the set while scienceDev, its parent, does not, so binding a scope does
    // not register its ancestors.
    assertEquals(
        ormService.knownScopes().stream().filter(scienceScopes::contains).collect(Collectors.toSet()),
        ImmutableSet.of(Scope.ROOT_SCOPE, scienceStg, scienceDevLkc1));

    // Bind some other role
    ormService.addRoleBinding(caller, harold, "SomeOtherRole", scienceDevLkc1);
    // A second role at a scope that is already known leaves the set unchanged.
    assertEquals(
        ormService.knownScopes().stream().filter(scienceScopes::contains).collect(Collectors.toSet()),
        ImmutableSet.of(Scope.ROOT_SCOPE, scienceStg, scienceDevLkc1));

    // Bind a resource role on specific topic
    ormService.addResourceRoleBindings(caller, harold, "ResourceOwner", scienceStgLkc2Kafka, ImmutableSet.of(topicBilling));
    // A resource binding registers its own scope, scienceStgLkc2Kafka, and not the path-only
    // scienceStgLkc2 or the stg environment above it.
    assertEquals(
        ormService.knownScopes().stream().filter(scienceScopes::contains).collect(Collectors.toSet()),
        ImmutableSet.of(Scope.ROOT_SCOPE, scienceStg, scienceDevLkc1, scienceStgLkc2Kafka));

    // Bind a resource role on specific ksql cluster
    ormService.addResourceRoleBindings(caller, harold, "ClusterAdmin", scienceStgLkc2Ksql, ImmutableSet.of(clusterStar));
    // The ksql cluster scope shares its path with the Kafka cluster scope yet appears as a
    // separate entry.
    assertEquals(
        ormService.knownScopes().stream().filter(scienceScopes::contains).collect(Collectors.toSet()),
        ImmutableSet.of(Scope.ROOT_SCOPE, scienceStg, scienceDevLkc1, scienceStgLkc2Kafka, scienceStgLkc2Ksql));

    // Bind a schema registry cluster source role
    ormService.addRoleBinding(caller, harold, "SchemaRegistryDeveloperRead", srCluster);
    // srCluster has a typed cluster but no cloud-cluster path element. Unlike the schema registry
    // row in badScopes, it has an environment, and it is accepted and listed.
    assertEquals(
        ormService.knownScopes().stream().filter(scienceScopes::contains).collect(Collectors.toSet()),
        ImmutableSet.of(Scope.ROOT_SCOPE, scienceStg, scienceDevLkc1, scienceStgLkc2Kafka, scienceStgLkc2Ksql, srCluster)
    );

  }

  @Test
  public void testSoftDelete() {
    // Works on raw ROLE_BINDING rows to show that removal flags and timestamps a row instead of
    // dropping it, and that re-adding inserts a fresh row.
    KafkaPrincipal delia = new KafkaPrincipal("User", "delia");
    KafkaPrincipal caller = new KafkaPrincipal("User", "caller");
    Scope acmeOrg = new Scope.Builder().addPath("organization=acme").build();

    // Initially the mock delia user has no bindings
    assertTrue(ormService.rbacRoleBindings(delia).isEmpty());

    // Add a role binding for delia and check
    ormService.addRoleBinding(caller, delia, "OrganizationAdmin", acmeOrg);
    assertEquals(ormService.rbacRoleBindings(delia).size(), 1);
    // Filters the whole table down to delia's rows. Later steps read get(0) as the older row and
    // get(1) as the newer one, so they rely on the list coming back in creation order.
    List<Record> records = ormService.allRoleBindingRecords().stream().filter(r -> r.getValue(ROLE_BINDING.USER_ID).equals("delia")).collect(Collectors.toList());
    assertEquals(records.size(), 1);
    assertEquals(records.get(0).getValue(ROLE_BINDING.DELETED), FALSE);
    // Kept so later steps can prove that a removal moves MODIFIED forward and that an untouched
    // row keeps its value.
    LocalDateTime modified0 = records.get(0).getValue(ROLE_BINDING.MODIFIED);

    // Remove the role binding and check
    ormService.removeRoleBinding(caller, delia, "OrganizationAdmin", acmeOrg);
    // The binding leaves the RoleBinding view, while its row remains with DELETED set to TRUE.
    assertEquals(ormService.rbacRoleBindings(delia).size(), 0);
    List<Record> records1 = ormService.allRoleBindingRecords().stream().filter(r -> r.getValue(ROLE_BINDING.USER_ID).equals("delia")).collect(Collectors.toList());
    assertEquals(records1.size(), 1);
    assertEquals(records1.get(0).getValue(ROLE_BINDING.DELETED), TRUE);
    // Strictly later, so the removal must have written a new MODIFIED on the flagged row.
    assertTrue(modified0.isBefore(records1.get(0).getValue(ROLE_BINDING.MODIFIED)));
    modified0 = records1.get(0).getValue(ROLE_BINDING.MODIFIED);

    // Add the role binding again to toggle the deleted flag and check
    ormService.addRoleBinding(caller, delia, "OrganizationAdmin", acmeOrg);
    assertEquals(ormService.rbacRoleBindings(delia).size(), 1);
    List<Record> records2 = ormService.allRoleBindingRecords().stream().filter(r -> r.getValue(ROLE_BINDING.USER_ID).equals("delia")).collect(Collectors.toList());
    // Re-adding does not revive the old row. A second row is inserted with DELETED FALSE, and the
    // first keeps both its flag and its timestamp, as modified0 confirms.
    assertEquals(records2.size(), 2);
    assertEquals(records2.get(0).getValue(ROLE_BINDING.DELETED), TRUE);
    assertEquals(records2.get(1).getValue(ROLE_BINDING.DELETED), FALSE);
    assertEquals(modified0, records2.get(0).getValue(ROLE_BINDING.MODIFIED));
    LocalDateTime modified1 = records2.get(1).getValue(ROLE_BINDING.MODIFIED);

    // Remove the role binding again to toggle the deleted flag and check
    ormService.removeRoleBinding(caller, delia, "OrganizationAdmin", acmeOrg);
    assertEquals(ormService.rbacRoleBindings(delia).size(), 0);
    List<Record> records3 = ormService.allRoleBindingRecords().stream().filter(r -> r.getValue(ROLE_BINDING.USER_ID).equals("delia")).collect(Collectors.toList());
    // Still two rows. The second removal flags only the live row 1 and advances its MODIFIED,
    // while the already deleted row 0 is left exactly as it was.
    assertEquals(records3.size(), 2);
    assertEquals(records3.get(0).getValue(ROLE_BINDING.DELETED), TRUE);
    assertEquals(records3.get(1).getValue(ROLE_BINDING.DELETED), TRUE);
    assertEquals(modified0, records3.get(0).getValue(ROLE_BINDING.MODIFIED));
    assertTrue(modified1.isBefore(records3.get(1).getValue(ROLE_BINDING.MODIFIED)));
    modified1 = records3.get(1).getValue(ROLE_BINDING.MODIFIED);

    // Remove the role binding again but no change to deleted or modified time
    ormService.removeRoleBinding(caller, delia, "OrganizationAdmin", acmeOrg);
    // With no live row left, a further removal changes neither flag nor timestamp on either row
    // and inserts nothing; the count stays at 2.
    assertEquals(ormService.rbacRoleBindings(delia).size(), 0);
    List<Record> records4 = ormService.allRoleBindingRecords().stream().filter(r -> r.getValue(ROLE_BINDING.USER_ID).equals("delia")).collect(Collectors.toList());
    assertEquals(records4.size(), 2);
    assertEquals(records4.get(0).getValue(ROLE_BINDING.DELETED), TRUE);
    assertEquals(records4.get(1).getValue(ROLE_BINDING.DELETED), TRUE);
    assertEquals(modified0, records4.get(0).getValue(ROLE_BINDING.MODIFIED));
    assertEquals(modified1, records4.get(1).getValue(ROLE_BINDING.MODIFIED));
  }

  /**
   * Returns the rows whose RESOURCE_NAME equals resourceName, in input order. Calling equals on
   * the argument means rows with a null resource name are skipped instead of dereferenced.
   */
  private List<Record> getByResourceName(List<Record> records, String resourceName) {
    return records.stream().filter(r -> resourceName.equals(r.getValue(ROLE_BINDING.RESOURCE_NAME))).collect(Collectors.toList());
  }

  /**
   * True when any binding lists the pattern. Bindings whose resources() is null are skipped, not
   * dereferenced.
   */
  private boolean hasResourcePattern(Set<RoleBinding> roleBindings, ResourcePattern resource) {
    return roleBindings.stream().anyMatch(rb -> rb.resources() != null && rb.resources().contains(resource));
  }

  /**
   * True when any binding carries no resources, either null or empty. This is how a plain role
   * binding is told apart from resource bindings in the same set.
   */
  private boolean hasNonResourceBinding(Set<RoleBinding> roleBindings) {
    return roleBindings.stream().anyMatch(rb -> rb.resources() == null || rb.resources().isEmpty());
  }
  @Test
  public void testResourceRoleBindingsScope() {

    // principals
    KafkaPrincipal eliza = new KafkaPrincipal("User", "eliza");
    // Only eliza receives bindings. frank is checked after each step to show that nothing appears
    // for a different principal.
    KafkaPrincipal frank = new KafkaPrincipal("User", "frank");
    KafkaPrincipal caller = new KafkaPrincipal("User", "caller");

    // resources
    ResourcePattern topicBilling = new ResourcePattern("Topic", "billing", PatternType.LITERAL);
    ResourcePattern topicPayroll = new ResourcePattern("Topic", "payroll", PatternType.LITERAL);

    // scopes
    Scope lkc_1 = new Scope.Builder().addPath("organization=acme").addPath("environment=dev").addPath("cloud-cluster=lkc-1").withKafkaCluster("lkc-1").build();
    // Two Kafka cluster scopes that share organization acme and environment dev and differ only in
    // cloud cluster.
    Scope lkc_2 = new Scope.Builder().addPath("organization=acme").addPath("environment=dev").addPath("cloud-cluster=lkc-2").withKafkaCluster("lkc-2").build();

    // Initially the mock users  has no bindings
    assertTrue(ormService.rbacRoleBindings(eliza).isEmpty());
    assertTrue(ormService.rbacRoleBindings(frank).isEmpty());

    // Bind role of developer read for topic billing in lkc-1
    ormService.addResourceRoleBindings(caller, eliza, "DeveloperRead", lkc_1, ImmutableSet.of(topicBilling));
    {
      Set<RoleBinding> bindings = ormService.rbacRoleBindings(eliza);
      assertEquals(bindings.size(), 1);
      assertTrue(hasResourcePattern(bindings, topicBilling));
    }
    assertTrue(ormService.rbacRoleBindings(frank).isEmpty());
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_1)).size(), 1);
    // lkc_1.parent() is a scope above lkc_1. Scope queries match only exact scopes, so eliza's
    // binding at lkc_1 is not counted there.
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_1.parent())).size(), 0);
    assertEquals(ormService.rbacRoleBindings(eliza, ImmutableSet.of(lkc_1)).size(), 1);

    // Bind role of developer read for topic payroll in lkc-2
    ormService.addResourceRoleBindings(caller, eliza, "DeveloperRead", lkc_2, ImmutableSet.of(topicPayroll));
    {
      Set<RoleBinding> bindings = ormService.rbacRoleBindings(eliza);
      // The same role, DeveloperRead, at a different scope becomes a second RoleBinding, so there
      // is one binding per scope.
      assertEquals(bindings.size(), 2);
      assertTrue(hasResourcePattern(bindings, topicBilling));
      assertTrue(hasResourcePattern(bindings, topicPayroll));
    }
    assertTrue(ormService.rbacRoleBindings(frank).isEmpty());
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_1)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_2)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_1.parent())).size(), 0);
    assertEquals(ormService.rbacRoleBindings(eliza, ImmutableSet.of(lkc_1)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(eliza, ImmutableSet.of(lkc_2)).size(), 1);

    // Append admin role binding for eliza on cluster lkc-2 and check
    ormService.addRoleBinding(caller, eliza, "ClusterAdmin", lkc_2);
    {
      Set<RoleBinding> bindings = ormService.rbacRoleBindings(eliza);
      // Three bindings: DeveloperRead at lkc_1 with billing, DeveloperRead at lkc_2 with payroll,
      // and ClusterAdmin at lkc_2 with no resources.
      assertEquals(bindings.size(), 3);
      assertTrue(hasResourcePattern(bindings, topicBilling));
      assertTrue(hasResourcePattern(bindings, topicPayroll));
      assertTrue(hasNonResourceBinding(bindings));
    }
    assertTrue(ormService.rbacRoleBindings(frank).isEmpty());
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_1)).size(), 1);
    // lkc_2 now holds two of eliza's bindings, one resource binding and one plain binding.
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_2)).size(), 2);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_1.parent())).size(), 0);
    assertEquals(ormService.rbacRoleBindings(eliza, ImmutableSet.of(lkc_1)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(eliza, ImmutableSet.of(lkc_2)).size(), 2);

    // Delete role binding for eliza role developer read on lkc-2 for topic payroll and check
    ormService.removeRoleBinding(caller, eliza, "DeveloperRead", lkc_2);
    {
      // removeRoleBinding is called here without resources. Every check afterwards matches the
      // state before the call, so the DeveloperRead resource binding on payroll at lkc_2 is still
      // present, as is the plain ClusterAdmin binding.
      Set<RoleBinding> bindings = ormService.rbacRoleBindings(eliza);
      assertEquals(bindings.size(), 3);
      assertTrue(hasResourcePattern(bindings, topicBilling));
      assertTrue(hasResourcePattern(bindings, topicPayroll));
      assertTrue(hasNonResourceBinding(bindings));
    }
    assertTrue(ormService.rbacRoleBindings(frank).isEmpty());
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_1)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_2)).size(), 2);
    assertEquals(ormService.rbacRoleBindings(ImmutableSet.of(lkc_1.parent())).size(), 0);
    assertEquals(ormService.rbacRoleBindings(eliza, ImmutableSet.of(lkc_1)).size(), 1);
    assertEquals(ormService.rbacRoleBindings(eliza, ImmutableSet.of(lkc_2)).size(), 2);
  }

  @Test
  public void testAddRemoveReplaceResourceRoleBindings() {

    // principals
    KafkaPrincipal geeta = new KafkaPrincipal("User", "geeta");
    // geeta is the only principal bound in this test, and every raw-row query below is filtered by
    // her user id.
    KafkaPrincipal caller = new KafkaPrincipal("User", "caller");

    // resources
    ResourcePattern topicBilling = new ResourcePattern("Topic", "billing", PatternType.LITERAL);
    ResourcePattern topicPayroll = new ResourcePattern("Topic", "payroll", PatternType.LITERAL);
    // A PREFIXED pattern on invoices. Its row still stores "invoices" as RESOURCE_NAME, which is
    // how getByResourceName finds it below.
    ResourcePattern prefixInvoices = new ResourcePattern("Topic", "invoices", PatternType.PREFIXED);

    // scopes
    Scope lkc_1 = new Scope.Builder().addPath("organization=acme").addPath("environment=stg").addPath("cloud-cluster=lkc-1").withKafkaCluster("lkc-1").build();

    // Initially the mock users  has no bindings
    assertTrue(ormService.rbacRoleBindings(geeta).isEmpty());

    // Bind role of developer read for topic billing in lkc-1
    ormService.addResourceRoleBindings(caller, geeta, "DeveloperRead", lkc_1, ImmutableSet.of(topicBilling));
    {
      Set<RoleBinding> bindings = ormService.rbacRoleBindings(geeta);
      assertEquals(bindings.size(), 1);
      // resources() is copied into a HashSet so the comparison ignores collection type and order.
      assertEquals(new HashSet(bindings.iterator().next().resources()), ImmutableSet.of(topicBilling));
    }
    LocalDateTime modifiedTopicBilling;
    {
      List<Record> records = ormService.allRoleBindingRecords().stream().filter(r -> r.getValue(ROLE_BINDING.USER_ID).equals("geeta")).collect(Collectors.toList());
      assertEquals(records.size(), 1);
      // Each resource pattern is stored as its own row; the billing row is the only one so far.
      Record billing = getByResourceName(records, "billing").get(0);
      assertEquals(billing.getValue(ROLE_BINDING.DELETED), FALSE);

      // Record lastModified for topic billing
      modifiedTopicBilling = billing.getValue(ROLE_BINDING.MODIFIED);
    }

    // Add a role binding for topic payroll in lkc-1
    ormService.addResourceRoleBindings(caller, geeta, "DeveloperRead", lkc_1, ImmutableSet.of(topicPayroll));
    {
      Set<RoleBinding> bindings = ormService.rbacRoleBindings(geeta);
      // A second pattern for the same role and scope merges into the single RoleBinding, now with
      // two resources, but it is stored as a second row.
      assertEquals(bindings.size(), 1);
      assertEquals(new HashSet(bindings.iterator().next().resources()), ImmutableSet.of(topicBilling, topicPayroll));
    }
    LocalDateTime modifiedTopicPayroll;
    {
      List<Record> records = ormService.allRoleBindingRecords().stream().filter(r -> r.getValue(ROLE_BINDING.USER_ID).equals("geeta")).collect(Collectors.toList());
      assertEquals(records.size(), 2);
      Record billing = getByResourceName(records, "billing").get(0);
      assertEquals(billing.getValue(ROLE_BINDING.DELETED), FALSE);
      // Adding payroll leaves the billing row untouched, timestamp included.
      assertEquals(billing.getValue(ROLE_BINDING.MODIFIED), modifiedTopicBilling);
      Record payroll = getByResourceName(records, "payroll").get(0);
      assertEquals(payroll.getValue(ROLE_BINDING.DELETED), FALSE);

      // Record lastModified for topic payroll
      modifiedTopicPayroll = payroll.getValue(ROLE_BINDING.MODIFIED);
    }

    // Replace all current role bindings with a role binding for a prefix for invoices and a singleton payroll topic
    ormService.replaceResourceRoleBindings(caller, geeta, "DeveloperRead", lkc_1, ImmutableSet.of(topicPayroll, prefixInvoices));
    {
      // Replaces the live set {billing, payroll} with {payroll, invoices}: billing is removed,
      // payroll is kept and invoices is added. That gives 3 rows, one of them flagged.
      Set<RoleBinding> bindings = ormService.rbacRoleBindings(geeta);
      assertEquals(bindings.size(), 1);
      assertEquals(new HashSet(bindings.iterator().next().resources()), ImmutableSet.of(prefixInvoices, topicPayroll));
    }
    LocalDateTime modifiedPrefixInvoices;
    {
      List<Record> records = ormService.allRoleBindingRecords().stream().filter(r -> r.getValue(ROLE_BINDING.USER_ID).equals("geeta")).collect(Collectors.toList());
      assertEquals(records.size(), 3);
      Record billing = getByResourceName(records, "billing").get(0);
      assertEquals(billing.getValue(ROLE_BINDING.DELETED), TRUE);

      // removing the role binding for the resource pattern affects the timestamp on the record.
      assertTrue(billing.getValue(ROLE_BINDING.MODIFIED).isAfter(modifiedTopicBilling));
      modifiedTopicBilling = billing.getValue(ROLE_BINDING.MODIFIED);

      Record payroll = getByResourceName(records, "payroll").get(0);
      assertEquals(payroll.getValue(ROLE_BINDING.DELETED), FALSE);
      // payroll is in both the old and the new set, so its row is not rewritten at all and even
      // its MODIFIED stays the same.
      assertEquals(payroll.getValue(ROLE_BINDING.MODIFIED), modifiedTopicPayroll);

      Record invoices = getByResourceName(records, "invoices").get(0);
      assertEquals(invoices.getValue(ROLE_BINDING.DELETED), FALSE);
      modifiedPrefixInvoices = invoices.getValue(ROLE_BINDING.MODIFIED);
    }

    // Remove the resource role binding for prefix to invoices
    ormService.removeResourceRoleBindings(caller, geeta, "DeveloperRead", lkc_1, ImmutableSet.of(prefixInvoices.toFilter()));
    {
      // removeResourceRoleBindings takes filters, so the pattern is passed through toFilter. Only
      // the invoices prefix is removed, and payroll remains.
      Set<RoleBinding> bindings = ormService.rbacRoleBindings(geeta);
      assertEquals(bindings.size(), 1);
      assertEquals(new HashSet(bindings.iterator().next().resources()), ImmutableSet.of(topicPayroll));
    }
    {
      List<Record> records = ormService.allRoleBindingRecords().stream().filter(r -> r.getValue(ROLE_BINDING.USER_ID).equals("geeta")).collect(Collectors.toList());
      // Still 3 rows, because the invoices row is flagged deleted and not removed.
      assertEquals(records.size(), 3);
      Record billing = getByResourceName(records, "billing").get(0);
      assertEquals(billing.getValue(ROLE_BINDING.DELETED), TRUE);
      assertEquals(billing.getValue(ROLE_BINDING.MODIFIED), modifiedTopicBilling);

      Record payroll = getByResourceName(records, "payroll").get(0);
      assertEquals(payroll.getValue(ROLE_BINDING.DELETED), FALSE);
      assertEquals(payroll.getValue(ROLE_BINDING.MODIFIED), modifiedTopicPayroll);

      // removal sets row to deleted and modification time is refreshed, same as creation
      Record invoices = getByResourceName(records, "invoices").get(0);
      assertEquals(invoices.getValue(ROLE_BINDING.DELETED), TRUE);

      // removing the role binding for the resource pattern affects the timestamp on the record.
      assertTrue(invoices.getValue(ROLE_BINDING.MODIFIED).isAfter(modifiedPrefixInvoices));
      modifiedPrefixInvoices = invoices.getValue(ROLE_BINDING.MODIFIED);
    }

    // Add prefix for invoices again
    ormService.addResourceRoleBindings(caller, geeta, "DeveloperRead", lkc_1, ImmutableSet.of(prefixInvoices));
    {
      Set<RoleBinding> bindings = ormService.rbacRoleBindings(geeta);
      assertEquals(bindings.size(), 1);
      assertEquals(new HashSet(bindings.iterator().next().resources()), ImmutableSet.of(prefixInvoices, topicPayroll));
    }
    {
      List<Record> records = ormService.allRoleBindingRecords().stream().filter(r -> r.getValue(ROLE_BINDING.USER_ID).equals("geeta")).collect(Collectors.toList());
      // Re-adding invoices inserts a fourth row and leaves the flagged one alone. get(0) is the
      // old deleted row and get(1) the new live one, which again relies on rows coming back in
      // creation order.
      assertEquals(records.size(), 4);

      Record billing = getByResourceName(records, "billing").get(0);
      assertEquals(billing.getValue(ROLE_BINDING.DELETED), TRUE);
      assertEquals(billing.getValue(ROLE_BINDING.MODIFIED), modifiedTopicBilling);

      Record payroll = getByResourceName(records, "payroll").get(0);
      assertEquals(payroll.getValue(ROLE_BINDING.DELETED), FALSE);
      assertEquals(payroll.getValue(ROLE_BINDING.MODIFIED), modifiedTopicPayroll);

      Record invoices = getByResourceName(records, "invoices").get(0); // with deleted TRUE (and earlier modification time)
      assertEquals(invoices.getValue(ROLE_BINDING.DELETED), TRUE);
      assertEquals(invoices.getValue(ROLE_BINDING.MODIFIED), modifiedPrefixInvoices);
      Record invoices1 = getByResourceName(records, "invoices").get(1); // a new row with deleted FALSE (for prefix)
      assertEquals(invoices1.getValue(ROLE_BINDING.DELETED), FALSE);
      assertTrue(invoices1.getValue(ROLE_BINDING.MODIFIED).isAfter(modifiedPrefixInvoices));
    }

  }

  @Test
  public void testRemoveAllForPrincipal() {

    // principals
    KafkaPrincipal alice = new KafkaPrincipal("User", uniquify("alice"));
    // The exact counts in this test rely on uniquify producing principal, organization and reason
    // strings that no other test has written to the shared database.
    KafkaPrincipal bob = new KafkaPrincipal("User", uniquify("bob"));
    KafkaPrincipal caller = new KafkaPrincipal("User", uniquify("caller"));

    // scopes
    String acme = uniquify("acme");
    Scope acmeOrg = new Scope.Builder().addPath("organization=" + acme).build();
    Scope acmeDev = new Scope.Builder().addPath("organization=" + acme).addPath("environment=dev").build();
    Scope acmeStg = new Scope.Builder().addPath("organization=" + acme).addPath("environment=stg").build();

    String zenith = uniquify("zenith");
    Scope zenithOrg = new Scope.Builder().addPath("organization=" + zenith).build();

    // reason
    String reason = uniquify("reason");
    // Two reasons derived from one base. Rows are later fetched by reason, so reason1 tags the
    // original grants and reason2 the removal.
    String reason1 = reason + "-1";
    String reason2 = reason + "-2";

    // Initially the mock principals have no bindings
    assertTrue(ormService.rbacRoleBindings(alice).isEmpty());
    assertTrue(ormService.rbacRoleBindings(bob).isEmpty());

    // Add bindings
    ormService.addRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg, reason1);
    // Bob is bound at four scopes spread over two organizations, and alice gets the same four.
    ormService.addRoleBinding(caller, bob, "OrganizationAdmin", zenithOrg, reason1);
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeDev, reason1);
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeStg, reason1);
    ormService.addRoleBinding(caller, alice, "OrganizationAdmin", acmeOrg, reason1);
    ormService.addRoleBinding(caller, alice, "OrganizationAdmin", zenithOrg, reason1);
    ormService.addRoleBinding(caller, alice, "EnvironmentAdmin", acmeDev, reason1);
    ormService.addRoleBinding(caller, alice, "EnvironmentAdmin", acmeStg, reason1);

    // Assertions about bindings
    assertEquals(ormService.rbacRoleBindings(alice).size(), 4);
    assertEquals(ormService.rbacRoleBindings(bob).size(), 4);

    // 8 rows carry reason1, four for each principal, and none of them are flagged deleted.
    List<RoleBindingRecord> records1 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    assertEquals(records1.size(), 8);
    assertEquals(records1.stream().filter(r -> r.getDeleted()).count(), 0);

    // Remove alls
    ormService.removeAllRoleBindingsForPrincipal(caller, bob, reason2);

    // Assertions about role bindings after removeAll
    assertEquals(ormService.rbacRoleBindings(alice).size(), 4);
    // Bob's bindings in every scope and both organizations are gone, while alice keeps all four.
    assertEquals(ormService.rbacRoleBindings(bob).size(), 0);

    // Assertions about records by reason
    List<RoleBindingRecord> records11 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    // Down from 8 to 4. Bob's rows no longer match reason1, so the removal rewrote their reason to
    // reason2 as well as flagging them.
    assertEquals(records11.size(), 4);
    assertEquals(records11.stream().filter(r -> r.getDeleted()).count(), 0); // none records marked (yet)
    assertEquals(records11.stream().filter(r -> r.getUserId().equals(alice.getName())).count(), 4);

    List<RoleBindingRecord> records2 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
    // Bob's four rows are kept, each flagged deleted and tagged with reason2.
    assertEquals(records2.size(), 4);
    assertEquals(records2.stream().filter(r -> r.getDeleted()).count(), 4); // marked as deleted
    assertEquals(records2.stream().filter(r -> r.getUserId().equals(bob.getName())).count(), 4); // but still present

  }

  @Test
  public void testRemoveAllForScope() {

    // principals
    KafkaPrincipal alice = new KafkaPrincipal("User", uniquify("alice"));
    KafkaPrincipal bob = new KafkaPrincipal("User", uniquify("bob"));
    KafkaPrincipal caller = new KafkaPrincipal("User", uniquify("caller"));

    // scopes
    String acme = uniquify("acme");
    Scope acmeOrg = new Scope.Builder().addPath("organization=" + acme).build();
    Scope acmeDev = new Scope.Builder().addPath("organization=" + acme).addPath("environment=dev").build();
    Scope acmeStg = new Scope.Builder().addPath("organization=" + acme).addPath("environment=stg").build();

    String zenith = uniquify("zenith");
    Scope zenithOrg = new Scope.Builder().addPath("organization=" + zenith).build();

    // reason
    String reason = uniquify("reason");
    // The reasons here are JSON-shaped strings, and lookup by reason still tells the reason1 rows
    // apart from the reason2 rows.
    String reason1 = "{\"reason\": \"" + reason + "-1\"}";
    String reason2 = "{\"reason\": \"" + reason + "-2\"}";

    // Initially the mock principals have no bindings
    assertTrue(ormService.rbacRoleBindings(alice).isEmpty());
    assertTrue(ormService.rbacRoleBindings(bob).isEmpty());

    // Add bindings
    ormService.addRoleBinding(caller, alice, "OrganizationAdmin", acmeOrg, reason1);
    ormService.addRoleBinding(caller, alice, "OrganizationAdmin", zenithOrg, reason1);
    ormService.addRoleBinding(caller, alice, "EnvironmentAdmin", acmeDev, reason1);
    ormService.addRoleBinding(caller, alice, "EnvironmentAdmin", acmeStg, reason1);
    ormService.addRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg, reason1);
    ormService.addRoleBinding(caller, bob, "OrganizationAdmin", zenithOrg, reason1);
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeDev, reason1);
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeStg, reason1);

    // Assertions about bindings
    assertEquals(ormService.rbacRoleBindings(alice).size(), 4);
    assertEquals(ormService.rbacRoleBindings(bob).size(), 4);

    List<RoleBindingRecord> records1 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    assertEquals(records1.size(), 8);
    assertEquals(records1.stream().filter(r -> r.getDeleted()).count(), 0);

    // Remove alls
    ormService.removeAllRoleBindingsForScope(caller, acmeDev, reason2);

    // Assertions about role bindings after removeAll
    assertEquals(ormService.rbacRoleBindings(alice).size(), 3);
    assertEquals(ormService.rbacRoleBindings(bob).size(), 3);

    // Assertions about records by reason
    List<RoleBindingRecord> records11 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    // 8 minus the two acmeDev rows leaves 6 reason1 rows, three per principal and none flagged.
    assertEquals(records11.size(), 6);
    assertEquals(records11.stream().filter(r -> r.getDeleted()).count(), 0); // none records marked (yet)
    assertEquals(records11.stream().filter(r -> r.getUserId().equals(alice.getName())).count(), 3);
    assertEquals(records11.stream().filter(r -> r.getUserId().equals(bob.getName())).count(), 3);

    List<RoleBindingRecord> records2 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
    // The two removed rows, one per principal, now carry reason2 and DELETED TRUE.
    assertEquals(records2.size(), 2);
    assertEquals(records2.stream().filter(r -> r.getDeleted()).count(), 2); // marked as deleted
    assertEquals(records2.stream().filter(r -> r.getUserId().equals(alice.getName())).count(), 1); // but still present
    assertEquals(records2.stream().filter(r -> r.getUserId().equals(bob.getName())).count(), 1);

  }

  @Test
  public void testDuplicateRoleBindingsForOrganization() {

    // principals
    KafkaPrincipal alice = new KafkaPrincipal("User", uniquify("alice"));
    KafkaPrincipal bob = new KafkaPrincipal("User", uniquify("bob"));
    KafkaPrincipal carol = new KafkaPrincipal("User", uniquify("carol"));
    KafkaPrincipal dan = new KafkaPrincipal("User", uniquify("dan"));
    // carol and dan are bound only in zenith. They show that the copy runs from the source
    // organization only.
    KafkaPrincipal caller = new KafkaPrincipal("User", uniquify("caller"));

    // scopes
    String acme = uniquify("acme");
    Scope acmeOrg = new Scope.Builder().addPath("organization=" + acme).build();
    Scope acmeDev = new Scope.Builder().addPath("organization=" + acme).addPath("environment=dev").build();
    Scope acmeStg = new Scope.Builder().addPath("organization=" + acme).addPath("environment=stg").build();

    String zenith = uniquify("zenith");
    Scope zenithOrg = new Scope.Builder().addPath("organization=" + zenith).build();
    Scope zenithEast = new Scope.Builder().addPath("organization=" + zenith).addPath("environment=east").build();
    Scope zenithWest = new Scope.Builder().addPath("organization=" + zenith).addPath("environment=west").build();

    // reasons
    String reason = uniquify("reason");
    String reason1 = "{\"reason\": \"" + reason + "-1\"}";
    String reason2 = "{\"reason\": \"" + reason + "-2\"}";

    // Initially the mock principals have no bindings
    assertTrue(ormService.rbacRoleBindings(alice).isEmpty());
    assertTrue(ormService.rbacRoleBindings(bob).isEmpty());
    assertTrue(ormService.rbacRoleBindings(carol).isEmpty());
    assertTrue(ormService.rbacRoleBindings(dan).isEmpty());

    // Add bindings
    ormService.addRoleBinding(caller, alice, "OrganizationAdmin", acmeOrg, reason1);
    ormService.addRoleBinding(caller, alice, "EnvironmentAdmin", acmeDev, reason1);
    ormService.addRoleBinding(caller, alice, "EnvironmentAdmin", acmeStg, reason1);
    ormService.addRoleBinding(caller, bob, "OrganizationAdmin", acmeOrg, reason1);
    ormService.addRoleBinding(caller, bob, "EnvironmentAdmin", acmeDev, reason1);
    ormService.addRoleBinding(caller, carol, "OrganizationAdmin", zenithOrg, reason1);
    ormService.addRoleBinding(caller, carol, "EnvironmentAdmin", zenithEast, reason1);
    ormService.addRoleBinding(caller, carol, "EnvironmentAdmin", zenithWest, reason1);
    ormService.addRoleBinding(caller, dan, "OrganizationAdmin", zenithOrg, reason1);
    ormService.addRoleBinding(caller, dan, "EnvironmentAdmin", zenithEast, reason1);

    // Assertions about bindings
    assertEquals(ormService.rbacRoleBindings(alice).size(), 3);
    assertEquals(ormService.rbacRoleBindings(bob).size(), 2);
    assertEquals(ormService.rbacRoleBindings(carol).size(), 3);
    assertEquals(ormService.rbacRoleBindings(dan).size(), 2);

    List<RoleBindingRecord> records1 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
    // 10 reason1 rows: 3 + 2 in acme for alice and bob, and 3 + 2 in zenith for carol and dan.
    assertEquals(records1.size(), 10);
    assertEquals(records1.stream().filter(r -> r.getDeleted()).count(), 0); // none records marked (yet)

    assertEquals(records1.stream().filter(r -> r.getOrganizationId().equals(acme)).count(), 5);
    assertEquals(records1.stream().filter(r -> r.getOrganizationId().equals(zenith)).count(), 5);

    assertEquals(records1.stream().filter(r -> r.getOrganizationId().equals(acme)).filter(r -> r.getUserId().equals(alice.getName())).count(), 3);
    assertEquals(records1.stream().filter(r -> r.getOrganizationId().equals(zenith)).count(), 5);
    assertEquals(records1.stream().filter(r -> r.getOrganizationId().equals(zenith)).filter(r -> r.getUserId().equals(carol.getName())).count(), 3);

    // Duplicate bindings
    ormService.duplicateRoleBindingsForOrganization(caller, acme, zenith, reason2);

    // Assertions about role bindings after the duplication
    assertEquals(ormService.rbacRoleBindings(alice).size(), 6);
    assertEquals(ormService.rbacRoleBindings(bob).size(), 4);
    assertEquals(ormService.rbacRoleBindings(carol).size(), 3);
    assertEquals(ormService.rbacRoleBindings(dan).size(), 2);

    // Assertions about bindings with reason1
    {
      List<RoleBindingRecord> records1a = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
      // The reason1 rows are equal before and after, so the copies are new rows and the source
      // rows are not modified.
      assertEquals(records1, records1a);
    }

    // Assertions about bindings with reason2
    {
      List<RoleBindingRecord> records2 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
      // 5 new rows, alice's 3 plus bob's 2, all tagged reason2 and all live.
      assertEquals(records2.size(), 5);
      assertEquals(records2.stream().filter(r -> r.getDeleted()).count(), 0); // none records marked (yet)

      System.out.println(records2);

      // Check alice's duplicated binding
      assertEquals(records2.stream()
          .filter(r -> r.getUserId().equals(alice.getName()))
          .filter(r -> r.getOrganizationId().equals(zenith))
          .filter(r -> r.getRoleName().equals("OrganizationAdmin"))
          .count(), 1);
      // Environment rows keep their environment name in the account id column, so the copy of
      // acme's stg binding shows up in zenith with account id stg.
      assertEquals(records2.stream()
          .filter(r -> r.getUserId().equals(alice.getName()))
          .filter(r -> r.getOrganizationId().equals(zenith))
          .filter(r -> "stg".equals(r.getAccountId()))
          .filter(r -> r.getRoleName().equals("EnvironmentAdmin"))
          .count(), 1);
      assertEquals(records2.stream()
          .filter(r -> r.getUserId().equals(alice.getName()))
          .filter(r -> r.getOrganizationId().equals(zenith))
          .filter(r -> "dev".equals(r.getAccountId()))
          .filter(r -> r.getRoleName().equals("EnvironmentAdmin"))
          .count(), 1);

      // Check bob's duplicated binding
      assertEquals(records2.stream()
          .filter(r -> r.getUserId().equals(bob.getName()))
          .filter(r -> r.getOrganizationId().equals(zenith))
          .filter(r -> r.getRoleName().equals("OrganizationAdmin"))
          .count(), 1);
      assertEquals(records2.stream()
          .filter(r -> r.getUserId().equals(bob.getName()))
          .filter(r -> r.getOrganizationId().equals(zenith))
          .filter(r -> "dev".equals(r.getAccountId()))
          .filter(r -> r.getRoleName().equals("EnvironmentAdmin"))
          .count(), 1);
    }

  }

  @Test
  public void testDuplicateRoleBindingsForOrganizationAlreadyPresent() {

    // principals
    KafkaPrincipal alice = new KafkaPrincipal("User", uniquify("alice"));
    // Checks that copying into the same target a second time adds nothing once the bindings are
    // already present.
    KafkaPrincipal caller = new KafkaPrincipal("User", uniquify("caller"));

    // scopes
    String acme = uniquify("acme");
    Scope acmeOrg = new Scope.Builder().addPath("organization=" + acme).build();

    String zenith = uniquify("zenith");
    Scope zenithOrg = new Scope.Builder().addPath("organization=" + zenith).build();

    // reasons
    String reason = uniquify("reason");
    String reason1 = "{\"reason\": \"" + reason + "-1\"}";
    String reason2 = "{\"reason\": \"" + reason + "-2\"}";

    // Initially the mock principals have no bindings
    assertTrue(ormService.rbacRoleBindings(alice).isEmpty());

    // Add organization admin binding
    ormService.addRoleBinding(caller, alice, "OrganizationAdmin", acmeOrg, reason1);

    // Assertions about bindings
    assertEquals(ormService.rbacRoleBindings(alice).size(), 1);

    // Duplicate bindings
    ormService.duplicateRoleBindingsForOrganization(caller, acme, zenith, reason2);

    // Assertions about role bindings after the duplication
    assertEquals(ormService.rbacRoleBindings(alice).size(), 2);

    // Assertions about bindings with reason1
    {
      List<RoleBindingRecord> records1a = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
      assertEquals(records1a.size(), 1);
    }

    // Assertions about bindings with reason2
    {
      List<RoleBindingRecord> records2 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
      // One copied row: alice's OrganizationAdmin in zenith, which brings her to 2 bindings.
      assertEquals(records2.size(), 1);
    }

    // Duplicate bindings again
    ormService.duplicateRoleBindingsForOrganization(caller, acme, zenith, reason2);
    // The second copy finds alice already bound in zenith and adds no binding, and the reason2
    // lookup below confirms that no extra row appears either.
    assertEquals(ormService.rbacRoleBindings(alice).size(), 2);

    // Assertions about bindings with reason1
    {
      List<RoleBindingRecord> records1a = ormService.rbacRoleBindingRecordsIncludingDeleted(reason1);
      assertEquals(records1a.size(), 1);
    }

    // Assertions about bindings with reason2
    {
      List<RoleBindingRecord> records2 = ormService.rbacRoleBindingRecordsIncludingDeleted(reason2);
      assertEquals(records2.size(), 1);
    }

  }

  @Test
  public void testDeleteUndeleteRoleBindingsByIds() {
    // keep track of the most recent lastChangeId
    long preMaxLastChangeId = 0;
    // Holds the table-wide maximum last change id from before and after each batch; every batch
    // that changes rows must raise it.
    long curMaxLastChangeId = 0;

    // All four grants below are made by this caller at a single cloud-cluster scope.
    KafkaPrincipal caller = new KafkaPrincipal("User", "u-org0caller");
    List<KafkaPrincipal> principals = new ArrayList<>();
    List<ResourcePattern> topicResources = new ArrayList<>();
    List<CloudRoleBinding> listCloudRoleBindingsAdded = new ArrayList<>();

    // create scope
    Scope org0HealthCheckerScope = new Scope.Builder()
            .addPath("organization=00000000-0000-0000-0000-000000000000").addPath("environment=env-org0")
            .addPath("cloud-cluster=lkc-abcde").withKafkaCluster("lkc-abcde").build();

    // One reason string is reused for every delete/undelete call in this test.
    String reason = "{\"reason\": \"" + uniquify("reason") + "\"}";

    // create principals and resources for them
    for (int i = 0; i < 4; i++) {
      // Each iteration creates a new principal and a new literal topic, pairing principals.get(i)
      // with topicResources.get(i).
      KafkaPrincipal principal = new KafkaPrincipal("User", uniquify("test"));
      principals.add(principal);
      ResourcePattern topicResource = new ResourcePattern("Topic", uniquify("test"), PatternType.LITERAL);
      topicResources.add(topicResource);
    }
    // query current lastChangeId
    preMaxLastChangeId = ormService.maxRoleBindingLastChangeId();
    // add in resource based role bindings
    for (int i = 0; i < 4; i++) {
      // Each call grants one topic and returns exactly one CloudRoleBinding. Its resource id and
      // last change id drive every later check.
      Collection<CloudRoleBinding> cloudRoleBindings = ormService.addResourceRoleBindings(
                                                          caller,
                                                          principals.get(i),
                                                          "ResourceOwner",
                                                          org0HealthCheckerScope,
                                                          ImmutableSet.of(topicResources.get(i)));
      Assert.assertEquals(cloudRoleBindings.stream().collect(Collectors.toList()).size(), 1);
      listCloudRoleBindingsAdded.add(cloudRoleBindings.stream().collect(Collectors.toList()).get(0));
    }
    // Check lastChangeId has been increased after adding role bindings
    curMaxLastChangeId = ormService.maxRoleBindingLastChangeId();
    // Strictly greater: adding the four bindings must have produced at least one newer change id.
    assertTrue(curMaxLastChangeId > preMaxLastChangeId);
    preMaxLastChangeId = curMaxLastChangeId;

    // check we have created the assignments properly
    for (int i = 0; i < 4; i++) {
      Set<RoleBinding> roleBindings = ormService.rbacRoleBindings(principals.get(i));
      assertEquals(roleBindings.size(), 1);
      assertTrue(hasResourcePattern(roleBindings, topicResources.get(i)));
    }
    // extract the ids of these new assignments
    List<String> listIdsCreated = new ArrayList<>();
    // map of resourceId with lastChangeId
    Map<String, Long> resourceIdLastChangeIdMap = new HashMap<>();
    for (int i = 0; i < listCloudRoleBindingsAdded.size(); i++) {
      // The map holds the last change id seen for each resource id. It is refreshed after every
      // real state change, so later checks can tell changed rows (id grew) from untouched ones (id
      // equal).
      listIdsCreated.add(listCloudRoleBindingsAdded.get(i).getResourceId());
      resourceIdLastChangeIdMap.put(
              listCloudRoleBindingsAdded.get(i).getResourceId(),
              listCloudRoleBindingsAdded.get(i).getLastChangeId());
    }
    // Ids 0 and 1 are live and go on the undelete list, while 2 and 3 go on the delete list. Only
    // 2 and 3 can change state in this call.
    List<String> listIdsToUnDelete = listIdsCreated.subList(0, 2);
    List<String> listIdsToDelete = listIdsCreated.subList(2, 4);
    Collection<CloudRoleBinding> result = ormService.deleteUndeleteRoleBindingsByIds(
            listIdsToDelete, listIdsToUnDelete, reason, caller);
    // check the result
    assertEquals(result.size(), 2);
    // The result holds only rows whose state changed: the two deleted ones, each with a larger
    // change id. Undelete requests for rows that are already live produce no entry.
    for (CloudRoleBinding crb: result) {
      assertTrue(!listIdsToUnDelete.contains(crb.getResourceId()));
      assertTrue(crb.getDeleted());
      assertTrue(crb.getLastChangeId() > resourceIdLastChangeIdMap.get(crb.getResourceId()));
    }
    // check those ones were intended to be undeleted
    for (int i = 0; i < listIdsToUnDelete.size(); i++) {
      // Lookups pass true for rows expected to be deleted and false for rows expected to be live.
      // The rows that were already live keep their original change id.
      Optional<CloudRoleBinding> crb = ormService.rbacCloudRoleBinding(listIdsToUnDelete.get(i), false);
      assertTrue(crb.isPresent());
      assertTrue(!crb.get().getDeleted());
      assertTrue(crb.get().getLastChangeId() == resourceIdLastChangeIdMap.get(crb.get().getResourceId()));
    }
    // check those ones were intended to be deleted
    for (int i = 0; i < listIdsToDelete.size(); i++) {
      Optional<CloudRoleBinding> crb = ormService.rbacCloudRoleBinding(listIdsToDelete.get(i), true);
      assertTrue(crb.isPresent());
      assertTrue(crb.get().getDeleted());
      assertTrue(crb.get().getLastChangeId() > resourceIdLastChangeIdMap.get(crb.get().getResourceId()));
      // Remember the new change id so the next round compares against it.
      resourceIdLastChangeIdMap.put(crb.get().getResourceId(), crb.get().getLastChangeId());
    }
    // Check lastChangeId has been increased after deleting role bindings
    curMaxLastChangeId = ormService.maxRoleBindingLastChangeId();
    assertTrue(curMaxLastChangeId > preMaxLastChangeId);
    preMaxLastChangeId = curMaxLastChangeId;

    // try to delete all of the items listed
    List<String> listIdsToDelete1 = listIdsCreated.subList(0, 4);
    // Deleting all four changes only 0 and 1, because 2 and 3 are already deleted, so two rows
    // come back.
    Collection<CloudRoleBinding> result1 = ormService.deleteUndeleteRoleBindingsByIds(
            listIdsToDelete1, Collections.emptyList(), reason, caller);
    // check that the two which were not previously deleted are returned
    assertEquals(result1.size(), 2);
    for (CloudRoleBinding crb: result1) {
      assertTrue(!listIdsToDelete1.subList(2, 4).contains(crb.getResourceId()));
      assertTrue(crb.getDeleted());
      assertTrue(crb.getLastChangeId() > resourceIdLastChangeIdMap.get(crb.getResourceId()));
    }
    // check that they are now deleted
    for (int i = 0; i < 2; i++) {
      Optional<CloudRoleBinding> crb = ormService.rbacCloudRoleBinding(listIdsCreated.get(i), true);
      assertTrue(crb.isPresent());
      assertTrue(crb.get().getDeleted());
      assertTrue(crb.get().getLastChangeId() > resourceIdLastChangeIdMap.get(crb.get().getResourceId()));
      resourceIdLastChangeIdMap.put(crb.get().getResourceId(), crb.get().getLastChangeId());
    }
    // check those previously being deleted are still deleted
    for (int i = 2; i < 4; i++) {
      Optional<CloudRoleBinding> crb = ormService.rbacCloudRoleBinding(listIdsCreated.get(i), true);
      assertTrue(crb.isPresent());
      assertTrue(crb.get().getDeleted());
      // Equality shows that a delete on an already deleted row left its change id alone.
      assertTrue(crb.get().getLastChangeId() == resourceIdLastChangeIdMap.get(crb.get().getResourceId()));
    }
    // Check lastChangeId has been increased after actually deleting role bindings
    curMaxLastChangeId = ormService.maxRoleBindingLastChangeId();
    assertTrue(curMaxLastChangeId > preMaxLastChangeId);
    preMaxLastChangeId = curMaxLastChangeId;

    List<String> listIdsToUnDelete1 = listIdsCreated.subList(0, 2);
    List<String> listIdsToDelete2 = listIdsCreated.subList(2, 4);
    // Undelete 0 and 1 and delete the already deleted 2 and 3. Again only 0 and 1 change, giving
    // two results, both live.
    Collection<CloudRoleBinding> result2 = ormService.deleteUndeleteRoleBindingsByIds(
          listIdsToDelete2, listIdsToUnDelete1, reason, caller);
    // check that the two which were previously deleted are returned
    assertEquals(result2.size(), 2);
    for (CloudRoleBinding crb: result2) {
      assertTrue(!listIdsToDelete2.contains(crb.getResourceId()));
      assertTrue(!crb.getDeleted());
      assertTrue(crb.getLastChangeId() > resourceIdLastChangeIdMap.get(crb.getResourceId()));
    }
    // check those now undeleted
    for (int i = 0; i < listIdsToUnDelete1.size(); i++) {
      Optional<CloudRoleBinding> crb = ormService.rbacCloudRoleBinding(listIdsCreated.get(i), false);
      assertTrue(crb.isPresent());
      assertTrue(!crb.get().getDeleted());
      assertTrue(crb.get().getLastChangeId() > resourceIdLastChangeIdMap.get(crb.get().getResourceId()));
      resourceIdLastChangeIdMap.put(crb.get().getResourceId(), crb.get().getLastChangeId());
    }
    // check those now deleted
    for (int i = 0; i < listIdsToDelete2.size(); i++) {
      Optional<CloudRoleBinding> crb = ormService.rbacCloudRoleBinding(listIdsToDelete2.get(i), true);
      assertTrue(crb.isPresent());
      assertTrue(crb.get().getDeleted());
      assertTrue(crb.get().getLastChangeId() == resourceIdLastChangeIdMap.get(crb.get().getResourceId()));
    }
    // Check lastChangeId has been increased after deleting role bindings
    curMaxLastChangeId = ormService.maxRoleBindingLastChangeId();
    assertTrue(curMaxLastChangeId > preMaxLastChangeId);
    preMaxLastChangeId = curMaxLastChangeId;

    // try to undelete all of the items listed
    List<String> listIdsToUnDelete2 = listIdsCreated.subList(0, 4);
    // Undelete all four. 0 and 1 are already live, so only 2 and 3 change and are returned.
    Collection<CloudRoleBinding> result3 = ormService.deleteUndeleteRoleBindingsByIds(
            Collections.emptyList(), listIdsToUnDelete2, reason, caller);
    assertEquals(result3.size(), 2);
    for (CloudRoleBinding crb: result3) {
      assertTrue(!listIdsToUnDelete2.subList(0, 2).contains(crb.getResourceId()));
      assertTrue(!crb.getDeleted());
      assertTrue(crb.getLastChangeId() > resourceIdLastChangeIdMap.get(crb.getResourceId()));
    }
    // first 2 are still in not deleted
    for (int i = 0; i < 2; i++) {
      Optional<CloudRoleBinding> crb = ormService.rbacCloudRoleBinding(listIdsCreated.get(i), false);
      assertTrue(crb.isPresent());
      assertTrue(!crb.get().getDeleted());
      assertTrue(crb.get().getLastChangeId() == resourceIdLastChangeIdMap.get(crb.get().getResourceId()));
    }
    // last 2 are undeleted now
    for (int i = 2; i < 4; i++) {
      Optional<CloudRoleBinding> crb = ormService.rbacCloudRoleBinding(listIdsCreated.get(i), false);
      assertTrue(crb.isPresent());
      assertTrue(!crb.get().getDeleted());
      assertTrue(crb.get().getLastChangeId() > resourceIdLastChangeIdMap.get(crb.get().getResourceId()));
      resourceIdLastChangeIdMap.put(crb.get().getResourceId(), crb.get().getLastChangeId());
    }
    // Check lastChangeId has been increased after undeleting role bindings
    curMaxLastChangeId = ormService.maxRoleBindingLastChangeId();
    // Each of the four delete/undelete batches changed exactly two rows, so the maximum has to
    // rise after each one.
    assertTrue(curMaxLastChangeId > preMaxLastChangeId);
    preMaxLastChangeId = curMaxLastChangeId;
  }

  @DataProvider
  public Object[][] deleteTypes() {
    // Runs the concurrency test twice: once deleting by resource id, once by role binding with a
    // resource filter.
    return new Object[][] {{"ID"}, {"ROLE_BINDING"}};
  }
  @Test(dataProvider = "deleteTypes")
  public void testConcurrencyAddRemoveResourceRoleBindings(final String deleteType) throws InterruptedException {

    // principals
    KafkaPrincipal userGrantor = new KafkaPrincipal("User", uniquify("grantor"));

    // scopes
    Scope lkc_test1 = new Scope.Builder().addPath("organization=acme").addPath("environment=stg").addPath("cloud-cluster=lkc_test1").withKafkaCluster("lkc_test1").build();

    // In memory queue of added CloudRoleBindings
    Queue<CloudRoleBinding> cloudRoleBindingsQueue = new ConcurrentLinkedQueue<>();

    // Add new RoleBinding thread. startingIndex argument provides the starting index of the new bindings
    class AddRoleBindingThread extends Thread {
      /**
       * First grantee index for this thread; the thread adds indexes startingIndex through
       * startingIndex + 249.
       */
      int startingIndex = 0;

      AddRoleBindingThread(int startingIndex) {
        this.startingIndex = startingIndex;
      }

      @Override
      public void run() {
        // 250 grants per thread. The index is part of each grantee name, so no two threads bind
        // the same principal and the per-principal counts stay exact.
        for (int i = startingIndex; i < startingIndex + 250; i++) {
          KafkaPrincipal userGrantee = new KafkaPrincipal("User", uniquify("grantee" + i));
          ResourcePattern topicResourcePattern = new ResourcePattern("Topic", "billing", PatternType.LITERAL);

          // Initially the mock users  has no bindings
          assertTrue(ormService.rbacRoleBindings(userGrantee).isEmpty());

          // Bind role of developer read for topic billing in lkcTest1
          Collection<CloudRoleBinding> roleBindings = ormService.addResourceRoleBindings(userGrantor, userGrantee, "DeveloperRead", lkc_test1, ImmutableSet.of(topicResourcePattern));
          {
            // Read back in the same thread right after the write. It must show exactly one
            // binding, on the billing topic, even while other threads are writing.
            Set<RoleBinding> bindings = ormService.rbacRoleBindings(userGrantee);
            assertEquals(bindings.size(), 1);
            assertEquals(new HashSet(bindings.iterator().next().resources()), ImmutableSet.of(topicResourcePattern));
          }

          // Add the CloudRoleBinding to in-memory queue
          Optional<CloudRoleBinding> roleBinding = roleBindings.stream().findFirst();
          // The add returns one CloudRoleBinding, which is queued for the delete phase. A failed
          // assertion throws inside this thread and reaches the main thread only through
          // addFailure.
          assertTrue(roleBinding.isPresent());
          cloudRoleBindingsQueue.add(roleBinding.get());
        }
      }
    }

    // Start 4 concurrent thread to add total 1000 new RoleBindings
    AddRoleBindingThread[] addingThreads = new AddRoleBindingThread[4];
    // Assertions inside a thread do not fail the test by themselves. This flag, set by the
    // uncaught exception handler, carries any failure back to the main thread.
    AtomicBoolean addFailure = new AtomicBoolean(false);
    for (int i = 0; i < 4; i++) {
      // Thread i covers indexes i*250 through i*250+249; for example, thread 2 covers 500 to 749,
      // for 1000 grants in total.
      addingThreads[i] = new AddRoleBindingThread(i * 250);
      addingThreads[i].setUncaughtExceptionHandler((thread, e) -> {
        // Sets the flag on the first failure, and later failures leave it true.
        if (!addFailure.get()) {
          addFailure.set(true);
        }
      });
      addingThreads[i].start();
    }

    // Wait for all the add threads to finish
    for (int i = 0; i < 4; i++) {
      // Waits up to 60 seconds per thread before the failure flag is read.
      addingThreads[i].join(60000);
    }
    assertFalse(addFailure.get());

    // Move the In-Memory queue to a list
    List<CloudRoleBinding> cloudRoleBindingslist = Arrays.asList(cloudRoleBindingsQueue.toArray(new CloudRoleBinding[0]));

    // Delete RoleBinding thread. startingIndex argument provides the starting index of the role bindings to delete
    class DeleteRoleBindingThread extends Thread {
      /**
       * Start of this thread's slice of the snapshot list, which the delete threads only read.
       */
      int startingIndex = 0;

      DeleteRoleBindingThread(int startingIndex) {
        this.startingIndex = startingIndex;
      }

      @Override
      public void run() {
        // Each thread deletes entries startingIndex through startingIndex + 249. The slices don't
        // overlap, so each binding is deleted by exactly one thread.
        for (int j = startingIndex; j < startingIndex + 250; j++) {
          CloudRoleBinding cloudRoleBinding = cloudRoleBindingslist.get(j);

          Set<RoleBinding> bindings = ormService.rbacRoleBindings(cloudRoleBinding.getPrincipal());
          // Each grantee holds exactly its one binding before the delete.
          assertEquals(bindings.size(), 1);

          // Execute delete, either with ROLE_BINDING or ID
          if (deleteType.equals("ROLE_BINDING")) {
            // Removes by principal, role, scope and the resource pattern turned into a filter, all
            // taken from the CloudRoleBinding returned by the add.
            ormService.removeResourceRoleBindings(userGrantor, cloudRoleBinding.getPrincipal(), cloudRoleBinding.getRole(), cloudRoleBinding.getScope(), ImmutableSet.of(cloudRoleBinding.getResourcePattern().toFilter()));
            bindings = ormService.rbacRoleBindings(cloudRoleBinding.getPrincipal());
            assertEquals(bindings.size(), 0);
          }
          if (deleteType.equals("ID")) {
            // Removes by resource id alone, passing a null reason.
            ormService.deleteRoleBindingsByIds(userGrantor, Collections.singletonList(cloudRoleBinding.getResourceId()), null);
            bindings = ormService.rbacRoleBindings(cloudRoleBinding.getPrincipal());
            assertEquals(bindings.size(), 0);
          }
        }
      }
    }

    // Start 4 concurrent thread to delete total 1000 RoleBindings
    DeleteRoleBindingThread[] deletingThreads = new DeleteRoleBindingThread[4];
    // Same pattern as the add phase: a failed assertion in any delete thread sets this flag.
    AtomicBoolean deleteFailure = new AtomicBoolean(false);
    for (int i = 0; i < 4; i++) {
      // Thread i deletes entries i*250 through i*250+249 of the snapshot.
      deletingThreads[i] = new DeleteRoleBindingThread(i * 250);
      deletingThreads[i].setUncaughtExceptionHandler((thread, e) -> {
        if (!deleteFailure.get()) {
          deleteFailure.set(true);
        }
      });
      deletingThreads[i].start();
    }

    // Wait for all the delete threads to finish
    for (int i = 0; i < 4; i++) {
      deletingThreads[i].join(60000);
    }
    // Read only after all joins, so one failing thread does not stop the others from finishing
    // their deletes.
    assertFalse(deleteFailure.get());
  }
}
