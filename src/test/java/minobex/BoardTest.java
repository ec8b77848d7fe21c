/*
 * Drives the main window end to end on the Swing event thread against the table loaded at start.
 * Options and categories are dropped on the shared dartboard and dragged back to the category
 * tree, cross-tab and diff tabs are opened and then closed with their tab button, and board state
 * is saved, restored and refused. All tests share one static window and board, so most tests put
 * the board back to full yield, wedge keys 1 and 4 and the Sex and Age cards before they end,
 * because other tests assert that state and test order is not fixed. Helpers run Swing work
 * through onEdt and poll for dialogs that actions open later.
 */
package minobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.image.codec.jpeg.JPEGCodec;

/**
 * The jobs of the main window, on the sample Titanic table (2201 rows).
 */
public class BoardTest {

	/**
	 * Shared across tests and created once in start, so any state a test leaves on them carries
	 * over to the next test.
	 */
	static Main main;
	static DartboardWidget board;

	@BeforeAll
	static void start() throws Exception {
		Config.init(new String[0]);
		Config.db_animate = false;
		main = onEdt(() -> Main.instance());
		// While no tab is open, the right side of the split pane is the board itself; it is
		// painted here so that centre, radii and wedges have values before any test reads them.
		board = (DartboardWidget) shown(main);
		paint(board);
	}

	@Test
	void startShowsTheRingShares() throws Exception {
		// Yield reads as matching rows over all rows; with no term, all 2201 rows match.
		assertEquals("2201 / 2201", board.yieldSummary());
		assertEquals(List.of(1, 4), new ArrayList<Integer>(board.wedges.keySet()));
		// Each share is a fraction of all rows, checked to within 0.0005. For example, 1st class
		// is 325 of 2201 = 0.1477, which rounds to 0.148. The four classes add up to 1.000, and so
		// do the two Survived answers.
		assertEquals(0.148f, share(board, "Class", "1st"), 0.0005f);
		assertEquals(0.129f, share(board, "Class", "2nd"), 0.0005f);
		assertEquals(0.321f, share(board, "Class", "3rd"), 0.0005f);
		assertEquals(0.402f, share(board, "Class", "Crew"), 0.0005f);
		assertEquals(0.677f, share(board, "Survived", "No"), 0.0005f);
		assertEquals(0.323f, share(board, "Survived", "Yes"), 0.0005f);
		// The two categories not in the ring show as cards, with Sex before Age.
		assertEquals(List.of("Sex", "Age"), cardNames());
	}

	@Test
	void termDroppedInTheCentreJoinsTheQueryAndLeavesItOnTheTree() throws Exception {
		Option female = option("Sex", "Female");
		// Dropped at the exact centre, the option becomes a query term: 470 rows are female, and
		// 0.732 of them survived, which is about 344 rows.
		OptionCard card = dropOnBoard(female, board.center);
		assertEquals("470 / 2201", board.yieldSummary());
		assertEquals(0.732f, share(board, "Survived", "Yes"), 0.0005f);

		// Taking the card back to the tree removes the term, so the yield returns to all rows and
		// the option no longer manifests as part of the query.
		dropOnTree(card);
		assertEquals("2201 / 2201", board.yieldSummary());
		assertFalse(board.manifestsAs(female, Entity.EntityManifestation.QUERY));
	}

	@Test
	void termsOfOneCategoryAreOredAndOfTwoAnded() throws Exception {
		List<OptionCard> cards = new ArrayList<OptionCard>();
		// The two Class options are ORed, and the result is ANDed with Sex, so first- or
		// second-class women number 251.
		for (Option o : List.of(option("Class", "1st"), option("Class", "2nd"), option("Sex", "Female")))
			cards.add(dropOnBoard(o, board.center));
		assertEquals("251 / 2201", board.yieldSummary());
		// Every card goes back, so the shared board ends with no terms.
		for (OptionCard card : cards)
			dropOnTree(card);
		assertEquals("2201 / 2201", board.yieldSummary());
	}

	@Test
	void optionDroppedOutsideTheRingIsAFreeCardUnlessItsCategoryCardClaimsIt() throws Exception {
		Option child = option("Age", "Child");
		// A point 60 pixels to the right of the outer radius is beyond the ring, so the option
		// lies on the board as a free card and filters nothing.
		OptionCard card = dropOnBoard(child, new Point(board.center.x + (int) board.outerRadius + 60, board.center.y));
		assertTrue(board.optionCards.contains(card));
		assertTrue(board.manifestsAs(child, Entity.EntityManifestation.FREE));
		assertEquals("2201 / 2201", board.yieldSummary());
		dropOnTree(card);

		Option adult = option("Age", "Adult");
		// Dropped onto the Age category card, the option makes no option card, so dropOnBoard
		// finds none and returns null.
		assertNull(dropOnBoard(adult, board.categoryCards.get(1).getPosition()));
	}

