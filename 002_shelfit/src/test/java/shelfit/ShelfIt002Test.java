/*
 * Runs the plugin classes from target/classes inside a Host rooted in a fresh temporary folder,
 * feeds it console-style lines, and asserts on the returned text and on the YAML files left under
 * plugins. Most tests begin with stored(), which leaves one shelf at 2 64 0 owned by Al and
 * holding a written book. Later run calls in the same test continue on that same live host, so
 * types, money and permissions set earlier still apply. Files written before start act as existing
 * config or data, and stop always comes before any read of BookshelfData.yml.
 */
package shelfit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/* Release 002 on the stand-in server, driven by host lines as on the console. */
class ShelfIt002Test {
	/**
	 * Name-based (MD5, version 3) UUID of this string, so it is the same on every run and can be
	 * matched against the Owner value saved for Al.
	 */
	static final String AL = UUID.nameUUIDFromBytes("OfflinePlayer:Al".getBytes()).toString();

	/**
	 * JUnit creates a new empty folder for each test, so no config or shelf data carries over
	 * between tests.
	 */
	@TempDir
	File dir;
	Host host;

	@BeforeEach
	void setUp() {
		// A new host is built before each test; the listener ignores every line it receives, so
		// output is checked only through what run returns.
		host = new Host(dir, new File("target/classes"), line -> {
		});
	}

	/**
	 * Each call returns only the text from its own lines, as the update test shows: its tick 39
	 * call has no notice, and the next call starts with it.
	 */
	String run(String... lines) {
		return host.run(lines);
	}

	/**
	 * Reads a file below plugins and throws if it is absent, so tests that expect no data file
	 * check exists() instead.
	 */
	String file(String name) throws Exception {
		return Files.readString(new File(dir, "plugins/" + name).toPath());
	}

