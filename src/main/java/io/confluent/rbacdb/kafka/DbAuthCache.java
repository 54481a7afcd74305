package io.confluent.rbacdb.kafka;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.orm.RbacOrmService;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.metrics.Measurable;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Rate;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Reads role bindings from the database and decides actions from them through the role policy.
 * Binding look-ups always read the database; decisions are cached per principal and action for
 * the configured time, up to the configured number.
 */
public class DbAuthCache implements AuthCache {
  private static final String METRIC_GROUP = "db-auth-cache";

  private final RbacRoles rbacRoles;
  private final RbacOrmService ormService;
  private final Cache<List<Object>, AuthorizeResult> decisions;
  private final Sensor findRuleSensor;

  public DbAuthCache(Scope scope, DbAuthStoreConfig config, RbacOrmService ormService,
                     Metrics metrics) {
    this(RbacRoles.loadDefaultPolicy(true), scope, config, ormService, metrics);
  }

  /**
   * Registers the metrics findrule-rate, cache-size, hit-count and miss-count in metrics. The
   * scope is the auth store's; the database holds the bindings of every scope.
   */
  public DbAuthCache(RbacRoles rbacRoles, Scope scope, DbAuthStoreConfig config,
                     RbacOrmService ormService, Metrics metrics) {
    this.rbacRoles = rbacRoles;
    this.ormService = ormService;
    this.decisions = CacheBuilder.newBuilder()
        .concurrencyLevel(1)
        .maximumSize(config.getLong(DbAuthStoreConfig.AUTH_CACHE_MAX_SIZE_PROP))
        .expireAfterWrite(config.getLong(DbAuthStoreConfig.AUTH_CACHE_TTL_MS_PROP),
            TimeUnit.MILLISECONDS)
        .recordStats()
        .build();
    findRuleSensor = metrics.sensor("db-auth-cache-findrule");
    findRuleSensor.add(metrics.metricName("findrule-rate", METRIC_GROUP), new Rate());
    metrics.addMetric(metrics.metricName("cache-size", METRIC_GROUP),
        (Measurable) (metricConfig, now) -> decisions.size());
    metrics.addMetric(metrics.metricName("hit-count", METRIC_GROUP),
        (Measurable) (metricConfig, now) -> decisions.stats().hitCount());
    metrics.addMetric(metrics.metricName("miss-count", METRIC_GROUP),
        (Measurable) (metricConfig, now) -> decisions.stats().missCount());
  }

  @Override
  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal) {
    return ormService.rbacRoleBindings(principal);
  }

  /**
   * Bindings at exactly the given scopes.
   */
  public Set<RoleBinding> rbacRoleBindings(Set<Scope> scopes) {
    return ormService.rbacRoleBindings(scopes);
  }

  public Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes) {
    return ormService.rbacRoleBindings(principal, scopes);
  }

  /**
   * ALLOWED when a binding of the principal or its groups allows the action.
   */
  public AuthorizeResult findRule(KafkaPrincipal principal, Set<KafkaPrincipal> groups,
                                  Action action) {
    findRuleSensor.record();
    List<Object> key = Arrays.asList(principal, groups, action);
    AuthorizeResult result = decisions.getIfPresent(key);
    if (result == null) {
      Set<RoleBinding> bindings = new HashSet<>(rbacRoleBindings(principal));
      groups.forEach(group -> bindings.addAll(rbacRoleBindings(group)));
      result = rbacRoles.allows(bindings, action) ? AuthorizeResult.ALLOWED
          : AuthorizeResult.DENIED;
      decisions.put(key, result);
    }
    return result;
  }
}
