/*
 * Runs the plugin classes from target/classes in a Host over a fresh temporary folder, sends
 * console-style lines, and checks the returned text and the files under plugins/ShelfIt. Config is
 * placed before start through config(), which replaces config.yml with just the given options, so
 * start must fill in every other default. Most tests begin with stored(), leaving one shelf at 2
 * 64 0 that Al owns with a written book in slot 0. They then build on that live state with further
 * run calls, stopping the server before reading BookshelfData.yml.
 */
package shelfit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/* Release 003 on the stand-in server, driven by host lines as on the console. */
class ShelfIt003Test {
	/**
	 * A fresh empty folder per test keeps config and shelf data from leaking between tests.
	 */
	@TempDir
	File dir;
	Host host;

	@BeforeEach
	void setUp() {
		// The line listener does nothing, so tests see output only through run's return value.
		host = new Host(dir, new File("target/classes"), line -> {
		});
	}

	/**
	 * Sends every line in one call and returns only the output those lines produced.
	 */
	String run(String... lines) {
		return host.run(lines);
	}

	String file(String name) throws Exception {
		// Paths are relative to plugins/ShelfIt; reading throws if the file does not exist.
		return Files.readString(new File(dir, "plugins/ShelfIt/" + name).toPath());
	}

	void config(String options) throws Exception {
		new File(dir, "plugins/ShelfIt").mkdirs();
		// Overwrites any existing config with the Options header followed by the given lines,
		// which must be indented two spaces to fall under Options.
		Files.writeString(new File(dir, "plugins/ShelfIt/config.yml").toPath(), "Options:\n" + options);
	}

	/* The window part of "show NAME". */
	static String window(String shown) {
		// Throws if the marker is missing, for example when no window is open.
		return shown.substring(0, shown.indexOf(" inventory, holding"));
	}

	/* Al (with the permissions given) has stored a written book in the shelf at 2 64 0, Bo looks at it too. */
	void stored(String... perms) {
		// Vault is hooked before start so shops can take and pay money. The clicks on 45 and then
		// 0 put the held book into shelf slot 0.
		run("hook vault", "join Al " + String.join(" ", perms), "join Bo", "block 2 64 0 BOOKSHELF", "look Al 2 64 0",
				"look Bo 2 64 0", "start", "give Al WRITTEN_BOOK 1 Tale Al once|twice", "hold Al 5", "rightclick Al",
				"click Al 45", "click Al 0", "close Al");
	}

	@Test
	void startWritesEveryDefaultAndFallsBackWithoutPlugins() throws Exception {
		// Nine rows, an empty title, and a Towny option without Towny hooked must each be reported
		// on start.
		config("  Rows_per_shelf: 9\n  Bookshelf_title: ''\n  Towny:\n    Shop_shelves_must_be_in_shop_plots: true\n");
		String said = run("start");
		assertTrue(said.contains("Warning! Setting bookshelf rows above 6 breaks the interface!"), said);
		assertTrue(said.contains("Bookshelf_title must be between 1 and 32 characters long!"), said);
		assertTrue(said.contains("ShelfIt failed to hook into Towny!"), said);
		assertTrue(said.contains("Please confirm that Towny is present in the plugins folder."), said);
		assertTrue(said.contains("Disabling Towny options in ShelfIt's config file!"), said);
		String yml = file("config.yml");
		// Every default must be written back, with rows clamped to 6 and the storable list written
		// in numeric form.
		for (String option : new String[] { "Rows_per_shelf: 6", "- 340\n  - 386\n  - 387\n  - 403", "Bookshelf_title: Bookshelf",
				"Free_bookshelf_title: Free Books", "Single_book_bookshelf_title: Display Bookshelf",
				"Generate_single_bookshelf_signs: true", "Enable_region_shelf_protection: false", "Enabled: false",
				"Shop_bookshelf_title: Books for !$!", "Shop_shelves_must_be_in_shop_plots: false", "YourWorld: Free or Single",
				"From_fire: false", "From_explosions: false", "Prevent_free_shelf_item_eating: true" }) {
			assertTrue(yml.contains(option), option + " in " + yml);
		}
	}

