/*
 * Gives bookshelf blocks a storable inventory, with each shelf's BookshelfData held in
 * ShelfIt.shelvesData under a "world.x,y,z" key. A right-click runs through region, lock, town and
 * shop checks. It then builds a chest inventory from the stored stacks and records the shelf key
 * in ShelfIt.lC under the player's name. shelfInteraction acts only for players with such an
 * entry, and it enforces the item filter plus the copy and purchase rules of the FREE, SINGLE and
 * SHOP types. onShelfClose removes the entry and writes the contents back; break, burn, explosion
 * and piston handlers keep the stored records in step with the world.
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

class shelfListener implements Listener {

	@EventHandler
	public void onShelfCheck(PlayerInteractEvent e){
		if (e.isCancelled())
			return;
		// Holding a placeable block, sign, painting or flint and steel returns without opening
		// anything, so the click is left to its normal use.
		if (e.isBlockInHand() || e.getPlayer().getItemInHand().getType() == Material.SIGN || e.getPlayer().getItemInHand().getType() == Material.PAINTING || e.getPlayer().getItemInHand().getType() == Material.FLINT_AND_STEEL)
			return;
		if (e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock().getType() == Material.BOOKSHELF) {
			// With ShelfIt.hide set, only clicks on a side face open a shelf.
			if (ShelfIt.hide && (e.getBlockFace() == BlockFace.UP || e.getBlockFace() == BlockFace.DOWN))
				return;
			// When ShelfIt.wgE is set but WorldGuard or its region manager is unavailable, the
			// empty branches skip the region check and the shelf opens.
			if (ShelfIt.wgE) {
				WorldGuardPlugin wG = ShelfIt.getWorldGuard();
				if (wG == null){}
				else {
					RegionManager rG = wG.getRegionManager(e.getPlayer().getWorld());
					if (rG == null){}
					else {
						Vector vShelf = BukkitUtil.toVector(e.getClickedBlock().getLocation());
						LocalPlayer lPlayer = wG.wrapPlayer(e.getPlayer());
						ApplicableRegionSet rSet = rG.getApplicableRegions(vShelf);		
						Iterator<ProtectedRegion> nameCheck = rSet.iterator();
						// isExcluded stays true only if every applicable region id is listed in
						// ShelfIt.wgRegions, which includes the case of no regions. Example:
						// regions "spawn" and "market" with only "spawn" listed gives false.
						Boolean isExcluded = true;
						while (nameCheck.hasNext())
							if (!ShelfIt.wgRegions.contains(nameCheck.next().getId()))
								isExcluded = false;
						// A player is refused only when a region is not listed in
						// ShelfIt.wgRegions and the player is not a member of every applicable
						// region.
						if (!rSet.isMemberOfAll(lPlayer) && isExcluded == false) {
							e.getPlayer().sendMessage(ChatColor.DARK_RED + "You don't have permission to open that in this area.");
							return;
						}
					}					
				}
			}
			// Every handler here builds this key the same way, for example "world.10,64,-5". It is
			// the key for ShelfIt.shelvesData, the value stored in ShelfIt.lC and the base of the
			// piston keys.
			String loc = e.getPlayer().getWorld().getName() + "." + e.getClickedBlock().getLocation().getBlockX() + "," + e.getClickedBlock().getLocation().getBlockY() + "," + e.getClickedBlock().getLocation().getBlockZ();
			if (ShelfIt.shelvesData.containsKey(loc)) {
				BookshelfData sD = ShelfIt.shelvesData.get(loc);
				// The owner and holders of "*" or "shelfit.admin" bypass the lock.
				if (sD.isLocked && !sD.isOwner(e.getPlayer().getName()) && !e.getPlayer().hasPermission("*") && !e.getPlayer().hasPermission("shelfit.admin")){
					e.getPlayer().sendMessage(ChatColor.RED + "This bookshelf is locked!");
					return;
				}
				// With ShelfIt.inTown set, any non-NORMAL shelf opens only inside a Towny plot
				// whose resident's name equals the player's. The checked exception from
				// getResident is also treated as a refusal.
				if (ShelfIt.inTown && sD.getType() != BookshelfData.NORMAL) {
					TownBlock tBlock = TownyUniverse.getTownBlock(e.getClickedBlock().getLocation());
					if (tBlock == null) {
						e.getPlayer().sendMessage(ChatColor.RED + "Only bookshelves in towns can be accessed!");
						return;
					}
					if (!tBlock.hasResident()) {
						e.getPlayer().sendMessage(ChatColor.RED + "You must own this plot to open this bookshelf!");
						return;
					}
					try {
						if (!tBlock.getResident().getName().equals(e.getPlayer().getName())){
							e.getPlayer().sendMessage(ChatColor.RED + "You must own this plot to open this bookshelf!");
							return;
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
						e.getPlayer().sendMessage(ChatColor.RED + "You must own this plot to open this bookshelf!");
						return;
					}
				}
				if (sD.getType() == BookshelfData.SHOP && !ShelfIt.ssE){
					e.getPlayer().sendMessage(ChatColor.RED + "Shop type shelves cannot be opened while they are disabled in the config!");
					e.getPlayer().sendMessage(ChatColor.RED + "To access the shelf immediately, change its type to normal or free");
					return;
				}
				// Someone already has this shelf open, so the clicker must share that live
				// Inventory instead of getting a fresh copy; otherwise two copies would later
				// overwrite each other on close.
				if(ShelfIt.lC.containsValue(loc)) {
					Iterator<String> players = ShelfIt.lC.keySet().iterator();
					String pname = "";
					// This scans the ShelfIt.lC keys for the first player whose value equals loc.
					// pname is reset to "" on each miss, so it stays "" if none matches.
					while(players.hasNext() && pname.equalsIgnoreCase(""))
					{
						if(!(ShelfIt.lC.get(pname=players.next()).equalsIgnoreCase(loc)))
							pname ="";
					}
					Player player = e.getPlayer().getServer().getPlayer(pname);
					if (player != null){
						// The other player's view is reused only if it is still a chest. Otherwise
						// their entry is dropped, and the clicker gets nothing on this click.
						if (player.getOpenInventory().getTopInventory().getType() == InventoryType.CHEST) {
							e.getPlayer().openInventory(player.getOpenInventory().getTopInventory());
							ShelfIt.lC.put(e.getPlayer().getName(), loc);
						}
						else
							ShelfIt.lC.remove(pname);
					}
					else
						ShelfIt.lC.remove(pname);
					return;
				}
				int invSize = ShelfIt.shelvesData.get(loc).inv.size();
				Inventory inv;
				if (sD.title.equals(""))
					BookshelfData.createTitle(sD);
				// Stored stacks may outnumber the configured slots, so the rows are rounded up.
				// Example: 20 stacks with rows 2 gives 18 < 20 and 20 % 9 = 2, so 3 rows (27
				// slots).
				if (invSize > (9 * sD.rows)) {
					int nuRows;
					if (invSize % 9 > 0)
						nuRows = ((invSize/9) + 1);
					else
						nuRows = (invSize / 9);
					inv = ShelfIt.getInstance().getServer().createInventory(null, (9 * nuRows), sD.title);
				}
				else
					inv = ShelfIt.getInstance().getServer().createInventory(null, (9 * sD.rows), sD.title);
				Iterator<ItemStack> shelfI = ShelfIt.shelvesData.get(loc).inv.iterator();
	            // The stacks fill the first empty slots in order, so gaps from the last session
	            // are not kept.
	            while (shelfI.hasNext())
	            	inv.setItem(inv.firstEmpty(), shelfI.next());
				e.getPlayer().openInventory(inv);
				ShelfIt.lC.put(e.getPlayer().getName(), loc);
			}
			else {
				// A shelf with no record opens empty at ShelfIt.rows. A NORMAL record owned by the
				// clicker is stored at once, so the close handler finds it.
				Inventory inv = ShelfIt.getInstance().getServer().createInventory(null, (9 * ShelfIt.rows), ShelfIt.shelfName);
				e.getPlayer().openInventory(inv);
				ShelfIt.lC.put(e.getPlayer().getName(), loc);
				ShelfIt.shelvesData.put(loc, new BookshelfData(BookshelfData.NORMAL, ShelfIt.rows, e.getPlayer().getName()));
			}
		}
	}
	
	@EventHandler
	public void shelfInteraction(InventoryClickEvent e){
		// Only players given a ShelfIt.lC entry by onShelfCheck are handled; other inventory
		// clicks pass untouched.
		if (ShelfIt.lC.containsKey(e.getWhoClicked().getName())){
			if (e.getSlot() == InventoryView.OUTSIDE)
				return;
			Player player = (Player)e.getWhoClicked();
			int rawS = e.getRawSlot();
			String loc = ShelfIt.lC.get(player.getName());
			// The raw slot differs from its converted slot only when the click lands in the bottom
			// (player) inventory. rawS then becomes that inventory's own slot index.
			if (rawS != e.getView().convertSlot(rawS)) {
				rawS = e.getView().convertSlot(rawS);
				if (e.getView().getBottomInventory().getItem(rawS) == null){}
				else {
					// Any click on a bottom-inventory stack whose type id is not in
					// ShelfIt.itemFilter is cancelled, whether or not it is a shift-click.
					if (e.getView().getBottomInventory().getItem(rawS) != null && !ShelfIt.itemFilter.contains(e.getView().getBottomInventory().getItem(rawS).getTypeId())) {
						player.sendMessage(ChatColor.RED + e.getView().getBottomInventory().getItem(rawS).getType().toString().toLowerCase() + "s can not be stored in bookshelves!");
						e.setCancelled(true);
						return;
					}
				}	
			}
			if (ShelfIt.shelvesData.containsKey(loc)) {
				BookshelfData sD = ShelfIt.shelvesData.get(loc);
				if (e.getRawSlot() != e.getView().convertSlot(e.getRawSlot())) {
					rawS = e.getView().convertSlot(e.getRawSlot());
					// A shift-click on a bottom stack moves it into the shelf. FREE and SINGLE
					// shelves (while ShelfIt.eatBook is set) and other players' SHOP shelves
					// refuse books this way.
					if (e.isShiftClick() && e.getView().getBottomInventory().getItem(rawS) != null) {
						if ((sD.getType() == BookshelfData.FREE || sD.getType() == BookshelfData.SINGLE) && ShelfIt.eatBook && (e.getView().getBottomInventory().getItem(rawS).getType() == Material.WRITTEN_BOOK || e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK_AND_QUILL || e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK)) {
							player.sendMessage(ChatColor.RED + "Additional items may not be stored inside this bookshelf!");
							e.setCancelled(true);
							return;
						}
						if (sD.getType() == BookshelfData.SHOP && !sD.owner.equals(e.getWhoClicked().getName()) && (e.getView().getBottomInventory().getItem(rawS).getType() == Material.WRITTEN_BOOK || e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK_AND_QUILL || e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK)) {
							player.sendMessage(ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[SHOP]" + ChatColor.RED + " type bookshelf!");
							e.setCancelled(true);
							return;
						}
					}
				}
				else {
					// A non-empty cursor on a top slot means the player is placing an item into
					// the shelf.
					if (e.getCursor().getType() != Material.AIR) {
						if ((sD.getType() == BookshelfData.FREE || sD.getType() == BookshelfData.SINGLE) && rawS == e.getView().convertSlot(rawS) && ShelfIt.eatBook) {
							player.sendMessage(ChatColor.RED + "Additional items may not be stored inside this bookshelf!");
							e.setCancelled(true);
							return;
						}
						if (sD.getType() == BookshelfData.SHOP && !sD.owner.equals(e.getWhoClicked().getName()) && rawS == e.getView().convertSlot(rawS)) {
							player.sendMessage(ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[SHOP]" + ChatColor.RED + " type bookshelf!");
							e.setCancelled(true);
							return;
						}
						if (!ShelfIt.itemFilter.contains(e.getCursor().getTypeId()) && rawS == e.getView().convertSlot(rawS)){
							player.sendMessage(ChatColor.RED + e.getCursor().getType().toString().toLowerCase() + "s can not be stored in bookshelves!");
							e.setCancelled(true);
							return;
						}
					}
					if (e.getCursor().getType() == Material.AIR) {
						// Taking from a FREE or SINGLE shelf: a plain BOOK is refused unless
						// ShelfIt.fBook is set.
						if ((sD.getType() == BookshelfData.FREE || sD.getType() == BookshelfData.SINGLE) && rawS == e.getView().convertSlot(rawS) && e.getView().getTopInventory().getItem(rawS) != null){
							if (e.getView().getTopInventory().getItem(rawS).getType() == Material.BOOK && !ShelfIt.fBook)
								e.setCancelled(true);
							else if (ShelfIt.itemFilter.contains(e.getView().getTopInventory().getItem(rawS).getTypeId())){
								// For filtered items, the stack is put on the cursor and written
								// back into its slot before the click is cancelled. The player
								// gets the item while the shelf keeps it, and onShelfClose skips
								// saving these types.
								ItemStack i = e.getView().getTopInventory().getItem(rawS);
								e.getView().setCursor(i);
								e.getView().getTopInventory().setItem(rawS, i);
								e.setCancelled(true);
								return;
							}
						}
						// On a SHOP shelf the owner takes items freely; anyone else must pay
						// sD.getPrice() through ShelfIt.eco.
						if (sD.getType() == BookshelfData.SHOP && rawS == e.getView().convertSlot(rawS) && e.getView().getTopInventory().getItem(rawS) != null) {
							if (player.getName().equalsIgnoreCase(sD.owner)){}
							else if (ShelfIt.eco.getBalance(player.getName()) - sD.getPrice() < 0.0){
								e.setCancelled(true);
								player.closeInventory();
								player.sendMessage(ChatColor.RED + "Insufficient funds to buy this book!");
								return;
							}
							else if (ShelfIt.itemFilter.contains(e.getView().getTopInventory().getItem(rawS).getTypeId())){
								// The payment passes from buyer to owner, and the click is not
								// cancelled, so the item moves to the buyer's cursor as a normal
								// pickup.
								ShelfIt.eco.withdrawPlayer(player.getName(), sD.getPrice());
								ShelfIt.eco.depositPlayer(sD.owner, sD.getPrice());
								player.sendMessage(ChatColor.GREEN + e.getView().getTopInventory().getItem(rawS).getType().toString().toLowerCase() + " purchased for " + ShelfIt.eco.format(sD.getPrice()));
								player.sendMessage(ChatColor.GREEN + "New Balance: " + ShelfIt.eco.format(ShelfIt.eco.getBalance(player.getName()))); 
							}
						}
					}
				}
			}
		}
	}
	
	@EventHandler
	public void onShelfClose(InventoryCloseEvent e) {
		// The ShelfIt.lC entry is removed before the viewer check, so a sharer who closes early
		// stops being tracked.
		if (ShelfIt.lC.containsKey(e.getPlayer().getName())) {
			String loc = ShelfIt.lC.get(e.getPlayer().getName());
			ShelfIt.lC.remove(e.getPlayer().getName());
			// With other viewers still on the shared inventory, saving waits for the last close,
			// so only one final snapshot is written.
			if (e.getViewers().size() > 1)
				return;
			BookshelfData sD;
			if (ShelfIt.shelvesData.containsKey(loc)){
				sD = ShelfIt.shelvesData.get(loc);
				// FREE and SINGLE contents are never written back from a close, so items copied
				// out never reduce the stored list.
				if (sD.getType() == BookshelfData.FREE || sD.getType() == BookshelfData.SINGLE)
					return;
			}
			else
				sD = new BookshelfData(BookshelfData.NORMAL, ShelfIt.rows, e.getPlayer().getName());
			// Only non-null slots are kept, which compacts the contents. onShelfCheck refills them
			// from the first slot.
			List<ItemStack> stacks = new ArrayList<ItemStack>();
			for (int x = 0; x < e.getInventory().getSize(); x++)
				if (e.getInventory().getItem(x) != null)
					stacks.add(e.getInventory().getItem(x));		
			sD.inv = stacks;
			if (ShelfIt.worldDefault.containsKey(e.getPlayer().getWorld().getName())){
				// A world default of "free" turns a NORMAL shelf into a FREE one on close, with
				// the closer passed to setType.
				if (ShelfIt.worldDefault.get(e.getPlayer().getWorld().getName()).equalsIgnoreCase("free") && sD.getType() == BookshelfData.NORMAL) {
					sD.setType(BookshelfData.FREE, e.getPlayer().getName());
				}
				if (ShelfIt.worldDefault.get(e.getPlayer().getWorld().getName()).equalsIgnoreCase("single") && sD.getType() == BookshelfData.NORMAL) {
		            int totalBooks = 0;
		            String[] book = new String[2];
					Iterator<ItemStack> stackI = ShelfIt.shelvesData.get(loc).inv.iterator();
		            while (stackI.hasNext()) {
		            	ItemStack stack = stackI.next();
		            	// Any stack other than a written book ends the handler here. The final
		            	// store or remove step below is skipped, though sD.inv already holds the
		            	// new contents.
		            	if (stack.getType() != Material.WRITTEN_BOOK)
		            		return;
		            	else {
		            		totalBooks++;
		            		book[0] = ((BookMeta) stack.getItemMeta()).getTitle();
		            		book[1] = ((BookMeta) stack.getItemMeta()).getAuthor();
		            	}
		            }
		            // Exactly one written book makes the shelf SINGLE, and its title and author go
		            // on a wall sign.
		            if (totalBooks == 1) {
		            	sD.setType(BookshelfData.SINGLE, e.getPlayer().getName());
						Player player = (Player)e.getPlayer();
				          String tloc = loc;
				          int[] coords = new int[3];
				          // This parses the key back to coordinates. For "world.10,64,-5" it takes
				          // the text between the first "." and first "," (10), then 64, then -5.
				          coords[0] = Integer.parseInt(tloc.substring((loc.indexOf(".") + 1), tloc.indexOf(",")));
				          tloc = tloc.substring(tloc.indexOf(",") + 1);
				          coords[1] = Integer.parseInt(tloc.substring(0, tloc.indexOf(",")));
				          tloc = tloc.substring(tloc.indexOf(",") + 1);
				          coords[2] = Integer.parseInt(tloc);
						Block sblock;
						Block block = player.getWorld().getBlockAt(coords[0], coords[1], coords[2]);
						// The sign goes on the shelf face toward the player: player z larger means
						// south, z smaller north, then x larger east, else west. The byte values
						// are the legacy wall-sign facing data for each side.
						if (player.getLocation().getBlockZ() > block.getLocation().getBlockZ()) { //south
							sblock = block.getRelative(BlockFace.SOUTH);
							if (sblock.getType() == Material.AIR)
								sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 3, false);
						}
						else if (player.getLocation().getBlockZ() < block.getLocation().getBlockZ()) {//north
							sblock = block.getRelative(BlockFace.NORTH);
							if (sblock.getType() == Material.AIR)
								sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 2, false);
						}
						else if (player.getLocation().getBlockX() > block.getLocation().getBlockX()) { //east
							sblock = block.getRelative(BlockFace.EAST);
							if (sblock.getType() == Material.AIR)
								sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte)5, false);
						}
						else {//west
							sblock = block.getRelative(BlockFace.WEST);
							if (sblock.getType() == Material.AIR)
								sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 4, false);
						}
						// The lines are written if the side block is a wall sign, whether it was
						// just placed or was already there, so an existing sign is overwritten.
						if (sblock.getType() == Material.WALL_SIGN) {
							Sign sign = (Sign)sblock.getState();
							sign.setLine(0, book[0]);
							sign.setLine(1, "by");
							sign.setLine(2, book[1]);
							sign.update(true);
						}
		            }
				}
			}
			// An emptied NORMAL shelf loses its record, so plain bookshelves do not keep entries.
			if (sD.inv.size() == 0 && sD.getType() == BookshelfData.NORMAL)
				ShelfIt.shelvesData.remove(loc);
			else
				ShelfIt.shelvesData.put(loc, sD);
		}
	}

	/**
	 * Returns true when the break must be refused. Otherwise it removes the block itself, drops
	 * three books plus the stored stacks, deletes the record and returns false. A null player
	 * (explosions) skips every permission check.
	 */
	public Boolean breakerBreaker(String loc, Block block, Player player) {
		// Town residents need the resident DESTROY permission and others the outsider one. Any
		// exception, such as an unknown resident, refuses the break.
		if (ShelfIt.inTown && player != null) {
			TownBlock tBlock = TownyUniverse.getTownBlock(block.getLocation());
			try {
				Resident res = TownyUniverse.getDataSource().getResident(player.getName());
				if (tBlock != null) {
					if (tBlock.getTown().hasResident(res)) {
						if (!res.getPermissions().getResidentPerm(TownyPermission.ActionType.DESTROY)){
							player.sendMessage(ChatColor.RED + "You don't have permission to break this bookshelf!");
							return true;
						}
					}
					else if (!res.getPermissions().getOutsiderPerm(TownyPermission.ActionType.DESTROY)){
						player.sendMessage(ChatColor.RED + "You don't have permission to break this bookshelf!");
						return true;
					}	
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		}
		if (ShelfIt.shelvesData.containsKey(loc)) {
			BookshelfData sD = ShelfIt.shelvesData.get(loc);
			if (player != null && sD.isLocked && !sD.isOwner(player.getName()) && !player.hasPermission("*") && !player.hasPermission("shelfit.admin")){
				player.sendMessage(ChatColor.RED + "This bookshelf is locked!");
				return true;
			}
			// Non-owners without admin rights cannot break FREE, SINGLE or SHOP shelves, and they
			// get no message.
			if (sD.getType() == BookshelfData.FREE && player != null && !(player.hasPermission("shelfit.admin") || player.hasPermission("*")) && !sD.owner.equals(player.getName()))
				return true;
			if (sD.getType() == BookshelfData.SINGLE && player != null && !(player.hasPermission("shelfit.admin") || player.hasPermission("*")) && !sD.owner.equals(player.getName()))
				return true;
			if (sD.getType() == BookshelfData.SHOP && player != null && !(player.hasPermission("shelfit.admin") || player.hasPermission("*")) && !sD.owner.equals(player.getName()))
				return true;
		}
		// The first player whose ShelfIt.lC value is this shelf is found, and every viewer of that
		// open inventory is closed. Each close runs onShelfClose, so the latest contents are
		// stored before the drops below.
		if(ShelfIt.lC.containsValue(loc)) {
			Iterator<String> players = ShelfIt.lC.keySet().iterator();
			String pname = "";
			while(players.hasNext() && pname.equalsIgnoreCase(""))
			{
				if(!(ShelfIt.lC.get(pname=players.next()).equalsIgnoreCase(loc)))
					pname ="";
			}
			Player originalPlayer = ShelfIt.getInstance().getServer().getPlayer(pname);
	        // The viewer list is copied first because each closeInventory changes the live viewer
	        // list during iteration.
	        ListIterator<HumanEntity> viewers = new ArrayList<HumanEntity>(originalPlayer.getOpenInventory().getTopInventory().getViewers()).listIterator();
	        while (viewers.hasNext()) {
	            viewers.next().closeInventory();
	        }
		}
		int typeId = block.getTypeId();
		// The old type id is read before the block becomes air, because the step-sound effect
		// needs it.
		block.setType(Material.AIR);
        block.getWorld().playEffect(block.getLocation(),Effect.STEP_SOUND,typeId);
        block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Material.BOOK, 3));
        // Closing the last viewer of an emptied normal shelf has already removed its data.
        if (ShelfIt.shelvesData.containsKey(loc)) {
        	Iterator<ItemStack> stackI = ShelfIt.shelvesData.get(loc).inv.iterator();
        	while (stackI.hasNext())
        		block.getWorld().dropItemNaturally(block.getLocation(), stackI.next());
        }
		ShelfIt.shelvesData.remove(loc);
		return false;
	}
	
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBreak(BlockBreakEvent e) {
		String loc = "";
		// Only bookshelves with a record go through breakerBreaker; untracked ones break normally.
		if (e.getBlock().getType() == Material.BOOKSHELF) {
			loc = e.getPlayer().getWorld().getName() + "." + e.getBlock().getLocation().getBlockX() + "," + e.getBlock().getLocation().getBlockY() + "," + e.getBlock().getLocation().getBlockZ();
			if (ShelfIt.shelvesData.containsKey(loc)){
				if (breakerBreaker(loc, e.getBlock(), e.getPlayer()))
					e.setCancelled(true);
			}
		}
		else if (e.getBlock().getType() == Material.PISTON_BASE || e.getBlock().getType() == Material.PISTON_STICKY_BASE) {
			// Breaking a piston clears all six ShelfIt.lP keys for its location, one per
			// direction.
			loc = e.getPlayer().getWorld().getName() + "." + e.getBlock().getLocation().getBlockX() + "," + e.getBlock().getLocation().getBlockY() + "," + e.getBlock().getLocation().getBlockZ();
			if (ShelfIt.lP.contains(loc + "@up"))
				ShelfIt.lP.remove(loc + "@up");
			if (ShelfIt.lP.contains(loc + "@down"))
				ShelfIt.lP.remove(loc + "@down");
			if (ShelfIt.lP.contains(loc + "@north"))
				ShelfIt.lP.remove(loc + "@north");
			if (ShelfIt.lP.contains(loc + "@south"))
				ShelfIt.lP.remove(loc + "@south");
			if (ShelfIt.lP.contains(loc + "@east"))
				ShelfIt.lP.remove(loc + "@east");
			if (ShelfIt.lP.contains(loc + "@west"))
				ShelfIt.lP.remove(loc + "@west");
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBurn(BlockBurnEvent e) {
		if (e.getBlock().getType() == Material.BOOKSHELF) {
			String loc = e.getBlock().getWorld().getName() + "." + e.getBlock().getLocation().getBlockX() + "," + e.getBlock().getLocation().getBlockY() + "," + e.getBlock().getLocation().getBlockZ();
			if (ShelfIt.shelvesData.containsKey(loc)) {
				// With ShelfIt.pFire set, tracked shelves do not burn; otherwise the record is
				// deleted and its contents are not dropped.
				if (ShelfIt.pFire) 
					e.setCancelled(true);
				else 
					ShelfIt.shelvesData.remove(loc);
			}
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBoom(EntityExplodeEvent e) {
	    List<Block> shelves = new ArrayList<Block>();
	  	final ListIterator<Block> fShelves;
	  	// Tracked shelves are taken out of the explosion's block list, so the explosion itself
	  	// never removes or drops them.
	  	ListIterator<Block> blownAway = e.blockList().listIterator();
	  	Block temp;
	  	String loc = "";
	  	while(blownAway.hasNext()) {
	  		temp = blownAway.next();
		  	if (temp.getType() == Material.BOOKSHELF) {
		  		loc = temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + temp.getLocation().getBlockY() + "," + temp.getLocation().getBlockZ();
		  		if (ShelfIt.shelvesData.containsKey(loc)) {
		  			blownAway.remove();
		  			shelves.add(temp);
		  		}
		  	}
	  	}
	  	if (shelves.size() > 0) {
	    	fShelves = shelves.listIterator();
		    if (ShelfIt.pTnT) {
		      // Both tasks run 10 ticks later and share the fShelves iterator. With ShelfIt.pTnT
		      // set, the shelves are set back to BOOKSHELF.
		      e.getEntity().getServer().getScheduler().scheduleSyncDelayedTask(ShelfIt.getInstance(), new Runnable() {
		    	  @Override
		    	  public void run() {
		    		  while (fShelves.hasNext())
		    			  (fShelves.next()).setType(Material.BOOKSHELF);
		    	  }
		      }, 10L);
		    }
		    else {      
		    	e.getEntity().getServer().getScheduler().scheduleSyncDelayedTask(ShelfIt.getInstance(), new Runnable() {
		    	  @Override
		    	  public void run() {
		    		  while (fShelves.hasNext()) {
		    			  Block cShelf = fShelves.next();
		    			  String cLoc = cShelf.getWorld().getName() + "." + cShelf.getLocation().getBlockX() + "," + cShelf.getLocation().getBlockY() + "," + cShelf.getLocation().getBlockZ();
		    			  // Without protection, each shelf still tracked is broken through
		    			  // breakerBreaker with no player, which drops the books and stored
		    			  // stacks.
		    			  if (ShelfIt.shelvesData.containsKey(cLoc))
		    				  breakerBreaker(cLoc, cShelf, null);
		    		  }
		    	  }
		      }, 10L);
		    }
	  	}
	    return;
	  }
	
	/**
	 * Moves the records of pushed tracked shelves one block in dir. The method always returns
	 * false.
	 */
	public Boolean onPush(ListIterator<Block> pushed, String dir) {
		List<Block> shelves = new ArrayList<Block>();
		Block temp;
		String loc = "";
		List<String> nuloc = new ArrayList<String>();
	  	while(pushed.hasNext()) {
	  		temp = pushed.next();
		  	if (temp.getType() == Material.BOOKSHELF)
				  	shelves.add(temp);
	  	}
	  	if (shelves.size() > 0){
	  		ListIterator<Block> li = shelves.listIterator();
	  		String tnuLoc;
	  		while(li.hasNext()) {
	  			temp = li.next();
		  		loc = temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + temp.getLocation().getBlockY() + "," + temp.getLocation().getBlockZ();
		  		if (ShelfIt.shelvesData.containsKey(loc)) {
		  			// Each entry is "newKey@oldKey"; north and south change z by -1 and +1, east
		  			// and west change x by +1 and -1.
		  			if (dir.equalsIgnoreCase("up"))
		  				nuloc.add(temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + (temp.getLocation().getBlockY() + 1) + "," + temp.getLocation().getBlockZ() + "@" + loc);
		  			if (dir.equalsIgnoreCase("down"))
		  				nuloc.add(temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + (temp.getLocation().getBlockY() - 1) + "," + temp.getLocation().getBlockZ() + "@" + loc);
		  			if (dir.equalsIgnoreCase("north"))
		  				nuloc.add(temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + temp.getLocation().getBlockY() + "," + (temp.getLocation().getBlockZ() - 1) + "@" + loc);
		  			if (dir.equalsIgnoreCase("south"))
		  				nuloc.add(temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + temp.getLocation().getBlockY() + "," + (temp.getLocation().getBlockZ() + 1) + "@" + loc);
		  			if (dir.equalsIgnoreCase("east"))
		  				nuloc.add(temp.getWorld().getName() + "." + (temp.getLocation().getBlockX() + 1) + "," + temp.getLocation().getBlockY() + "," + temp.getLocation().getBlockZ() + "@" + loc);
		  			if (dir.equalsIgnoreCase("west"))
		  				nuloc.add(temp.getWorld().getName() + "." + (temp.getLocation().getBlockX() - 1) + "," + temp.getLocation().getBlockY() + "," + temp.getLocation().getBlockZ() + "@" + loc);
		  		}
	  		}
		  	// The first pass parks each record under its composite key so that one shelf's new
		  	// position cannot overwrite a neighbour's not yet moved record. Example: shelves at
		  	// x=10 and 11 pushed east end at 11 and 12 without loss.
		  	ListIterator<String> liLocs = nuloc.listIterator();
		  	String tLoc = "";
		  	String fLoc = "";
		  	while(liLocs.hasNext()) {
		  		fLoc = liLocs.next();
		  		tLoc = fLoc.substring((fLoc.indexOf("@") + 1), fLoc.length());
		  		if (ShelfIt.shelvesData.containsKey(tLoc)) {
		  			ShelfIt.shelvesData.put(fLoc, ShelfIt.shelvesData.get(tLoc));
		  			ShelfIt.shelvesData.remove(tLoc);
		  		}
		  	}
		  	// The iterator sits at the end after the first pass, so this walks backward, moving
		  	// each parked record to the key before the "@".
		  	while(liLocs.hasPrevious()) {
		  		fLoc = liLocs.previous();
		  		tnuLoc = fLoc.substring(0, (fLoc.indexOf("@")));
		  		tLoc = fLoc.substring((fLoc.indexOf("@") + 1), fLoc.length());
		  		if (ShelfIt.shelvesData.containsKey(fLoc)) {
		  			ShelfIt.shelvesData.put(tnuLoc, ShelfIt.shelvesData.get(fLoc));
		  			ShelfIt.shelvesData.remove(fLoc);
		  		}
		  	}
	  	}
		return false;
	}
	
	@EventHandler
	public void pushOut(BlockPistonExtendEvent e) {
		String dir = e.getDirection().toString().toLowerCase();
		String check = e.getBlock().getWorld().getName() + "." + e.getBlock().getLocation().getBlockX() + "," + e.getBlock().getLocation().getBlockY() + "," + e.getBlock().getLocation().getBlockZ() + "@" + dir;
		// Each piston location and direction is handled once until its ShelfIt.lP key is removed,
		// which the opposite extension, its retraction with the same key, or breaking the piston
		// does. Repeated extend events therefore do not shift records twice.
		if (!ShelfIt.lP.contains(check)) {
			ShelfIt.lP.add(check);
			onPush(e.getBlocks().listIterator(), e.getDirection().toString().toLowerCase());
			// The key for the opposite direction is removed, so the next extension that way can
			// shift shelves again.
			if (e.getDirection() == BlockFace.UP) 
				dir = "down";
			if (e.getDirection() == BlockFace.DOWN)
				dir = "up";
			if (e.getDirection() == BlockFace.NORTH)
				dir = "south";
			if (e.getDirection() == BlockFace.SOUTH)
				dir = "north";
			if (e.getDirection() == BlockFace.EAST)
				dir = "west";
			if (e.getDirection() == BlockFace.WEST)
				dir = "east";
			check = e.getBlock().getWorld().getName() + "." + e.getBlock().getLocation().getBlockX() + "," + e.getBlock().getLocation().getBlockY() + "," + e.getBlock().getLocation().getBlockZ() + "@" + dir;
			if (ShelfIt.lP.contains(check))
				ShelfIt.lP.remove(check);
		}
	}
	
	@EventHandler
	public void pullIn(BlockPistonRetractEvent e) {
		String dir = e.getDirection().toString().toLowerCase();
		String check = e.getBlock().getWorld().getName() + "." + e.getBlock().getLocation().getBlockX() + "," + e.getBlock().getLocation().getBlockY() + "," + e.getBlock().getLocation().getBlockZ() + "@" + dir;
		if (e.isSticky()) {
			ShelfIt.lP.add(check);
			List<Block> blocks = new ArrayList<Block>();
			// Only the block two steps out from the base is passed on, moved one step back toward
			// the piston. onPush ignores it unless it is a tracked bookshelf.
			blocks.add(e.getBlock().getRelative(e.getDirection(), 2));
			if (e.getDirection() == BlockFace.UP) 
				dir = "down";
			if (e.getDirection() == BlockFace.DOWN)
				dir = "up";
			if (e.getDirection() == BlockFace.NORTH)
				dir = "south";
			if (e.getDirection() == BlockFace.SOUTH)
				dir = "north";
			if (e.getDirection() == BlockFace.EAST)
				dir = "west";
			if (e.getDirection() == BlockFace.WEST)
				dir = "east";
			onPush(blocks.listIterator(), dir);
		}
		// Removing the entry here means a later pushOut with the same piston location and
		// direction string will shift shelves again.
		ShelfIt.lP.remove(check);		
	}
}
