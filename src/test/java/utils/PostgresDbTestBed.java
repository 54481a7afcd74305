/*
 * Starts a disposable Postgres 12 container that runs the RBAC schema script, then sets the
 * password of the cc_rbac_api role through the container's admin account. The URL, that role's
 * credentials and a matching config map are exposed for tests. setupDb or setupDBAndForcePort5432
 * must be called before the getters, which return null until then, and teardownDb stops the
 * container.
 */
package utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.testcontainers.containers.PostgreSQLContainer;

public class PostgresDbTestBed {
  private static final String rbac_user = "cc_rbac_api";
  private static final String rbac_user_password = "cc_rbac_api";
  PostgreSQLContainer<?> postgres;

  private String dbUrl;
  private String dbUser;
  private String dbPass;

  public void setupDb() {
    setupDb(false);
  }

  public void setupDBAndForcePort5432() {
    setupDb(true);
  }

  /**
   * With forcePort the host port 5432 is bound to the container's 5432, which fails if that host
   * port is taken. Otherwise Docker picks a free host port, and getJdbcUrl reports it.
   */
  private void setupDb(boolean forcePort) {
    if (forcePort) {
      postgres = new FixedPostgreSQLContainer("postgres:12-alpine").forcePort();
    } else {
      // use a container without fixed port mapping
      postgres = (PostgreSQLContainer<?>) new PostgreSQLContainer("postgres:12-alpine").withExposedPorts(5432);
    }

    postgres.withInitScript("rbac_schema_postgres.sql");

    // start runs the init script, so the schema exists before the password update below.
    postgres.start();
    dbUrl = postgres.getJdbcUrl();
    // The password change connects with the container's admin credentials. Afterwards the getters
    // expose the rbac role's credentials with the same URL, so tests connect as that role, not as
    // the admin.
    updateRbacUserPassword();

    dbUser = rbac_user;
    dbPass = rbac_user_password;
  }

  /**
   * Testcontainers keeps addFixedExposedPort protected, so this subclass wraps it in a chainable
   * public method.
   */
  public static class FixedPostgreSQLContainer extends PostgreSQLContainer {
    public FixedPostgreSQLContainer(String dockerImageName) {
      super(dockerImageName);
    }

    public FixedPostgreSQLContainer forcePort() {
      super.addFixedExposedPort(5432, 5432);
      return this;
    }
  }

  private void updateRbacUserPassword() {
    try (Connection conn = DriverManager.getConnection(postgres.getJdbcUrl(),
            postgres.getUsername(), postgres.getPassword());
         Statement stmt = conn.createStatement()) {

      // ALTER USER fails if the role does not already exist; the exception is rethrown unchecked,
      // so setupDb fails.
      String sql = "ALTER USER "+ rbac_user +" WITH PASSWORD '" + rbac_user_password + "';";
      stmt.execute(sql);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public String getDbUrl() {
    return dbUrl;
  }

  public String getDbUser() {
    return dbUser;
  }

  public String getDbPass() {
    return dbPass;
  }

  public void teardownDb() {
    postgres.stop();
  }

  /**
   * Uses the metadata-server database keys read by DbAuthStoreConfig in the provider tests;
   * returns nulls for all three if setupDb has not run.
   */
  public Map<String, String> getConfigMap() {
    Map<String, String> configMap = new HashMap<>();
    configMap.put("confluent.metadata.server.db.url", dbUrl);
    configMap.put("confluent.metadata.server.db.username", dbUser);
    configMap.put("confluent.metadata.server.db.password", dbPass);
    return configMap;
  }
}
