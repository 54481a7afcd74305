/*
 * Stand-in for the broker-side authorizer framework's Scope, which the broker that loads this
 * library provides. Written from this project's callers: only the members they use.
 */
package io.confluent.security.authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A place in the resource hierarchy: a path of "type=id" elements, outermost first, and the
 * clusters (type to id) that the scope names inside its path.
 */
public class Scope {
  public static final String KAFKA_CLUSTER_TYPE = "kafka-cluster";
  public static final Scope ROOT_SCOPE = new Scope(Collections.emptyList(), Collections.emptyMap());

  private final List<String> path;
  private final Map<String, String> clusters;

  private Scope(List<String> path, Map<String, String> clusters) {
    this.path = Collections.unmodifiableList(new ArrayList<>(path));
    this.clusters = Collections.unmodifiableMap(new TreeMap<>(clusters));
  }

  public List<String> path() {
    return path;
  }

  public Map<String, String> clusters() {
    return clusters;
  }

  /**
   * The enclosing scope: this path without the clusters, or without its last element when there
   * are no clusters; null for the root scope.
   */
  public Scope parent() {
    if (!clusters.isEmpty()) {
      return new Scope(path, Collections.emptyMap());
    }
    return path.isEmpty() ? null : new Scope(path.subList(0, path.size() - 1), clusters);
  }

  /**
   * True when other is this scope or lies inside it.
   */
  public boolean containsScope(Scope other) {
    for (Scope scope = other; scope != null; scope = scope.parent()) {
      if (scope.equals(this)) {
        return true;
      }
    }
    return false;
  }

  /**
   * This scope or its nearest ancestor whose own level is the given one: organization,
   * environment, cloud-cluster, cluster (a Kafka cluster), ksql-cluster or
   * schema-registry-cluster. Null when there is none.
   */
  public Scope ancestorWithBindingScope(String level) {
    for (Scope scope = this; scope != null; scope = scope.parent()) {
      if (level.equals(scope.level())) {
        return scope;
      }
    }
    return null;
  }

  private String level() {
    if (clusters.size() == 1) {
      String type = clusters.keySet().iterator().next();
      return KAFKA_CLUSTER_TYPE.equals(type) ? "cluster" : type;
    }
    return clusters.isEmpty() && !path.isEmpty() ? path.get(path.size() - 1).split("=", 2)[0] : null;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Scope)) {
      return false;
    }
    Scope other = (Scope) o;
    return path.equals(other.path) && clusters.equals(other.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, clusters);
  }

  @Override
  public String toString() {
    return "Scope(path=" + path + ", clusters=" + clusters + ")";
  }

  public static class Builder {
    private final List<String> path;
    private final Map<String, String> clusters = new TreeMap<>();

    public Builder(String... path) {
      this.path = new ArrayList<>(Arrays.asList(path));
    }

    public Builder addPath(String element) {
      path.add(element);
      return this;
    }

    public Builder withKafkaCluster(String clusterId) {
      return withCluster(KAFKA_CLUSTER_TYPE, clusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(path, clusters);
    }
  }
}
