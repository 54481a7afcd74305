package io.confluent.rbacdb.kafka;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Writes role bindings to the database, one at a time in the background. Each write returns a
 * stage that completes once the write is stored. Without a requesting principal, the bound
 * principal is recorded as the one who made the change.
 */
public class DbAuthWriter implements AutoCloseable {
  private final RbacOrmService ormService;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  public DbAuthWriter(Scope scope, DbAuthStoreConfig config, RbacOrmService ormService,
                      Metrics metrics) {
    this(RbacRoles.loadDefaultPolicy(true), scope, config, ormService, metrics);
  }

  /**
   * The policy, scope, settings and metrics are those of the store the writer belongs to; the
   * database accepts any role at any scope, so the writer needs only the store's ORM service.
   */
  public DbAuthWriter(RbacRoles rbacRoles, Scope scope, DbAuthStoreConfig config,
                      RbacOrmService ormService, Metrics metrics) {
    this.ormService = ormService;
  }

  public CompletionStage<Void> addClusterRoleBinding(KafkaPrincipal principal, String role,
                                                     Scope scope) {
    return addClusterRoleBinding(Optional.empty(), principal, role, scope, null);
  }

  public CompletionStage<Void> addClusterRoleBinding(Optional<KafkaPrincipal> requester,
                                                     KafkaPrincipal principal, String role,
                                                     Scope scope, String reason) {
    return write(() -> ormService.addRoleBinding(requester.orElse(principal), principal, role,
        scope, reason));
  }

  public CompletionStage<Void> addResourceRoleBinding(KafkaPrincipal principal, String role,
                                                      Scope scope,
                                                      Set<ResourcePattern> resources) {
    return write(() -> ormService.addResourceRoleBindings(principal, principal, role, scope,
        resources));
  }

  public CompletionStage<Void> removeRoleBinding(KafkaPrincipal principal, String role,
                                                 Scope scope) {
    return removeRoleBinding(Optional.empty(), principal, role, scope, null);
  }

  /**
   * Removes the binding of the role at the whole scope; the principal's resource bindings stay.
   */
  public CompletionStage<Void> removeRoleBinding(Optional<KafkaPrincipal> requester,
                                                 KafkaPrincipal principal, String role,
                                                 Scope scope, String reason) {
    return write(() -> ormService.removeRoleBinding(requester.orElse(principal), principal, role,
        scope, reason));
  }

  private CompletionStage<Void> write(Runnable write) {
    return CompletableFuture.runAsync(write, executor);
  }

  /**
   * Stops taking writes; those already taken still complete.
   */
  @Override
  public void close() {
    executor.shutdown();
  }
}
