/*
 * Integration test that checks which role bindings the three republish operations of a
 * Postgres-backed RBAC service pass to a publisher callback for a given set of scopes. Before each
 * test, a generated hierarchy of organizations, environments, clusters and topics gets bindings
 * for user "u-0", and everything pending is then marked as successfully published. Each test picks
 * ids from that hierarchy, builds CloudScope values, and calls a republish method with publish as
 * the callback, which captures the bindings in republished. The assertions then check the ancestor
 * scopes of the captured bindings and count the bindings for each role. Across the tests, the
 * "All" variant returns the bindings on the scope's ancestors as well as on the scope and its
 * descendants. The "Descendant" variant returns the scope and its descendants only, and "Exact"
 * returns only the bindings that sit on the scope itself.
 */
package integration.rbacdb.orm;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.orm.ExtractorPublisherCount;
import io.confluent.rbacdb.orm.PublishAttributes;
import io.confluent.rbacdb.orm.UpdatedRoleBindings;
import io.confluent.rbacdb.orm.WhiteBoxRbacOrmDbService;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.utils.Utils;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;
import utils.SampleOrgs;

/**
 * The class-level TestNG annotation makes every public method a test, so the private helpers are
 * not run as tests.
 */
@Test
public class RepublishAllRoleBindingsForScopesTest {

  /**
   * The database test bed is created once per class in setup, and its URL and credentials feed the
   * service.
   */
  private PostgresDbTestBed postgresDbTestBed;
  /**
   * The service under test is shared by all test methods, and SampleOrgs writes bindings through
   * it before each method.
   */
  private WhiteBoxRbacOrmDbService rbacOrmDbService;
  private RbacRoles rbacRoles;
  /**
   * These sizes drive the expected counts below; for example, N_ENVS * N_LKCS * N_TOPICS = 3 * 4 *
   * 5 = 60 DeveloperManage bindings under one organization. The two-organization tests need N_ORGS
   * of at least 2, and the same-organization test needs N_ENVS of at least 2.
   */
  private static final int N_ORGS = 2;
  private static final int N_ENVS = 3;
  private static final int N_LKCS = 4;
  private static final int N_TOPICS = 5;
  private static final int N_LSRCS = 6;
  private static final int N_LKSQLCS = 7;
  /**
   * The sample hierarchy is rebuilt before every test method, so ids picked in one test are not
   * reused in another.
   */
  SampleOrgs sampleOrgs;
  /**
   * This holds the bindings most recently handed to publish, and the assertion helpers read it. It
   * is reset to an empty list before each test.
   */
  List<RoleBinding> republished;

  /**
   * This runs once for the whole class, so all test methods share the same database.
   */
  @BeforeClass
  public void setup() throws MalformedObjectNameException {

    postgresDbTestBed = new PostgresDbTestBed();
    // The database must be set up before its URL and credentials are read on the next line.
    postgresDbTestBed.setupDb();
    rbacOrmDbService = new WhiteBoxRbacOrmDbService(postgresDbTestBed.getDbUrl(),
        postgresDbTestBed.getDbUser(),
        postgresDbTestBed.getDbPass(),
        false,
        3);

  }

  /**
   * This runs before every test, so each test starts with freshly created bindings that are
   * already recorded as published.
   */
  @BeforeMethod
  public void setupMethod() {
    // The arguments are passed in a different order from the constant declarations: the topic
    // count comes last, after the LSRC and LKSQLC counts.
    sampleOrgs = new SampleOrgs(N_ORGS,
        N_ENVS,
        N_LKCS,
        N_LSRCS,
        N_LKSQLCS,
        N_TOPICS);
    // This writes the bindings for the whole sample hierarchy under the principal "u-0".
    sampleOrgs.createRoleBindings(rbacOrmDbService, "u-0");

    // Passing 0 as the starting point fetches the pending changes, and their last sequence id and
    // change id mark how far publishing has reached.
    UpdatedRoleBindings initial = rbacOrmDbService.recentlyUpdatedRoleBindings(0);
    // Recording the publish marks the bindings just created as published.
    // testDontRepublishUnpublished relies on this boundary, because bindings written after it must
    // not be republished.
    rbacOrmDbService.recordSuccessfulPublish(initial.lastMessageSequenceId,
        initial.lastChangeId,
        PublishAttributes.PERIODIC
    );

    // Clearing the list stops bindings captured in an earlier test from leaking into this test's
    // assertions.
    republished = new ArrayList<>();

  }

