/*
 * Drives the shelf plugin through a scripted host, one console-style line per step, and checks the
 * text each run returns together with the files under the temporary plugin folder. Each test gets
 * a new folder and a new host, while state carries across run calls within one test. Pairs of stop
 * and start lines therefore test what survives a restart. storeThree is the shared fixture that
 * leaves three stored stacks in one shelf.
 */
package shelfit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/* Release 001 on the stand-in server, driven by host lines as on the console. */
class ShelfIt001Test {
	@TempDir
	File dir;
	Host host;

	@BeforeEach
	void setUp() {
		// Output lines are discarded as they arrive. Tests read what was said from the string that
		// run returns.
		host = new Host(dir, new File("target/classes"), line -> {
		});
	}

	String run(String... lines) {
		// Returns only what these lines produced. Server and player state carry over from earlier
		// calls in the same test.
		return host.run(lines);
	}

	File config() {
		return new File(dir, "plugins/ShelfIt/config.yml");
	}

	/* Al, an admin, faces a bookshelf at 2 64 0 holding a written book, a book and quill and 7 books. */
	void storeThree() {
		// Slots 45, 46 and 47 hold the three given items in the order given, so each pair of
		// clicks moves one of them into window slot 0, 1 or 2.
		run("join Al shelfit.admin", "block 2 64 0 BOOKSHELF", "look Al 2 64 0", "start",
				"give Al WRITTEN_BOOK 1 Tale Bob once|twice", "give Al BOOK_AND_QUILL 1 draft", "give Al BOOK 7",
				"rightclick Al", "click Al 45", "click Al 0", "click Al 46", "click Al 1", "click Al 47", "click Al 2", "close Al");
	}

	@Test
	void startWritesDefaultsAndCorrectsRows() throws Exception {
		// The first start finds no config.yml and writes the defaults.
		run("start");
		String yml = Files.readString(config().toPath());
		assertTrue(yml.contains("Rows_per_shelf: 2"), yml);
		assertTrue(yml.contains("Protect_shelves_containing_books: false"), yml);
		run("stop");
		// Nine rows is over the cap of 6, so the next start warns and writes 6 back to the file.
		Files.writeString(config().toPath(), "Options:\n  Rows_per_shelf: 9\n");
		String said = run("start");
		assertTrue(said.contains("Warning! Setting bookshelf rows above 6 breaks the interface!"), said);
		assertTrue(Files.readString(config().toPath()).contains("Rows_per_shelf: 6"));
		run("stop");
		// A value below 1 is raised to 1 row, which gives the 9-slot window asserted below.
		Files.writeString(config().toPath(), "Options:\n  Rows_per_shelf: -2\n");
		said = run("start", "join Al", "block 2 64 0 BOOKSHELF", "look Al 2 64 0", "rightclick Al", "show Al");
		assertTrue(said.contains("Setting rows to 1"), said);
		assertTrue(said.contains("window \"Bookshelf\" 9 slots"), said);
	}

	@Test
	void aDataFileThatFailsToLoadLeavesTheListenerOffAndTheFilesAsTheyAre() throws Exception {
		storeThree();
		run("stop");
		File data = new File(dir, "plugins/ShelfIt/Data");
		// ShelfDb1 is made unreadable and ShelfDb3 is copied byte for byte, so after the next
		// start and stop both files can be compared with what was left.
		Files.writeString(new File(data, "ShelfDb1").toPath(), "not serialized");
		byte[] plainBooks = Files.readAllBytes(new File(data, "ShelfDb3").toPath());
		String said = run("start", "rightclick Al", "show Al", "stop");
		assertFalse(said.contains("window"), said);
		assertArrayEquals("not serialized".getBytes(), Files.readAllBytes(new File(data, "ShelfDb1").toPath()));
		assertArrayEquals(plainBooks, Files.readAllBytes(new File(data, "ShelfDb3").toPath()));
	}

