package io.confluent.rbacapi.utils;

/**
 * Cluster types that a scope names besides the Kafka cluster, as stored in a role binding's
 * cluster_type column.
 */
public enum ClusterType {
  KSQL_CLUSTER("ksql-cluster"),
  SCHEMA_REGISTRY_CLUSTER("schema-registry-cluster");

  private final String value;

  ClusterType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
