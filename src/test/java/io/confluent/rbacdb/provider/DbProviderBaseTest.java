/*
 * Abstract base for provider tests that run against a real Postgres database. It declares fixed
 * principals, scopes and resource patterns. initializeRbacProvider must run first, since every
 * mutable field stays null until then. It starts a database container, builds an ORM service on
 * it, and builds a writer and a cache that share that service. It then creates a
 * ControlPlaneDBProvider whose auth cache is replaced by the DB-backed cache and whose admin
 * client and auth store are mocks. Tests write bindings through the writer with the blocking
 * helpers and check the resulting permissions through the provider with verifyRules.
 */
package io.confluent.rbacdb.provider;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.kafka.DbAuthCache;
import io.confluent.rbacdb.kafka.DbAuthWriter;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.ConfluentProvider;
import io.confluent.security.auth.provider.rbac.MockRbacProvider;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.test.utils.RbacTestUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.MockAdminClient;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

import utils.PostgresDbTestBed;

public abstract class DbProviderBaseTest {
  protected final KafkaPrincipal flowserviceadmin = new KafkaPrincipal("User", "flowserviceadmin");
  protected final KafkaPrincipal alice = new KafkaPrincipal("User", "Alice");
  /**
   * Tests that use this set authorize the user with no group principals.
   */
  protected final Set<KafkaPrincipal> groups = Collections.emptySet();
  /**
   * Each plain cluster scope has a Kafka variant with the same organization, environment and
   * cloud-cluster path that also carries the Kafka cluster id. Clusters lkc-a and lkc-b sit in
   * environment t55, and lkc-c sits in t66.
   */
  protected final Scope clusterA = new Scope.Builder("organization=123",
          "environment=t55", "cloud-cluster=lkc-a").build();
  protected final Scope kafkaClusterA = new Scope.Builder("organization=123",
          "environment=t55", "cloud-cluster=lkc-a").withKafkaCluster("lkc-a").build();
  protected final Scope clusterB = new Scope.Builder("organization=123",
          "environment=t55", "cloud-cluster=lkc-b").build();
  protected final Scope kafkaClusterB = new Scope.Builder("organization=123",
          "environment=t55", "cloud-cluster=lkc-b").withKafkaCluster("lkc-b").build();
  protected final Scope clusterC = new Scope.Builder("organization=123",
          "environment=t66", "cloud-cluster=lkc-c").build();
  protected final Scope kafkaClusterC = new Scope.Builder("organization=123",
          "environment=t66", "cloud-cluster=lkc-c").withKafkaCluster("lkc-c").build();
  protected final Scope environmentT55 = new Scope.Builder("organization=123",
          "environment=t55").build();
  protected final Scope environmentT66 = new Scope.Builder("organization=123",
          "environment=t66").build();
  protected final Scope organization123 = new Scope.Builder("organization=123").build();
  protected final Scope organization789 = new Scope.Builder("organization=789").build();
  /**
   * These reuse the t55 and lkc-b ids but sit under organization 789 instead of 123.
   */
  protected final Scope wrongEnvironmentT55 = new Scope.Builder("organization=789",
          "environment=t55").build();
  protected final Scope wrongClusterB = new Scope.Builder("organization=789",
          "environment=t55", "cloud-cluster=lkc-b").build();
  protected final ResourcePattern cloudClusterResource = new ResourcePattern(
          new ResourceType("CloudCluster"), "cloud-cluster", PatternType.LITERAL);
  protected final ResourcePattern clusterResource = new ResourcePattern(
          new ResourceType("Cluster"), "kafka-cluster", PatternType.LITERAL);
  protected final ResourcePattern topic = new ResourcePattern("Topic", "topicA", PatternType.LITERAL);
  protected final ResourcePattern topicB = new ResourcePattern("Topic", "topicB", PatternType.LITERAL);
  protected final ResourcePattern user = new ResourcePattern("User", "789", PatternType.LITERAL);
  protected final ResourcePattern envT55 = new ResourcePattern("Environment", "t55",
          PatternType.LITERAL);
  protected final ResourcePattern envT66 = new ResourcePattern("Environment", "t66",
          PatternType.LITERAL);
  protected final ResourcePattern org123 =  new ResourcePattern("Organization", "123",
          PatternType.LITERAL);

  /**
   * All assigned by initializeRbacProvider; the container in postgresDbTestBed is started there
   * and is not stopped anywhere in this class.
   */
  protected RbacOrmService ormService;
  protected ControlPlaneDBProvider rbacProvider;
  protected DbAuthCache dbAuthCache;
  protected DbAuthWriter dbAuthWriter;
  protected Optional<ConfluentAdmin> aclClientOp;
  protected PostgresDbTestBed postgresDbTestBed;

