package RalneMex;

import java.sql.SQLException;

/**
 * An error that carries its own SQLException.
 */
public interface SqlErrorHolder {
   SQLException toSqlException();
}
