package kd.bos.stub;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import org.h2.tools.RunScript;

/**
 * Stand-in for the platform's physical database: an in-memory H2 database whose tables are made
 * from the schema file "schema.sql" on the class path.
 */
public final class Database {

    private static Connection connection;

    private Database() {
    }

    public static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:mpdm;DB_CLOSE_DELAY=-1");
            reset();
        }
        return connection;
    }

    /** Drops every table and makes the schema's tables anew, empty. */
    public static void reset() throws SQLException {
        try (Statement statement = connection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            RunScript.execute(connection, new InputStreamReader(
                    Database.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
        }
    }

    /** Inserts one row, its values by column name. */
    public static void insert(String table, Map<String, Object> row) throws SQLException {
        String sql = "INSERT INTO " + table + " (" + String.join(",", row.keySet()) + ") VALUES ("
                + String.join(",", Collections.nCopies(row.size(), "?")) + ")";
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            int i = 1;
            for (Object value : row.values()) {
                statement.setObject(i++, value);
            }
            statement.executeUpdate();
        }
    }
}
