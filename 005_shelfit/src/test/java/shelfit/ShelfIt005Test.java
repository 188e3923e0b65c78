/*
 * Drives release 005 of the ShelfIt plugin end to end through Host: it feeds scripted lines such
 * as join, look, rightclick, click, cmd, stop and start, then asserts on the text Host returns and
 * on the files written under the test directory. Each test gets a fresh Host over its own TempDir,
 * so config and Data files persist across stop and start within one test but never between tests.
 * The helpers config and options write plugins/ShelfIt/config.yml, stored builds a common shelf of
 * books at 2 64 0, and window trims a show listing to the shelf part. Tests stop the plugin before
 * rewriting the config, then start it again so it loads the new text.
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

/* Release 005 on the stand-in server, driven by host lines as on the console. */
class ShelfIt005Test {
	/**
	 * JUnit injects a new empty directory for each test before setUp, and Host uses it as the
	 * server root where plugins/ShelfIt is created.
	 */
	@TempDir
	File dir;
	Host host;

	@BeforeEach
	void setUp() {
		// The plugin's compiled classes are taken from target/classes, and the consumer does
		// nothing with what it receives, so the string returned by run is the only output the
		// tests check.
		host = new Host(dir, new File("target/classes"), line -> {
		});
	}

	String run(String... lines) {
		// Sends all lines to one Host call and returns the collected output; players, blocks and
		// open windows carry over to the next call on the same Host, which is what stored relies
		// on.
		return host.run(lines);
	}

	String config() throws Exception {
		return Files.readString(new File(dir, "plugins/ShelfIt/config.yml").toPath());
	}

	void config(String text) throws Exception {
		// The folder must exist before writeString, which does not create parent directories;
		// mkdirs returns false when the folder already exists, and that result is ignored.
		new File(dir, "plugins/ShelfIt").mkdirs();
		Files.writeString(new File(dir, "plugins/ShelfIt/config.yml").toPath(), text);
	}

	/* A current config with both titles, the rows and the options given. */
	void options(String options) throws Exception {
		// Rows_per_shelf: 2 is added only when the options text has no Rows key, so a caller can
		// set its own rows without a duplicate key; the given options are appended after the title
		// lines and must carry their own two-space indentation and trailing newline.
		config("Version: 1.2.0\nOptions:\n  Bookshelf_title: Shelf\n  Free_bookshelf_title: Free\n" + (options.contains("Rows") ? "" : "  Rows_per_shelf: 2\n") + options);
	}

	static String window(String shown) {
		// Cuts the show output at the first inventory listing, so assertions see only the shelf
		// window and not items a player carries; if the marker is absent, indexOf gives -1 and
		// substring throws.
		return shown.substring(0, shown.indexOf(" inventory, holding"));
	}

	/* Al, an admin, has stored a written book, a book and quill and 5 books at 2 64 0; Bo looks at it too. */
	void stored() {
		// Hooks the economy, opens a shelf for Al and places the written book, the book and quill
		// and the held stack of 5 books into slots 0, 1 and 2, as later listings show, with
		// closing the window storing them. Bo joins without admin permission and only looks at the
		// shelf.
		run("hook vault", "join Al shelfit.admin", "join Bo", "block 2 64 0 BOOKSHELF", "look Al 2 64 0", "look Bo 2 64 0", "start",
				"give Al WRITTEN_BOOK 1 Tale Al once|twice", "give Al BOOK_AND_QUILL 1 draft", "give Al BOOK 5", "hold Al 5",
				"rightclick Al", "click Al 45", "click Al 0", "click Al 46", "click Al 1", "click Al 47", "click Al 2", "close Al");
	}