  /**
   * This is the publisher callback given to the republish methods. Instead of publishing anything,
   * it keeps the batch and reports its size as both counts of the returned
   * ExtractorPublisherCount.
   */
  private ExtractorPublisherCount publish(UpdatedRoleBindings updatedRoleBindings) {
    // The field is replaced rather than appended to, so it holds only the list from the latest
    // call.
    republished = updatedRoleBindings.roleBindings;
    return new ExtractorPublisherCount(republished.size(), republished.size());
  }

  /**
   * This maps each captured binding's scope to its ancestor at the given binding-scope level and
   * drops the null results. A set equal to a single scope therefore means every binding that has
   * an ancestor at that level falls under that one scope.
   */
  private Set<Scope> republishedScopesAncestors(String level) {
    return republished.stream().map((rb) -> rb.scope().ancestorWithBindingScope(level))
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

  /**
   * This counts captured bindings by role name with exact string equality, so a role name spelled
   * differently yields 0.
   */
  private List<RoleBinding> republishedBindingsWithRole(String role) {
    return republished.stream().filter((rb) -> rb.role().equals(role))
        .collect(Collectors.toList());
  }

  /**
   * Republishing with the "All" variant on one organization should return every binding in that
   * organization's subtree and none from the other organization.
   */
  @Test
  public void testRepublishOrg() {
    // findAny picks an arbitrary organization, so the assertions below must hold for whichever
    // organization is chosen.
    String orgId = sampleOrgs.getOrgEnvLkcTopic().keySet().stream().findAny().get();
    Scope orgScope = CloudScope.organizationScope(orgId);
    // This call routes the captured batch through publish, which stores it in republished before
    // the assertions read it.
    rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish,
        Collections.singleton(orgScope),
        PublishAttributes.PERIODIC);

    // Only the chosen organization appears as an ancestor, which shows that no bindings from the
    // other organization were included.
    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));

    // With the sizes above, the expected counts are 1 OrganizationAdmin, 3 EnvironmentAdmin, 3 * 4
    // = 12 CloudClusterAdmin and 3 * 4 * 5 = 60 DeveloperManage.
    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), N_ENVS);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(),
        N_ENVS * N_LKCS);
    // This ResourceOwner total is a fixed literal rather than a formula over the constants, so it
    // must be updated by hand if the sample sizes change.
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(),
        114);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(),
        N_ENVS * N_LKCS * N_TOPICS);
  }

  /**
   * At organization level, the Descendant variant gives the same counts as the All variant,
   * because an organization scope has no ancestors to add.
   */
  @Test
  public void testRepublishOrgDescendants() {
    String orgId = sampleOrgs.getOrgEnvLkcTopic().keySet().stream().findAny().get();
    Scope orgScope = CloudScope.organizationScope(orgId);
    // This republishes the given scope and everything beneath it, but not the scope's ancestors.
    rbacOrmDbService.republishDescendantRoleBindingsForScope(this::publish,
        Collections.singleton(orgScope),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));

    // The OrganizationAdmin binding is still included here because it sits on the requested scope
    // itself.
    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), N_ENVS);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(),
        N_ENVS * N_LKCS);
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(),
        114);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(),
        N_ENVS * N_LKCS * N_TOPICS);
  }

  /**
   * The Exact variant returns only the bindings whose scope equals the requested organization
   * scope.
   */
  @Test
  public void testRepublishOrgExact() {
    String orgId = sampleOrgs.getOrgEnvLkcTopic().keySet().stream().findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    // Bindings on descendant environments, clusters and topics are excluded, so every role except
    // OrganizationAdmin counts 0 below.
    rbacOrmDbService.republishExactRoleBindingsForScope(this::publish,
        Collections.singleton(orgScope),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));
    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
    // A count of 0 for each lower-level role confirms that no descendant bindings were returned.
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), 0);
  }

  /**
   * Republishing one environment with the All variant returns that environment's subtree plus the
   * binding on its parent organization.
   */
  @Test
  public void testRepublishEnv() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId = map.keySet().stream().findAny().get();
    // The environment is taken from the chosen organization's own sub-map, so envScope is always a
    // child of orgScope.
    String envId = map.get(orgId).keySet().stream().findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope envScope = CloudScope.envScope(orgId, envId);
    // With the All variant, the parent organization's binding is republished along with the
    // environment's.
    rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish,
        Collections.singleton(envScope),
        PublishAttributes.PERIODIC);

    // Both ancestor checks must be single scopes, which shows that no sibling environment or other
    // organization leaked into the result.
    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));
    Assert.assertEquals(republishedScopesAncestors("environment"),
        Collections.singleton(envScope));

    // The expected counts are 1 OrganizationAdmin from the ancestor, 1 EnvironmentAdmin, 4
    // CloudClusterAdmin and 4 * 5 = 20 DeveloperManage; the ResourceOwner count of 38 is fixed.
    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), N_LKCS);
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(),
        38);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_LKCS * N_TOPICS);

  }

  /**
   * This matches testRepublishEnv except for the ancestor binding, which the Descendant variant
   * leaves out.
   */
  @Test
  public void testRepublishEnvDescendants() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId = map.keySet().stream().findAny().get();
    String envId = map.get(orgId).keySet().stream().findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope envScope = CloudScope.envScope(orgId, envId);
    rbacOrmDbService.republishDescendantRoleBindingsForScope(this::publish,
        Collections.singleton(envScope),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));
    Assert.assertEquals(republishedScopesAncestors("environment"),
        Collections.singleton(envScope));

    // OrganizationAdmin is 0 here but 1 in testRepublishEnv, and that difference is what separates
    // the Descendant variant from the All variant.
    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), N_LKCS);
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(),
        38);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_LKCS * N_TOPICS);

  }

  /**
   * With the Exact variant on an environment, only the EnvironmentAdmin binding on that
   * environment itself is returned.
   */
  @Test
  public void testRepublishEnvExact() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId = map.keySet().stream().findAny().get();
    String envId = map.get(orgId).keySet().stream().findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope envScope = CloudScope.envScope(orgId, envId);
    rbacOrmDbService.republishExactRoleBindingsForScope(this::publish,
        Collections.singleton(envScope),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));
    Assert.assertEquals(republishedScopesAncestors("environment"),
        Collections.singleton(envScope));

    // Neither the ancestor OrganizationAdmin nor any descendant role is expected, so only
    // EnvironmentAdmin counts 1.
    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), 0);
  }

  /**
   * Republishing one cloud cluster with the All variant returns the bindings on its organization
   * and environment plus the cluster's own subtree.
   */
  @Test
  public void testRepublishCloudCluster() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId = map.keySet().stream().findAny().get();
    String envId = map.get(orgId).keySet().stream().findAny().get();
    // The sub-map for an environment holds keys other than clusters, so the filter keeps only keys
    // starting with "lkc-". If none exists, get() throws NoSuchElementException.
    String lkcId = map.get(orgId).get(envId).keySet().stream()
        .filter((lc) -> lc.startsWith("lkc-")).findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope envScope = CloudScope.envScope(orgId, envId);
    Scope cloudClusterScope = CloudScope.cloudClusterScope(orgId, envId, lkcId);
    rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish,
        Collections.singleton(cloudClusterScope),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));
    Assert.assertEquals(republishedScopesAncestors("environment"),
        Collections.singleton(envScope));
    // This adds a cloud-cluster-level check, so every binding from this level down must fall under
    // the chosen cluster.
    Assert.assertEquals(republishedScopesAncestors("cloud-cluster"),
        Collections.singleton(cloudClusterScope));

    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 1);
    // The expected counts are 1 binding each for the organization, environment and cluster admin
    // roles, and N_TOPICS = 5 DeveloperManage. The fixed ResourceOwner count of 8 comes back as
    // the per-cluster figure in the two-cluster tests.
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(),
        8);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_TOPICS);
  }

  /**
   * This is the Descendant counterpart of testRepublishCloudCluster, so the organization and
   * environment bindings are left out.
   */
  @Test
  public void testRepublishCloudClusterDescendant() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId = map.keySet().stream().findAny().get();
    String envId = map.get(orgId).keySet().stream().findAny().get();
    String lkcId = map.get(orgId).get(envId).keySet().stream()
        .filter((lc) -> lc.startsWith("lkc-")).findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope envScope = CloudScope.envScope(orgId, envId);
    Scope cloudClusterScope = CloudScope.cloudClusterScope(orgId, envId, lkcId);
    rbacOrmDbService.republishDescendantRoleBindingsForScope(this::publish,
        Collections.singleton(cloudClusterScope),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));
    Assert.assertEquals(republishedScopesAncestors("environment"),
        Collections.singleton(envScope));
    Assert.assertEquals(republishedScopesAncestors("cloud-cluster"),
        Collections.singleton(cloudClusterScope));

    // The ancestor roles drop to 0, while the cluster's own binding and its descendants keep the
    // same counts as the All variant.
    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(),
        8);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_TOPICS);
  }

  /**
   * With the Exact variant on a cloud cluster, only the CloudClusterAdmin binding on that scope is
   * returned.
   */
  @Test
  public void testRepublishCloudClusterExact() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId = map.keySet().stream().findAny().get();
    String envId = map.get(orgId).keySet().stream().findAny().get();
    String lkcId = map.get(orgId).get(envId).keySet().stream()
        .filter((lc) -> lc.startsWith("lkc-")).findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope envScope = CloudScope.envScope(orgId, envId);
    Scope cloudClusterScope = CloudScope.cloudClusterScope(orgId, envId, lkcId);
    rbacOrmDbService.republishExactRoleBindingsForScope(this::publish,
        Collections.singleton(cloudClusterScope),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));
    Assert.assertEquals(republishedScopesAncestors("environment"),
        Collections.singleton(envScope));
    Assert.assertEquals(republishedScopesAncestors("cloud-cluster"),
        Collections.singleton(cloudClusterScope));

    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 1);
    // ResourceOwner and DeveloperManage are 0 here, but the Kafka-scope Exact test still finds
    // them, so those bindings sit on the Kafka scope rather than the cloud-cluster scope.
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), 0);

  }

  /**
   * The Kafka scope is built from the same organization, environment and cluster ids as the
   * cloud-cluster scope, and sits one level below it.
   */
  @Test
  public void testRepublishKafkaCluster() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId = map.keySet().stream().findAny().get();
    String envId = map.get(orgId).keySet().stream().findAny().get();
    String lkcId = map.get(orgId).get(envId).keySet().stream()
        .filter((lc) -> lc.startsWith("lkc-")).findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope envScope = CloudScope.envScope(orgId, envId);
    Scope cloudClusterScope = CloudScope.cloudClusterScope(orgId, envId, lkcId);
    Scope kafkaScope = CloudScope.kafkaScope(orgId, envId, lkcId);
    rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish,
        Collections.singleton(kafkaScope),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));
    Assert.assertEquals(republishedScopesAncestors("environment"),
        Collections.singleton(envScope));
    Assert.assertEquals(republishedScopesAncestors("cloud-cluster"),
        Collections.singleton(cloudClusterScope));
    // Here the "cluster" level must resolve to the Kafka scope, so every Kafka-level binding
    // belongs to the chosen cluster.
    Assert.assertEquals(republishedScopesAncestors("cluster"),
        Collections.singleton(kafkaScope));

    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 1);
    // Only 1 ResourceOwner is expected at this scope, compared with 8 under the cloud cluster,
    // while all 5 DeveloperManage bindings fall under it.
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_TOPICS);

  }

  /**
   * This is the Descendant variant on the Kafka scope, and every binding above that scope is
   * excluded.
   */
  @Test
  public void testRepublishKafkaClusterDescendant() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId = map.keySet().stream().findAny().get();
    String envId = map.get(orgId).keySet().stream().findAny().get();
    String lkcId = map.get(orgId).get(envId).keySet().stream()
        .filter((lc) -> lc.startsWith("lkc-")).findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope envScope = CloudScope.envScope(orgId, envId);
    Scope cloudClusterScope = CloudScope.cloudClusterScope(orgId, envId, lkcId);
    Scope kafkaScope = CloudScope.kafkaScope(orgId, envId, lkcId);
    rbacOrmDbService.republishDescendantRoleBindingsForScope(this::publish,
        Collections.singleton(kafkaScope),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));
    Assert.assertEquals(republishedScopesAncestors("environment"),
        Collections.singleton(envScope));
    Assert.assertEquals(republishedScopesAncestors("cloud-cluster"),
        Collections.singleton(cloudClusterScope));
    Assert.assertEquals(republishedScopesAncestors("cluster"),
        Collections.singleton(kafkaScope));

    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 0);
    // The counts match testRepublishKafkaClusterExact, which shows that no bindings lie below the
    // Kafka scope beyond those on it.
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_TOPICS);
  }

  /**
   * Even with the Exact variant, all N_TOPICS DeveloperManage bindings are returned, so those
   * topic bindings carry the Kafka scope itself.
   */
  @Test
  public void testRepublishKafkaClusterExact() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId = map.keySet().stream().findAny().get();
    String envId = map.get(orgId).keySet().stream().findAny().get();
    String lkcId = map.get(orgId).get(envId).keySet().stream()
        .filter((lc) -> lc.startsWith("lkc-")).findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope envScope = CloudScope.envScope(orgId, envId);
    Scope cloudClusterScope = CloudScope.cloudClusterScope(orgId, envId, lkcId);
    Scope kafkaScope = CloudScope.kafkaScope(orgId, envId, lkcId);
    rbacOrmDbService.republishExactRoleBindingsForScope(this::publish,
        Collections.singleton(kafkaScope),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));
    Assert.assertEquals(republishedScopesAncestors("environment"),
        Collections.singleton(envScope));
    Assert.assertEquals(republishedScopesAncestors("cloud-cluster"),
        Collections.singleton(cloudClusterScope));
    Assert.assertEquals(republishedScopesAncestors("cluster"),
        Collections.singleton(kafkaScope));

    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 0);
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(), 1);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), N_TOPICS);
  }

  /**
   * Passing two scopes in one call should return the union of their results, and the bindings they
   * share should not be duplicated.
   */
  @Test
  public void testRepublishTwoCloudClustersSameOrg() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId = map.keySet().stream().findAny().get();
    String envId1 = map.get(orgId).keySet().stream().findAny().get();
    String lkcId1 = map.get(orgId).get(envId1).keySet().stream()
        .filter((lc) -> lc.startsWith("lkc-")).findAny().get();
    // The second environment must differ from the first, so the two clusters have different
    // environment ancestors and two EnvironmentAdmin bindings are expected.
    String envId2 = map.get(orgId).keySet().stream()
        .filter((c) -> !c.equals(envId1)).findAny().get();
    String lkcId2 = map.get(orgId).get(envId2).keySet().stream()
        .filter((lc) -> lc.startsWith("lkc-")).findAny().get();

    Scope orgScope = CloudScope.organizationScope(orgId);
    Scope envScope1 = CloudScope.envScope(orgId, envId1);
    Scope envScope2 = CloudScope.envScope(orgId, envId2);
    Scope cloudClusterScope1 = CloudScope.cloudClusterScope(orgId, envId1, lkcId1);
    Scope cloudClusterScope2 = CloudScope.cloudClusterScope(orgId, envId2, lkcId2);

    rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish,
        Arrays.asList(cloudClusterScope1, cloudClusterScope2),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Collections.singleton(orgScope));

    Assert.assertEquals(republishedScopesAncestors("environment"),
        Utils.mkSet(envScope1, envScope2));
    Assert.assertEquals(republishedScopesAncestors("cloud-cluster"),
        Utils.mkSet(cloudClusterScope1, cloudClusterScope2));

    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 1);
    // There are 2 environment and 2 cloud-cluster admins, but only 1 OrganizationAdmin, because
    // both scopes share the same parent organization and its binding is counted once.
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 2);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 2);
    // The ResourceOwner count of 16 is twice the single-cluster figure of 8, and DeveloperManage
    // is 2 * 5 = 10.
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(),
        16);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), 2 * N_TOPICS);
  }

  /**
   * When the two clusters come from different organizations, each cluster brings its own
   * organization binding, so both ancestor sets have two members.
   */
  @Test
  public void testRepublishTwoCloudClustersDifferentOrgs() {
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    String orgId1 = map.keySet().stream().findAny().get();
    // This picks any organization other than the first one, which requires N_ORGS of at least 2;
    // otherwise get() throws NoSuchElementException.
    String orgId2 = map.keySet().stream().filter((o) -> !o.equals(orgId1)).findAny().get();

    String envId1 = map.get(orgId1).keySet().stream().findAny().get();
    String lkcId1 = map.get(orgId1).get(envId1).keySet().stream()
        .filter((lc) -> lc.startsWith("lkc-")).findAny().get();
    String envId2 = map.get(orgId2).keySet().stream().findAny().get();
    String lkcId2 = map.get(orgId2).get(envId2).keySet().stream()
        .filter((lc) -> lc.startsWith("lkc-")).findAny().get();

    Scope orgScope1 = CloudScope.organizationScope(orgId1);
    Scope orgScope2 = CloudScope.organizationScope(orgId2);
    Scope envScope1 = CloudScope.envScope(orgId1, envId1);
    Scope envScope2 = CloudScope.envScope(orgId2, envId2);
    Scope cloudClusterScope1 = CloudScope.cloudClusterScope(orgId1, envId1, lkcId1);
    Scope cloudClusterScope2 = CloudScope.cloudClusterScope(orgId2, envId2, lkcId2);

    rbacOrmDbService.republishAllRoleBindingsForScopes(this::publish,
        Arrays.asList(cloudClusterScope1, cloudClusterScope2),
        PublishAttributes.PERIODIC);

    Assert.assertEquals(republishedScopesAncestors("organization"),
        Utils.mkSet(orgScope1, orgScope2));

    Assert.assertEquals(republishedScopesAncestors("environment"),
        Utils.mkSet(envScope1, envScope2));
    Assert.assertEquals(republishedScopesAncestors("cloud-cluster"),
        Utils.mkSet(cloudClusterScope1, cloudClusterScope2));

    // Every admin role counts 2 here, one from each organization's chain, and the descendant
    // counts are again double those for a single cluster.
    Assert.assertEquals(republishedBindingsWithRole("OrganizationAdmin").size(), 2);
    Assert.assertEquals(republishedBindingsWithRole("EnvironmentAdmin").size(), 2);
    Assert.assertEquals(republishedBindingsWithRole("CloudClusterAdmin").size(), 2);
    Assert.assertEquals(republishedBindingsWithRole("ResourceOwner").size(),
        16);
    Assert.assertEquals(republishedBindingsWithRole("DeveloperManage").size(), 2 * N_TOPICS);
  }

  /**
   * It writes a second set of bindings for "u-1" after the published boundary recorded in
   * setupMethod, then runs the organization test unchanged. Its fixed counts only pass if the
   * unpublished "u-1" bindings are left out of the republished result.
   */
  @Test
  public void testDontRepublishUnpublished() {
    // these bindings should be ignored because they have not been published yet
    sampleOrgs.createRoleBindings(rbacOrmDbService, "u-1");

    // And the result should be the same as testRepublishOrg
    testRepublishOrg();
  }

}
