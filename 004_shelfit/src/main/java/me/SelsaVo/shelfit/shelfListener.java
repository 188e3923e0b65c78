/*
 * Turns bookshelves into storage: a right-click opens a chest-type inventory filled from an item
 * list stored under a "world.x,y,z" key, and closing the last view writes the contents back under
 * that key. Each shelf is normal, free, single or shop, depending on which ShelfIt set or map
 * holds its key. Clicks are filtered by that type, and shop purchases move money between buyer and
 * seller. Break, burn, explosion and piston handlers keep the stored lists and type entries in
 * step with the block, dropping contents or moving keys. All shared state lives in static
 * collections on ShelfIt, so every handler must build the key in the same format.
 */
package me.SelsaVo.shelfit;

import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.TownBlock;
import com.palmergames.bukkit.towny.object.TownyPermission;
import com.palmergames.bukkit.towny.object.TownyUniverse;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.bukkit.BukkitUtil;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Has no fields of its own; the handlers work together only through ShelfIt's static collections
 * and the shared location key.
 */
class shelfListener implements Listener {
	@EventHandler
	public void onShelfCheck(PlayerInteractEvent e) {
		// A cancellation made earlier in the event chain also stops the shelf from opening.
		if (e.isCancelled()) { return; }
		// Placing a block, sign or painting or using flint and steel against a shelf keeps its
		// normal effect instead of opening the shelf.
		if (e.isBlockInHand()||e.getPlayer().getItemInHand().getType() == Material.SIGN||e.getPlayer().getItemInHand().getType() == Material.PAINTING||e.getPlayer().getItemInHand().getType() == Material.FLINT_AND_STEEL) { return; }
		if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
			if (!(e.getClickedBlock().getType() == Material.BOOKSHELF)) { return; }
			// With ShelfIt.hide set, only the four side faces open a shelf; clicks on the top or
			// bottom fall through to normal handling.
			if (ShelfIt.hide&&(e.getBlockFace() == BlockFace.UP||e.getBlockFace() == BlockFace.DOWN)) { return; }
			if (ShelfIt.wgE) {
				WorldGuardPlugin wG = ShelfIt.sI.getWorldGuard();
				if (wG != null) {
					RegionManager rG = wG.getRegionManager(e.getPlayer().getWorld());
					if (rG != null) {
						Vector vShelf = BukkitUtil.toVector(e.getClickedBlock().getLocation());
						LocalPlayer lPlayer = wG.wrapPlayer(e.getPlayer());
						ApplicableRegionSet rSet = rG.getApplicableRegions(vShelf);
						Iterator<ProtectedRegion> nameCheck = rSet.iterator();
						Boolean isExcluded = true;
						// isExcluded stays true only if every applicable region id is in
						// ShelfIt.wgRegions, and an empty region set also leaves it true. For
						// example, regions {spawn, market} with only spawn listed give false.
						while(nameCheck.hasNext()) { if (!ShelfIt.wgRegions.contains(nameCheck.next().getId())) { isExcluded = false; } }
						// Access is refused only when both hold: the player is not a member of all
						// applicable regions, and at least one region is not excluded.
						if (!rSet.isMemberOfAll(lPlayer)&&!isExcluded) { e.getPlayer().sendMessage(ChatColor.DARK_RED + "You don't have permission to open that in this area."); return; }
					}
				}
			}
			// A key looks like "world.10,64,-3". onShelfClose parses it back into coordinates, so
			// every handler must build it exactly this way or lookups miss.
			String loc = e.getPlayer().getWorld().getName()+"."+e.getClickedBlock().getLocation().getBlockX()+","+e.getClickedBlock().getLocation().getBlockY()+","+e.getClickedBlock().getLocation().getBlockZ();
			if (ShelfIt.inTown) {
				// Free, shop and single shelves skip the Towny check; only an untyped shelf
				// requires the clicker to be the plot's resident.
				if (!ShelfIt.isFree.contains(loc)&&!ShelfIt.ecoS.containsKey(loc)&&!ShelfIt.singles.contains(loc)) {
					TownBlock tBlock = TownyUniverse.getTownBlock(e.getClickedBlock().getLocation());
					if (tBlock == null) { e.getPlayer().sendMessage(ChatColor.RED + "Only bookshelves in towns can be accessed!"); return; }
					if (!tBlock.hasResident()) { e.getPlayer().sendMessage(ChatColor.RED + "You must own this plot to open this bookshelf!"); return; }
					// Any exception from the resident lookup is treated the same as not owning the
					// plot.
					try { if (!tBlock.getResident().getName().equals(e.getPlayer().getName())) { e.getPlayer().sendMessage(ChatColor.RED + "You must own this plot to open this bookshelf!"); return; } }
					catch (Exception ex) { ex.printStackTrace(); e.getPlayer().sendMessage(ChatColor.RED + "You must own this plot to open this bookshelf!"); return; }
				}
			}
			// sName is the inventory title. The free, shop and single checks run in that order, so
			// a later match overrides an earlier one, and an empty result falls back to shelfName.
			String sName = "";
			if (ShelfIt.isFree.contains(loc)) { sName = ShelfIt.freeName; }
			if (ShelfIt.ecoS.containsKey(loc)) { 
				if (ShelfIt.ssE) { 
				sName = ShelfIt.shopName; 
				// An ecoS value has the form "seller:price". For "owner1:12.5", "!$!" becomes
				// eco.format(12.5) and "!N!" becomes "owner1"; a value without ":" or with a
				// non-numeric price throws here.
				if (sName.contains("!$!")) { sName = sName.replace("!$!", ShelfIt.eco.format(Double.valueOf(ShelfIt.ecoS.get(loc).substring(ShelfIt.ecoS.get(loc).indexOf(":")+1,ShelfIt.ecoS.get(loc).length())))); }
				if (sName.contains("!N!")) { sName = sName.replace("!N!", ShelfIt.ecoS.get(loc).substring(0, ShelfIt.ecoS.get(loc).indexOf(":"))); }} 
				// While shop shelves are disabled, they refuse to open instead of falling back to
				// another title.
				if (!ShelfIt.ssE) {
					e.getPlayer().sendMessage(ChatColor.RED + "Shop type shelves cannot be opened while they are disabled in the config!");
					e.getPlayer().sendMessage(ChatColor.RED + "To access the shelf immediately, change its type to normal or free");
					return;
				}
			}
			if (ShelfIt.singles.contains(loc)) { sName = ShelfIt.singleName; }
			if (sName.equalsIgnoreCase("")) { sName = ShelfIt.shelfName; }
			// A longer title keeps only its first 32 characters; a 40-character shopName, for
			// example, loses its last 8.
			if (sName.length() > 32) { sName = sName.substring(0, 32); }
			// Stored contents or a current viewer both lead into this branch. An untyped empty
			// shelf that nobody has open skips it.
			if (ShelfIt.shelfInv.containsKey(loc)||ShelfIt.lC.containsValue(loc)) { 
				if (ShelfIt.lC.containsValue(loc)) { 
					Iterator<String> players = ShelfIt.lC.keySet().iterator();
					String pname = "";
					// Scans for the first player name whose value in ShelfIt.lC equals loc,
					// ignoring case; pname stays "" if none matches.
					while (players.hasNext()&&pname.equalsIgnoreCase("")) { pname = players.next(); if (!ShelfIt.lC.get(pname).equalsIgnoreCase(loc)) { pname = ""; } }
					Player player = e.getPlayer().getServer().getPlayer(pname);
					if (player != null) {
						if (player.getOpenInventory().getTopInventory().getType() == InventoryType.CHEST) {
							// The new viewer opens the same top Inventory object as the first, so
							// both edit one shared inventory. onShelfClose saves only when the
							// last of them closes.
							e.getPlayer().openInventory(player.getOpenInventory().getTopInventory()); 
							ShelfIt.lC.put(e.getPlayer().getName(), loc);} 
						else { ShelfIt.lC.remove(pname); }
					}
					else { ShelfIt.lC.remove(pname); }
					return;
				}
				Inventory inv;
				int invSize = ShelfIt.shelfInv.get(loc).size();
				// Stored stacks can outnumber the configured slots, and the rows then grow to fit.
				// For example, with rows=3 (27 slots) and 30 stacks, 30/9=3 with remainder 3,
				// giving 4 rows of 36 slots.
				if (invSize > (9*ShelfIt.rows)) {
					int nuRows = 0;
					if (invSize % 9 > 0) { nuRows = (invSize / 9) + 1; }
					else { nuRows = invSize / 9; }
					inv = ShelfIt.sI.getServer().createInventory(null, 9*nuRows, sName);
				}
				else { inv = ShelfIt.sI.getServer().createInventory(null, 9*ShelfIt.rows, sName); }
				Iterator<ItemStack> shelfI = ShelfIt.shelfInv.get(loc).iterator();
				while (shelfI.hasNext()) {
					// firstEmpty packs stored stacks into consecutive slots from 0, so any gaps
					// the shelf had when saved are gone.
					inv.setItem(inv.firstEmpty(), shelfI.next());
				}
			e.getPlayer().openInventory(inv);
			ShelfIt.lC.put(e.getPlayer().getName(), loc);
			return;}
			// A shelf with no stored contents and no viewer opens as an empty inventory of the
			// configured size.
			Inventory inv = ShelfIt.sI.getServer().createInventory(null, 9*ShelfIt.rows, sName);
			e.getPlayer().openInventory(inv);
			// The recorded name and location let the click and close handlers recognise this view
			// as a shelf.
			ShelfIt.lC.put(e.getPlayer().getName(), loc);
		}
		return;
		}
	@EventHandler
	public void shelfInteraction(InventoryClickEvent e) {
		// Only views opened by onShelfCheck are handled; every other inventory click passes
		// through unchanged.
		if(ShelfIt.lC.containsKey(e.getWhoClicked().getName())) {
			if (e.getSlot() == InventoryView.OUTSIDE) { return; }
			Player player = (Player)e.getWhoClicked();
			int rawS = e.getRawSlot(); 
			String loc = ShelfIt.lC.get(player.getName());
			// convertSlot returns the raw index unchanged only for top (shelf) slots. This branch
			// therefore handles clicks on the player's own inventory, and later tests of rawS ==
			// convertSlot(rawS) mean "a shelf slot".
			if (rawS != e.getView().convertSlot(rawS)) {
				rawS = e.getView().convertSlot(rawS);
				// Clicking any player item whose type id is missing from itemFilter is cancelled,
				// shift or not. The message adds "s" to the lowercased type, e.g. "diamonds".
				if (!((e.getView().getBottomInventory().getItem(rawS) == null))) { if (!ShelfIt.itemFilter.contains(e.getView().getBottomInventory().getItem(rawS).getTypeId())) { player.sendMessage(ChatColor.RED + e.getView().getBottomInventory().getItem(rawS).getType().toString().toLowerCase() +"s can not be stored in bookshelves!"); e.setCancelled(true); return; } }
				// A shift-click sends the item straight into the shelf, so the type rules that
				// apply to placing are checked here as well.
				if (e.isShiftClick() && e.getView().getBottomInventory().getItem(rawS) != null) {
					// When eatBook is set, free and single shelves refuse books, books and quills
					// and written books shift-clicked in from the player inventory.
					if ((ShelfIt.isFree.contains(loc)||ShelfIt.singles.contains(loc))&&ShelfIt.eatBook&&((e.getView().getBottomInventory().getItem(rawS).getType() == Material.WRITTEN_BOOK)||(e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK_AND_QUILL)||(e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK))) { player.sendMessage(ChatColor.RED + "Additional items may not be stored inside this bookshelf!"); e.setCancelled(true); return; }
			// Only the seller, compared by name ignoring case, may shift-click books into a shop
			// shelf.
			if  (ShelfIt.ecoS.containsKey(loc)&&!ShelfIt.ecoS.get(loc).substring(0, ShelfIt.ecoS.get(loc).indexOf(":")).equalsIgnoreCase(e.getWhoClicked().getName())&&((e.getView().getBottomInventory().getItem(rawS).getType() == Material.WRITTEN_BOOK)||(e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK_AND_QUILL)||(e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK))) { player.sendMessage(ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[SHOP]" + ChatColor.RED + " type bookshelf!"); e.setCancelled(true); return; }
				}
				// Restores the raw index so the checks below see rawS differing from
				// convertSlot(rawS) and treat this as a bottom-inventory click.
				rawS = e.getRawSlot();
			}
			// A non-air cursor means the player is placing something into the clicked slot.
			if (e.getCursor().getType() != Material.AIR) {
			// When eatBook is set, a free or single shelf refuses any item placed into one of its
			// slots, whatever its type.
			if ((ShelfIt.isFree.contains(loc)||ShelfIt.singles.contains(loc))&&(rawS == e.getView().convertSlot(rawS))&&ShelfIt.eatBook) { player.sendMessage(ChatColor.RED + "Additional items may not be stored inside this bookshelf!"); e.setCancelled(true); return; }
			if (ShelfIt.ecoS.containsKey(loc)&&!ShelfIt.ecoS.get(loc).substring(0, ShelfIt.ecoS.get(loc).indexOf(":")).equalsIgnoreCase(e.getWhoClicked().getName())&&(rawS == e.getView().convertSlot(rawS))) { player.sendMessage(ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[SHOP]" + ChatColor.RED + " type bookshelf!"); e.setCancelled(true); return; }
			// Placements into shelf slots must pass the same itemFilter type check as
			// shift-clicks.
			if (!ShelfIt.itemFilter.contains(e.getCursor().getTypeId())&&(rawS == e.getView().convertSlot(rawS))) { player.sendMessage(ChatColor.RED + e.getCursor().getType().toString().toLowerCase() +"s can not be stored in bookshelves!"); e.setCancelled(true); return; }
			}
			if (e.getCursor().getType() == Material.AIR) {
				// Taking from a free or single shelf: the cursor is empty, the slot is in the
				// shelf, and it holds an item.
				if ((ShelfIt.isFree.contains(loc)||ShelfIt.singles.contains(loc))&&(rawS == e.getView().convertSlot(rawS))&&(e.getView().getTopInventory().getItem(rawS))!=null) { 
					// Plain books cannot be taken from these shelves unless ShelfIt.fBook is set.
					if (e.getView().getTopInventory().getItem(rawS).getType() == Material.BOOK&&!ShelfIt.fBook) { e.setCancelled(true); return; }
					// The cursor receives the slot's item while the slot is set back to it, and
					// the click is cancelled. The shelf keeps its contents and the taker still
					// gets the item.
					if (ShelfIt.itemFilter.contains(e.getView().getTopInventory().getItem(rawS).getTypeId())) { ItemStack i = e.getView().getTopInventory().getItem(rawS); e.getView().setCursor(i); e.getView().getTopInventory().setItem(rawS, i); e.setCancelled(true); return; }
				}
				if (ShelfIt.ecoS.containsKey(loc)&&(rawS == e.getView().convertSlot(rawS))) {
					// The seller and price are split out of the "seller:price" value at its first
					// ":".
					Double price = Double.valueOf(ShelfIt.ecoS.get(loc).substring(ShelfIt.ecoS.get(loc).indexOf(":")+1,ShelfIt.ecoS.get(loc).length()));
					String seller = ShelfIt.ecoS.get(loc).substring(0, ShelfIt.ecoS.get(loc).indexOf(":"));
					if (e.getView().getTopInventory().getItem(rawS) != null) {
						// The seller takes items from their own shop shelf without being charged.
						if (player.getName().equalsIgnoreCase(seller)) { return; }
						// The buyer's balance minus the price must not be negative; balance 10 and
						// price 12.5 give -2.5, so the click is cancelled and the inventory
						// closed.
						if (ShelfIt.eco.getBalance(player.getName())-price < 0) { e.setCancelled(true); player.closeInventory(); player.sendMessage(ChatColor.RED + "Insufficient funds to buy this book!"); return; }
						// The click is left uncancelled, so the item moves to the cursor as usual
						// while the price is withdrawn from the buyer and deposited to the seller.
						if (ShelfIt.itemFilter.contains(e.getView().getTopInventory().getItem(rawS).getTypeId())) { ShelfIt.eco.withdrawPlayer(player.getName(), price); ShelfIt.eco.depositPlayer(seller, price); player.sendMessage(ChatColor.GREEN + e.getView().getTopInventory().getItem(rawS).getType().toString().toLowerCase() +" purchased for " + ShelfIt.eco.format(price));player.sendMessage(ChatColor.GREEN + "New Balance: " + ShelfIt.eco.format(ShelfIt.eco.getBalance(player.getName()))); return; }
					}
				}
			}
		}
		}
	@EventHandler
	public void onShelfClose(InventoryCloseEvent e) {
		if (ShelfIt.lC.containsKey(e.getPlayer().getName())) {
			String loc = ShelfIt.lC.get(e.getPlayer().getName());
			// Removing this player's entry first means later ShelfIt.lC lookups for this location
			// find only the remaining viewers.
			ShelfIt.lC.remove(e.getPlayer().getName());
			// Free and single shelves never write edits back here, so their stored contents stay
			// as they were.
			if (ShelfIt.isFree.contains(loc)||ShelfIt.singles.contains(loc)) { return; }
			// Someone else still has the shared inventory open, so saving is left to whoever
			// closes it last.
			if (e.getViewers().size()>1) { return; }
			List<ItemStack> stacks = new ArrayList<ItemStack>();
			// Empty slots are skipped, so the saved list holds only real stacks, in slot order.
			for (int x = 0; x < e.getInventory().getSize(); x++) {
				if (e.getInventory().getItem(x) != null) { stacks.add(e.getInventory().getItem(x)); }
			}
			// A non-empty inventory is saved. An emptied one falls through and loses its stored
			// entry below.
			if (stacks.size() != 0) {
				ShelfIt.shelfInv.put(loc, stacks);
				// The world default is applied only to a shelf that has no free, shop or single
				// entry yet.
				if (ShelfIt.worldDefault.containsKey(e.getPlayer().getWorld().getName())) {
					if (ShelfIt.worldDefault.get(e.getPlayer().getWorld().getName()).equalsIgnoreCase("free")&&!ShelfIt.ecoS.containsKey(loc)&&!ShelfIt.singles.contains(loc)&&!ShelfIt.isFree.contains(loc)) { ShelfIt.isFree.add(loc); }
					if (ShelfIt.worldDefault.get(e.getPlayer().getWorld().getName()).equalsIgnoreCase("single")&&!ShelfIt.ecoS.containsKey(loc)&&!ShelfIt.singles.contains(loc)&&!ShelfIt.isFree.contains(loc)) { 
						int totalBooks = 0;
						
						String[] book = new String[2];
						if (ShelfIt.shelfInv.containsKey(loc)) {
							Iterator<ItemStack> stackI = ShelfIt.shelfInv.get(loc).iterator(); 
							while (stackI.hasNext()) {
								ItemStack stack = stackI.next();			
								// Any stack that is not a written book leaves the shelf untyped.
								// Its contents have already been saved above.
								if (stack.getType() != Material.WRITTEN_BOOK) { return; }
								// Counts stacks, not items. The title and author kept in book are
								// those of the last stack seen.
								totalBooks++;
								book[0] = ((BookMeta) stack.getItemMeta()).getTitle();
								book[1] = ((BookMeta) stack.getItemMeta()).getAuthor();
							}
						}
						
						// Only a shelf holding exactly one written-book stack becomes a single
						// shelf.
						if (totalBooks != 1) { return; }
						ShelfIt.singles.add(loc);
						Player player = (Player)e.getPlayer();
						String tloc = loc;
						int[] coords = new int[3];
						// Parses the key back into numbers. "world.10,64,-3" yields 10 from
						// between the first "." and the first ",", then 64, then -3.
						coords[0] = Integer.parseInt(tloc.substring(loc.indexOf(".")+1, tloc.indexOf(",")));
						tloc = tloc.substring((tloc.indexOf(",")+1));
						coords[1] = Integer.parseInt(tloc.substring(0,tloc.indexOf(",")));
						tloc = tloc.substring((tloc.indexOf(",")+1));
						coords[2] = Integer.parseInt(tloc);
						Block block = player.getWorld().getBlockAt(coords[0],coords[1],coords[2]);
						Block sblock;
						// The sign goes on the face toward the player: south when the player's Z
						// is greater, north when it is smaller. A sign is only placed where that
						// neighbour is air, using the data value paired with that face.
						if (player.getLocation().getBlockZ() > block.getLocation().getBlockZ()) { sblock = block.getRelative(BlockFace.SOUTH); if (sblock.getType() == Material.AIR) { sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 0x3, false); } }
						else {
							if (player.getLocation().getBlockZ() < block.getLocation().getBlockZ()) { sblock = block.getRelative(BlockFace.NORTH); if (sblock.getType() == Material.AIR) { sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 0x2, false); } }
							else {
								// With equal Z, X decides: east when the player's X is greater,
								// otherwise west, which also covers equal X.
								if (player.getLocation().getBlockX() > block.getLocation().getBlockX()) { sblock = block.getRelative(BlockFace.EAST); if (sblock.getType() == Material.AIR) { sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 0x5, false); } }
								else { sblock = block.getRelative(BlockFace.WEST); if (sblock.getType() == Material.AIR) { sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 0x4, false); } }
							}
						}
						// The title, "by" and author are written onto whatever wall sign now sits
						// on the chosen face, whether just placed or already there.
						if (sblock.getType() == Material.WALL_SIGN) { Sign sign = (Sign) sblock.getState();	sign.setLine(0, book[0]);sign.setLine(1,"by");	sign.setLine(2,book[1]); sign.update(true); }
						return;
					}
				}
				return;
			}
			// An emptied shelf loses its stored list, but its free, single or shop entry is left
			// as it was.
			if (ShelfIt.shelfInv.containsKey(loc)) { ShelfIt.shelfInv.remove(loc); }
			return;
		}
	}
	/**
	 * Returns true to deny the break, and onBreak then cancels the event. Returns false after
	 * removing the block, dropping books and contents, and clearing every entry for loc. A null
	 * player, as from explosions, skips all permission checks.
	 */
	public Boolean breakerBreaker(String loc,Block block,Player player) {
		if (ShelfIt.inTown&&player!=null) {
			TownBlock tBlock = TownyUniverse.getTownBlock(block.getLocation());
			try {
				Resident res = TownyUniverse.getDataSource().getResident(player.getName());
			if (tBlock != null) {
				// Town residents need the resident DESTROY permission and others need the outsider
				// one; any exception during the lookup denies the break.
				if (tBlock.getTown().hasResident(res)) { if (!res.getPermissions().getResidentPerm(TownyPermission.ActionType.DESTROY)){ player.sendMessage(ChatColor.RED + "You don't have permission to break this bookshelf!"); return true; }}
				else { if (!res.getPermissions().getOutsiderPerm(TownyPermission.ActionType.DESTROY)) { player.sendMessage(ChatColor.RED + "You don't have permission to break this bookshelf!"); return true; }}}
			}
			catch(Exception e) { e.printStackTrace(); return true; }
		}
		// Free shelves can only be broken by holders of shelfit.admin or "*".
		if (ShelfIt.isFree.contains(loc)&&player!=null) { if (!player.hasPermission("shelfit.admin")&&!player.hasPermission("*")) { return true; } }
		// The author comes from the first stored stack's BookMeta, so this relies on shelfInv
		// having an entry at loc, as onBreak checks.
		if (ShelfIt.singles.contains(loc)&&player!=null) { String author = ((BookMeta)ShelfIt.shelfInv.get(loc).get(0).getItemMeta()).getAuthor(); if (!player.hasPermission("shelfit.admin")&&!player.hasPermission("*")&&!player.getName().equalsIgnoreCase(author)) { return true; }}
		// Only admins or the seller named before ":" may break a shop shelf.
		if (ShelfIt.ecoS.containsKey(loc)&&player!=null) { if (!player.hasPermission("shelfit.admin")&&!player.hasPermission("*")&&!ShelfIt.ecoS.get(loc).substring(0, ShelfIt.ecoS.get(loc).indexOf(":")).equalsIgnoreCase(player.getName())) { return true; }}
		// Viewers are closed before any drops, so onShelfClose saves a normal shelf's latest
		// contents into shelfInv first. The viewer list is copied because closing changes it
		// during iteration.
		if (ShelfIt.lC.containsValue(loc)) { 
			Iterator<String> players = ShelfIt.lC.keySet().iterator();
			String pname = "";
			while (players.hasNext()&&pname.equalsIgnoreCase("")) { pname = players.next(); if (!ShelfIt.lC.get(pname).equalsIgnoreCase(loc)) { pname = ""; } }
			Player originalPlayer = ShelfIt.sI.getServer().getPlayer(pname);
			ListIterator<HumanEntity> viewers = new ArrayList<HumanEntity>(originalPlayer.getOpenInventory().getTopInventory().getViewers()).listIterator();
			while (viewers.hasNext()) { viewers.next().closeInventory(); }
		}
		// The type id is read before the block becomes air, so the step-sound effect uses the
		// shelf's own break particles.
		int typeId = block.getTypeId();
		block.setType(Material.AIR);
		block.getWorld().playEffect(block.getLocation(), Effect.STEP_SOUND, typeId);
		
		// Three books are always dropped for the shelf block itself, then the stored stacks.
		block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Material.BOOK,3));
		// Closing the last viewer of an emptied normal shelf has already removed its items.
		if (ShelfIt.shelfInv.containsKey(loc)) {
			Iterator<ItemStack> stackI = ShelfIt.shelfInv.get(loc).iterator(); 
			while (stackI.hasNext()) {
				block.getWorld().dropItemNaturally(block.getLocation(), stackI.next());
			}
		}
		ShelfIt.shelfInv.remove(loc);
		if (ShelfIt.isFree.contains(loc)) { ShelfIt.isFree.remove(loc); }
		if (ShelfIt.singles.contains(loc)) { ShelfIt.singles.remove(loc); }
		if (ShelfIt.ecoS.containsKey(loc)) { ShelfIt.ecoS.remove(loc); }
		return false;
	}
	/**
	 * Runs at HIGH priority and skips breaks already cancelled by another listener.
	 */
	@EventHandler(priority = EventPriority.HIGH,ignoreCancelled=true)
	public void onBreak(BlockBreakEvent e) {
		String loc = "";
		if (e.getBlock().getType() == Material.BOOKSHELF) {
			loc = e.getPlayer().getWorld().getName()+"."+e.getBlock().getLocation().getBlockX()+","+e.getBlock().getLocation().getBlockY()+","+e.getBlock().getLocation().getBlockZ();
			// Only shelves with stored contents go through breakerBreaker; any other bookshelf
			// breaks normally.
			if (ShelfIt.shelfInv.containsKey(loc)) { if (breakerBreaker(loc,e.getBlock(),e.getPlayer())) { e.setCancelled(true); } }
			return;
			}
		// Breaking a piston clears any "key@direction" strings for its position, for all six
		// directions, from ShelfIt.lP.
		if (e.getBlock().getType() == Material.PISTON_BASE || e.getBlock().getType() == Material.PISTON_STICKY_BASE) {
			loc = e.getPlayer().getWorld().getName()+"."+e.getBlock().getLocation().getBlockX()+","+e.getBlock().getLocation().getBlockY()+","+e.getBlock().getLocation().getBlockZ();
			if (ShelfIt.lP.contains(loc+"@up")) { ShelfIt.lP.remove(loc+"@up"); }
			if (ShelfIt.lP.contains(loc+"@down")) { ShelfIt.lP.remove(loc+"@down"); }
			if (ShelfIt.lP.contains(loc+"@north")) { ShelfIt.lP.remove(loc+"@north"); }
			if (ShelfIt.lP.contains(loc+"@south")) { ShelfIt.lP.remove(loc+"@south"); }
			if (ShelfIt.lP.contains(loc+"@east")) { ShelfIt.lP.remove(loc+"@east"); }
			if (ShelfIt.lP.contains(loc+"@west")) { ShelfIt.lP.remove(loc+"@west"); }
		}
	}
	@EventHandler(priority = EventPriority.HIGH,ignoreCancelled=true)
	public void onBurn(BlockBurnEvent e) {
		if (e.getBlock().getType() == Material.BOOKSHELF) {
			String loc = e.getBlock().getWorld().getName()+"."+e.getBlock().getLocation().getBlockX()+","+e.getBlock().getLocation().getBlockY()+","+e.getBlock().getLocation().getBlockZ();
			if (ShelfIt.shelfInv.containsKey(loc)) {
				// When ShelfIt.pFire is set the shelf will not burn. Otherwise its contents and
				// type entries are discarded without any drops.
				if (ShelfIt.pFire) { e.setCancelled(true); }
				else { ShelfIt.shelfInv.remove(loc); ShelfIt.isFree.remove(loc); ShelfIt.singles.remove(loc); ShelfIt.ecoS.remove(loc); }
			}
		}
	}
	@EventHandler(priority = EventPriority.HIGH,ignoreCancelled=true)
	public void onBoom(EntityExplodeEvent e) {
		List<Block> shelves = new ArrayList<Block>();
		ListIterator<Block> blownAway = e.blockList().listIterator();
		String loc = "";
		while (blownAway.hasNext()) {
			Block temp = blownAway.next();
			if (temp.getType() == Material.BOOKSHELF) {
				loc = temp.getWorld().getName()+"."+temp.getLocation().getBlockX()+","+temp.getLocation().getBlockY()+","+temp.getLocation().getBlockZ();
				if (ShelfIt.shelfInv.containsKey(loc)) {
					// Removing the shelf from blockList keeps the explosion from breaking it. It
					// is dealt with 10 ticks later instead.
					blownAway.remove();
					shelves.add(temp);
				}
			}
		}
		if (shelves.size()>0) {
			// Both tasks read this final iterator. Each scheduled task consumes it once.
			final ListIterator<Block> fShelves = shelves.listIterator();
			// When ShelfIt.pTnT is set, the kept shelves are set to BOOKSHELF again after the
			// delay, and their contents stay stored.
			if (ShelfIt.pTnT) {
				e.getEntity().getServer().getScheduler().scheduleSyncDelayedTask(ShelfIt.sI, new Runnable() {
					@Override
					public void run() { while (fShelves.hasNext()) { fShelves.next().setType(Material.BOOKSHELF); } } 
					}, 10L);
			}
			else {
				// Without that protection, breakerBreaker runs with a null player, skipping
				// permission checks and dropping contents. Shelves whose entry disappeared in the
				// meantime are skipped.
				e.getEntity().getServer().getScheduler().scheduleSyncDelayedTask(ShelfIt.sI, new Runnable() {
					@Override
					public void run() { while (fShelves.hasNext()) { Block cShelf = fShelves.next(); String cLoc = cShelf.getWorld().getName()+"."+cShelf.getLocation().getBlockX()+","+cShelf.getLocation().getBlockY()+","+cShelf.getLocation().getBlockZ(); if (ShelfIt.shelfInv.containsKey(cLoc)) { breakerBreaker(cLoc,cShelf,null); } } } 
					}, 10L);
			}
		}
		return;
	}
	/**
	 * Moves stored data for each bookshelf among the pushed blocks one block in dir. dir must be a
	 * lowercase face name from up, down, north, south, east or west, and the method always returns
	 * false.
	 */
	public Boolean onPush(ListIterator<Block> pushed, String dir) {
		List<Block> shelves = new ArrayList<Block>();
		String loc = "";
		List<String> nuloc = new ArrayList<String>();
		while (pushed.hasNext()) {
			Block temp = pushed.next();
			if (temp.getType() == Material.BOOKSHELF) {
				shelves.add(temp);
			}
		}
		if (shelves.size()>0) {
				ListIterator<Block> li = shelves.listIterator();
				while (li.hasNext()) {
					Block temp = li.next();
					loc = temp.getWorld().getName()+"."+temp.getLocation().getBlockX()+","+temp.getLocation().getBlockY()+","+temp.getLocation().getBlockZ();
					if (ShelfIt.shelfInv.containsKey(loc)) {
						if (dir.equalsIgnoreCase("up")) { nuloc.add(temp.getWorld().getName()+"."+temp.getLocation().getBlockX()+","+(temp.getLocation().getBlockY()+1)+","+temp.getLocation().getBlockZ()+"@"+loc); }
						if (dir.equalsIgnoreCase("down")) { nuloc.add(temp.getWorld().getName()+"."+temp.getLocation().getBlockX()+","+(temp.getLocation().getBlockY()-1)+","+temp.getLocation().getBlockZ()+"@"+loc); }
						if (dir.equalsIgnoreCase("north")) { nuloc.add(temp.getWorld().getName()+"."+temp.getLocation().getBlockX()+","+temp.getLocation().getBlockY()+","+(temp.getLocation().getBlockZ()-1)+"@"+loc); }
						if (dir.equalsIgnoreCase("south")) { nuloc.add(temp.getWorld().getName()+"."+temp.getLocation().getBlockX()+","+temp.getLocation().getBlockY()+","+(temp.getLocation().getBlockZ()+1)+"@"+loc); }
						if (dir.equalsIgnoreCase("east")) { nuloc.add(temp.getWorld().getName()+"."+(temp.getLocation().getBlockX()+1)+","+temp.getLocation().getBlockY()+","+(temp.getLocation().getBlockZ())+"@"+loc); }
						if (dir.equalsIgnoreCase("west")) { nuloc.add(temp.getWorld().getName()+"."+(temp.getLocation().getBlockX()-1)+","+temp.getLocation().getBlockY()+","+(temp.getLocation().getBlockZ())+"@"+loc); }
					}
				}
				ListIterator<String> liLocs = nuloc.listIterator();
				String tnuLoc = "";
				String tLoc = "";
				String fLoc = "";
				// First pass: move entries to temporary "new@old" keys so overlapping shelves don't overwrite each other
				while (liLocs.hasNext()) {
					fLoc = liLocs.next();
					tLoc = fLoc.substring(fLoc.indexOf("@")+1, fLoc.length());
					if (ShelfIt.shelfInv.containsKey(tLoc)) {
						ShelfIt.shelfInv.put(fLoc, ShelfIt.shelfInv.get(tLoc));
						ShelfIt.shelfInv.remove(tLoc);
					}
					// continue moves at most one type entry per shelf, checking free, then shop,
					// then single.
					if (ShelfIt.isFree.contains(tLoc)) {
						ShelfIt.isFree.add(fLoc);
						ShelfIt.isFree.remove(tLoc);
						continue;
					}
					if (ShelfIt.ecoS.containsKey(tLoc)) {
						ShelfIt.ecoS.put(fLoc, ShelfIt.ecoS.get(tLoc));
						ShelfIt.ecoS.remove(tLoc);
						continue;
					}
					if (ShelfIt.singles.contains(tLoc)) {
						ShelfIt.singles.add(fLoc);
						ShelfIt.singles.remove(tLoc);
					}
				}
				// Second pass: move entries from the temporary keys to their new locations
				while (liLocs.hasPrevious()) {
					fLoc = liLocs.previous();
					// tnuLoc is the new key before "@", and the temporary "new@old" key is dropped
					// after its data moves there.
					tnuLoc =  fLoc.substring(0, fLoc.indexOf("@"));
					tLoc = fLoc.substring(fLoc.indexOf("@")+1, fLoc.length());
					if (ShelfIt.shelfInv.containsKey(fLoc)) {
						ShelfIt.shelfInv.put(tnuLoc, ShelfIt.shelfInv.get(fLoc));
						ShelfIt.shelfInv.remove(fLoc);
					}
					if (ShelfIt.isFree.contains(fLoc)) {
						ShelfIt.isFree.add(tnuLoc);
						ShelfIt.isFree.remove(fLoc);
						continue;
					}
					if (ShelfIt.ecoS.containsKey(fLoc)) {
						ShelfIt.ecoS.put(tnuLoc, ShelfIt.ecoS.get(fLoc));
						ShelfIt.ecoS.remove(fLoc);
						continue;
					}
					if (ShelfIt.singles.contains(fLoc)) {
						ShelfIt.singles.add(tnuLoc);
						ShelfIt.singles.remove(fLoc);
					}
				}
				
		}
		return false;
	}
	/**
	 * A piston's extension is handled only when its "key@direction" string is not already in
	 * ShelfIt.lP.
	 */
	@EventHandler
	public void pushOut(BlockPistonExtendEvent e) {
		// BlockFace names are lowercased, e.g. NORTH becomes "north", to match the strings onPush
		// compares.
		String dir = e.getDirection().toString().toLowerCase();
		String check = e.getBlock().getWorld().getName()+"."+e.getBlock().getLocation().getBlockX()+","+e.getBlock().getLocation().getBlockY()+","+e.getBlock().getLocation().getBlockZ()+"@"+dir;
		if (!ShelfIt.lP.contains(check)) {
			ShelfIt.lP.add(check);
			onPush(e.getBlocks().listIterator(), e.getDirection().toString().toLowerCase());
			// dir is switched to the opposite face, and that face's string for this piston is
			// removed from ShelfIt.lP below.
			if (e.getDirection() == BlockFace.UP) { dir = "down"; }
			if (e.getDirection() == BlockFace.DOWN) { dir = "up"; }
			if (e.getDirection() == BlockFace.NORTH) { dir = "south"; }
			if (e.getDirection() == BlockFace.SOUTH) { dir = "north"; }
			if (e.getDirection() == BlockFace.EAST) { dir = "west"; }
			if (e.getDirection() == BlockFace.WEST) { dir = "east"; }
			check = e.getBlock().getWorld().getName()+"."+e.getBlock().getLocation().getBlockX()+","+e.getBlock().getLocation().getBlockY()+","+e.getBlock().getLocation().getBlockZ()+"@"+dir;
			if (ShelfIt.lP.contains(check)) { ShelfIt.lP.remove(check); }
		}
		return;
	}
	@EventHandler
	public void pullIn(BlockPistonRetractEvent e) {
		String dir = e.getDirection().toString().toLowerCase();
		String check = e.getBlock().getWorld().getName()+"."+e.getBlock().getLocation().getBlockX()+","+e.getBlock().getLocation().getBlockY()+","+e.getBlock().getLocation().getBlockZ()+"@"+dir;
		// Only sticky pistons pull. The block two faces out is moved back one block, so the face
		// is reversed: a piston facing up pulls y+2 down to y+1.
		if (e.isSticky()) { 
			ShelfIt.lP.add(check);
			List<Block> blocks = new ArrayList<Block>();
			blocks.add(e.getBlock().getRelative(e.getDirection(), 2));
			if (e.getDirection() == BlockFace.UP) { dir = "down"; }
			if (e.getDirection() == BlockFace.DOWN) { dir = "up"; }
			if (e.getDirection() == BlockFace.NORTH) { dir = "south"; }
			if (e.getDirection() == BlockFace.SOUTH) { dir = "north"; }
			if (e.getDirection() == BlockFace.EAST) { dir = "west"; }
			if (e.getDirection() == BlockFace.WEST) { dir = "east"; }
			onPush(blocks.listIterator(),dir);		
		}
		// Any entry equal to check is removed at the end, sticky or not, so a later pushOut with
		// the same string runs onPush again.
		ShelfIt.lP.remove(check);
		return;
	}
}
