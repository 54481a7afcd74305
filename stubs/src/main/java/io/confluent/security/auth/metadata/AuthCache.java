/*
 * Stand-in for the broker-side authorizer framework's auth cache, which the broker that loads this
 * library provides. Written from this project's callers.
 */
package io.confluent.security.auth.metadata;

import io.confluent.security.rbac.RoleBinding;

import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Where a provider reads a principal's role bindings.
 */
public interface AuthCache {

  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal);
}
