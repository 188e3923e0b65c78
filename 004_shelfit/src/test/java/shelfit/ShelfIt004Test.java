/*
 * Drives a scripted server host with console-like lines and checks the plugin through the text
 * each run returns and the YAML files it leaves under plugins/ShelfIt in a per-test temporary
 * folder. Each test builds its world with run, usually through stored, which leaves a written book
 * in a shelf at 2 64 0 that a second player also faces. Config and data files written by write or
 * old before a start line are what that start reads, and a stop line is what writes
 * BookshelfData.yml for file to check. Messages are matched as substrings, so their exact wording
 * is part of each assertion.
 */
package shelfit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.SelsaVo.shelfit.RawBook;
import me.SelsaVo.shelfit.WrittenBook;
import standin.Host;

/* Release 004 on the stand-in server, driven by host lines as on the console. */
class ShelfIt004Test {
	/**
	 * JUnit supplies a fresh directory for each test, so no plugin files carry over between tests.
	 */
	@TempDir
	File dir;
	Host host;

	@BeforeEach
	void setUp() {
		// A new host per test, given the temporary folder, the target/classes directory and a line
		// consumer that ignores everything passed to it.
		host = new Host(dir, new File("target/classes"), line -> {
		});
	}

	String run(String... lines) {
		return host.run(lines);
	}

	/**
	 * Reads a file under plugins/ShelfIt in the temporary folder; it throws if the plugin never
	 * wrote that file.
	 */
	String file(String name) throws Exception {
		return Files.readString(new File(dir, "plugins/ShelfIt/" + name).toPath());
	}

	void write(String name, String text) throws Exception {
		// The folder is created first so a config can be placed before any start line has run.
		new File(dir, "plugins/ShelfIt").mkdirs();
		Files.writeString(new File(dir, "plugins/ShelfIt/" + name).toPath(), text);
	}

	static String window(String shown) {
		// Keeps only the text before " inventory, holding", so checks stop at the open window and
		// ignore what follows; if that marker is absent, indexOf gives -1 and substring throws.
		return shown.substring(0, shown.indexOf(" inventory, holding"));
	}

	/* Al (with the permissions given) has stored a written book in the shelf at 2 64 0; Bo looks at it too. */
	void stored(String... perms) {
		run("hook vault", "join Al " + String.join(" ", perms), "join Bo", "block 2 64 0 BOOKSHELF", "look Al 2 64 0",
				"look Bo 2 64 0", "start", "give Al WRITTEN_BOOK 1 Tale Al once|twice", "hold Al 5", "rightclick Al",
				"click Al 45", "click Al 0", "close Al");
	}

	/**
	 * One serialized written book, indented to sit under the Items: key of a shelf entry; tests
	 * find it again through its title Tale.
	 */
	static final String BOOK = "      - ==: org.bukkit.inventory.ItemStack\n        type: WRITTEN_BOOK\n        meta:\n          title: Tale\n          author: Al\n          pages: [once]\n";

	@Test
	void startReadsEveryTypeAndStopWritesThemBack() throws Exception {
		// The negative row count and empty free title must be replaced at start, and the Towny
		// option is switched off because no towny hook is added here.
		write("config.yml", "Options:\n  Rows_per_shelf: -3\n  Free_bookshelf_title: ''\n  Towny:\n    Shelf_must_be_in_owned_plot_to_access: true\n");
		write("BookshelfData.yml", "Bookshelves:\n  world:\n    2,64,0:\n      Type: Shop\n      Owner: Al\n      Price: '2.5'\n      Items:\n" + BOOK
				+ "    3,64,0:\n      Type: Free\n      Items:\n" + BOOK + "    4,64,0:\n      Type: Single Display\n      Items:\n" + BOOK);
		// Vault is hooked so the shop price can be formatted; 2.5 must appear as $2.50 in the shop
		// title.
		String said = run("hook vault", "join Bo", "block 2 64 0 BOOKSHELF", "block 3 64 0 BOOKSHELF", "block 4 64 0 BOOKSHELF", "start");
		assertTrue(said.contains("Setting rows to 1") && said.contains("Setting title to \"Free Books\""), said);
		assertTrue(said.contains("Disabling Towny options in ShelfIt's config file!"), said);
		String yml = file("config.yml");
		assertTrue(yml.contains("Rows_per_shelf: 1") && yml.contains("Shop_bookshelf_title: Books for !$!") && yml.contains("From_fire: false"), yml);
		// Each pair is a shelf x coordinate and the window title its type should give; every
		// window has 9 slots because the rows were forced to 1.
		for (String[] shelf : new String[][] { { "2", "Books for $2.50" }, { "3", "Free Books" }, { "4", "Display Bookshelf" } }) {
			said = run("tp Bo " + shelf[0] + " 64 -2", "look Bo " + shelf[0] + " 64 0", "rightclick Bo", "show Bo", "close Bo");
			assertTrue(said.contains("window \"" + shelf[1] + "\" 9 slots") && window(said).contains("\"Tale\""), said);
		}
		run("stop");
		String data = file("BookshelfData.yml");
		// The shop price must survive the stop as the quoted text '2.5'.
		assertTrue(data.contains("Type: Shop\n      Owner: Al\n      Price: '2.5'") && data.contains("Type: Free") && data.contains("Type: Single Display"), data);
		assertTrue(data.contains("title: Tale"), data);
	}