	@Test
	void stopSavesBookDataAndStartReadsItBack() throws Exception {
		stored();
		run("stop");
		String data = file("BookshelfData.yml");
		// The owner is stored by name.
		assertTrue(data.contains("Owner: Al"), data);
		assertTrue(data.contains("title: Tale"), data);
		String said = run("start", "rightclick Al", "show Al");
		// After a restart the book keeps its title and author, and the text given as once|twice
		// reappears as [once, twice].
		assertTrue(window(said).contains("0: WRITTEN_BOOK x1 \"Tale\" by Al [once, twice]"), said);
	}

	@Test
	void oldDataIsReportedAndNotLoaded() throws Exception {
		// An old-style Data folder is reported, nothing is loaded, and so stop writes no data
		// file.
		new File(dir, "plugins/ShelfIt/Data").mkdirs();
		String said = run("start");
		assertTrue(said.contains("Warning! Old type Shelf-It data found!"), said);
		assertTrue(said.contains("Use Shelf-It v1.3.41 to update data!"), said);
		run("stop");
		assertFalse(new File(dir, "plugins/ShelfIt/BookshelfData.yml").exists());
	}

	@Test
	void storedShelfOpensWithItsTitleAndRowsAndIsShared() {
		stored("shelfit.settitle", "shelfit.setrows");
		// The &a prefix is gone from the shown title, and one row gives 1 x 9 = 9 slots, shared by
		// both viewers.
		run("cmd Al si setTitle &aMy Books", "cmd Al si setRows 1");
		String said = run("rightclick Al", "rightclick Bo", "show Bo");
		assertTrue(said.contains("window \"My Books\" 9 slots, 2 viewer(s)"), said);
	}

	@Test
	void hiddenFacesLockedShelvesAndDisabledShops() throws Exception {
		// With top/bottom access blocked, clicking the up face opens no window.
		config("  Block_access_from_top/bottom: true\n");
		stored("shelfit.setlocked", "shelfit.shopowner");
		assertFalse(run("rightclick Al up", "show Al").contains("window"));
		String said = run("cmd Al si setLocked", "rightclick Bo");
		assertTrue(said.contains("[Bo] This bookshelf is locked!"), said);
		assertTrue(run("rightclick Al", "show Al").contains("window"));
		// Disabling shops in the config after a stop makes the existing shop shelf refuse to open
		// after the restart.
		run("close Al", "cmd Al si setLocked false", "cmd Al si setShop 2", "stop");
		config("  Shop Shelves:\n    Enabled: false\n");
		said = run("start", "rightclick Bo");
		assertTrue(said.contains("Shop type shelves cannot be opened while they are disabled in the config!"), said);
	}

	@Test
	void closeForgetsAnEmptiedShelfAndFreeShelvesKeepTheirBooks() throws Exception {
		stored("shelfit.setfree");
		// On a free shelf Al takes the book out, yet it is still saved after stop.
		run("cmd Al si setFree", "rightclick Al", "click Al 0", "click Al 45", "close Al", "stop");
		assertTrue(file("BookshelfData.yml").contains("title: Tale"));
		// After setFree again, taking the book out and closing leaves the shelf empty, and it
		// drops out of the saved data.
		run("start", "cmd Al si setFree", "rightclick Al", "click Al 0", "click Al 46", "close Al", "stop");
		assertFalse(file("BookshelfData.yml").contains("2,64,0"));
	}

	@Test
	void worldDefaultsMakeFreeAndSingleShelves() throws Exception {
		config("  World Type Defaults:\n    world: single\n");
		stored();
		// Al's shelf becomes single-display, and its sign shows title and author split over the
		// first three lines.
		String said = run("sign 1 64 0", "stop");
		assertTrue(said.contains("sign WALL_SIGN data 4 [Tale, by, Al, ]"), said);
		assertTrue(file("BookshelfData.yml").contains("Type: Single Display"));
		config("  World Type Defaults:\n    world: free\n");
		// With free as the world default, a new shelf at 2 64 3 holding one BOOK is saved as Free.
		run("start", "block 2 64 3 BOOKSHELF", "look Al 2 64 3", "give Al BOOK", "rightclick Al", "click Al 45", "click Al 0", "close Al", "stop");
		assertTrue(file("BookshelfData.yml").contains("Type: Free"));
	}

