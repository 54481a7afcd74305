/*
 * Stand-in for the broker-side authorizer framework's Action, which the broker that loads this
 * library provides. Written from this project's callers.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

/**
 * An operation on a resource at a scope, to be authorized.
 */
public class Action {
  private final Scope scope;
  private final ResourcePattern resourcePattern;
  private final Operation operation;

  public Action(Scope scope, ResourcePattern resourcePattern, Operation operation) {
    this.scope = scope;
    this.resourcePattern = resourcePattern;
    this.operation = operation;
  }

  public Scope scope() {
    return scope;
  }

  public ResourcePattern resourcePattern() {
    return resourcePattern;
  }

  public Operation operation() {
    return operation;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Action)) {
      return false;
    }
    Action other = (Action) o;
    return scope.equals(other.scope) && resourcePattern.equals(other.resourcePattern)
        && operation.equals(other.operation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, resourcePattern, operation);
  }
}
