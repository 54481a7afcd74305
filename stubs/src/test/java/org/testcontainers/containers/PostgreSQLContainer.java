/*
 * Stand-in for Testcontainers' PostgreSQLContainer: no Docker engine runs here, so start() runs a
 * throwaway PostgreSQL server from the machine's Debian installation (/usr/lib/postgresql).
 */
package org.testcontainers.containers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs a local PostgreSQL server instead of a container, taking the highest numbered version
 * directory that has an executable pg_ctl. start() makes a temp directory, runs initdb and pg_ctl
 * (through runuser as postgres when the JVM runs as root), creates database test and executes the
 * init script in it as one statement. On any failure it calls stop() before rethrowing. stop()
 * shuts the server down and deletes the directory.
 */
public class PostgreSQLContainer<SELF extends PostgreSQLContainer<SELF>> {
  private static final String USER = "test";
  private static final String PASSWORD = "test";
  private static final boolean AS_ROOT = "root".equals(System.getProperty("user.name"));

  private String initScript;
  private int fixedPort;
  private int port;
  private Path binDir;
  private Path tmpDir;

  /**
   * The image name is ignored, unlike Testcontainers, which pulls and runs that image.
   */
  public PostgreSQLContainer(String dockerImageName) {
  }

  /** Ignored: the server listens on one localhost port, free or fixed. */
  public SELF withExposedPorts(Integer... ports) {
    return self();
  }

  public SELF withInitScript(String classpathResource) {
    initScript = classpathResource;
    return self();
  }

  /** Makes the server listen on 127.0.0.1:hostPort (start() fails if it is taken). */
  protected void addFixedExposedPort(int hostPort, int containerPort) {
    // containerPort is ignored, unlike Testcontainers, which maps hostPort to that port inside the
    // container.
    fixedPort = hostPort;
  }

  public void start() {
    try {
      binDir = findBinDir();
      port = fixedPort != 0 ? fixedPort : freePort();
      tmpDir = Files.createTempDirectory("pg-standin-");
      Path dataDir = tmpDir.resolve("data");
      Path pwFile = Files.writeString(tmpDir.resolve("pwfile"), PASSWORD + "\n");
      if (AS_ROOT) {
        run(false, "chown", "-R", "postgres", tmpDir.toString());
      }
      run(true, bin("initdb"), "-D", dataDir.toString(), "-U", USER, "--pwfile=" + pwFile,
          "--auth-host=scram-sha-256", "--auth-local=trust", "-E", "UTF8", "--locale=C");
      Path log = tmpDir.resolve("server.log");
      try {
        run(true, bin("pg_ctl"), "start", "-w", "-D", dataDir.toString(), "-l", log.toString(),
            "-o", "-p " + port + " -c listen_addresses=127.0.0.1 -k '" + tmpDir + "'");
      } catch (IllegalStateException e) {
        throw new IllegalStateException("PostgreSQL did not start on 127.0.0.1:" + port
            + "; server log tail:\n" + tail(log), e);
      }
      try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
        s.execute("CREATE DATABASE test");
      }
      if (initScript != null) {
        try (Connection c = connect("test"); Statement s = c.createStatement()) {
          s.execute(readResource(initScript));
        }
      }
    } catch (IOException | SQLException | RuntimeException e) {
      try {
        stop();
      } catch (RuntimeException cleanup) {
        e.addSuppressed(cleanup);
      }
      throw e instanceof RuntimeException ? (RuntimeException) e
          : new IllegalStateException("could not start PostgreSQL: " + e.getMessage(), e);
    }
  }

  public void stop() {
    try {
      if (tmpDir != null) {
        Path dataDir = tmpDir.resolve("data");
        if (Files.exists(dataDir.resolve("postmaster.pid"))) {
          run(true, bin("pg_ctl"), "stop", "-D", dataDir.toString(), "-m", "fast", "-w");
        }
        try (Stream<Path> paths = Files.walk(tmpDir)) {
          for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
            Files.delete(p);
          }
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException("could not delete " + tmpDir, e);
    } finally {
      tmpDir = null;
    }
  }

  public String getJdbcUrl() {
    return "jdbc:postgresql://127.0.0.1:" + port + "/test";
  }

  public String getUsername() {
    return USER;
  }

  public String getPassword() {
    return PASSWORD;
  }

  @SuppressWarnings("unchecked")
  private SELF self() {
    return (SELF) this;
  }

  private static Path findBinDir() throws IOException {
    Path root = Paths.get("/usr/lib/postgresql");
    try (Stream<Path> versions = Files.isDirectory(root) ? Files.list(root) : Stream.empty()) {
      return versions.filter(v -> v.getFileName().toString().matches("\\d+(\\.\\d+)?"))
          .filter(v -> Files.isExecutable(v.resolve("bin/pg_ctl")))
          .max(Comparator.comparingDouble(v -> Double.parseDouble(v.getFileName().toString())))
          .map(v -> v.resolve("bin"))
          .orElseThrow(() -> new IllegalStateException(
              "no PostgreSQL server found in /usr/lib/postgresql/<version>/bin"));
    }
  }

  private static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return s.getLocalPort();
    }
  }

  private String bin(String name) {
    return binDir.resolve(name).toString();
  }

  /** Runs cmd in the temp dir (through runuser as postgres if asked and root), failing on rc != 0. */
  private void run(boolean asPostgres, String... cmd) throws IOException {
    List<String> command = new ArrayList<>();
    if (asPostgres && AS_ROOT) {
      command.addAll(List.of("runuser", "-u", "postgres", "--"));
    }
    command.addAll(List.of(cmd));
    Process p = new ProcessBuilder(command).directory(tmpDir.toFile())
        .redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    try {
      if (p.waitFor() != 0) {
        throw new IllegalStateException(String.join(" ", command) + " exited with "
            + p.exitValue() + ":\n" + output);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("interrupted: " + String.join(" ", command), e);
    }
  }

  private Connection connect(String database) throws SQLException {
    return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/" + database,
        USER, PASSWORD);
  }

  private static String readResource(String name) throws IOException {
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    InputStream in = context == null ? null : context.getResourceAsStream(name);
    if (in == null) {
      in = PostgreSQLContainer.class.getClassLoader().getResourceAsStream(name);
    }
    if (in == null) {
      throw new IllegalArgumentException("init script not found on the classpath: " + name);
    }
    try (InputStream stream = in) {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static String tail(Path log) {
    try {
      List<String> lines = Files.readAllLines(log);
      return String.join("\n", lines.subList(Math.max(0, lines.size() - 20), lines.size()));
    } catch (IOException e) {
      return "(no server log: " + e + ")";
    }
  }
}
