/*
 * Integration tests checking that the jOOQ conditions from ScopeConditions select the right
 * role-binding scopes: the exact scope, its descendants, its ancestors, or both. Setup fills a
 * fresh Postgres database with role bindings for generated sample organizations. It then picks one
 * organization, environment, Kafka cluster, schema registry cluster and ksql cluster from the
 * generated hierarchy and builds a Scope for each level. Each test passes a condition to
 * selectScopes, which turns matching rows back into Scope objects, and compares the result with an
 * expected set or size.
 */
package integration.rbacdb.orm;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacdb.jooq.Tables;
import io.confluent.rbacdb.orm.ScopeConditions;
import io.confluent.rbacdb.orm.WhiteBoxRbacOrmDbService;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.utils.Utils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record5;
import org.jooq.Result;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;
import utils.SampleOrgs;

@Test
public class ScopeConditionsTest {
  private PostgresDbTestBed postgresDbTestBed;
  private WhiteBoxRbacOrmDbService rbacOrmDbService;
  private RbacRoles rbacRoles;

  /**
   * Counts handed to SampleOrgs; the constructor takes them in the order orgs, envs, lkcs, lsrcs,
   * lksqlcs, topics, not the declaration order. The sizes asserted below follow from these values.
   */
  private static final int N_ORGS = 2;
  private static final int N_ENVS = 3;
  private static final int N_LKCS = 4;
  private static final int N_TOPICS = 5;
  private static final int N_LSRCS = 6;
  private static final int N_LKSQLCS = 7;

  private SampleOrgs sampleOrgs;
  private Scope orgScope;
  private Scope envScope;
  private Scope cloudClusterScope;
  private Scope kafkaScope;
  private Scope srScope;
  private Scope ksqlScope;

  @BeforeClass
  public void setup() throws MalformedObjectNameException {
    postgresDbTestBed = new PostgresDbTestBed();
    postgresDbTestBed.setupDb();

    rbacOrmDbService = new WhiteBoxRbacOrmDbService(postgresDbTestBed.getDbUrl(),
        postgresDbTestBed.getDbUser(), postgresDbTestBed.getDbPass(), false, 3);

    sampleOrgs = new SampleOrgs(N_ORGS, N_ENVS, N_LKCS, N_LSRCS, N_LKSQLCS, N_TOPICS);
    sampleOrgs.createRoleBindings(rbacOrmDbService, "u-0");

    // The map nests org id, env id, cluster id, child ids. Lkc and lsrc ids sit together as keys
    // under an environment, and ksql ids are in the set under the chosen lkc, which is why
    // ksqlScope gets lkcId as parent while srScope gets null.
    Map<String, Map<String, Map<String, Set<String>>>> map = sampleOrgs.getOrgEnvLkcTopic();
    // findAny picks an arbitrary element, so the ids used may vary between runs; each get()
    // assumes its level is non-empty.
    String orgId = map.keySet().stream().findAny().get();
    String envId = map.get(orgId).keySet().stream().findAny().get();
    String lkcId = map.get(orgId).get(envId).keySet().stream()
        .filter(lc -> lc.startsWith("lkc")).findAny().get();
    String lsrcId = map.get(orgId).get(envId).keySet().stream()
        .filter(lc -> lc.startsWith("lsrc")).findAny().get();
    String lksqlId = map.get(orgId).get(envId).get(lkcId).stream()
        .filter(lc -> lc.startsWith("lksqlc")).findAny().get();

    orgScope = CloudScope.organizationScope(orgId);
    envScope = CloudScope.envScope(orgId, envId);
    cloudClusterScope = CloudScope.cloudClusterScope(orgId, envId, lkcId);
    kafkaScope = CloudScope.kafkaScope(orgId, envId, lkcId);
    srScope = CloudScope.getScope(orgId, envId, null, ClusterType.SCHEMA_REGISTRY_CLUSTER.toString(), lsrcId);
    ksqlScope = CloudScope.getScope(orgId, envId, lkcId, ClusterType.KSQL_CLUSTER.toString(), lksqlId);
  }

