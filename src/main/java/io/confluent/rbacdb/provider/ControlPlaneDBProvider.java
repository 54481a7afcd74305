package io.confluent.rbacdb.provider;

import io.confluent.rbacdb.config.DbAuthStoreConfig;
import io.confluent.rbacdb.kafka.DbAuthCache;
import io.confluent.rbacdb.orm.RbacOrmDbService;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.auth.provider.ConfluentProvider;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.util.Map;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * The provider a broker loads to authorize from the role bindings in the database that its
 * configs name (the {@link DbAuthStoreConfig} keys).
 */
public class ControlPlaneDBProvider extends ConfluentProvider {
  private static final int CONNECTION_POOL_SIZE = 10;

  /**
   * The store's metrics go to the broker's registry when the server information is given.
   */
  @Override
  protected AuthStore createAuthStore(Scope scope, ConfluentAuthorizerServerInfo serverInfo,
                                      Map<String, ?> configs) {
    DbAuthStoreConfig config = new DbAuthStoreConfig(configs);
    RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(isConfluentCloud());
    RbacOrmDbService ormService = new RbacOrmDbService(rbacRoles,
        config.getString(DbAuthStoreConfig.DB_URL_PROP),
        config.getString(DbAuthStoreConfig.DB_USERNAME_PROP),
        config.getPassword(DbAuthStoreConfig.DB_PASSWORD_PROP).value(),
        false, CONNECTION_POOL_SIZE);
    DbAuthCache authCache = new DbAuthCache(rbacRoles, scope, config, ormService,
        serverInfo == null ? new Metrics() : serverInfo.metrics());
    return new AuthStore() {
      @Override
      public AuthCache authCache() {
        return authCache;
      }

      @Override
      public void close() {
        ormService.close();
      }
    };
  }
}