	@Test
	void onlyAllowedItemsGoIn() {
		stored();
		// DIRT is refused with a lower-case plural name, and shift-clicking two books stores them
		// as one stack in slot 1.
		String said = run("give Al DIRT", "give Al BOOK 2", "rightclick Al", "click Al 45", "click Al 46 shift", "show Al");
		assertTrue(said.contains("[Al] dirts can not be stored in bookshelves!"), said);
		assertTrue(window(said).contains("1: BOOK x2"), said);
	}

	@Test
	void freeShelvesRefuseItemsAndHandOutCopies() throws Exception {
		config("  Free_old_books_from_free_shelves: false\n");
		stored("shelfit.setfree");
		// Al adds four books to slot 1 before making the shelf free.
		run("give Al BOOK 4", "rightclick Al", "click Al 45", "click Al 1", "close Al", "cmd Al si setFree");
		String said = run("give Bo BOOK", "rightclick Bo", "click Bo 45 shift", "click Bo 45", "click Bo 2", "click Bo 45",
				"click Bo 0", "click Bo 46", "click Bo 1", "show Bo");
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts the message
		// exactly: here 2, from the shift-click and from placing into slot 2.
		assertEquals(2, said.split("Additional items may not be stored inside this bookshelf!", -1).length - 1, said);
		assertTrue(window(said).contains("0: WRITTEN_BOOK x1 \"Tale\""), said);
		// Clicking slot 0 leaves the book in the shelf and gives Bo a copy in his own slot 1; no
		// item is left on his cursor.
		assertTrue(said.contains("1: WRITTEN_BOOK x1 \"Tale\""), said);
		assertTrue(window(said).contains("1: BOOK x4"), said);
		assertFalse(said.contains("cursor"), said);
	}

	@Test
	void shopsSellToBuyersWithFundsAndTakeItemsOnlyFromTheirOwner() {
		stored("shelfit.shopowner");
		run("cmd Al si setShop 4", "money Bo 5");
		// Bo's shift-click is refused on the shop. With $5 and a $4 price, Bo ends with 5 - 4 = $1
		// and Al gets $4.
		String said = run("give Bo BOOK", "rightclick Bo", "click Bo 45 shift", "click Bo 0", "money Al", "money Bo");
		assertTrue(said.contains("Additional items may not be stored in a [SHOP] type bookshelf!"), said);
		assertTrue(said.contains("[Bo] written_book purchased for $4.00\n[Bo] New Balance: $1.00"), said);
		assertTrue(said.contains("Al has $4.00"), said);
		run("click Bo 46", "close Bo", "give Al WRITTEN_BOOK 1 More Al x", "rightclick Al", "click Al 45", "click Al 1", "close Al");
		// After Al adds a second book, Bo's remaining $1 cannot cover the $4 price.
		said = run("rightclick Bo", "click Bo 0");
		assertTrue(said.contains("[Bo] Insufficient funds to buy this book!"), said);
	}

	@Test
	void typedShelvesBreakOnlyForOwnerOrAdmin() {
		stored("shelfit.setlocked");
		run("cmd Al si setLocked true");
		// Bo breaking the locked shelf gets the lock message and no drops.
		String said = run("break Bo 2 64 0", "drops");
		assertTrue(said.contains("[Bo] This bookshelf is locked!"), said);
		assertFalse(said.contains("drop"), said);
		// Al's break closes his own open window and drops the book plus BOOK x3.
		said = run("rightclick Al", "break Al 2 64 0", "show Al", "drops");
		assertFalse(said.contains("window"), said);
		assertTrue(said.contains("drop BOOK x3\ndrop WRITTEN_BOOK x1 \"Tale\" by Al"), said);
		// A new plain shelf drops only BOOK x3, whoever breaks it.
		assertEquals("drop BOOK x3", run("block 2 64 0 BOOKSHELF", "rightclick Al", "break Bo 2 64 0", "drops"));
	}