  /**
   * Selects the distinct combinations of the five scope columns among matching rows and rebuilds a
   * Scope from each, so many bindings at one scope collapse into one entry.
   */
  private Set<Scope> selectScopes(Condition where) {
    DSLContext dsl = rbacOrmDbService.getDSLContext();
    Result<Record5<String, String, String, String, String>> result =
        dsl.selectDistinct(Tables.ROLE_BINDING.ORGANIZATION_ID,
            Tables.ROLE_BINDING.ACCOUNT_ID,
            Tables.ROLE_BINDING.CLOUD_CLUSTER_ID,
            Tables.ROLE_BINDING.CLUSTER_TYPE,
            Tables.ROLE_BINDING.LOGICAL_CLUSTER_ID)
            .from(Tables.ROLE_BINDING)
            .where(where).fetch();
    Set<Scope> scopes = new HashSet<>();
    for (Record5<String, String, String, String, String> record : result) {
      Scope.Builder builder = new Scope.Builder();
      // Path elements are added only for non-null columns, always in the order organization,
      // environment, cloud-cluster; a row with only the organization id set becomes the org scope.
      // The account id column feeds the environment element.
      if (record.get(0) != null) {
        builder.addPath("organization=" + record.get(0));
      }
      if (record.get(1) != null) {
        builder.addPath("environment=" + record.get(1));
      }
      if (record.get(2) != null) {
        builder.addPath("cloud-cluster=" + record.get(2));
      }
      // Cluster type and logical cluster id are read as a pair; a null type leaves the scope
      // without a cluster part, whatever the fifth column holds.
      if (record.get(3) != null) {
        builder.withCluster(record.get(3, String.class), record.get(4, String.class));
      }
      scopes.add(builder.build());
    }
    return scopes;
  }

  @Test
  public void testExactScopes() {
    // Each exact condition must match only the single scope it was built from, not its ancestors
    // or descendants.
    Assert.assertEquals(selectScopes(ScopeConditions.getExactScopeCondition(orgScope)),
        Collections.singletonList(orgScope));
    Assert.assertEquals(selectScopes(ScopeConditions.getExactScopeCondition(envScope)),
        Collections.singletonList(envScope));
    Assert.assertEquals(selectScopes(ScopeConditions.getExactScopeCondition(cloudClusterScope)),
        Collections.singletonList(cloudClusterScope));
    Assert.assertEquals(selectScopes(ScopeConditions.getExactScopeCondition(kafkaScope)),
        Collections.singletonList(kafkaScope));
  }

  @Test
  public void testDescendantScopes() {
    Set<Scope> orgEnclosed =
        selectScopes(ScopeConditions.getDescendantScopesCondition(orgScope));
    // 130 = the org scope plus 3 environments (N_ENVS) times the 43 scopes counted per environment
    // below.
    Assert.assertEquals(orgEnclosed.size(), 130);

    // All descendants have same organization id as the root
    Assert.assertTrue(orgEnclosed.stream().allMatch(
        s -> s.ancestorWithBindingScope("organization").equals(orgScope)));

    Set<Scope> envEnclosed =
        selectScopes(ScopeConditions.getDescendantScopesCondition(envScope));
    // 43 = the environment itself + 6 schema registry clusters (N_LSRCS) + 4 Kafka clusters
    // (N_LKCS) × 9.
    Assert.assertEquals(envEnclosed.size(), 43);
    Assert.assertTrue(envEnclosed.stream().allMatch(
        s -> s.ancestorWithBindingScope("environment").equals(envScope)));

    Set<Scope> cloudClusterEnclosed =
        selectScopes(ScopeConditions.getDescendantScopesCondition(cloudClusterScope));
    // 9 = the cloud cluster + its Kafka cluster + 7 ksql clusters (N_LKSQLCS); N_TOPICS does not
    // enter because selectScopes reads only scope columns.
    Assert.assertEquals(cloudClusterEnclosed.size(), 9);
    Assert.assertTrue(cloudClusterEnclosed.stream().allMatch(
        s -> s.ancestorWithBindingScope("cloud-cluster").equals(cloudClusterScope)));

    Set<Scope> kafkaEnclosed =
        selectScopes(ScopeConditions.getDescendantScopesCondition(kafkaScope));
    // A cluster-level scope is expected to return only itself, here and in the ksql and schema
    // registry queries below.
    Assert.assertEquals(kafkaEnclosed.size(), 1);
    Assert.assertTrue(kafkaEnclosed.stream().allMatch(
        s -> s.ancestorWithBindingScope("cluster").equals(kafkaScope)));

    Set<Scope> ksqlEnclosed =
        selectScopes(ScopeConditions.getDescendantScopesCondition(ksqlScope));
    Assert.assertEquals(ksqlEnclosed.size(), 1);
    Assert.assertTrue(ksqlEnclosed.stream().allMatch(
        s -> s.ancestorWithBindingScope("ksql-cluster").equals(ksqlScope)));

    Set<Scope> srEnclosed =
        selectScopes(ScopeConditions.getDescendantScopesCondition(srScope));
    Assert.assertEquals(srEnclosed.size(), 1);
    Assert.assertTrue(srEnclosed.stream().allMatch(
        s -> s.ancestorWithBindingScope("schema-registry-cluster").equals(srScope)));
  }

