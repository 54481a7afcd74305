package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * One stored role binding row: a role granted to a principal at a scope, on at most one resource.
 */
public class CloudRoleBinding {
  private final String resourceId;
  private final long lastChangeId;
  private final boolean deleted;
  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final ResourcePattern resourcePattern;

  public CloudRoleBinding(String resourceId, long lastChangeId, boolean deleted,
                          KafkaPrincipal principal, String role, Scope scope,
                          ResourcePattern resourcePattern) {
    this.resourceId = resourceId;
    this.lastChangeId = lastChangeId;
    this.deleted = deleted;
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    this.resourcePattern = resourcePattern;
  }

  /**
   * The id of the row.
   */
  public String getResourceId() {
    return resourceId;
  }

  public long getLastChangeId() {
    return lastChangeId;
  }

  public boolean getDeleted() {
    return deleted;
  }

  public KafkaPrincipal getPrincipal() {
    return principal;
  }

  public String getRole() {
    return role;
  }

  public Scope getScope() {
    return scope;
  }

  /**
   * The resource the row is on, or null when the binding is on the whole scope.
   */
  public ResourcePattern getResourcePattern() {
    return resourcePattern;
  }
}
