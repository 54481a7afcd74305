package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.Scope;

/**
 * Builds the scopes of the cloud hierarchy: organization, environment, cloud cluster, and the
 * clusters inside a cloud cluster or an environment.
 */
public final class CloudScope {
  private CloudScope() {
  }

  public static Scope organizationScope(String orgId) {
    return getScope(orgId, null, null, null, null);
  }

  public static Scope envScope(String orgId, String envId) {
    return getScope(orgId, envId, null, null, null);
  }

  public static Scope cloudClusterScope(String orgId, String envId, String cloudClusterId) {
    return getScope(orgId, envId, cloudClusterId, null, null);
  }

  public static Scope kafkaScope(String orgId, String envId, String cloudClusterId) {
    return getScope(orgId, envId, cloudClusterId, Scope.KAFKA_CLUSTER_TYPE, cloudClusterId);
  }

  /**
   * The scope with the given path elements and cluster; null ones are left out, so all nulls
   * give the root scope.
   */
  public static Scope getScope(String orgId, String envId, String cloudClusterId,
                               String clusterType, String clusterId) {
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
      builder.withCluster(clusterType, clusterId);
    }
    return builder.build();
  }
}
