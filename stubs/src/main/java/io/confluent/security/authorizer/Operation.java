/*
 * Stand-in for the broker-side authorizer framework's Operation, which the broker that loads this
 * library provides. Written from this project's callers.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

public class Operation {
  private final String name;

  public Operation(String name) {
    this.name = Objects.requireNonNull(name);
  }

  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Operation && name.equals(((Operation) o).name);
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
