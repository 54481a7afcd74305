/*
 * Stand-in for the broker-side authorizer framework's ResourceType, which the broker that loads
 * this library provides. Written from this project's callers.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

public class ResourceType {
  private final String name;

  public ResourceType(String name) {
    this.name = Objects.requireNonNull(name);
  }

  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ResourceType && name.equals(((ResourceType) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
