/*
 * Stand-in for the broker-side authorizer framework's ConfluentProvider, which the broker that
 * loads this library provides. Written from this project's callers: it builds its auth store when
 * configured and decides actions from the store's role bindings through the cloud role policy.
 */
package io.confluent.security.auth.provider;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.provider.AccessRuleProvider;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.ClusterResourceListener;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

public abstract class ConfluentProvider implements AccessRuleProvider, ClusterResourceListener,
    AutoCloseable {
  private AuthStore authStore;
  private AuthCache authCache;

  /**
   * The stand-in decides at every scope, so it needs nothing of the cluster.
   */
  @Override
  public void onUpdate(ClusterResource clusterResource) {
  }

  /**
   * Builds the auth store for the root scope; the broker's server information is not at hand in
   * this stand-in.
   */
  public void configure(Map<String, ?> configs) {
    authStore = createAuthStore(Scope.ROOT_SCOPE, null, configs);
    authCache = authStore.authCache();
  }

  protected abstract AuthStore createAuthStore(Scope scope,
                                               ConfluentAuthorizerServerInfo serverInfo,
                                               Map<String, ?> configs);

  public boolean isConfluentCloud() {
    return true;
  }

  @Override
  public String providerName() {
    return "CONFLUENT";
  }

  @Override
  public AuthorizeResult findRule(KafkaPrincipal sessionPrincipal,
                                  Set<KafkaPrincipal> groupPrincipals, Action action) {
    Set<RoleBinding> bindings = new HashSet<>(authCache.rbacRoleBindings(sessionPrincipal));
    groupPrincipals.forEach(group -> bindings.addAll(authCache.rbacRoleBindings(group)));
    return RbacRoles.loadDefaultPolicy(isConfluentCloud()).allows(bindings, action)
        ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED;
  }

  @Override
  public void close() {
    authStore.close();
  }
}