  @Test
  public void testAncestorScopes() {
    Set<Scope> orgEnclosing =
        selectScopes(ScopeConditions.getAncestorScopesCondition(orgScope));
    // Ancestors include the scope itself, so each expected set grows by one level as the scope
    // gets deeper.
    Assert.assertEquals(orgEnclosing,
        Utils.mkSet(orgScope));

    Set<Scope> envEnclosing =
        selectScopes(ScopeConditions.getAncestorScopesCondition(envScope));
    Assert.assertEquals(envEnclosing,
        Utils.mkSet(orgScope, envScope));

    Set<Scope> cloudClusterEnclosing =
        selectScopes(ScopeConditions.getAncestorScopesCondition(cloudClusterScope));
    Assert.assertEquals(cloudClusterEnclosing,
        Utils.mkSet(orgScope, envScope, cloudClusterScope));

    // Descriptive scopes are *not* included
    Set<Scope> kafkaEnclosing =
        selectScopes(ScopeConditions.getAncestorScopesCondition(kafkaScope));

    Assert.assertEquals(kafkaEnclosing,
        Utils.mkSet(orgScope, envScope, cloudClusterScope, kafkaScope));
  }

  @Test
  public void testAncestorAndDescendantScopes() {
    Set<Scope> orgEnclosedAndEnclosing =
        selectScopes(ScopeConditions.getAncestorAndDescendantScopesCondition(orgScope));
    // The organization has no ancestors, so the count equals its descendant count of 130.
    Assert.assertEquals(orgEnclosedAndEnclosing.size(), 130);

    // All descendants have same organization id as the root
    Assert.assertTrue(orgEnclosedAndEnclosing.stream().allMatch(
        s -> s.ancestorWithBindingScope("organization").equals(orgScope)));

    Set<Scope> envEnclosedAndEnclosing =
        selectScopes(ScopeConditions.getAncestorAndDescendantScopesCondition(envScope));
    // 44 = the 43 descendants plus the organization ancestor.
    Assert.assertEquals(envEnclosedAndEnclosing.size(), 44);
    Assert.assertTrue(envEnclosedAndEnclosing.stream().allMatch(
        s -> s.containsScope(envScope) || s.ancestorWithBindingScope("environment").equals(envScope)));

    Set<Scope> cloudClusterEnclosedAndEnclosing =
        selectScopes(ScopeConditions.getAncestorAndDescendantScopesCondition(cloudClusterScope));
    // 11 = the 9 descendants plus the organization and environment ancestors.
    Assert.assertEquals(cloudClusterEnclosedAndEnclosing.size(), 11);
    Assert.assertTrue(cloudClusterEnclosedAndEnclosing.stream().allMatch(
        s -> s.containsScope(cloudClusterScope) || s.ancestorWithBindingScope("cloud-cluster").equals(cloudClusterScope)));

    // Descriptive scopes are *not* included; thus, result is the ancestors of the Kafka cluster
    Set<Scope> kafkaEnclosedAndEnclosing =
        selectScopes(ScopeConditions.getAncestorAndDescendantScopesCondition(kafkaScope));
    // 4 = the Kafka scope as its only descendant plus the organization, environment and
    // cloud-cluster ancestors.
    Assert.assertEquals(kafkaEnclosedAndEnclosing.size(), 4);
    Assert.assertEquals(kafkaEnclosedAndEnclosing,
        Utils.mkSet(orgScope, envScope, cloudClusterScope, kafkaScope));
  }
}
