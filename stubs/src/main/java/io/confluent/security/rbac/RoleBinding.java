/*
 * Stand-in for the broker-side authorizer framework's RoleBinding, which the broker that loads
 * this library provides. Written from this project's callers.
 */
package io.confluent.security.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A role granted to a principal at a scope, on the given resources; null resources mean none.
 */
public class RoleBinding {
  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final Set<ResourcePattern> resources;

  public RoleBinding(KafkaPrincipal principal, String role, Scope scope,
                     Collection<ResourcePattern> resources) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    this.resources = resources == null ? Collections.emptySet()
        : Collections.unmodifiableSet(new HashSet<>(resources));
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public String role() {
    return role;
  }

  public Scope scope() {
    return scope;
  }

  public Collection<ResourcePattern> resources() {
    return resources;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBinding)) {
      return false;
    }
    RoleBinding other = (RoleBinding) o;
    return principal.equals(other.principal) && role.equals(other.role)
        && scope.equals(other.scope) && resources.equals(other.resources);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, role, scope, resources);
  }

  @Override
  public String toString() {
    return "RoleBinding(" + principal + ", " + role + ", " + scope + ", " + resources + ")";
  }
}
