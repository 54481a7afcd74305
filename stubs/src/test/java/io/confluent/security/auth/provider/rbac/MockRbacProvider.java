/*
 * Stand-in for the authorizer framework's test MockRbacProvider, which no registry here serves.
 * Written from this project's callers: only its auth store.
 */
package io.confluent.security.auth.provider.rbac;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collections;

public class MockRbacProvider {

  /**
   * An auth store that holds no role bindings; tests put their own cache in its place.
   */
  public static class MockAuthStore implements AuthStore {

    public MockAuthStore(RbacRoles rbacRoles, Scope scope) {
    }

    @Override
    public AuthCache authCache() {
      return principal -> Collections.emptySet();
    }

    @Override
    public void close() {
    }
  }
}
