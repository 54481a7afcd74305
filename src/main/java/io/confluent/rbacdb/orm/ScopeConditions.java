package io.confluent.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;

import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * Conditions on the scope columns of role_binding: organization, environment (account_id),
 * cloud cluster, cluster type and cluster id.
 */
public final class ScopeConditions {
  private static final List<String> PATH_TYPES =
      Arrays.asList("organization", "environment", "cloud-cluster");
  /**
   * The scope columns, outermost first: three path levels, then the cluster.
   */
  static final List<Field<String>> SCOPE_FIELDS = Arrays.asList(
      ROLE_BINDING.ORGANIZATION_ID, ROLE_BINDING.ACCOUNT_ID, ROLE_BINDING.CLOUD_CLUSTER_ID,
      ROLE_BINDING.CLUSTER_TYPE, ROLE_BINDING.LOGICAL_CLUSTER_ID);

  private ScopeConditions() {
  }

  /**
   * The scope column values of a scope, null where the scope stops above that level.
   *
   * @throws IllegalArgumentException when the scope leaves out a level above its deepest one, or
   *     names more than one cluster
   */
  static Map<Field<String>, String> scopeValues(Scope scope) {
    List<String> path = scope.path();
    if (path.size() > PATH_TYPES.size() || scope.clusters().size() > 1) {
      throw new IllegalArgumentException("Scope cannot be stored: " + scope);
    }
    Map<Field<String>, String> values = new LinkedHashMap<>();
    for (int i = 0; i < PATH_TYPES.size(); i++) {
      String[] element = i < path.size() ? path.get(i).split("=", 2) : null;
      if (element != null && (element.length != 2 || !element[0].equals(PATH_TYPES.get(i)))) {
        throw new IllegalArgumentException("Scope path needs " + PATH_TYPES.subList(0, i + 1)
            + " in order: " + scope);
      }
      values.put(SCOPE_FIELDS.get(i), element == null ? null : element[1]);
    }
    values.put(ROLE_BINDING.CLUSTER_TYPE, null);
    values.put(ROLE_BINDING.LOGICAL_CLUSTER_ID, null);
    scope.clusters().forEach((type, id) -> {
      // Schema registry clusters belong to an environment, every other cluster to a cloud cluster.
      int needed = ClusterType.SCHEMA_REGISTRY_CLUSTER.value().equals(type) ? 2 : 3;
      if (path.size() != needed) {
        throw new IllegalArgumentException("A " + type + " scope needs "
            + PATH_TYPES.subList(0, needed) + ": " + scope);
      }
      values.put(ROLE_BINDING.CLUSTER_TYPE, type);
      values.put(ROLE_BINDING.LOGICAL_CLUSTER_ID, id);
    });
    return values;
  }

  /**
   * Rows at exactly this scope.
   */
  public static Condition getExactScopeCondition(Scope scope) {
    Condition condition = DSL.trueCondition();
    for (Map.Entry<Field<String>, String> value : scopeValues(scope).entrySet()) {
      condition = condition.and(value.getValue() == null ? value.getKey().isNull()
          : value.getKey().eq(value.getValue()));
    }
    return condition;
  }

  /**
   * Rows at this scope or inside it.
   */
  public static Condition getDescendantScopesCondition(Scope scope) {
    Condition condition = DSL.trueCondition();
    for (Map.Entry<Field<String>, String> value : scopeValues(scope).entrySet()) {
      if (value.getValue() != null) {
        condition = condition.and(value.getKey().eq(value.getValue()));
      }
    }
    return condition;
  }

  /**
   * Rows at this scope or at an enclosing one up to its organization; the root scope is no
   * organization's ancestor.
   */
  public static Condition getAncestorScopesCondition(Scope scope) {
    Condition condition = getExactScopeCondition(scope);
    for (Scope s = scope.parent(); s != null && !s.path().isEmpty(); s = s.parent()) {
      condition = condition.or(getExactScopeCondition(s));
    }
    return condition;
  }

  public static Condition getAncestorAndDescendantScopesCondition(Scope scope) {
    return getAncestorScopesCondition(scope).or(getDescendantScopesCondition(scope));
  }
}
