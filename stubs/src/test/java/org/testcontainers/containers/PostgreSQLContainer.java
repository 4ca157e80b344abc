// Stand-in for the Testcontainers PostgreSQL container: no Docker engine runs here, so start()
// runs a private PostgreSQL server from Debian's binaries instead. The image name is not pulled.
package org.testcontainers.containers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * start() makes a data directory in a new temporary folder with initdb, starts the server on a
 * free local port with pg_ctl, and then runs the init script over JDBC. stop() shuts the server
 * down and deletes the folder, so it needs start() to have run first. When the JVM runs as root,
 * the folder goes to the postgres user and each tool runs through runuser.
 */
public class PostgreSQLContainer<T> {

  private static final String USER = "test";
  private static final String PASSWORD = "test";

  private String initScript;
  private Path dir;
  private String binDir;
  private int port;

  public PostgreSQLContainer(String imageName) {
  }

  /** Kept for the callers; the server listens on a free port of its own. */
  public PostgreSQLContainer<T> withExposedPorts(Integer... ports) {
    return this;
  }

  /** A classpath resource that start() runs in the new database. */
  public PostgreSQLContainer<T> withInitScript(String resource) {
    initScript = resource;
    return this;
  }

  public void start() {
    try {
      binDir = findBinDir();
      dir = Files.createTempDirectory("postgres");
      Files.writeString(dir.resolve("pw"), PASSWORD);
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      if (isRoot()) {
        UserPrincipal postgres = dir.getFileSystem().getUserPrincipalLookupService()
            .lookupPrincipalByName("postgres");
        Files.setOwner(dir, postgres);
        Files.setOwner(dir.resolve("pw"), postgres);
      }
      run(pg("initdb"), "-D", dir.resolve("data").toString(), "-U", USER,
          "--pwfile=" + dir.resolve("pw"), "--auth-host=scram-sha-256", "--auth-local=trust");
      run(pg("pg_ctl"), "-D", dir.resolve("data").toString(), "-l", dir.resolve("log").toString(),
          "-o", "-p " + port + " -k " + dir + " -c listen_addresses=localhost", "-w", "start");
      if (initScript != null) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(initScript);
             Connection connection = DriverManager.getConnection(getJdbcUrl(), USER, PASSWORD);
             Statement stmt = connection.createStatement()) {
          stmt.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
      }
    } catch (IOException | SQLException e) {
      throw new IllegalStateException("PostgreSQL did not start", e);
    }
  }

  public String getJdbcUrl() {
    // Unlike Testcontainers, whose default database is named test, this URL names the postgres
    // database.
    return "jdbc:postgresql://localhost:" + port + "/postgres";
  }

  public String getUsername() {
    return USER;
  }

  public String getPassword() {
    return PASSWORD;
  }

  /** Stops the server and removes its files. */
  public void stop() {
    try {
      run(pg("pg_ctl"), "-D", dir.resolve("data").toString(), "-m", "fast", "-w", "stop");
      try (Stream<Path> paths = Files.walk(dir)) {
        paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    } catch (IOException e) {
      throw new IllegalStateException("PostgreSQL did not stop", e);
    }
  }

  private static boolean isRoot() {
    return "root".equals(System.getProperty("user.name"));
  }

  /** Debian keeps the server binaries in /usr/lib/postgresql/VERSION/bin; the newest wins. */
  private static String findBinDir() {
    File[] versions = new File("/usr/lib/postgresql").listFiles();
    return Stream.of(versions == null ? new File[0] : versions)
        .map(v -> new File(v, "bin"))
        .filter(bin -> new File(bin, "initdb").canExecute())
        .max(Comparator.comparing(bin -> Integer.parseInt(bin.getParentFile().getName())))
        .orElseThrow(() -> new IllegalStateException(
            "No PostgreSQL server binaries: install postgresql"))
        .toString();
  }

  private String pg(String tool) {
    return binDir + "/" + tool;
  }

  /** Runs the PostgreSQL tools as the postgres OS user when the JVM runs as root. */
  private void run(String... command) throws IOException {
    List<String> args = new ArrayList<>();
    if (isRoot()) {
      args.addAll(List.of("runuser", "-u", "postgres", "--"));
    }
    args.addAll(Arrays.asList(command));
    Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    try {
      if (process.waitFor() != 0) {
        throw new IOException(String.join(" ", args) + " failed: " + output);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
  }
}