	@Test
	void townyDestroyPermissionDecidesBreaking() throws Exception {
		config("  Towny:\n    Shelf_must_be_in_owned_plot_to_access: true\n");
		// Al is a resident of the plot, but destroy is denied to residents, so his break is
		// refused and nothing drops.
		run("hook towny", "plot 2 0 Town resident Al deny-destroy resident", "join Al", "block 2 64 0 BOOKSHELF", "start",
				"look Al 2 64 0", "give Al BOOK", "hold Al 5", "rightclick Al", "click Al 45", "click Al 0", "close Al");
		String said = run("break Al 2 64 0", "drops");
		assertTrue(said.contains("[Al] You don't have permission to break this bookshelf!"), said);
		assertFalse(said.contains("drop"), said);
	}

	@Test
	void fireDeletesOrSparesShelves() throws Exception {
		stored();
		// Fire removes the unprotected shelf from the saved data.
		run("burn 2 64 0", "stop");
		assertFalse(file("BookshelfData.yml").contains("2,64,0"));
		config("  Shelf Protection:\n    From_fire: true\n");
		run("start", "block 2 64 0 BOOKSHELF", "rightclick Al", "give Al BOOK", "click Al 45", "click Al 0", "close Al", "burn 2 64 0");
		// With From_fire on, the burned shelf still opens with its window.
		assertTrue(run("rightclick Al", "show Al").contains("window \"Bookshelf\""));
	}

	@Test
	void explosionsBreakOrRestoreShelves() throws Exception {
		stored();
		// The output must end with both drops once ten ticks have passed after the blast.
		String said = run("explode 2 64 1 2", "drops", "tick 10", "drops");
		assertTrue(said.endsWith("drop BOOK x3\ndrop WRITTEN_BOOK x1 \"Tale\" by Al [once, twice]"), said);
		run("stop");
		config("  Shelf Protection:\n    From_explosions: true\n");
		run("start", "block 2 64 0 BOOKSHELF", "rightclick Al", "give Al BOOK", "click Al 45", "click Al 0", "close Al", "explode 2 64 1 2", "tick 10");
		said = run("rightclick Al", "show Al");
		// With From_explosions on, the stored BOOK is back in slot 0 after the blast and ten
		// ticks.
		assertTrue(window(said).contains("0: BOOK x1"), said);
	}

	@Test
	void pistonsCarryShelfData() {
		stored();
		// The piston at 2 64 -1 pushes the shelf to 2 64 1 with its book, and the sticky retract
		// brings it back to 2 64 0.
		run("piston 2 64 -1 south extend", "look Al 2 64 1");
		assertTrue(window(run("rightclick Al", "show Al")).contains("WRITTEN_BOOK"));
		run("close Al", "piston 2 64 -1 south retract sticky", "look Al 2 64 0");
		assertTrue(window(run("rightclick Al", "show Al")).contains("WRITTEN_BOOK"));
	}

	@Test
	void worldGuardRegionsAndExcludedRegions() throws Exception {
		// Bo is not a member of region home (given bounds 0 60 0 to 5 70 5), so he is refused.
		run("hook worldguard", "region home 0 60 0 5 70 5 member Al");
		stored("shelfit.excluderegions");
		String said = run("rightclick Bo");
		assertTrue(said.contains("[Bo] You don't have permission to open that in this area."), said);
		// Standing at 1 64 1 inside the region, Al excludes it, which writes home into the config
		// and lets Bo open the shelf until includeRegions.
		run("tp Al 1 64 1", "cmd Al si excludeRegions");
		assertTrue(file("config.yml").contains("- home"));
		assertTrue(run("rightclick Bo", "show Bo").contains("window"));
		run("close Bo", "cmd Al si includeRegions");
		assertTrue(run("rightclick Bo").contains("You don't have permission to open that"));
	}

	@Test
	void townyPlotsGateAccessAndShops() throws Exception {
		config("  Towny:\n    Shelf_must_be_in_owned_plot_to_access: true\n    Shop_shelves_must_be_in_shop_plots: true\n");
		run("hook towny", "plot 2 0 Town resident Al");
		stored("shelfit.shopowner", "shelfit.setfree");
		// setShop is refused until the plot is marked commercial. Bo does not own the plot, so he
		// cannot open the shelf.
		String said = run("cmd Al si setShop 3");
		assertTrue(said.contains("Shop type shelves can only be created in a shop plot you own!"), said);
		run("plot 2 0 Town resident Al commercial");
		assertTrue(run("cmd Al si setShop 3").contains("Shelf type set to shop"));
		said = run("rightclick Bo");
		assertTrue(said.contains("[Bo] You must own this plot to open this bookshelf!"), said);
	}

