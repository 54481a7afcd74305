/*
 * Stand-in for the broker-side authorizer framework's RbacRoles, the role policy that the broker
 * that loads this library provides. Written from this project's callers: a small policy holding
 * the roles this project names.
 */
package io.confluent.security.rbac;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.ResourcePattern;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.resource.PatternType;

/**
 * Roles by name, each with the operations it allows per resource type.
 */
public class RbacRoles {
  private static final String[] TOPIC_ALL = {"Describe", "Read", "Write", "Create", "Delete", "Alter"};

  private final Map<String, Map<String, Set<String>>> roles = new HashMap<>();

  /**
   * The cloud policy; this stand-in holds no other, so the flag only follows the callers.
   */
  public static RbacRoles loadDefaultPolicy(boolean isConfluentCloud) {
    RbacRoles policy = new RbacRoles()
        .role("OrganizationAdmin", "Organization", "Describe", "Alter")
        .role("OrganizationAdmin", "Environment", "Describe", "Alter", "Create", "Delete")
        .role("EnvironmentAdmin", "Environment", "Describe", "Alter")
        .role("CloudClusterAdmin", "CloudCluster", "Describe", "Alter", "Delete");
    for (String admin : Arrays.asList("OrganizationAdmin", "EnvironmentAdmin", "CloudClusterAdmin")) {
      policy.role(admin, "SecurityMetadata", "Describe", "Alter")
          .role(admin, "Cluster", "Describe", "Alter")
          .role(admin, "Topic", TOPIC_ALL)
          .role(admin, "Group", "Describe", "Read", "Delete");
    }
    for (String admin : Arrays.asList("OrganizationAdmin", "EnvironmentAdmin")) {
      policy.role(admin, "CloudCluster", "Describe", "Alter", "Create", "Delete");
    }
    return policy.role("ClusterAdmin", "Cluster", "Describe", "Alter")
        .role("ClusterAdmin", "Topic", "Describe", "Create")
        .role("ResourceOwner", "Topic", TOPIC_ALL)
        .role("ResourceOwner", "Group", "Describe", "Read", "Delete")
        .role("DeveloperRead", "Topic", "Describe", "Read")
        .role("DeveloperRead", "Group", "Describe", "Read")
        .role("DeveloperManage", "Topic", "Describe", "Create", "Delete", "Alter")
        .role("MetricsViewer", "Cluster", "Describe");
  }

  private RbacRoles role(String role, String resourceType, String... operations) {
    roles.computeIfAbsent(role, r -> new HashMap<>())
        .computeIfAbsent(resourceType, t -> new HashSet<>())
        .addAll(Arrays.asList(operations));
    return this;
  }

  /**
   * The operations that the role allows on resources of the type; none for an unknown role.
   */
  private Set<String> operations(String role, String resourceType) {
    return roles.getOrDefault(role, Collections.emptyMap())
        .getOrDefault(resourceType, Collections.emptySet());
  }

  /**
   * True when one of the bindings, at the action's scope or a scope that contains it, grants a
   * role that allows the operation on the action's resource. A binding without resources covers
   * every resource of its scope.
   */
  public boolean allows(Collection<RoleBinding> bindings, Action action) {
    ResourcePattern resource = action.resourcePattern();
    return bindings.stream().anyMatch(binding -> binding.scope().containsScope(action.scope())
        && operations(binding.role(), resource.resourceType().name())
            .contains(action.operation().name())
        && (binding.resources().isEmpty()
            || binding.resources().stream().anyMatch(pattern -> matches(pattern, resource))));
  }

  private static boolean matches(ResourcePattern pattern, ResourcePattern resource) {
    if (!pattern.resourceType().equals(resource.resourceType())) {
      return false;
    }
    return pattern.patternType() == PatternType.PREFIXED ? resource.name().startsWith(pattern.name())
        : pattern.name().equals("*") || pattern.name().equals(resource.name());
  }
}
