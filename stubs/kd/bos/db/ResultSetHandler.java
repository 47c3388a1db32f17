package kd.bos.db;

import java.sql.ResultSet;

/**
 * Stand-in for the platform's result set handler: reads the rows of a {@link DB#query} call.
 */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