	@Test
	void categoryDroppedOnTheRingGetsAWedgeInPlaceOfItsCard() throws Exception {
		// getParent gives the Age category, which is then dropped as a whole.
		Category age = option("Age", "Child").getParent();
		// Halfway between the inner and outer radii, straight below the centre, is a point on the
		// ring.
		int middle = (int) (board.innerRadius + board.outerRadius) / 2;
		onEdt(() -> board.handleSingleCardDrop(age, new Point(board.center.x, board.center.y + middle)));
		// Children are 0.0495 of 2201 rows, about 109; Age leaves the card list because it now has
		// a wedge.
		assertEquals(0.0495f, share(board, "Age", "Child"), 0.0005f);
		assertEquals(List.of("Sex"), cardNames());

		// out again, as it came in: onto the tree, then back to its place outside the ring
		dropOnTree(onEdt(() -> new CategoryCard(age, board, board.preferredFont)));
		// A new card carries the category off the ring, since the wedge has no card of its own;
		// after the drop, the category manifests as TRAY.
		assertTrue(board.manifestsAs(age, Entity.EntityManifestation.TRAY));
		// Dropped 60 pixels to the left of the outer radius, outside the ring, the category
		// becomes a card again, and the wedge keys and the card order match the start.
		onEdt(() -> board.handleSingleCardDrop(age, new Point(board.center.x - (int) board.outerRadius - 60, board.center.y)));
		assertEquals(List.of(1, 4), new ArrayList<Integer>(board.wedges.keySet()));
		assertEquals(List.of("Sex", "Age"), cardNames());

		// a card placed by its top-left corner takes clicks from its first draw
		CategoryCard placed = onEdt(() -> new CategoryCard(age, board, board.preferredFont));
		// The point (12, 12) is two pixels inside the corner at (10, 10); the 1x1 image only gives
		// draw a Graphics to draw on.
		placed.setTopLeftCorner(10, 10);
		placed.draw(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
		assertTrue(placed.containsPoint(new Point(12, 12)));
		// The position is copied so that the comparison uses the value from before the second
		// call; setting the same corner again must leave the centre where it was.
		Point centre = new Point(placed.getPosition());
		placed.setTopLeftCorner(10, 10);
		assertEquals(centre, placed.getPosition());
	}

	@Test
	void crossTabRingsHoldTheCountsPerHostOptionAndItsTabCloses() throws Exception {
		Option first = option("Class", "1st"), yes = option("Survived", "Yes");
		// The tab is opened and looked up within one event-thread task, so the widget is found
		// right after Main adds it.
		CrossTabDartboardWidget xtab = onEdt(() -> {
			Main.openNewCrossTab(first.getParent());
			return find(main, CrossTabDartboardWidget.class);
		});
		// 325 of the 2201 rows are first class, which matches the 0.148 share on the board.
		assertEquals("325 / 2201", xtab.getQuery().xtabQuerySummary(first));
		// Rings are keyed by host option and then by option; 203 first-class passengers survived,
		// and 212 crew did.
		Map<Option, Map<Option, Query.Pair>> rings = onEdt(() -> xtab.getQuery().runForCrossTab(first.getParent()));
		assertEquals(203, rings.get(first).get(yes).raw);
		assertEquals(212, rings.get(option("Class", "Crew")).get(yes).raw);

		// Once its last tab is closed, the window shows the board directly again.
		closeTab();
		assertSame(board, shown(main));
	}

	@Test
	void snapshotOpensADiffTabAgainstTheCurrentQuery() throws Exception {
		Option female = option("Sex", "Female");
		OptionCard card = dropOnBoard(female, board.center);
		// The snapshot keeps the Female term, and that term is removed from the board before the
		// diff opens.
		Snapshot snapshot = onEdt(() -> board.createSnapshot());
		assertEquals("Query term is: Female", snapshot.toString());
		dropOnTree(card);

		PulsatingDiffDartboardWidget diff = onEdt(() -> {
			Main.openNewDiffTab(snapshot);
			return find(main, PulsatingDiffDartboardWidget.class);
		});
		paint(diff);
		// 0.323 is the overall survival share, because the board has no terms when the diff opens;
		// Female is listed as unique to the second query, and nothing is unique to the first.
		assertEquals(0.323f, share(diff, "Survived", "Yes"), 0.0005f);
		assertEquals(female, diff.cardsUniqueToQuery2.get(0).getOption());
		assertTrue(diff.cardsUniqueToQuery1.isEmpty());
		// the diff runs the snapshot's terms on the board's query: the board's yield stays its own
		assertEquals("2201 / 2201", board.yieldSummary());

		closeTab();
		assertSame(board, shown(main));
	}

	@Test
	void openedBoardIsTheSavedOneAndKeepsWorking() throws Exception {
		Option female = option("Sex", "Female");
		Category survived = option("Survived", "Yes").getParent(), age = option("Age", "Child").getParent();
		// The colour is kept so the test can check that unpickle sets it back after it is changed
		// below.
		Color savedColor = survived.getColor();
		OptionCard card = dropOnBoard(female, board.center);
		// The saved state holds the Female term, the two wedges and the starting cards.
		byte[] file = save(board);

		// Each change after the save differs from the saved state: there is no term, Age gets a
		// wedge, and Survived turns black.
		dropOnTree(card);
		int middle = (int) (board.innerRadius + board.outerRadius) / 2;
		onEdt(() -> board.handleSingleCardDrop(age, new Point(board.center.x, board.center.y + middle)));
		survived.setColor(Color.BLACK);

		onEdt(() -> {
			board.unpickle(new ObjectInputStream(new ByteArrayInputStream(file)));
			return null;
		});
		// All of the saved state returns: the Female yield and share, wedge keys 1 and 4, the Sex
		// and Age cards, and the saved colour.
		assertEquals("470 / 2201", board.yieldSummary());
		assertEquals(0.732f, share(board, "Survived", "Yes"), 0.0005f);
		assertEquals(List.of(1, 4), new ArrayList<Integer>(board.wedges.keySet()));
		assertEquals(List.of("Sex", "Age"), cardNames());
		assertEquals(savedColor, survived.getColor());

		// the restored cards belong to this board
		dropOnTree(board.optionCards.get(0));
		// Removing the restored card lifts the yield, which shows that the card acts on this
		// board's query.
		assertEquals("2201 / 2201", board.yieldSummary());
		CategoryCard sex = board.categoryCards.get(0);
		// The Sex card is opened and then painted so that it takes its open extent before it is
		// hit-tested.
		sex.setOpen(true);
		paint(board);
		// The scan runs down from the card's centre to its last row of pixels and then moves back
		// up 5 pixels, to a point near the bottom edge; a click there spawns a Female card.
		Point last = new Point(sex.getPosition());
		while (sex.containsPoint(new Point(last.x, last.y + 1)))
			last.y++;
		last.y -= 5;
		assertEquals(CategoryCard.ClickStatus.SPAWNED, onEdt(() -> sex.handleMouseClick(last)));
		assertEquals(female, board.optionCards.lastElement().getOption());
		// The spawned card is cleared so that the shared board ends with no option cards.
		board.optionCards.clear();
	}

	@Test
	void fileSavedForAnotherTableIsRefused(@TempDir Path dir) throws Exception {
		// The metadata has no database line; a table line and one category are enough to build a
		// board whose saved state names the tickets table.
		Path metadata = Files.writeString(dir.resolve("tickets.txt"),
				"table\ttickets\ncategory\t1\tFare\tfare\tCIRCLE\noption\t1\tCheap\ttrue\tcheap\tCheap\n");
		Ward tickets = new Ward();
		tickets.loadData(metadata.toString());
		// The saved state is for the tickets table, not for the table the shared board shows.
		byte[] file = save(onEdt(() -> new DartboardWidget(tickets)));

		// Unpickle refuses the state with an IOException, and the checks that follow show the
		// board was left as it was.
		assertThrows(IOException.class, () -> board.unpickle(new ObjectInputStream(new ByteArrayInputStream(file))));
		assertEquals("2201 / 2201", board.yieldSummary());
		assertEquals(List.of(1, 4), new ArrayList<Integer>(board.wedges.keySet()));
		assertEquals(List.of("Sex", "Age"), cardNames());
	}

	@Test
	void menuSavesAndOpensClosingTheFileAndShowsFailures(@TempDir Path dir) throws Exception {
		File file = dir.resolve("board.ser").toFile();
		// A null result means no message followed the choice; heldOpen then checks that the stream
		// on the file was closed.
		assertNull(chooseInFileMenu("Save...", file));
		assertFalse(heldOpen(file));
		assertNull(chooseInFileMenu("Open...", file));
		assertFalse(heldOpen(file));
		assertEquals("2201 / 2201", board.yieldSummary());

		// Plain text is not an object stream, so opening fails; a file in a directory that does
		// not exist makes saving fail. Each failure shows a message whose text is returned.
		File corrupt = Files.writeString(dir.resolve("corrupt.ser"), "not a board").toFile();
		assertTrue(chooseInFileMenu("Open...", corrupt).startsWith("Error loading state!"));
		assertTrue(chooseInFileMenu("Save...", new File(dir.toFile(), "missing/board.ser")).startsWith("Error saving the state!"));
	}

	@Test
	void boardIsSavedAsAJpegImage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		onEdt(() -> {
			// The screenshot is encoded into memory on the event thread and then decoded with
			// ImageIO so its size can be compared with the board's.
			JPEGCodec.createJPEGEncoder(out).encode(board.takeScreenshot());
			return null;
		});
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(board.getWidth(), image.getWidth());
		assertEquals(board.getHeight(), image.getHeight());
	}

