/*
 * Runs SQL through three R2DBC MySQL connection factories inside transactions opened by inTx, then
 * reads each finished transaction's text report to check its SQL and FETCH steps. connect builds
 * the factories once, installs the reactive operator hook and seeds the items table with ids 1 to
 * 3, which every count asserted below depends on. Each driver test then goes through
 * selectAndError, which pairs a successful parameterised SELECT with a failing one.
 */
package valvadex.r2dbc;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static valvadex.test.Reports.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.r2dbc.core.DatabaseClient;

import com.github.jasync.r2dbc.mysql.JasyncConnectionFactory;
import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.mysql.pool.MySQLConnectionFactory;

import io.r2dbc.spi.Connection;
import io.r2dbc.spi.ConnectionFactory;
import io.r2dbc.spi.Result;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.TextStep;
import valvadex.reactive.HookReactive;

/**
 * SQL and fetch steps of the three MySQL drivers, against the server named by -Dmysql.host,
 * -Dmysql.port, -Dmysql.user, -Dmysql.password and -Dmysql.database (.ci/run starts one).
 */
public class R2dbcMySqlTest {
	/**
	 * Null when the property is absent, and connect then skips the whole class.
	 */
	static final String host = System.getProperty("mysql.host");
	/**
	 * The expected connection strings in the asserts embed this port.
	 */
	static final int port = Integer.getInteger("mysql.port", 3306);
	static final String user = System.getProperty("mysql.user"), password = System.getProperty("mysql.password"),
			database = System.getProperty("mysql.database");
	static ConnectionFactory asyncer, miku, jasync;

	@BeforeAll
	static void connect() {
		// A failed assumption in a BeforeAll aborts every test of the class instead of failing it.
		assumeTrue(host != null, "no MySQL server named by -Dmysql.host");
		asyncer = io.asyncer.r2dbc.mysql.MySqlConnectionFactory.from(io.asyncer.r2dbc.mysql.MySqlConnectionConfiguration
				.builder().host(host).port(port).user(user).password(password).database(database).build());
		miku = dev.miku.r2dbc.mysql.MySqlConnectionFactory.from(dev.miku.r2dbc.mysql.MySqlConnectionConfiguration.builder()
				.host(host).port(port).username(user).password(password).database(database).build());
		// jasyncOn builds a factory bound to one database name, so a test can open a second
		// database with the same credentials.
		jasync = jasyncOn(database);
		// the operator hook, as a traced request installs it, carries the transaction onto the drivers' threads
		HookReactive.hookOperator();
		query(asyncer, "CREATE TABLE IF NOT EXISTS items (id INT PRIMARY KEY, name VARCHAR(20))", null);
		// REPLACE leaves exactly these three rows on every run, even when the table already
		// exists.
		query(asyncer, "REPLACE INTO items VALUES (1, 'one'), (2, 'two'), (3, 'three')", null);
		query(asyncer, "CREATE TABLE IF NOT EXISTS batch_rows (id INT)", null);
	}

	static ConnectionFactory jasyncOn(String db) {
		return new JasyncConnectionFactory(new MySQLConnectionFactory(new Configuration(user, host, port, password, db)));
	}

	/**
	 * Opens a connection, runs one statement, binds param at index 0 only when it is not null,
	 * maps each row to its first column, closes the connection and blocks for the list. With a
	 * null param no bind is made, so the SQL must then hold no placeholder.
	 */
	static List<Object> query(ConnectionFactory factory, String sql, Object param) {
		return Flux.usingWhen(factory.create(), (Connection c) -> Flux.from((param == null ? c.createStatement(sql)
				: c.createStatement(sql).bind(0, param)).execute()).flatMap(r -> r.map((row, meta) -> row.get(0))),
				Connection::close).collectList().block();
	}

	/** Waits up to 2 seconds for the last step to be a fetch, which a driver reports on its own thread after the rows have been handed on. */
	static void awaitFetch(TraceContext ctx) throws InterruptedException {
		// Gives up after 100 tries of 20 ms without failing, so a missing fetch is reported by the
		// assertions that follow.
		for (int i = 0; i < 100 && !(ctx.profile.get(ctx.profile.size() - 1) instanceof TextStep); i++) {
			Thread.sleep(20);
		}
	}

	/** A parameterised SELECT inside a transaction, then one with an SQL error; returns the second transaction. */
	static String selectAndError(String driver, ConnectionFactory factory, String dbc, String params) throws Exception {
		String tx = inTx("sql-" + driver, ctx -> {
			// Ids 2 and 3 satisfy id > 1, hence two rows.
			assertEquals(2, query(factory, "SELECT name FROM items WHERE id > ?", 1).size());
			awaitFetch(ctx);
		});
		// dbc is a regex fragment supplied by the caller, and params is the text the driver shows
		// for the bound value: the value itself for asyncer and jasync, and TINYINT for miku.
		assertTrue(tx.matches("(?s).*\n  SQL r2dbcs:mysql://" + dbc + " SELECT name FROM items WHERE id > \\? \\[" + params + "\\] .*"), tx);
		// The connection part is cut back out of the SQL line, so the FETCH line must name the
		// same connection the SQL step did, with the row count of 2.
		assertTrue(tx.contains("\n  FETCH r2dbcs:mysql://" + tx.replaceAll("(?s).*\n  SQL r2dbcs:mysql://(\\S+) SELECT name.*", "$1")
				+ " SELECT name FROM items WHERE id > ? rows=2 "), tx);
		// The unknown column makes the query fail, yet its SQL step must still show the bound
		// parameters.
		String failed = inTx("sql-error-" + driver, ctx -> assertThrows(Exception.class, () -> query(factory, "SELECT nope FROM items WHERE id > ?", 1)));
		assertTrue(failed.contains(" SELECT nope FROM items WHERE id > ? [" + params + "]"), failed);
		return failed;
	}