	@Test
	void rightClickOpensAWindowUnlessABlockIsHeld() {
		// With the default 2 rows the window has 2 × 9 = 18 slots. Holding DIRT in the second run
		// opens no window.
		String said = run("join Al", "block 2 64 0 BOOKSHELF", "look Al 2 64 0", "start", "rightclick Al", "show Al");
		assertTrue(said.contains("Al window \"Bookshelf\" 18 slots"), said);
		said = run("close Al", "give Al DIRT", "rightclick Al", "show Al");
		assertFalse(said.contains("window"), said);
	}

	@Test
	void booksStayStoredAcrossReopenAndRestart() {
		storeThree();
		String said = run("stop", "start", "rightclick Al", "show Al");
		assertTrue(said.contains("0: WRITTEN_BOOK x1 \"Tale\" by Bob [once, twice]"), said);
		assertTrue(said.contains("1: BOOK_AND_QUILL x1  [draft]"), said);
		assertTrue(said.contains("2: BOOK x7"), said);
		assertTrue(new File(dir, "plugins/ShelfIt/Data/ShelfDb1").isFile());
	}

	@Test
	void moreStacksThanSlotsOpenALargerWindow() throws Exception {
		run("join Al", "block 2 64 0 BOOKSHELF", "look Al 2 64 0", "start", "rightclick Al");
		// Ten single books fill window slots 0 to 9.
		for (int slot = 0; slot < 10; slot++) {
			run("give Al BOOK 1", "click Al 45", "click Al " + slot);
		}
		run("close Al", "stop");
		// One row gives only 9 slots, fewer than the 10 stored stacks, so reopening shows 18 slots
		// and slot 9 is still listed.
		Files.writeString(config().toPath(), "Options:\n  Rows_per_shelf: 1\n");
		String said = run("start", "rightclick Al", "show Al");
		assertTrue(said.contains("window \"Bookshelf\" 18 slots"), said);
		assertTrue(said.contains("9: BOOK x1"), said);
	}

	@Test
	void aSecondPlayerSharesTheWindowAndTheLastCloseSaves() {
		storeThree();
		// Cy opens the same shelf and takes the BOOK x7 stack out. The reopen after both close
		// shows whether that change was kept.
		String said = run("join Cy", "look Cy 2 64 0", "rightclick Al", "rightclick Cy", "show Cy");
		assertTrue(said.contains("2 viewer(s)"), said);
		run("click Cy 2", "click Cy 45", "close Cy", "close Al");
		said = run("rightclick Al", "show Al");
		// Cuts the reply before Al's inventory listing, so only the window contents are checked.
		String window = said.substring(0, said.indexOf("Al inventory"));
		assertTrue(window.contains("0: WRITTEN_BOOK"), said);
		assertFalse(window.contains("BOOK x7"), said);
		said = run("close Al", "join Dee", "block 0 64 4 BOOKSHELF", "look Al 0 64 4", "look Dee 0 64 4", "give Al BOOK 2",
				"give Dee WRITTEN_BOOK 1 Memo Dee hi", "rightclick Al", "rightclick Dee", "show Dee");
		assertTrue(said.contains("Dee window \"Bookshelf\" 18 slots, 2 viewer(s)"), said);
		said = run("click Al 45", "click Al 0", "click Dee 45", "click Dee 1", "close Al", "close Dee", "rightclick Al", "show Al");
		assertTrue(said.contains("0: WRITTEN_BOOK x1 \"Memo\" by Dee [hi]\n  1: BOOK x2"), said);
	}

