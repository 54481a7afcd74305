/*
 * Checks authorization decisions backed by the role binding database. One test grants, verifies
 * and revokes bindings through the base class's helpers. The other builds the provider the way a
 * broker does, from the test database's configs, and checks that it sees a grant written
 * afterwards. Each test method gets a fresh setup and database, torn down after it.
 */
package io.confluent.rbacdb.provider;

import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.test.utils.RbacTestUtils;

import java.util.Collections;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ControlPlaneDBProviderTest extends DbProviderBaseTest {
  private final KafkaPrincipal bob = new KafkaPrincipal("User", "Bob");
  private final KafkaPrincipal carol = new KafkaPrincipal("User", "Carol");

  @BeforeMethod
  public void setUp() throws Exception {
    initializeRbacProvider("lkc-a", Scope.ROOT_SCOPE, RbacRoles.loadDefaultPolicy(true), "rbac");
  }

  @AfterMethod
  public void tearDown() {
    // The writer and the ORM service are closed before the database is torn down.
    dbAuthWriter.close();
    ormService.close();
    postgresDbTestBed.teardownDb();
  }

  @Test
  public void testGrantVerifyRevoke() throws Exception {
    updateRoleBinding(alice, "CloudClusterAdmin", clusterA);
    verifyRules(alice, groups, kafkaClusterA, clusterResource, "Describe", "Alter");
    // No operations are listed, so nothing may be allowed: the cloud-cluster grant must not reach
    // cluster B.
    verifyRules(alice, groups, kafkaClusterB, clusterResource);

    updateResourceRoleBinding(bob, "DeveloperRead", kafkaClusterA, Collections.singleton(topic));
    verifyRules(bob, groups, kafkaClusterA, topic, "Describe", "Read");
    // A resource binding covers only its own topic and its own principal.
    verifyRules(bob, groups, kafkaClusterA, topicB);
    verifyRules(carol, groups, kafkaClusterA, topic);

    deleteRoleBinding(alice, "CloudClusterAdmin", clusterA);
    // Deleting the whole-scope binding takes alice's cluster access away.
    verifyRules(alice, groups, kafkaClusterA, clusterResource);
    ((RbacOrmDbService) ormService).removeResourceRoleBindings(bob, bob, "DeveloperRead",
        kafkaClusterA, Collections.singleton(topic.toFilter()));
    // Removing bob's binding by the topic's filter leaves him no access to that topic.
    verifyRules(bob, groups, kafkaClusterA, topic);
  }

  /**
   * The provider as a broker configures it reads the database its configs name.
   */
  @Test
  public void testProviderReadsConfiguredDatabase() throws Exception {
    ControlPlaneDBProvider provider = new ControlPlaneDBProvider();
    provider.onUpdate(new ClusterResource("lkc-a"));
    provider.configure(postgresDbTestBed.getConfigMap());
    try {
      // The grant is written after the provider is configured, so the allowed decision shows that
      // the provider sees later writes.
      updateRoleBinding(alice, "EnvironmentAdmin", environmentT55);
      RbacTestUtils.verifyPermissions(provider, alice, groups, kafkaClusterA, clusterResource,
          "Describe", "Alter");
      // Nothing is allowed on kafkaClusterC, so the environment grant stays inside environmentT55.
      RbacTestUtils.verifyPermissions(provider, alice, groups, kafkaClusterC, clusterResource);
    } finally {
      // Closing in finally shuts the provider's store even when an assertion fails.
      provider.close();
    }
  }
}