	@Test
	void aNewConfigGetsEveryKeyAndTheDataFiles() throws Exception {
		// Starting with no config makes the plugin write every default key and create the data
		// files.
		run("start");
		String yml = config();
		// Each key is checked as a substring, so indentation and key order are not tested.
		for (String key : new String[] { "Version: 1.2.0", "Rows_per_shelf: 2", "Block_access_from_top/bottom: false", "Bookshelf_title: Bookshelf",
				"Free_bookshelf_title: Free Books", "From_fire: false", "From_explosions: false", "Free_old_books_from_free_shelves: false",
				"Prevent_free_shelf_item_eating: true", "Enable_region_shelf_protection: true", "Excluded_regions", "Enabled: true",
				"Shop_bookshelf_title: Books for !$!" }) {
			assertTrue(yml.contains(key), key + " in " + yml);
		}
		for (String name : new String[] { "ShelfDb1", "ShelfDb2", "ShelfDb3", "TypeDb", "PriceDb" }) {
			// The five data files must exist after a plain start even though no shelf has been
			// stored yet.
			assertTrue(new File(dir, "plugins/ShelfIt/Data/" + name).isFile(), name);
		}
	}

	@Test
	void oldConfigsAreBroughtUpToDateAndCorrected() throws Exception {
		// Version 1.1.9 is older than 1.2.0 and 8 rows is out of range; the output and the
		// rewritten file show rows reset to 6 and the title set back to Bookshelf.
		config("Version: 1.1.9\nOptions:\n  Rows_per_shelf: 8\n  Bookshelf_title: Old\n  Free_bookshelf_title: Old free\n");
		String said = run("start", "stop");
		assertTrue(said.contains("Setting rows to 6"), said);
		assertTrue(config().contains("Version: 1.2.0") && config().contains("Bookshelf_title: Bookshelf") && config().contains("Rows_per_shelf: 6"), config());
		// With no Version line and rows of -1, rows is raised to 1, and the file gains the current
		// version and the outdated-key marker line.
		config("Options:\n  Rows_per_shelf: -1\n  Bookshelf_title: x\n");
		said = run("start");
		assertTrue(said.contains("Setting rows to 1"), said);
		assertTrue(config().contains("Protect_shelves_containing_books: Outdated; Delete this line") && config().contains("Version: 1.2.0"), config());
	}

	@Test
	void aDataFileThatFailsToLoadDisablesThePluginAndKeepsTheFiles() throws Exception {
		stored();
		run("stop");
		File data = new File(dir, "plugins/ShelfIt/Data");
		// Corrupts only ShelfDb2 after a clean stop; the ShelfDb3 bytes are saved first so the
		// test can show that neither file is rewritten when the plugin disables itself.
		Files.writeString(new File(data, "ShelfDb2").toPath(), "broken");
		byte[] plainBooks = Files.readAllBytes(new File(data, "ShelfDb3").toPath());
		String said = run("start", "rightclick Al", "show Al");
		assertTrue(said.contains("[server] Disabling ShelfIt v1.2.0"), said);
		assertFalse(said.contains("window"), said);
		assertArrayEquals("broken".getBytes(), Files.readAllBytes(new File(data, "ShelfDb2").toPath()));
		assertArrayEquals(plainBooks, Files.readAllBytes(new File(data, "ShelfDb3").toPath()));
	}

	@Test
	void everyStoreComesBackAfterARestart() {
		stored();
		// Makes the first shelf a $3 shop, stores 2 books in a new shelf at 5 64 0 and makes that
		// one free, so both types and their contents must survive the stop and start.
		run("cmd Al si setShop 3", "block 5 64 0 BOOKSHELF", "tp Al 5 64 3", "look Al 5 64 0", "give Al BOOK 2", "rightclick Al", "click Al 45",
				"click Al 0", "close Al", "cmd Al si type", "stop", "start");
		String said = run("rightclick Al", "show Al", "close Al", "rightclick Bo", "show Bo");
		assertTrue(said.contains("window \"Free Books\""), said);
		// The default title Books for !$! has the price filled in, so 3 is shown as $3.00.
		assertTrue(said.contains("Bo window \"Books for $3.00\""), said);
		String shop = window(said.substring(said.indexOf("Bo window")));
		assertTrue(shop.contains("0: WRITTEN_BOOK x1 \"Tale\" by Al [once, twice]") && shop.contains("1: BOOK_AND_QUILL x1  [draft]") && shop.contains("2: BOOK x5"), said);
		// A bare setShop turns the shop back to normal and a second type turns the free shelf back
		// to normal; Al takes out slots 0 and 1, and after restart the remaining stack of 5 is
		// listed at slot 0 rather than its old slot 2.
		said = run("close Bo", "cmd Al si type", "tp Al 2 64 3", "look Al 2 64 0", "cmd Al si setShop", "rightclick Al", "click Al 0", "click Al 45",
				"click Al 1", "click Al 46", "close Al", "stop", "start", "rightclick Al", "show Al", "close Al", "tp Al 5 64 3", "look Al 5 64 0",
				"rightclick Al", "show Al");
		assertTrue(said.contains("Al window \"Bookshelf\" 18 slots, 1 viewer(s)\n  0: BOOK x5\nAl inventory"), said);
		assertTrue(said.contains("Al window \"Bookshelf\" 18 slots, 1 viewer(s)\n  0: BOOK x2\nAl inventory"), said);
	}

