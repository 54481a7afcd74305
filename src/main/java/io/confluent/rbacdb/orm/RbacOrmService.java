package io.confluent.rbacdb.orm;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.util.Collection;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The role binding store as the auth store uses it. Look-ups return live bindings only, with the
 * resources of one principal, role and scope gathered into one binding.
 */
public interface RbacOrmService extends AutoCloseable {

  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal);

  /**
   * Bindings at exactly the given scopes.
   */
  Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes);

  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  /**
   * Grants the role at the whole scope; a binding that is live already is returned unchanged.
   */
  CloudRoleBinding addRoleBinding(KafkaPrincipal caller, KafkaPrincipal principal, String role,
                                  Scope scope, String reason);

  /**
   * Marks the live binding of the role at the whole scope deleted; resource bindings stay.
   */
  void removeRoleBinding(KafkaPrincipal caller, KafkaPrincipal principal, String role, Scope scope,
                         String reason);

  Collection<CloudRoleBinding> addResourceRoleBindings(KafkaPrincipal caller,
                                                       KafkaPrincipal principal, String role,
                                                       Scope scope,
                                                       Collection<ResourcePattern> resources);

  @Override
  void close();
}
