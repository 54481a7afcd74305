/*
 * Stand-in for the broker-side authorizer framework's RbacRoles, the role policy that the broker
 * that loads this library provides. Written from this project's callers: a small policy holding
 * the roles this project names.
 */
package io.confluent.security.rbac;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
    RbacRoles policy = new RbacRoles();
    policy.role("OrganizationAdmin", "SecurityMetadata", "Describe", "Alter")
        .role("OrganizationAdmin", "Organization", "Describe", "Alter")
        .role("OrganizationAdmin", "Environment", "Describe", "Alter", "Create", "Delete");
    for (String admin : Arrays.asList("OrganizationAdmin", "EnvironmentAdmin")) {
      policy.role(admin, "SecurityMetadata", "Describe", "Alter")
          .role(admin, "CloudCluster", "Describe", "Alter", "Create", "Delete");
    }
    policy.role("EnvironmentAdmin", "Environment", "Describe", "Alter");
    for (String admin : Arrays.asList("OrganizationAdmin", "EnvironmentAdmin", "CloudClusterAdmin")) {
      policy.role(admin, "SecurityMetadata", "Describe", "Alter")
          .role(admin, "Cluster", "Describe", "Alter")
          .role(admin, "Topic", TOPIC_ALL)
          .role(admin, "Group", "Describe", "Read", "Delete");
    }
    return policy.role("CloudClusterAdmin", "CloudCluster", "Describe", "Alter", "Delete")
        .role("ClusterAdmin", "Cluster", "Describe", "Alter")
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
  public Set<String> operations(String role, String resourceType) {
    return roles.getOrDefault(role, Collections.emptyMap())
        .getOrDefault(resourceType, Collections.emptySet());
  }
}