	@Test
	void commandsAndTheirRefusals() {
		stored();
		run("block 2 64 3 BOOKSHELF");
		// The first type makes the shelf free and the second makes it normal again; setShop with
		// no price and with abc are refused, setShop 2 makes a shop, and the bare setShop after it
		// turns it back to normal. The shelf at 2 64 3 is empty, so the last setShop is refused.
		String said = run("cmd Al si", "cmd Al si type", "cmd Al si type", "cmd Al si setShop", "cmd Al si setShop abc", "cmd Al si setShop 2",
				"cmd Al si setShop", "cmd Bo si type", "console si type", "look Al 0 70 5", "cmd Al si type", "tp Al 2 64 5", "look Al 2 64 3",
				"cmd Al si setShop 1");
		assertTrue(said.contains("[Al] Type: Toggles the type") && said.contains("[Al] setShop [price]:"), said);
		assertTrue(said.contains("[Al] Bookshelf type set to [FREE]\n[Al] Bookshelf type set to [NORMAL]"), said);
		assertTrue(said.contains("[Al] Price must be specified!\n[Al] /si\n[Al] Price must be a number!\n[Al] /si\n[Al] Shelf type set to shop\n[Al] Shelf type set to normal"), said);
		assertTrue(said.contains("[Bo] You don't have permission to use this command!"), said);
		assertTrue(said.contains("[console] Command must be used in game!"), said);
		assertTrue(said.contains("[Al] Must be looking at a bookshelf to set its type!"), said);
		assertTrue(said.endsWith("[Al] Bookshelf must contain books to set a type!\n[Al] /si"), said);
		// Setting a shop and then toggling type leaves the shelf free, not normal, as the next
		// assertion shows.
		said = run("tp Al 0 64 0", "look Al 2 64 0", "cmd Al si setShop 7", "cmd Al si type", "rightclick Bo", "show Bo");
		assertTrue(said.contains("[Al] Bookshelf type set to [FREE]\nBo window \"Free Books\""), said);
	}

	@Test
	void openingFollowsFacesRegionsAndTypes() throws Exception {
		// Without exclusions, the region owned by Al refuses Bo and lets Al open the shelf.
		options("");
		run("hook worldguard", "region home 2 64 0 2 64 0 owner Al");
		stored();
		String said = run("rightclick Bo", "rightclick Al", "show Al");
		assertTrue(said.contains("[Bo] You don't have permission to open that in this area."), said);
		assertTrue(said.contains("window \"Shelf\" 18 slots"), said);
		run("close Al", "stop");
		// Blocking top and bottom access means a click on the up face opens nothing, while
		// excluding home lets Bo open from the west face too, hence 2 viewers.
		options("  Block_access_from_top/bottom: true\n  WorldGuard:\n    Excluded_regions: [home]\n");
		assertFalse(run("start", "rightclick Al up", "show Al").contains("window"));
		said = run("rightclick Bo west", "rightclick Al west", "show Al");
		assertTrue(said.contains("window \"Shelf\" 18 slots, 2 viewer(s)"), said);
		// This shelf lies outside the region: both players have it open while Al adds 2 books, and
		// reopening shows they were stored.
		said = run("close Al", "close Bo", "block 0 64 4 BOOKSHELF", "look Al 0 64 4", "look Bo 0 64 4", "give Al BOOK 2", "rightclick Al",
				"rightclick Bo", "show Bo", "click Al 45", "click Al 0", "close Al", "close Bo", "rightclick Al", "show Al");
		assertTrue(said.contains("Bo window \"Shelf\" 18 slots, 2 viewer(s)") && said.contains("Al window \"Shelf\" 18 slots, 1 viewer(s)\n  0: BOOK x2"), said);
		run("close Al", "look Al 2 64 0", "cmd Al si setShop 2", "stop");
		// With shop shelves disabled, the shelf that was made a $2 shop refuses to open.
		options("  Shop Shelves:\n    Enabled: false\n");
		assertTrue(run("start", "rightclick Al").contains("Shop type shelves cannot be opened while they are disabled in the config!"));
	}

