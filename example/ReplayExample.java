/*
 * Runs a small JDBC session against an in-memory H2 database, or reads a recording of that session
 * back. With the arguments "replay DIR" it replays from DIR. With any other arguments it records:
 * it creates a table, makes three inserts, the third of which fails, and prints the rows. Under
 * the agent, those calls are what gets recorded. Replay opens the ReplayController singleton on
 * DIR, pops the recorded SQL, update counts and error in order, walks the recorded rows with
 * ReplayResultSet, then closes the controller.
 */
import com.lornevo.replay4j.agent.jdbc.ReplayResultSet;
import com.lornevo.replay4j.core.ReplayController;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The README's example: "record" plays a user's app on in-memory H2 (run it under the agent),
 * "replay DIR" reads the recording back.
 */
public class ReplayExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("replay")) {
            replay(new File(args[1]));
        } else {
            record();
        }
    }

    static void record() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:demo")) {
            c.prepareStatement("CREATE TABLE person(id INT PRIMARY KEY, name VARCHAR(20))").executeUpdate();
            String insert = "INSERT INTO person VALUES (?, ?)";
            // The third row reuses id 1, so its executeUpdate throws a primary-key violation. The
            // catch below prints its SQLState, so the loop and the SELECT still run.
            for (Object[] row : new Object[][] {{1, "Ada"}, {2, null}, {1, "Again"}}) {
                try (PreparedStatement ps = c.prepareStatement(insert)) {
                    ps.setInt(1, (Integer) row[0]);
                    ps.setString(2, (String) row[1]);
                    System.out.println("insert " + row[0] + ": " + ps.executeUpdate() + " row");
                } catch (SQLException e) {
                    System.out.println("insert " + row[0] + " failed: " + e.getSQLState());
                }
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT id, name FROM person ORDER BY id");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    System.out.println("row: " + rs.getInt(1) + ", " + rs.getString(2));
                }
            }
        }
    }

    static void replay(File dir) throws SQLException {
        ReplayController controller = ReplayController.getInstance();
        controller.init(dir);
        // Five pops match the five statements record() prepares: CREATE, three INSERTs and the
        // SELECT.
        for (int i = 0; i < 5; i++) {
            System.out.println("sql: " + controller.popSql());
        }
        // Three counts: 0 from CREATE and 1 from each of the two inserts that succeeded.
        for (int i = 0; i < 3; i++) {
            System.out.println("update count: " + controller.popUpdateCount());
        }
        ReplayController.JdbcError error = controller.popError();
        System.out.println("error: " + error.sqlState + " / " + error.errorCode + " / " + error.message);
        ResultSet rs = ReplayResultSet.create();
        while (rs.next()) {
            int id = rs.getInt(1);
            String name = rs.getString(2);
            // wasNull reports on the last getter called, getString(2), so it must come after the
            // name is read and before any other getter.
            System.out.println("row: " + id + ", " + name + (rs.wasNull() ? " (NULL)" : ""));
        }
        controller.close();
    }
}
