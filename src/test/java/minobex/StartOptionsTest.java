/*
 * Starts a new window on a metadata file that is written to a temp directory and passed with -m.
 * The board is then checked against the table that file names, and against simulated shares when
 * the database cannot be opened.
 */
package minobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starting on another metadata file with -m, and without a database.
 */
public class StartOptionsTest {

	@TempDir
	Path dir;

	private DartboardWidget start(String metadata) throws Exception {
		Path file = Files.writeString(dir.resolve("metadata.txt"), metadata);
		Config.init(new String[] {"-m", file.toString()});
		Config.db_animate = false;
		Main main = BoardTest.onEdt(() -> new Main());
		DartboardWidget board = (DartboardWidget) BoardTest.shown(main);
		BoardTest.paint(board);
		return board;
	}

	@Test
	void metadataFileGivenWithMStartsOnItsTable() throws Exception {
		// H2's in-memory database runs INIT when it connects, and the backslash keeps the
		// semicolon inside INIT. Fares 1, 1 and 2 give 3 rows, 2 of them Cheap.
		DartboardWidget board = start("database\tjdbc:h2:mem:;INIT=CREATE TABLE tickets (fare INT)\\;INSERT INTO tickets VALUES (1), (1), (2)\n"
				+ "table\ttickets\n"
				+ "category\t1\tFare\tfare\tCIRCLE\n"
				+ "option\t1\tCheap\ttrue\tcheap\tCheap\n"
				+ "option\t2\tDear\ttrue\tdear\tDear\n");
		assertEquals("tickets", Main.getWard().getTableName());
		assertEquals("3 / 3", board.yieldSummary());
		Option cheap = Main.getWard().getAllCategories().get(0).getOptions().get(0);
		assertEquals(2, board.wedges.get(1).getOptionWedge(cheap).getProportion().raw);
	}

	@Test
	void wrongDatabaseStartsOnSimulatedShares() throws Exception {
		// The project's metadata.txt is used with its database line swapped for an unknown JDBC
		// scheme, so connecting fails.
		String metadata = Files.readString(Path.of("metadata.txt")).replaceFirst("database\t.*", "database\tjdbc:nosuchdb:passengers");
		DartboardWidget board = start(metadata);
		assertFalse(Main.getWard().isConnectionGood());
		assertEquals("0 / 0", board.yieldSummary());
		for (AbstractCategoryWedge wedge : board.wedges.values())
			assertEquals(1f, ((CategoryWedge) wedge).getTotalProportion(), 0.001f);
	}
}
