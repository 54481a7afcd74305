package io.confluent.rbacdb.provider;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Does a broker's part with a database that has the schema: sets up the provider, grants alice
 * EnvironmentAdmin on one environment and prints the provider's decision for altering a Kafka
 * cluster inside that environment and one in another.
 * Arguments: JDBC URL, user and password of the database.
 */
public class ControlPlaneDBProviderExample {
  public static void main(String[] args) {
    Map<String, String> configs = Map.of(DbAuthStoreConfig.DB_URL_PROP, args[0],
        DbAuthStoreConfig.DB_USERNAME_PROP, args[1], DbAuthStoreConfig.DB_PASSWORD_PROP, args[2]);
    ControlPlaneDBProvider provider = new ControlPlaneDBProvider();
    provider.onUpdate(new ClusterResource("lkc-1"));
    provider.configure(configs);

    KafkaPrincipal alice = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "alice");
    try (RbacOrmDbService ormService = new RbacOrmDbService(RbacRoles.loadDefaultPolicy(true),
        args[0], args[1], args[2], false, 1)) {
      ormService.addRoleBinding(alice, alice, "EnvironmentAdmin",
          CloudScope.envScope("org-1", "env-1"), "example");
    }

    ResourcePattern cluster = new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL);
    for (Scope scope : new Scope[] {CloudScope.kafkaScope("org-1", "env-1", "lkc-1"),
        CloudScope.kafkaScope("org-1", "env-2", "lkc-2")}) {
      Action alter = new Action(scope, cluster, new Operation("Alter"));
      System.out.println("alice Alter " + scope.path() + " " + scope.clusters() + ": "
          + provider.findRule(alice, Collections.emptySet(), alter));
    }
    provider.close();
  }
}