	@Test
	void preferencesShowTotalsInTheWedges() throws Exception {
		// The action is posted with invokeLater so that this thread does not wait on it while the
		// dialog is up and can poll for the dialog, up to 100 times at 50 ms.
		SwingUtilities.invokeLater(() -> main.actionPerformed(new ActionEvent(main, 0, "Preferences...")));
		PreferencesDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof PreferencesDialog && w.isShowing())
					dialog = (PreferencesDialog) w;
		}
		assertNotNull(dialog);
		// The dialog is copied into an effectively final local so that the lambda below can
		// capture it.
		PreferencesDialog shown = dialog;
		onEdt(() -> {
			button(shown, "Show Totals").doClick();
			button(shown, "OK").doClick();
			return null;
		});
		paint(board);
		Config.showRawScores = false;
		Option first = option("Class", "1st");
		// With totals shown, the text gives the raw count with its percent: 325 of 2201 is 14.8%.
		assertEquals("325 (14.8%)", board.wedges.get(1).getOptionWedge(first).percentText);

		// a category colour chosen at full saturation stays that colour on its last options
		Category deck = new Category("Deck", 9, "deck");
		// Category 9 is built here, outside the ward, with six options; after setColor(RED), the
		// sixth option, at index 5, must be pure red.
		for (int i = 1; i <= 6; i++)
			deck.addOption(new Option(deck, i, "Deck " + i, "Deck " + i));
		deck.setColor(Color.RED);
		assertEquals(Color.RED, deck.getOptions().get(5).getColor());
	}

	/** Picks the file in the chooser of a File menu item; returns the message then shown, or null. */
	static String chooseInFileMenu(String item, File file) throws Exception {
		// The item runs later on the event thread so that this thread can wait for the chooser it
		// opens; if no chooser shows within five seconds, showing returns null and the onEdt below
		// fails.
		SwingUtilities.invokeLater(() -> main.actionPerformed(new ActionEvent(main, 0, item)));
		JFileChooser chooser = showing(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		// runs after the chosen file is saved or opened, or once its error message shows
		JOptionPane message = shownNow(JOptionPane.class);
		if (message == null)
			return null;
		onEdt(() -> {
			// Clicking OK dismisses the message so the next menu action starts with no dialog
			// open.
			button(message, "OK").doClick();
			return null;
		});
		return message.getMessage().toString();
	}

	/** Waits up to five seconds for a component of the type to show. */
	static <T> T showing(Class<T> type) throws Exception {
		T found = null;
		// Returns null when nothing shows within the 100 tries.
		for (int i = 0; i < 100 && found == null; i++) {
			Thread.sleep(50);
			found = shownNow(type);
		}
		return found;
	}

	/** The first component of the type in a window now showing, or null. */
	static <T> T shownNow(Class<T> type) throws Exception {
		return onEdt(() -> {
			for (Window w : Window.getWindows()) {
				// Windows are searched in Window.getWindows order, and a window that exists but is
				// not showing is passed over.
				List<T> found = findAll(w, type);
				if (w.isShowing() && !found.isEmpty())
					return found.get(0);
			}
			return null;
		});
	}

	/** Whether this process still holds the file open. */
	static boolean heldOpen(File file) throws IOException {
		// Each entry under /proc/self/fd links to a file this process has open; canonical paths
		// resolve those links so that they compare with the file's own path.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(file.getCanonicalPath()))
				return true;
		return false;
	}

	/** Saves a board as File > Save... does. */
	static byte[] save(DartboardWidget widget) throws Exception {
		// The stream is made and flushed on the event thread; flushing before toByteArray moves
		// the ObjectOutputStream's buffered bytes into the array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		onEdt(() -> {
			ObjectOutputStream s = new ObjectOutputStream(out);
			widget.pickle(s);
			s.flush();
			return null;
		});
		return out.toByteArray();
	}

	/** Drops an option from the category tree onto the board. */
	static OptionCard dropOnBoard(Option option, Point where) throws Exception {
		// Returns the first card for the option after the drop, or null if there is none; a card
		// already on the board for the same option would be the one returned.
		return onEdt(() -> {
			board.handleSingleCardDrop(option, where);
			for (OptionCard card : board.optionCards)
				if (card.getOption().equals(option))
					return card;
			return null;
		});
	}

	/** Drags a card off the board's left edge and drops it on the category tree. */
	static void dropOnTree(EntityCard card) throws Exception {
		onEdt(() -> {
			// The card is made the board's selected card before the transferable is created from
			// the board, and the drop targets the category tree.
			EntityTransferHandler handler = (EntityTransferHandler) board.getTransferHandler();
			board.selectedCard = card;
			TransferHandler.TransferSupport drop = new TransferHandler.TransferSupport(
					find(main, CategoryList.CustomTree.class), handler.createTransferable(board));
			// The card is taken off both lists before the import; removing it from a list that
			// lacks it changes nothing, so option cards and category cards share this path.
			board.optionCards.remove(card);
			board.categoryCards.remove(card);
			return handler.importData(drop);
		});
	}

	private static void closeTab() throws Exception {
		onEdt(() -> {
			// Clicks the close button of the first tab component found, and ButtonTabComponent
			// removes that tab from its pane.
			button(find(main, ButtonTabComponent.class), "x").doClick();
			return null;
		});
	}

	/** What the window shows right of the category tree: the board, or the tab pane. */
	static Component shown(Main window) throws Exception {
		// Component 0 of the content pane must be the split pane, or the cast fails.
		return onEdt(() -> ((JSplitPane) window.getContentPane().getComponent(0)).getRightComponent());
	}

	/**
	 * Reads the names off the event thread, in the order of the board's category card list.
	 */
	static List<String> cardNames() {
		List<String> names = new ArrayList<String>();
		for (CategoryCard cc : board.categoryCards)
			names.add(cc.getName());
		return names;
	}

	static float share(DartboardWidget widget, String category, String name) {
		// Looks up the wedge by the option's category id, then the option's own wedge within it,
		// and returns that wedge's fraction of all rows.
		return widget.wedges.get(option(category, name).getParent().getID())
				.getOptionWedge(option(category, name)).getProportion().frac;
	}

	static Option option(String category, String name) {
		// Both names must match; a miss fails the test with an AssertionError instead of returning
		// null.
		for (Category c : Main.getWard().getAllCategories())
			for (Option o : c.getOptions())
				if (c.getName().equals(category) && o.getName().equals(name))
					return o;
		throw new AssertionError("no option " + category + ": " + name);
	}

	static AbstractButton button(Container c, String text) {
		// Returns the first button found depth first whose text equals the given text exactly.
		for (AbstractButton b : findAll(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	static <T> T find(Container c, Class<T> type) {
		// Throws IndexOutOfBoundsException if no component of the type is inside c.
		return findAll(c, type).get(0);
	}

	static <T> List<T> findAll(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The search is depth first: each child is checked and then its own children, so a parent
		// comes before what it holds; c itself is never checked.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(findAll((Container) child, type));
		}
		return found;
	}

	/** Draws the widget as Swing would, so that it lays itself out. */
	static void paint(DartboardWidget widget) throws Exception {
		onEdt(() -> {
			// The image is sized to the widget, and BufferedImage throws on a width or height of
			// 0, so the widget must already have a size.
			widget.draw(new BufferedImage(widget.getWidth(), widget.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics());
			return null;
		});
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		// invokeAndWait returns after the task has run; get then gives the result or throws the
		// task's exception wrapped in an ExecutionException. This must not be called on the event
		// thread, where invokeAndWait throws an Error.
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
}