	@Test
	void breakIsRefusedWhileProtectedAndOtherwiseDropsEveryBook() throws Exception {
		config().getParentFile().mkdirs();
		// With protection on, the break is refused with exactly these two messages and no drops.
		Files.writeString(config().toPath(), "Options:\n  Rows_per_shelf: 2\n  Protect_shelves_containing_books: true\n");
		storeThree();
		String said = run("break Al 2 64 0", "drops");
		assertEquals("[Al] Bookshelf protection active!\n[Al] Shelf must be emptied before being broken!", said);
		run("stop");
		Files.writeString(config().toPath(), "Options:\n  Rows_per_shelf: 2\n");
		// Cy's break of the same shelf adds nothing to the reply, so the reply still ends with the
		// type message.
		said = run("start", "cmd Al si type", "join Cy", "look Cy 2 64 0", "break Cy 2 64 0", "drops");
		assertTrue(said.endsWith("\n[Al] Bookshelf type set to [FREE]"), said);
		said = run("rightclick Cy", "break Al 2 64 0", "drops", "show Cy", "block 2 64 0 BOOKSHELF", "rightclick Al", "show Al");
		// BOOK x3 comes first, ahead of the three stored stacks. After the break, Cy's window is
		// gone, and a newly placed shelf opens empty with one viewer.
		assertEquals("drop BOOK x3\ndrop WRITTEN_BOOK x1 \"Tale\" by Bob [once, twice]\ndrop BOOK_AND_QUILL x1  [draft]\ndrop BOOK x7\n"
				+ "Cy inventory, holding slot 0\nAl window \"Bookshelf\" 18 slots, 1 viewer(s)\nAl inventory, holding slot 0", said);
	}

	@Test
	void nonBookItemsAreRefused() {
		String said = run("join Al", "block 2 64 0 BOOKSHELF", "look Al 2 64 0", "start", "give Al DIRT 5", "hold Al 1",
				"rightclick Al", "click Al 45", "click Al 0", "show Al");
		assertTrue(said.contains("[Al] Non-book items may not be stored in bookshelves!"), said);
		assertTrue(said.contains("Al inventory, holding slot 1, cursor DIRT x5"), said);
		// Only the shift-click tries to put DIRT into the shelf, so the reply starts with exactly
		// one refusal.
		said = run("click Al 46", "click Al 46 shift", "show Al");
		assertTrue(said.startsWith("[Al] Non-book items may not be stored in bookshelves!\nAl window \"Bookshelf\" 18 slots, 1 viewer(s)\nAl inventory"), said);
	}

	@Test
	void typeTogglesFreeAndAFreeShelfKeepsItsBooks() {
		storeThree();
		String said = run("cmd Al si type");
		assertEquals("[Al] Bookshelf type set to [FREE]", said);
		// On a FREE shelf the written book can be taken out, but both tries to add a book are
		// refused.
		said = run("rightclick Al", "click Al 0", "click Al 45", "give Al BOOK 1", "click Al 46", "click Al 5", "click Al 45 shift",
				"close Al", "rightclick Al", "show Al");
		assertTrue(said.startsWith("[Al] Additional items may not be stored in a [FREE] type bookshelf!\n[Al] Additional"), said);
		assertTrue(said.contains("  0: WRITTEN_BOOK x1 \"Tale\" by Bob"), said);
		// After reopening, the taken book is listed in Al's inventory, not left in the shelf.
		assertTrue(said.substring(said.indexOf("Al inventory")).contains("  0: WRITTEN_BOOK x1 \"Tale\" by Bob"), said);
		assertEquals("[Al] Bookshelf type set to [NORMAL]", run("close Al", "cmd Al si type"));
	}

	@Test
	void typeRefusals() {
		// Al has the admin permission and Cy does not. The empty shelf, Cy's lack of permission,
		// the console sender and the look away from the shelf each get their own refusal, and "si"
		// on its own lists the Type command.
		String said = run("join Al shelfit.admin", "join Cy", "block 2 64 0 BOOKSHELF", "look Al 2 64 0", "look Cy 2 64 0",
				"start", "cmd Al si type", "cmd Cy si type", "console si type", "look Al 0 70 5", "cmd Al si type", "cmd Al si");
		assertTrue(said.contains("[Al] Bookshelf must contain books to set a type!"), said);
		assertTrue(said.contains("[Cy] You don't have permission to use this command!"), said);
		assertTrue(said.contains("[console] Command must be used in game!"), said);
		assertTrue(said.contains("[Al] Must be looking at a bookshelf to set its type!"), said);
		assertTrue(said.contains("[Al] Type: Toggles the type"), said);
	}
}