  protected void initializeRbacProvider(String clusterId, Scope authStoreScope,
                                        RbacRoles rbacRoles, String dbName) throws Exception {
    postgresDbTestBed = new PostgresDbTestBed();
    postgresDbTestBed.setupDb();
    Map<String, String> configMap = postgresDbTestBed.getConfigMap();

    // The ORM service always gets the default policy loaded with true, while the writer and cache
    // below get the rbacRoles argument. The trailing true and 10 are the skip-healthcheck flag and
    // the connection pool size.
    ormService = new RbacOrmDbService(RbacRoles.loadDefaultPolicy(true), postgresDbTestBed.getDbUrl(),
            postgresDbTestBed.getDbUser(),
            postgresDbTestBed.getDbPass(), true, 10);

    // The writer and the cache read the same config map, which points at the container just
    // started, and share one ORM service. Each gets its own Metrics instance.
    DbAuthStoreConfig dbAuthStoreConfig = new DbAuthStoreConfig(configMap);
    dbAuthWriter = new DbAuthWriter(rbacRoles, authStoreScope,
            dbAuthStoreConfig, ormService, new Metrics());

    dbAuthCache = new DbAuthCache(rbacRoles, authStoreScope, dbAuthStoreConfig,
            ormService, new Metrics());
    List<Node> nodes = Collections.singletonList(new Node(1, "localhost", 9092));
    // The single localhost node serves as both the cluster's node list and its controller for the
    // mock admin client.
    aclClientOp = Optional.of(new MockAdminClient(nodes, nodes.get(0)));
    // rbacProvider is already assigned when configure runs below, so the overrides below can
    // refer to it.
    rbacProvider = new ControlPlaneDBProvider() {
      @Override
      public void configure(Map<String, ?> configs) {
        super.configure(configs);
        // Replace the provider's auth cache with the DB-backed cache of this test.
        setField(rbacProvider, ConfluentProvider.class, "authCache", dbAuthCache);
      }

      // Ignores its arguments and returns the mock admin client created above, so no real broker
      // connection is made.
      protected ConfluentAdmin createMdsAdminClient(AuthorizerServerInfo serverInfo,
                                                    Map<String, ?> clientConfigs) {
        return aclClientOp.get();
      }

      // Supplies an in-memory mock store with the default policy for the current cloud mode; reads
      // are served by dbAuthCache once configure swaps it in.
      protected AuthStore createAuthStore(Scope scope, ConfluentAuthorizerServerInfo serverInfo,
                                          Map<String, ?> configs) {
        return new MockRbacProvider.MockAuthStore(RbacRoles.loadDefaultPolicy(isConfluentCloud()), scope);
      }
    };

    // The cluster id is supplied through onUpdate before configure runs, and configure gets an
    // empty map, so all database settings come from the objects built above.
    rbacProvider.onUpdate(new ClusterResource(clusterId));
    rbacProvider.configure(Collections.emptyMap());
  }

  /**
   * Each write helper blocks on the writer's future for up to 10 seconds. A failed write surfaces
   * as ExecutionException, and a slow one as TimeoutException.
   */
  protected void updateRoleBinding(KafkaPrincipal principal, String role, Scope scope)
          throws InterruptedException, ExecutionException, TimeoutException {
    dbAuthWriter
            .addClusterRoleBinding(principal, role, scope).toCompletableFuture().get(10, TimeUnit.SECONDS);
  }

  protected void updateResourceRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                           Set<ResourcePattern> resourcePatterns)
          throws InterruptedException, ExecutionException, TimeoutException {
    dbAuthWriter
            .addResourceRoleBinding(principal, role, scope, resourcePatterns)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
  }

  protected void deleteRoleBinding(KafkaPrincipal principal, String role, Scope scope)
          throws InterruptedException, ExecutionException, TimeoutException {
    dbAuthWriter.removeRoleBinding(principal, role, scope).toCompletableFuture().get(10, TimeUnit.SECONDS);
  }

  /**
   * expectedOps lists the operations the principal should be allowed on the resource at that
   * scope; RbacTestUtils checks them against the provider.
   */
  protected void verifyRules(KafkaPrincipal userPrincipal,
                          Set<KafkaPrincipal> groupPrincipals,
                          Scope scope,
                          ResourcePattern resource,
                          String... expectedOps) {
    RbacTestUtils.verifyPermissions(rbacProvider, userPrincipal, groupPrincipals, scope, resource,
            expectedOps);
  }

  /**
   * getDeclaredField only searches the given class, not its superclasses, so clazz must be the
   * class that declares the field. Here that is ConfluentProvider, not the anonymous subclass. Any
   * reflection failure is rethrown unchecked.
   */
  private void setField(Object o, Class<?> clazz, String fieldName, Object value) {
    Field field;
    try {
      field = clazz.getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(o, value);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