	@Test
	void aShelfHoldingMoreThanItsRowsOpensLarger() throws Exception {
		stored();
		run("stop");
		// With 0 rows configured, the shelf holding 3 stacks opens with 9 slots, one row, instead
		// of the 18 slots seen elsewhere.
		options("  Rows_per_shelf: 0\n");
		assertTrue(run("start", "rightclick Al", "show Al").contains("window \"Shelf\" 9 slots"));
	}

	@Test
	void freeShelvesRefuseItemsAndHandOutCopies() {
		stored();
		run("cmd Al si type");
		// Bo's shift-click into the free shelf is refused, while taking from it gives Bo a copy;
		// the shelf keeps its written book and its 5 books, and nothing is left on the cursor.
		String said = run("give Bo BOOK", "rightclick Bo", "click Bo 45 shift", "click Bo 0", "click Bo 46", "click Bo 2", "show Bo");
		assertTrue(said.contains("[Bo] Additional items may not be stored in a [FREE] type bookshelf!"), said);
		assertTrue(window(said).contains("0: WRITTEN_BOOK") && window(said).contains("2: BOOK x5"), said);
		assertTrue(said.contains("  1: WRITTEN_BOOK x1 \"Tale\" by Al") && !said.contains("cursor"), said);
		// Placing a held book into empty slot 3 is refused, and the book is absent after
		// reopening.
		said = run("click Bo 45", "click Bo 3", "close Bo", "rightclick Bo", "show Bo");
		assertTrue(said.contains("[Bo] Additional items may not be stored in a [FREE] type bookshelf!"), said);
		assertFalse(window(said).contains("3: BOOK"), said);
	}

	@Test
	void shopsSellAndRefuseNonBooks() {
		stored();
		// Bo has $5 for a $4 shop, so one purchase leaves $1, Al receives $4, and a second
		// purchase fails.
		run("cmd Al si setShop 4", "money Bo 5", "give Bo BOOK", "give Bo DIRT", "hold Bo 8");
		String said = run("rightclick Bo", "click Bo 45 shift", "click Bo 46 shift", "click Bo 0", "click Bo 47", "money Al");
		assertTrue(said.contains("[Bo] Additional items may not be stored in a [SHOP] type bookshelf!\n[Bo] Non-book items may not be stored in bookshelves!"), said);
		assertTrue(said.contains("[Bo] Book purchased for $4.00\n[Bo] New Balance: $1.00\nAl has $4.00"), said);
		assertTrue(run("click Bo 1").contains("[Bo] Insufficient funds to buy this book!"));
	}

	@Test
	void closeStoresBooksByKindAndForgetsKindsTakenOut() {
		stored();
		// Dirt is refused, and the quill Al moves out is gone after restart while the written book
		// and the 5 books remain.
		String said = run("give Al DIRT", "rightclick Al", "click Al 1", "click Al 46", "click Al 45", "click Al 3", "close Al", "stop", "start",
				"rightclick Al", "show Al");
		assertTrue(said.contains("[Al] Non-book items may not be stored in bookshelves!"), said);
		assertTrue(window(said).contains("WRITTEN_BOOK") && window(said).contains("BOOK x5") && !window(said).contains("QUILL"), said);
	}

