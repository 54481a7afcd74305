/*
 * Stand-in for the broker-side authorizer framework's AuthorizeResult, which the broker that loads
 * this library provides. Written from this project's callers.
 */
package io.confluent.security.authorizer;

public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