	static ItemStack book(Material type, String title) {
		ItemStack item = new ItemStack(type);
		BookMeta meta = (BookMeta) item.getItemMeta();
		meta.setTitle(title);
		// A null title, used for a writable book, also leaves the author null.
		meta.setAuthor(title == null ? null : "Al");
		meta.setPages("page");
		item.setItemMeta(meta);
		return item;
	}

	/**
	 * Writes one Java-serialized object into plugins/ShelfIt/Data, the older storage form that a
	 * start converts.
	 */
	void old(String name, Object data) throws Exception {
		new File(dir, "plugins/ShelfIt/Data").mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "plugins/ShelfIt/Data/" + name)))) {
			out.writeObject(data);
		}
	}

	@Test
	void oldDataIsConverted() throws Exception {
		// Old keys use doubled coordinates such as 10.0,64.0,-3.0; the converted file must show
		// them as 10,64,-3.
		HashMap<String, WrittenBook[]> written = new HashMap<String, WrittenBook[]>();
		written.put("10.0,64.0,-3.0:world", new WrittenBook[] { new WrittenBook(book(Material.WRITTEN_BOOK, "Tale")) });
		old("ShelfDb1", written);
		HashMap<String, RawBook[]> raw = new HashMap<String, RawBook[]>();
		raw.put("10.0,64.0,-3.0:world", new RawBook[] { new RawBook(book(Material.BOOK_AND_QUILL, null)) });
		old("ShelfDb2", raw);
		HashMap<String, List<Integer>> plain = new HashMap<String, List<Integer>>();
		// Plain books were kept as stack amounts: 5 and 2 must come back as two BOOK items with
		// those amounts.
		plain.put("11.0,64.0,-3.0:world", Arrays.asList(5, 2));
		plain.put("12.0,64.0,-3.0:world", Arrays.asList(1));
		old("ShelfDb3", plain);
		// TypeDb marks the shelf at x 11 free, PriceDb gives x 12 an owner:price value with price
		// 3, and DisplayDb marks x 10 as a single display.
		old("TypeDb", new HashSet<String>(Arrays.asList("11.0,64.0,-3.0:world")));
		HashMap<String, String> shops = new HashMap<String, String>();
		shops.put("12.0,64.0,-3.0:world", "Al:3");
		old("PriceDb", shops);
		old("DisplayDb", new HashSet<String>(Arrays.asList("10.0,64.0,-3.0:world")));
		String said = run("start");
		assertTrue(said.contains("Updating Shelf-It data to new format...") && said.contains("Shelf-It data converted!")
				&& said.contains("Saving data to BookshelfData.yml"), said);
		String data = file("BookshelfData.yml");
		assertTrue(data.contains("    10,64,-3:\n      Type: Single Display\n      Items:\n      - ==: org.bukkit.inventory.ItemStack\n        type: WRITTEN_BOOK"), data);
		assertTrue(data.contains("type: BOOK_AND_QUILL"), data);
		assertTrue(data.contains("    11,64,-3:\n      Type: Free\n      Items:\n      - ==: org.bukkit.inventory.ItemStack\n        type: BOOK\n        amount: 5\n      - ==: org.bukkit.inventory.ItemStack\n        type: BOOK\n        amount: 2"), data);
		assertTrue(data.contains("    12,64,-3:\n      Type: Shop\n      Owner: Al\n      Price: '3'"), data);
	}

	@Test
	void openingIsSharedAndGrowsWithItsItems() throws Exception {
		String said = run("hook vault", "join Al", "join Bo", "block 2 64 0 BOOKSHELF", "look Al 2 64 0", "look Bo 2 64 0", "start",
				"give Al WRITTEN_BOOK 1 Tale Al once", "hold Al 5", "rightclick Al", "rightclick Bo", "show Bo");
		// Both players opened the same shelf, so one 18-slot window lists two viewers.
		assertTrue(said.contains("window \"Bookshelf\" 18 slots, 2 viewer(s)"), said);
		run("click Al 45", "click Al 0", "close Al", "close Bo", "stop");
		// With a row setting of 0, the restarted shelf must open at 9 slots for both players and
		// still hold the book in slot 0.
		write("config.yml", "Options:\n  Rows_per_shelf: 0\n");
		said = run("start", "rightclick Al", "rightclick Bo", "show Bo");
		assertTrue(said.contains("window \"Bookshelf\" 9 slots, 2 viewer(s)\n  0: WRITTEN_BOOK x1 \"Tale\""), said);
	}

	@Test
	void worldGuardTownyAndDisabledShopsRefuseOpening() throws Exception {
		// The WorldGuard region covers only the shelf block and lists the first player as a
		// member, so the second player is refused there.
		run("hook worldguard", "hook towny", "region home 2 64 0 2 64 0 member Al");
		write("config.yml", "Options:\n  Towny:\n    Shelf_must_be_in_owned_plot_to_access: true\n");
		run("plot 2 0 Town resident Al");
		stored("shelfit.shopowner");
		assertTrue(run("rightclick Bo").contains("[Bo] You don't have permission to open that in this area."));
		// The stored shelf becomes a shop at price 1; the second player then faces a new shelf at
		// 3 64 0 and is refused by the Towny plot check.
		run("cmd Al si setShop 1", "block 3 64 0 BOOKSHELF", "tp Bo 3 64 3", "look Bo 3 64 0");
		assertTrue(run("rightclick Bo").contains("[Bo] You must own this plot to open this bookshelf!"));
		run("stop");
		// With shop shelves disabled, the shop refuses to open even for its owner after the
		// restart.
		write("config.yml", "Options:\n  Shop Shelves:\n    Enabled: false\n");
		assertTrue(run("start", "rightclick Al").contains("[Al] Shop type shelves cannot be opened while they are disabled in the config!"));
	}

	@Test
	void freeShelvesRefuseItemsAndHandOutCopies() {
		stored("shelfit.setfree");
		// The owner adds a stack of 4 books to slot 1, then makes the shelf free; the dirt stays
		// in the owner's inventory for the last check.
		run("give Al BOOK 4", "give Al DIRT", "rightclick Al", "click Al 45", "click Al 1", "close Al", "cmd Al si setFree");
		// The second player's shift-click is refused, the click on slot 0 takes a copy and the
		// click on 46 puts it down, so the shelf keeps both items and nothing is left on the
		// cursor.
		String said = run("give Bo BOOK", "rightclick Bo", "click Bo 45 shift", "click Bo 0", "click Bo 46", "click Bo 1", "show Bo");
		assertTrue(said.contains("[Bo] Additional items may not be stored inside this bookshelf!"), said);
		assertTrue(window(said).contains("0: WRITTEN_BOOK") && window(said).contains("1: BOOK x4"), said);
		assertTrue(said.contains("  1: WRITTEN_BOOK x1 \"Tale\" by Al") && !said.contains("cursor"), said);
		said = run("close Bo", "rightclick Al", "click Al 46");
		// Dirt is refused with its own message even for the owner.
		assertTrue(said.contains("[Al] dirts can not be stored in bookshelves!"), said);
	}

	@Test
	void shopsSellOnlyShelfSlotsAndTakeItemsOnlyFromTheirOwner() {
		stored("shelfit.shopowner");
		// The shop price is 4 and the buyer has 5, so one purchase leaves 1 and pays the owner 4.
		run("cmd Al si setShop 4", "money Bo 5", "give Bo BOOK");
		// The clicks on 45 and the shift-click try to add the buyer's book and are refused; the
		// click on slot 0 is the purchase.
		String said = run("rightclick Bo", "click Bo 45", "click Bo 45", "click Bo 45 shift", "click Bo 0", "money Bo", "money Al");
		assertTrue(said.contains("Additional items may not be stored in a [SHOP] type bookshelf!"), said);
		assertTrue(said.contains("[Bo] written_book purchased for $4.00\n[Bo] New Balance: $1.00\nBo has $1.00\nAl has $4.00"), said);
		run("click Bo 46", "close Bo", "give Al WRITTEN_BOOK 1 More Al x", "rightclick Al", "click Al 45", "click Al 1", "close Al");
		// After the owner restocks, a balance of 1 is short of the price of 4.
		assertTrue(run("rightclick Bo", "click Bo 0").contains("[Bo] Insufficient funds to buy this book!"));
	}

	@Test
	void closeSavesNormalShelvesAndAppliesWorldDefaults() throws Exception {
		// A world default of single makes the stored shelf a single display on close, so the sign
		// beside it shows the title and author and the plain book added is not saved.
		write("config.yml", "Options:\n  World Type Defaults:\n    world: single\n");
		stored();
		String said = run("sign 1 64 0", "give Al BOOK", "rightclick Al", "click Al 45", "click Al 1", "close Al", "stop");
		assertTrue(said.contains("sign WALL_SIGN data 4 [Tale, by, Al, ]"), said);
		String data = file("BookshelfData.yml");
		assertTrue(data.contains("Type: Single Display") && !data.contains("type: BOOK\n"), data);
		write("config.yml", "Options:\n  World Type Defaults:\n    world: free\n");
		// With free as the world default, the stocked shelf at 2 64 3 is saved as free, while the
		// clicks at 4 64 3 store nothing and leave no entry.
		run("start", "block 2 64 3 BOOKSHELF", "tp Al 2 64 5", "look Al 2 64 3", "rightclick Al", "click Al 45", "click Al 0", "close Al",
				"block 4 64 3 BOOKSHELF", "tp Al 4 64 5", "look Al 4 64 3", "rightclick Al", "click Al 0", "click Al 45", "close Al", "stop");
		data = file("BookshelfData.yml");
		assertTrue(data.contains("2,64,3:\n      Type: Free") && !data.contains("4,64,3"), data);
	}

	@Test
	void typedShelvesBreakOnlyForTheirOwnersOrAdmins() {
		stored("shelfit.setsingle");
		// The single shelf resists the second player's break, so nothing drops.
		run("cmd Al si setSingle", "tp Bo 2 64 3", "look Bo 2 64 0");
		String said = run("break Bo 2 64 0", "drops");
		assertFalse(said.contains("drop"), said);
		// The owner's break closes the window the second player had open and drops the shelf's 3
		// books and the stored written book.
		said = run("rightclick Bo", "break Al 2 64 0", "show Bo", "drops");
		assertFalse(said.contains("window"), said);
		assertTrue(said.contains("drop BOOK x3\ndrop WRITTEN_BOOK x1 \"Tale\" by Al"), said);
		// A shelf placed at the same spot opens with the plain title, so the old type was cleared
		// by the break.
		said = run("block 2 64 0 BOOKSHELF", "rightclick Bo", "show Bo");
		assertTrue(said.contains("window \"Bookshelf\""), said);
	}

	@Test
	void townyDestroyPermissionDecidesBreaking() throws Exception {
		write("config.yml", "Options:\n  Towny:\n    Shelf_must_be_in_owned_plot_to_access: true\n");
		// The plot denies destroy to residents, so the owner's break is refused through Towny.
		run("hook towny", "plot 2 0 Town resident Al deny-destroy resident");
		stored();
		assertTrue(run("break Al 2 64 0").contains("[Al] You don't have permission to break this bookshelf!"));
	}

	@Test
	void fireExplosionsAndPistons() throws Exception {
		stored("shelfit.setfree");
		// The extending piston moves the free shelf one block south, and its window title shows
		// the type followed the block; the sticky retraction then pulls it back.
		run("cmd Al si setFree", "piston 2 64 -1 south extend", "look Bo 2 64 1");
		assertTrue(run("rightclick Bo", "show Bo").contains("window \"Free Books\""));
		run("close Bo", "piston 2 64 -1 south retract sticky", "look Bo 2 64 0");
		assertTrue(run("rightclick Bo", "show Bo").contains("window \"Free Books\""));
		// An explosion beside the shelf drops its books; tick 10 advances time before the drops
		// are listed.
		String said = run("close Bo", "explode 2 64 1 1", "tick 10", "drops");
		assertTrue(said.contains("drop BOOK x3\ndrop WRITTEN_BOOK"), said);
		// The burn clears the shelf's data, so the replaced block opens as a plain shelf and the
		// saved file has no entry at 2,64,0.
		run("block 2 64 0 BOOKSHELF", "rightclick Al", "give Al BOOK", "click Al 45", "click Al 0", "close Al", "cmd Al si setFree", "burn 2 64 0",
				"block 2 64 0 BOOKSHELF");
		assertTrue(run("rightclick Bo", "show Bo").contains("window \"Bookshelf\""));
		run("close Bo", "stop");
		assertFalse(file("BookshelfData.yml").contains("2,64,0"));
		// With fire and explosion protection on, the stocked shelf keeps its book through both.
		write("config.yml", "Options:\n  Shelf Protection:\n    From_fire: true\n    From_explosions: true\n");
		run("start", "block 2 64 0 BOOKSHELF", "rightclick Al", "give Al BOOK", "click Al 45", "click Al 0", "close Al", "burn 2 64 0",
				"explode 2 64 1 1", "tick 10");
		assertTrue(window(run("rightclick Al", "show Al")).contains("BOOK x1"));
	}

	@Test
	void commandsChangeTypes() throws Exception {
		stored("shelfit.setfree", "shelfit.setsingle", "shelfit.shopowner", "shelfit.makestorable");
		// The help lists only commands the player may use, so Reload is missing without
		// shelfit.reload.
		String said = run("cmd Al si");
		assertTrue(said.contains("setShop [price]:") && said.contains("makeStorable:") && !said.contains("Reload:"), said);
		assertTrue(run("cmd Al si setShop").contains("Price must be specified!"));
		run("cmd Al si setSingle");
		// The first setShop is refused for lacking shelfit.admin, setFree is accepted, and the
		// second setShop is refused again.
		said = run("cmd Al si setShop 2", "cmd Al si setFree", "sign 1 64 0", "cmd Al si setShop 2");
		assertTrue(said.contains("shelfit.admin permission required to change this shelf's type!\n[Al] /si\n[Al] Shelf type set to free\nsign AIR"), said);
		assertTrue(said.endsWith("shelfit.admin permission required to change this shelf's type!\n[Al] /si"), said);
		run("cmd Al si setFree", "cmd Al si setShop 2", "perm Bo shelfit.setfree");
		// The second player may not retype the owner's shop; the owner's setShop without a price
		// reverts it to normal, and with a price makes it a shop again.
		said = run("cmd Bo si setFree", "cmd Al si setShop", "cmd Al si setShop 3");
		assertTrue(said.contains("Only the shop owner or Shelf-It admins can change this shop's type!\n[Bo] /si\n[Al] Shelf type set to normal\n[Al] Shelf type set to shop"), said);
		// makeStorable acts on the held item type and toggles: the first call allows dirt, the
		// second takes that back.
		said = run("give Al DIRT", "hold Al 0", "cmd Al si makeStorable", "cmd Al si makeStorable");
		assertTrue(said.contains("dirts can now be stored in bookshelves\n") && said.contains("dirts can now not be stored"), said);
	}

	@Test
	void setShopOutsideAnOwnedShopPlotKeepsAFreeShelfFree() throws Exception {
		write("config.yml", "Options:\n  Towny:\n    Shop_shelves_must_be_in_shop_plots: true\n");
		run("hook towny", "plot 2 0 Town resident Al");
		stored("shelfit.setfree", "shelfit.shopowner", "shelfit.admin");
		// Shop plots are required and this plot is not one, so setShop fails and the shelf stays
		// free for the second player.
		String said = run("cmd Al si setFree", "cmd Al si setShop 3", "rightclick Bo", "show Bo");
		assertTrue(said.contains("[Al] Shop type shelves can only be created in a shop plot you own!"), said);
		assertTrue(said.contains("Bo window \"Free Books\""), said);
	}

	@Test
	void commandRefusals() throws Exception {
		run("hook worldguard", "region home 0 60 0 5 70 5");
		stored("shelfit.setfree", "shelfit.excluderegions", "shelfit.reload");
		String said = run("cmd Bo si setFree", "look Al 0 70 5", "cmd Al si setFree", "block 2 64 3 BOOKSHELF", "look Al 2 64 3",
				"cmd Al si setFree", "console si setFree", "console si", "cmd Al si fly", "cmd Bo si reload", "console si reload",
				"console si reloadBookshelfData", "cmd Al si excludeRegions", "tp Al 20 64 20", "cmd Al si includeRegions");
		// Each message must appear somewhere in the combined output; their order is not checked.
		for (String message : new String[] { "[Bo] You don't have permission to use this command!", "[Al] Must be looking at a bookshelf to set its type!",
				"[Al] Bookshelf must contain books to set a type!", "[console] Command must be used in game!", "[Al] Command not recognized!",
				"[console] ShelfIt configuration reloaded!", "[console] bookshelf data reloaded!", "[Al] home added to excluded regions!",
				"[Al] No regions found!" }) {
			assertTrue(said.contains(message), message + " in " + said);
		}
		// excludeRegions must also write the region name into config.yml as a list entry.
		assertTrue(file("config.yml").contains("- home"));
	}
}
