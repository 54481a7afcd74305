/*
 * Checks the Postgres test database itself: the seeded schema is reachable with the test bed's
 * credentials and holds the expected bindings, and a script from RoleBindingDataGenerator loads
 * into it. One database serves the whole class, started before all tests and stopped after them.
 */
package utils;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class PostgresDbTestBedTest {
  private final PostgresDbTestBed testBed = new PostgresDbTestBed();

  @BeforeClass
  public void start() {
    testBed.setupDb();
  }

  @AfterClass
  public void stop() {
    testBed.teardownDb();
  }

  /**
   * Reads the first column of the first row as a count; the query must return a row.
   */
  private long count(Statement stmt, String sql) throws Exception {
    try (ResultSet rs = stmt.executeQuery(sql)) {
      rs.next();
      return rs.getLong(1);
    }
  }

  @Test
  public void testSchemaSeededAndRbacUserConnects() throws Exception {
    try (Connection conn = DriverManager.getConnection(testBed.getDbUrl(), testBed.getDbUser(),
        testBed.getDbPass()); Statement stmt = conn.createStatement()) {
      // Six live rows for that user with no organization, that is, at the root scope.
      Assert.assertEquals(count(stmt, "SELECT count(*) FROM rbac.role_binding WHERE user_id = "
          + "'flowserviceadmin' AND NOT deleted AND organization_id IS NULL"), 6);
    }
  }

  @Test
  public void testGeneratedInsertsLoad() throws Exception {
    // printInserts is private, so it is found by its exact parameter types and made accessible.
    Method printInserts = RoleBindingDataGenerator.class.getDeclaredMethod("printInserts",
        Writer.class, long.class, int.class, int.class, int.class, int.class, double.class,
        double.class, int.class, double.class);
    printInserts.setAccessible(true);
    StringWriter script = new StringWriter();
    printInserts.invoke(null, script, 7L, 3, 2, 3, 4, 0.2, 0.1, 6, 0.1);
    // The test expects one role_binding row per INSERT line, each with an id starting with rb-0.
    long inserts = script.toString().lines().filter(l -> l.startsWith("INSERT")).count();
    Assert.assertTrue(inserts > 0);

    try (Connection conn = DriverManager.getConnection(testBed.getDbUrl(), testBed.getDbUser(),
        testBed.getDbPass()); Statement stmt = conn.createStatement()) {
      // The whole script runs in one execute call.
      stmt.execute(script.toString());
      Assert.assertEquals(count(stmt, "SELECT count(*) FROM rbac.role_binding WHERE id LIKE 'rb-0%'"),
          inserts);
    }
  }
}
