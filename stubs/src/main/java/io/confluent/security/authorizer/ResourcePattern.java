/*
 * Stand-in for the broker-side authorizer framework's ResourcePattern, which the broker that loads
 * this library provides. Written from this project's callers.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/**
 * A resource of a type, named literally or by a name prefix.
 */
public class ResourcePattern {
  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePattern(String resourceType, String name, PatternType patternType) {
    this(new ResourceType(resourceType), name, patternType);
  }

  public ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = Objects.requireNonNull(resourceType);
    this.name = Objects.requireNonNull(name);
    this.patternType = Objects.requireNonNull(patternType);
  }

  public ResourceType resourceType() {
    return resourceType;
  }

  public String name() {
    return name;
  }

  public PatternType patternType() {
    return patternType;
  }

  /**
   * The filter that matches exactly this pattern.
   */
  public ResourcePatternFilter toFilter() {
    return new ResourcePatternFilter(resourceType, name, patternType);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern other = (ResourcePattern) o;
    return resourceType.equals(other.resourceType) && name.equals(other.name)
        && patternType == other.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType.name());
  }

  @Override
  public String toString() {
    return resourceType + ":" + patternType + ":" + name;
  }
}
