/*
 * Starts a throwaway PostgreSQL 12 container whose init script loads the RBAC schema, then sets
 * the password of a fixed role so tests connect as that role, not the container admin. Call
 * setupDb before the getters, which return null until then; teardownDb stops the container.
 */
package utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.testcontainers.containers.PostgreSQLContainer;

public class PostgresDbTestBed {
    private static final String rbac_user = "cc_rbac_api";
    private static final String rbac_user_password = "cc_rbac_api";

    PostgreSQLContainer<?> postgres;

    private String dbUrl;
    private String dbUser;
    private String dbPass;

    public void setupDb() {
        postgres = new PostgreSQLContainer<>("postgres:12-alpine")
                .withExposedPorts(5432)
                .withInitScript("rbac_schema_postgres.sql");

        postgres.start();
        dbUrl = postgres.getJdbcUrl();
        // Needs the started server and admin credentials, and assumes the init script created the
        // role; otherwise the ALTER fails and setupDb throws.
        updateRbacUserPassword();
        dbUser = rbac_user;
        dbPass = rbac_user_password;
    }

    private void updateRbacUserPassword() {
        try (Connection connection = DriverManager.getConnection(postgres.getJdbcUrl(), postgres.getUsername(), postgres.getPassword());
             Statement stmt = connection.createStatement()
        ) {
            String sql = "ALTER USER " + rbac_user + " WITH PASSWORD '" + rbac_user_password + "';";
            stmt.execute(sql);
        } catch (SQLException sqlException) {
            // Unchecked wrapping lets setupDb fail without declaring SQLException.
            throw new RuntimeException(sqlException);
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
}
