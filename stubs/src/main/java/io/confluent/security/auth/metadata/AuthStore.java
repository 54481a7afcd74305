/*
 * Stand-in for the broker-side authorizer framework's auth store, which the broker that loads this
 * library provides. Written from this project's callers.
 */
package io.confluent.security.auth.metadata;

/**
 * The role bindings a provider decides from, and the resources that keep them.
 */
public interface AuthStore extends AutoCloseable {

  AuthCache authCache();

  @Override
  void close();
}