	@Test
	void asyncerDriver() throws Exception {
		// 1.1.3 fails a statement in its result, not in the query flow, so the SQL step carries no error
		selectAndError("asyncer", asyncer, "[^ ]+:" + port, "1");
	}

	@Test
	void asyncerResultFetchCountsItsOwnRowsWhenAnotherResultFollows() throws Exception {
		// Two separate connections, so the second statement runs while the first result's rows are
		// still unread.
		Connection first = Mono.from(asyncer.create()).block(), second = Mono.from(asyncer.create()).block();
		String tx = inTx("sql-two-results", ctx -> {
			// The first result's rows are mapped only after the second query has produced its own
			// result, and all three rows of items are counted.
			assertEquals(3L, Flux.from(first.createStatement("SELECT name FROM items").execute())
					.flatMap(names -> Mono.from(second.createStatement("SELECT 1").execute())
							.flatMapMany(other -> names.map((row, meta) -> row.get(0))))
					.count().block());
			awaitFetch(ctx);
		});
		Flux.concat(first.close(), second.close()).blockLast();
		// The fetch must report the three rows of the items query, not the single row of SELECT 1.
		assertTrue(tx.matches("(?s).*\n  FETCH [^\n]* rows=3 .*"), tx);
	}

	@Test
	void mikuDriver() throws Exception {
		// miku shows the parameter's type name in place of its value.
		String failed = selectAndError("miku", miku, "[^ ]+:" + port, "TINYINT");
		// Here the error is expected on the SQL step itself, as the driver's bad-grammar
		// exception.
		assertTrue(failed.contains("[TINYINT] elapsed=") && failed.contains("error=io.r2dbc.spi.R2dbcBadGrammarException: [1054]"), failed);
		// A failed statement must leave no FETCH line.
		assertFalse(failed.contains(" SELECT nope FROM items WHERE id > ? rows="), failed);
	}

	@Test
	void jasyncDriver() throws Exception {
		// jasync's connection text ends with the database name, taken from its connection factory.
		String failed = selectAndError("jasync", jasync, host + ":" + port + "/" + System.getProperty("mysql.database"), "1");
		assertFalse(failed.contains(" SELECT nope FROM items WHERE id > ? rows="), failed);
	}

	@Test
	void jasyncConnectionsToTwoDatabasesNameTheirOwn() throws Exception {
		// Each jasync factory is tied to one database, so the two queries must name different
		// databases in their SQL lines.
		String other = System.getProperty("mysql.database2");
		String tx = inTx("sql-two-databases", ctx -> {
			query(jasync, "SELECT name FROM items WHERE id > ?", 2);
			// A fresh factory whose steps must name the second database, not the shared factory's.
			query(jasyncOn(other), "SELECT ?", 5);
		});
		assertTrue(tx.contains("/" + database + " SELECT name FROM items") && tx.contains("/" + other + " SELECT ? [5] "), tx);
	}

	@Test
	void jasyncBatchRunsEachBindingOnce() throws Exception {
		// Two added bindings give one execute with a result per binding; the summed update counts
		// equal 2 only when each binding ran once.
		String tx = inTx("sql-batch", ctx -> assertEquals(2L, Flux.usingWhen(jasync.create(), (Connection c) -> Flux.from(c
				.createStatement("INSERT INTO batch_rows (id) VALUES (?)").bind(0, 30).add().bind(0, 31).add().execute())
				.flatMap(Result::getRowsUpdated), Connection::close).reduce(0L, Long::sum).block()));
		// Only 31 is shown, because JasyncStatement records the parameters of the last binding.
		assertTrue(tx.contains(" INSERT INTO batch_rows (id) VALUES (?) [31] "), tx);
	}

	@Test
	void databaseClientQueryIsRecordedOnTheTransactionItStartedIn() throws Exception {
		DatabaseClient client = DatabaseClient.create(asyncer);
		// subscribeOn moves the subscription onto another thread, so the step can reach this
		// transaction only through the hook; id > 2 leaves the single row three.
		String tx = inTx("sql-dbclient", ctx -> assertEquals(List.of("three"), client.sql("SELECT name FROM items WHERE id > :id")
				.bind("id", 2).map(row -> row.get(0)).all().subscribeOn(Schedulers.boundedElastic()).collectList().block()));
		assertTrue(tx.contains("  SQL r2dbcs:mysql://"), tx);
		// The named :id appears as ? with the bound value 2.
		assertTrue(tx.contains(" SELECT name FROM items WHERE id > ? [2] "), tx);
	}
}
