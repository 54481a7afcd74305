/*
 * Stand-in for the broker-side authorizer framework's ResourcePatternFilter, which the broker that
 * loads this library provides. Written from this project's callers.
 */
package io.confluent.security.authorizer;

import org.apache.kafka.common.resource.PatternType;

/**
 * Selects the resource patterns of one type, name and pattern type.
 */
public class ResourcePatternFilter {
  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePatternFilter(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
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
}