	void write(String name, String text) throws Exception {
		File file = new File(dir, "plugins/" + name);
		// Parent folders are created first so that config or data can be placed before start.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	/**
	 * Keeps only the text before " inventory, holding", so a book in the player's own inventory
	 * cannot satisfy a window check; throws if that marker is missing.
	 */
	static String window(String shown) {
		return shown.substring(0, shown.indexOf(" inventory, holding"));
	}

	/* Al (with the permissions given) has stored a written book in the shelf at 2 64 0; Bo looks at it too. */
	void stored(String... perms) {
		// With no permissions passed, the join line ends in a space. Clicking 45 and then 0 moves
		// Al's held book into shelf slot 0.
		run("hook vault", "join Al " + String.join(" ", perms), "join Bo", "block 2 64 0 BOOKSHELF", "look Al 2 64 0",
				"look Bo 2 64 0", "start", "give Al WRITTEN_BOOK 1 Tale Al once|twice", "hold Al 5", "rightclick Al",
				"click Al 45", "click Al 0", "close Al");
	}

	@Test
	void startWritesEveryOptionWithItsCorrections() throws Exception {
		// Seven rows and an empty free title must be corrected on start, and the Towny option must
		// be switched off because Towny is not hooked.
		write("ShelfIt/config.yml", "Options:\n  Rows_per_shelf: 7\n  Free_bookshelf_title: ''\n  Towny:\n    Shelf_must_be_in_owned_plot_to_access: true\n");
		// An old-style Data folder makes start warn about old data.
		new File(dir, "plugins/ShelfIt/Data").mkdirs();
		String said = run("start");
		assertTrue(said.contains("Setting rows to 6") && said.contains("Setting title to \"Free Books\"") && said.contains("ShelfIt failed to hook into Towny!"), said);
		assertTrue(said.contains("Warning! Old type Shelf-It data found!"), said);
		String yml = file("ShelfIt/config.yml");
		// Options that are absent from the written file must be filled in with their defaults.
		for (String option : new String[] { "- BOOK\n  - BOOK_AND_QUILL\n  - WRITTEN_BOOK\n  - ENCHANTED_BOOK", "Enable_region_shelf_protection: false",
				"Enabled: false", "Shelf_must_be_in_owned_plot_to_access: false", "From_explosions: false", "Notify_of_updates: true" }) {
			assertTrue(yml.contains(option), option + " in " + yml);
		}
		// With only old data present, stop writes no BookshelfData.yml.
		run("stop");
		assertFalse(new File(dir, "plugins/ShelfIt/BookshelfData.yml").exists());
	}

	@Test
	void stopSavesUuidOwnersAndStartReadsThemBack() throws Exception {
		stored();
		run("stop");
		// The owner is saved as Al's UUID with his name on the next line, and after a restart the
		// book is still shown in the window.
		String data = file("ShelfIt/BookshelfData.yml");
		assertTrue(data.contains("Owner: " + AL + "\n      OwnerName: Al") && data.contains("title: Tale"), data);
		assertTrue(window(run("start", "rightclick Al", "show Al")).contains("\"Tale\" by Al"));
	}

	@Test
	void anOwnerThatIsNoUuidRevertsTheShelf() throws Exception {
		// The owner is a plain name rather than a UUID, so loading must log the parse failure and
		// revert the shelf to an ownerless, unlocked one that Bo can open.
		write("ShelfIt/BookshelfData.yml", "Bookshelves:\n  world:\n    2,64,0:\n      Type: Free\n      Owner: Al\n      Locked: true\n");
		String said = run("join Bo", "block 2 64 0 BOOKSHELF", "look Bo 2 64 0", "start", "rightclick Bo", "show Bo");
		assertTrue(said.contains("[console] [ShelfIt] Failed to parse Owner UUID \"Al\"\nat world.2,64,0 from BookshelfData.yml!\n[console] [ShelfIt] Reverting bookshelf to ownerless normal-type shelf!"), said);
		assertTrue(said.contains("Bo window"), said);
		assertFalse(said.contains("locked"), said);
	}

	@Test
	void joiningPlayersAreToldOfANewerRelease() throws Exception {
		// The notice must name v1.6.2, the later of the two listed releases.
		write("releases.txt", "ShelfIt v1.4.0\nShelfIt v1.6.2\n");
		// The updater config points at the local list by file URI.
		write("Updater/config.yml", "releases: " + new File(dir, "plugins/releases.txt").toURI() + "\n");
		// After 39 ticks Al has heard nothing, and one more tick brings the notice; Bo lacks the
		// permission and is never told.
		String said = run("start", "join Al shelfit.notifyofupdates", "join Bo", "tick 39");
		assertFalse(said.contains("[Al]"), said);
		said = run("tick");
		assertTrue(said.startsWith("[Al] [ShelfIt] New version available!\n[Al] [ShelfIt] Download ShelfIt v1.6.2 at:\n[Al] http"), said);
		assertFalse(said.contains("[Bo]"), said);
		// With Notify_of_updates off, even a newer release is not announced to a permitted player
		// after 40 ticks.
		write("releases.txt", "ShelfIt v2.0\n");
		write("ShelfIt/config.yml", "Options:\n  Notify_of_updates: false\n");
		assertFalse(run("stop", "start", "join Di shelfit.notifyofupdates", "tick 40").contains("[Di]"));
	}

	@Test
	void openingRefusesLockedShelvesAndSharesOpenOnes() {
		stored("shelfit.setlocked");
		// Once the shelf is locked Bo is refused while Al still opens it. After Bo gains
		// shelfit.admin he joins Al's open window, so the 18-slot window counts two viewers.
		String said = run("cmd Al si setLocked", "rightclick Bo", "rightclick Al", "perm Bo shelfit.admin", "rightclick Bo", "show Bo");
		assertTrue(said.contains("[Bo] This bookshelf is locked!"), said);
		assertTrue(said.contains("window \"Bookshelf\" 18 slots, 2 viewer(s)"), said);
	}

	@Test
	void freeShelvesHandOutCopiesAndShopsPayTheirOwner() {
		stored("shelfit.setfree", "shelfit.shopowner");
		run("cmd Al si setFree");
		// On the free shelf Bo's shift-clicked BOOK is refused, and clicking slot 0 gives him a
		// copy in his own slot 1.
		String said = run("give Bo BOOK", "rightclick Bo", "click Bo 45 shift", "click Bo 0", "click Bo 46", "close Bo", "show Bo");
		assertTrue(said.contains("Additional items may not be stored inside this bookshelf!") && said.contains("1: WRITTEN_BOOK x1 \"Tale\""), said);
		run("cmd Al si setFree", "cmd Al si setShop 4", "money Bo 5");
		// Bo starts with $5 and buys the $4 book, so Al gets $4 and Bo is left with 5 - 4 = $1.
		said = run("rightclick Bo", "click Bo 45", "click Bo 45", "click Bo 0", "money Al", "money Bo");
		assertTrue(said.contains("[Bo] written_book purchased for $4.00\n[Bo] New Balance: $1.00\nAl has $4.00\nBo has $1.00"), said);
	}

	@Test
	void worldDefaultSinglePutsASignFacingOut() throws Exception {
		// With single as the world default, the first stored book makes a single-display shelf
		// whose sign appears at 1 64 0.
		write("ShelfIt/config.yml", "Options:\n  World Type Defaults:\n    world: single\n");
		stored();
		String said = run("sign 1 64 0", "stop");
		assertTrue(said.contains("sign WALL_SIGN data 4 [Tale, by, Al, ]"), said);
		assertTrue(file("ShelfIt/BookshelfData.yml").contains("Type: Single Display"));
	}

	@Test
	void typedShelvesBreakForTheirOwnerOrAnAdmin() {
		stored("shelfit.shopowner");
		run("cmd Al si setShop 2", "tp Bo 2 64 3", "look Bo 2 64 0");
		// Bo is not the owner of this shop, so his break drops nothing. Al's break closes Bo's
		// open window and drops the book plus BOOK x3, and a plain empty shelf yields only the
		// BOOK x3.
		String said = run("break Bo 2 64 0", "drops");
		assertFalse(said.contains("drop"), said);
		said = run("rightclick Bo", "break Al 2 64 0", "show Bo", "drops");
		assertFalse(said.contains("window"), said);
		assertTrue(said.contains("drop BOOK x3\ndrop WRITTEN_BOOK x1 \"Tale\" by Al"), said);
		assertEquals("drop BOOK x3", run("block 2 64 0 BOOKSHELF", "rightclick Bo", "break Al 2 64 0", "drops"));
	}

	@Test
	void townyDestroyPermissionDecidesBreaking() throws Exception {
		write("ShelfIt/config.yml", "Options:\n  Towny:\n    Shelf_must_be_in_owned_plot_to_access: true\n");
		// Al is a resident of the plot, but destroy is denied to residents, so his break is
		// refused.
		run("hook towny", "plot 2 0 Town resident Al deny-destroy resident");
		stored();
		assertTrue(run("break Al 2 64 0").contains("[Al] You don't have permission to break this bookshelf!"));
	}

	@Test
	void fireExplosionsAndPistons() throws Exception {
		stored();
		// A piston extending from 2 64 -1 pushes the shelf to 2 64 1, and the book must move with
		// it; the sticky retract pulls both back.
		run("piston 2 64 -1 south extend", "look Al 2 64 1");
		assertTrue(window(run("rightclick Al", "show Al")).contains("WRITTEN_BOOK"));
		run("close Al", "piston 2 64 -1 south retract sticky", "look Al 2 64 0");
		assertTrue(window(run("rightclick Al", "show Al")).contains("WRITTEN_BOOK"));
		// Ten ticks after an unprotected blast, the shelf has dropped its books.
		String said = run("close Al", "explode 2 64 1 1", "tick 10", "drops");
		assertTrue(said.contains("drop BOOK x3\ndrop WRITTEN_BOOK"), said);
		// A shelf holding one book that burns is gone from the saved data after stop.
		run("block 2 64 0 BOOKSHELF", "give Al BOOK", "rightclick Al", "click Al 45", "click Al 0", "close Al", "burn 2 64 0", "stop");
		assertFalse(file("ShelfIt/BookshelfData.yml").contains("2,64,0"));
		write("ShelfIt/config.yml", "Options:\n  Shelf Protection:\n    From_fire: true\n    From_explosions: true\n");
		// With both protections on, the stored BOOK survives both the fire and the blast.
		run("start", "block 2 64 0 BOOKSHELF", "give Al BOOK", "rightclick Al", "click Al 45", "click Al 0", "close Al", "burn 2 64 0",
				"explode 2 64 1 1", "tick 10");
		assertTrue(window(run("rightclick Al", "show Al")).contains("BOOK x1"));
	}

	@Test
	void commandsActOnUuidOwners() throws Exception {
		stored("shelfit.setsingle", "shelfit.settitle", "shelfit.setrows", "shelfit.shopowner", "shelfit.makestorable");
		// Help lists setTitle but not Reload, since Al lacks that permission. setSingle places a
		// sign with data 2 at 2 64 -1, and setShop 3 turns it to AIR. Renaming is refused on a
		// shop.
		String said = run("cmd Al si", "tp Al 2 64 -3", "look Al 2 64 0", "cmd Al si setSingle", "sign 2 64 -1", "perm Al *",
				"cmd Al si setShop 3", "sign 2 64 -1", "cmd Al si setRows 3", "cmd Al si setTitle Mine");
		assertTrue(said.contains("setTitle [title]:") && !said.contains("Reload:"), said);
		assertTrue(said.contains("sign WALL_SIGN data 2 [Tale, by, Al, ]\n[Al] Shelf type set to shop\nsign AIR"), said);
		assertTrue(said.contains("Bookshelf rows set to 3!") && said.contains("Only non-shop-type shelves can be renamed!"), said);
		run("perm Bo shelfit.setrows", "perm Bo shelfit.setfree");
		// Bo is neither owner nor admin, so both of his changes are refused. makeStorable with
		// DIRT in hand adds DIRT to the config list.
		said = run("cmd Bo si setRows 4", "cmd Bo si setFree", "give Al DIRT", "hold Al 0", "cmd Al si makeStorable", "stop");
		assertTrue(said.contains("[Bo] Player must be this bookshelf's owner or a ShelfIt admin to modify this bookshelf!"), said);
		assertTrue(file("ShelfIt/config.yml").contains("- DIRT"));
		// A shop's saved title comes from its price: 3 gives "Books for $3.00".
		assertTrue(file("ShelfIt/BookshelfData.yml").contains("Owner: " + AL + "\n      OwnerName: Al\n      Title: Books for $3.00"));
		// setFree from the console needs a player, fly is not a command, and reload works from the
		// console.
		said = run("start", "console si setFree", "cmd Bo si fly", "cmd Bo si setRows", "console si reload");
		assertTrue(said.contains("[console] Command must be used in game!") && said.contains("[Bo] Command not recognized!")
				&& said.contains("[console] ShelfIt configuration reloaded!"), said);
	}
}