	@Test
	void commandsChangeShelves() throws Exception {
		stored("shelfit.setfree", "shelfit.setsingle", "shelfit.settitle", "shelfit.setrows", "shelfit.makestorable", "shelfit.reload");
		String said = run("cmd Al si");
		// Help lists setRows and makeStorable but not setShop, since Al lacks shelfit.shopowner.
		assertTrue(said.contains("setRows [# of rows]:") && said.contains("makeStorable:") && !said.contains("setShop"), said);
		said = run("tp Al 2 64 -3", "look Al 2 64 0", "cmd Al si setSingle", "sign 2 64 -1");
		assertTrue(said.contains("sign WALL_SIGN data 2 [Tale, by, Al, ]"), said);
		// A second setSingle returns the shelf to normal and removes its sign.
		said = run("cmd Al si setSingle", "sign 2 64 -1");
		assertTrue(said.contains("Shelf type set to normal\nsign AIR"), said);
		// setSingle then setShop 2 leaves AIR at the sign spot, and setShop with no price reverts
		// the shelf to normal.
		said = run("cmd Al si setSingle", "perm Al *", "cmd Al si setShop 2", "sign 2 64 -1", "cmd Al si setShop");
		assertTrue(said.contains("[Al] Shelf type set to single-display\n[Al] Shelf type set to shop\nsign AIR data 0 [, , , ]\n[Al] Shelf type set to normal"), said);
		// Two 20-character words joined by a space make 41 characters, over the limit of 32. 7 is
		// outside 1 to 6, x is not a number, and no title resets it to the default.
		said = run("cmd Al si setTitle " + "x".repeat(20) + " " + "x".repeat(20), "cmd Al si setRows 7", "cmd Al si setRows x", "cmd Al si setTitle");
		assertTrue(said.contains("Title must be under 32 characters!"), said);
		assertTrue(said.contains("Number of rows must be between 1 and 6!"), said);
		assertTrue(said.contains("Rows must be a number!"), said);
		assertTrue(said.contains("Bookshelf title set to default!"), said);
		said = run("give Al DIRT", "hold Al 0", "cmd Al si makeStorable");
		assertTrue(said.contains("dirts can now be stored in bookshelves"), said);
		// DIRT is saved in the storable list in numeric form, here 3.
		assertTrue(file("config.yml").contains("- 3\n"));
		// Both reload commands work from the console, but setFree needs a player.
		said = run("cmd Al si reload", "console si reloadBookshelfData", "console si setFree", "cmd Al si fly");
		assertTrue(said.contains("ShelfIt configuration reloaded!"), said);
		assertTrue(said.contains("[console] bookshelf data reloaded!"), said);
		assertTrue(said.contains("[console] Command must be used in game!"), said);
		assertTrue(said.contains("[Al] Command not recognized!"), said);
	}

	@Test
	void commandRefusals() {
		stored("shelfit.setfree", "shelfit.setsingle");
		run("perm Bo shelfit.setfree", "block 2 64 3 BOOKSHELF");
		// Bo is refused as a non-owner, 0 70 5 is not a bookshelf, the plain shelf at 2 64 3 holds
		// no books, and Al lacks shelfit.setrows.
		String said = run("cmd Bo si setFree", "cmd Bo si setRows", "look Al 0 70 5", "cmd Al si setFree", "look Al 2 64 3",
				"cmd Al si setFree", "look Al 2 64 0", "cmd Al si setRows");
		assertTrue(said.contains("[Bo] Player must be this bookshelf's owner or a ShelfIt admin to modify this bookshelf!"), said);
		assertTrue(said.contains("[Al] Must be looking at a bookshelf to set its type!"), said);
		assertTrue(said.contains("[Al] Bookshelf must contain books to be modified!"), said);
		assertTrue(said.contains("[Al] You don't have permission to use this command!"), said);
	}
}