	@Test
	void breakingChecksRegionsAndTypesThenDropsEverything() {
		// Al and Cy are members of a region covering the shelf; Bo is given admin but is not a
		// member and is refused.
		run("hook worldguard", "region home 0 60 0 5 70 5 member Al member Cy");
		stored();
		run("perm Bo shelfit.admin", "join Cy", "look Cy 2 64 0");
		assertTrue(run("break Bo 2 64 0").contains("[Bo] You don't have permission to break that in this area."));
		run("cmd Al si type");
		// Cy, a member without admin, cannot break the free shelf here or the shop shelf below,
		// and no drops appear either time.
		assertFalse(run("break Cy 2 64 0", "drops").contains("drop"));
		run("cmd Al si type", "cmd Al si setShop 2");
		assertFalse(run("break Cy 2 64 0", "drops").contains("drop"));
		// When Al breaks the shelf while Cy has it open, Cy's window closes and the drops list
		// BOOK x3 first and then each stored stack in slot order.
		String said = run("rightclick Cy", "break Al 2 64 0", "show Cy", "drops");
		assertFalse(said.contains("window"), said);
		assertEquals("drop BOOK x3\ndrop WRITTEN_BOOK x1 \"Tale\" by Al [once, twice]\ndrop BOOK_AND_QUILL x1  [draft]\ndrop BOOK x5", said.substring(said.indexOf("drop")));
		// A bookshelf placed on the same spot opens as a new normal shelf.
		assertTrue(run("block 2 64 0 BOOKSHELF", "rightclick Cy", "show Cy").contains("window \"Bookshelf\""));
	}

	@Test
	void fireExplosionsAndPistons() throws Exception {
		stored();
		// Makes the first shelf free and a second shelf at 2 64 1 a $3 shop holding 2 books, then
		// extends a piston pushing south; the shop is then found at 2 64 2 and the free shelf at 2
		// 64 1, so types and contents follow the moved blocks.
		run("cmd Al si type", "block 2 64 1 BOOKSHELF", "tp Al 4 64 1", "look Al 2 64 1", "give Al BOOK 2", "rightclick Al", "click Al 45",
				"click Al 0", "close Al", "cmd Al si setShop 3", "piston 2 64 -1 south extend", "tp Bo 4 64 2", "look Bo 2 64 2");
		assertTrue(window(run("rightclick Bo", "show Bo")).contains("window \"Books for $3.00\" 18 slots, 1 viewer(s)\n  0: BOOK x2"));
		String said = run("close Bo", "look Al 2 64 1", "rightclick Al", "show Al");
		assertTrue(window(said).contains("window \"Free Books\" 18 slots, 1 viewer(s)\n  0: WRITTEN_BOOK"), said);
		// A sticky retract pulls the shelves back, then an east push moves the free shelf to 3 64
		// 0, where it is opened next.
		run("close Al", "piston 2 64 -1 south retract sticky", "piston 1 64 0 east extend", "tp Al 3 64 3", "look Al 3 64 0");
		assertTrue(window(run("rightclick Al", "show Al")).contains("window \"Free Books\" 18 slots, 1 viewer(s)\n  0: WRITTEN_BOOK"));
		// Without protection, the explosion drops the shelf's contents.
		said = run("close Al", "explode 3 64 1 1", "tick 10", "drops");
		assertTrue(said.contains("drop BOOK x3\ndrop WRITTEN_BOOK"), said);
		// Fire destroys a free shelf, so a new block in its place opens as a plain Bookshelf.
		run("block 3 64 0 BOOKSHELF", "give Al BOOK", "rightclick Al", "click Al 45", "click Al 0", "close Al", "cmd Al si type", "burn 3 64 0",
				"block 3 64 0 BOOKSHELF");
		assertTrue(window(run("rightclick Al", "show Al")).contains("window \"Bookshelf\""));
		run("close Al", "stop");
		// With both protections on, burning and exploding leave the stored book in place.
		options("  Shelf Protection:\n    From_fire: true\n    From_explosions: true\n");
		run("start", "block 3 64 0 BOOKSHELF", "give Al BOOK", "rightclick Al", "click Al 45", "click Al 0", "close Al", "burn 3 64 0",
				"explode 3 64 1 1", "tick 10");
		assertTrue(window(run("rightclick Al", "show Al")).contains("BOOK x1"));
	}
}
