/*
 * Turns bookshelf blocks into stored inventories on a Bukkit server, keyed by "world.x,y,z"
 * strings in ShelfIt.shelvesData, each key holding a BookshelfData record. A right click builds a
 * chest-style inventory from the record and records the player's name against that key in
 * ShelfIt.lC. Clicks are filtered by item type and by the shelf's type (normal, free, single or
 * shop), and shop purchases are paid through ShelfIt.eco. Closing writes the non-empty slots back,
 * and may retype the shelf or place a sign. Break, burn, explosion and piston handlers keep each
 * record tied to its block, with piston keys tracked in ShelfIt.lP. Optional WorldGuard and Towny
 * checks gate opening and breaking.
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
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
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
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Holds no fields of its own: every shelf record and viewer entry is read and written through
 * static members of ShelfIt, so the handlers below affect each other only through those shared
 * maps and lists.
 */
class shelfListener implements Listener {


    //update notification
	@EventHandler
    public void playerLogin(PlayerJoinEvent e){       
        //if it's disabled, ignore it
		if(!ShelfIt.notifyUpdate){return;}
		// The notice goes only to players with the shelfit.notifyofupdates permission, and only
		// while ShelfIt.notifyUpdate is set, as checked just above.
		if(e.getPlayer().hasPermission("shelfit.notifyofupdates")){
	        	final Player player = e.getPlayer();
	        	// The messages are sent from a sync task 40 ticks later (about two seconds at the
	        	// normal 20 ticks per second) rather than inside the join event itself; player is
	        	// final so the anonymous Runnable can capture it.
	        	ShelfIt.getInstance().getServer().getScheduler().scheduleSyncDelayedTask(ShelfIt.getInstance(), new Runnable() { 
	        		public void run() {
	                 player.sendMessage(ChatColor.YELLOW + "[ShelfIt] New version available!");
	                 player.getPlayer().sendMessage(ChatColor.YELLOW + "[ShelfIt] Download " + ShelfIt.updater.getLatestName() + " at:");
	                 player.getPlayer().sendMessage(ChatColor.AQUA + "" + ChatColor.UNDERLINE +"http://dev.bukkit.org/bukkit-plugins/shelf-it/");
	              }
	        	}, 40L);
		}
    }   

    @EventHandler
    public void onShelfCheck(PlayerInteractEvent e)
    {
        // The handler does not declare ignoreCancelled, so interactions another plugin has already
        // cancelled are dropped here by hand.
        if (e.isCancelled()){return;}
        //ignore clicks made while holding a block or a placeable item
        if(e.isBlockInHand()){return;}
        // Holding a sign, painting or flint and steel is treated like holding a block, so using
        // those items against a shelf never opens it.
        if(e.getPlayer().getItemInHand().getType() == Material.SIGN) {return;}
        if(e.getPlayer().getItemInHand().getType() == Material.PAINTING) {return;}
        if(e.getPlayer().getItemInHand().getType() == Material.FLINT_AND_STEEL) {return;}
        
        // Only right clicks on a bookshelf block get past this point; every other action leaves
        // the event untouched.
        if(e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock().getType() == Material.BOOKSHELF){
        	//when hiding is enabled, clicks on the top or bottom face don't open the shelf
        	if(ShelfIt.hide && (e.getBlockFace() == BlockFace.UP || e.getBlockFace() == BlockFace.DOWN)){return;}
        	
	        	//only if it's enabled, check regions
	       if(ShelfIt.wgE){
		        	// When no WorldGuard plugin is returned, the region checks are skipped and the
		        	// shelf opens as if unprotected.
		        	WorldGuardPlugin wG = ShelfIt.getWorldGuard();
		        	
		        	if(wG != null){
		        		RegionManager rG = wG.getRegionManager(e.getPlayer().getWorld());
		        		if(rG != null){//make sure WorldGuard is enabled for this world
		        			Vector vShelf = BukkitUtil.toVector(e.getClickedBlock().getLocation());
		        			LocalPlayer lPlayer = wG.wrapPlayer(e.getPlayer());
		        			// Collects every region that covers the shelf's own block position,
		        			// not the player's position.
		        			ApplicableRegionSet rSet = rG.getApplicableRegions(vShelf);
		        			
		        			//now check to see if regions are excluded or not
		        			Iterator<ProtectedRegion> nameCheck = rSet.iterator();
		        			// isExcluded starts true and turns false as soon as any covering
		        			// region id is missing from ShelfIt.wgRegions. So a shelf covered by
		        			// no region, or only by listed regions, counts as excluded. Example:
		        			// regions {spawn, market} with only spawn listed gives false.
		        			Boolean isExcluded = true;
		        			
		        			while(nameCheck.hasNext()){
		        				if(!ShelfIt.wgRegions.contains(nameCheck.next().getId())){isExcluded = false;}
		        			}
		        			
		        			// Opening is refused only when the player is not a member of all
		        			// covering regions and at least one of those regions is not excluded.
		        			if(!rSet.isMemberOfAll(lPlayer) && !isExcluded){
		        				e.getPlayer().sendMessage(ChatColor.DARK_RED + "You don't have permission to open that in this area.");
		        				return;
		        			}
		        		}
		        	}
	        	}
	       
	       //once we've made it this far, proceed to script that handles the books
	       String loc = e.getPlayer().getWorld().getName() + "." + 
    				e.getClickedBlock().getLocation().getBlockX() + "," +
    				e.getClickedBlock().getLocation().getBlockY() + "," +
    				e.getClickedBlock().getLocation().getBlockZ();
        	// A known location is governed by its stored record; an unknown one takes the else
        	// branch, which creates a fresh normal record for the clicking player.
        	if(ShelfIt.shelvesData.containsKey(loc)){
        		BookshelfData sD = ShelfIt.shelvesData.get(loc);
        		
        		// The lock is bypassed by the shelf's owner and by holders of "*" or
        		// shelfit.admin.
        		if(sD.isLocked && !sD.isOwner(e.getPlayer().getUniqueId()) && !e.getPlayer().hasPermission("*") && !e.getPlayer().hasPermission("shelfit.admin")){ 
        			e.getPlayer().sendMessage(ChatColor.RED + "This bookshelf is locked!");
        			return;
        		}

        		//towny integration
		        //owner only support
		        if(ShelfIt.inTown && sD.getType() != BookshelfData.NORMAL){
		        	//check if its in town
		        	TownBlock tBlock = TownyUniverse.getTownBlock(e.getClickedBlock().getLocation());
		        	// The Towny checks run only when ShelfIt.inTown is set and the shelf is not
		        	// normal. Such shelves open only inside a town, only on a plot with a
		        	// resident, and only for that resident.
		        	if(tBlock == null) {
		        		e.getPlayer().sendMessage(ChatColor.RED + "Only bookshelves in towns can be accessed!"); 
		        		return;
		        	}else{ //if its in a town
		        		if(!tBlock.hasResident()){ //and still no resident
		        			e.getPlayer().sendMessage(ChatColor.RED + "You must own this plot to open this bookshelf!");
		        			return;
		        		}else{ //now we know if it has a resident and its in a town, is residents plot
		        			try {
								// Ownership is decided by comparing the plot resident's name with
								// the player's name using exact, case-sensitive equals.
								if(!tBlock.getResident().getName().equals(e.getPlayer().getName())){
									e.getPlayer().sendMessage(ChatColor.RED + "You must own this plot to open this bookshelf!");
									return;
								}
							} catch (Exception e1) {
								// Any exception from the Towny lookup is printed and treated as
								// not owning the plot, so a failed lookup denies access.
								e1.printStackTrace();
								e.getPlayer().sendMessage(ChatColor.RED + "You must own this plot to open this bookshelf!");
								return;
							}
		        		}
		        	}
		        }
		        
		        // Shop shelves cannot be opened at all while ShelfIt.ssE is off; the messages tell
		        // the player how to retype the shelf instead.
		        if(sD.getType() == BookshelfData.SHOP && !ShelfIt.ssE){
		        	e.getPlayer().sendMessage(ChatColor.RED + "Shop type shelves cannot be opened while they are disabled in the config!");
		        	e.getPlayer().sendMessage(ChatColor.RED + "To access the shelf immediately, change its type to normal or free");
		        	return;
		        }
        		
        		//first, before we ignore it all and open
        		//check if shelf is in lC, if so share the open inventory
        		if(ShelfIt.lC.containsValue(loc)){
        			
        			// Because containsValue just succeeded, this loop stops on the first player
        			// name whose entry matches loc, ignoring case; pname is reset to empty for
        			// each non-match, which keeps the loop running.
        			Iterator<String> players = ShelfIt.lC.keySet().iterator();
        			String pname = "";
        			while(players.hasNext() && pname.equalsIgnoreCase("")){
        				pname = players.next();
        				if(!ShelfIt.lC.get(pname).equalsIgnoreCase(loc)){
        					pname = "";
        				}
        			}
        			// If that viewer is online and still has a chest-type top inventory, the new
        			// player opens the very same Inventory object, so both edit one set of slots.
        			// Otherwise the stale entry is dropped and nothing opens, so the player has to
        			// click again.
        			Player player = e.getPlayer().getServer().getPlayer(pname);
        			if(player != null){
        				if(player.getOpenInventory().getTopInventory().getType() == InventoryType.CHEST) {
                            e.getPlayer().openInventory(player.getOpenInventory().getTopInventory());
                            ShelfIt.lC.put(e.getPlayer().getName(), loc);
                        } else {
                            ShelfIt.lC.remove(pname);
                        }
        			}else{
        				ShelfIt.lC.remove(pname);
        			}
                    // All three outcomes of the shared-view branch return here, so no second copy
                    // of the shelf is ever built while another viewer holds it open.
                    return; //done! now exiting
        		}
        		
        		Inventory inv;
        		// Counts the stored items, which decides below whether the configured row count is
        		// large enough.
        		int invSize = ShelfIt.shelvesData.get(loc).inv.size();
        		
        		// An empty title is passed to BookshelfData.createTitle before the title is used
        		// to name the inventory.
        		if(sD.title.equals("")){
                    BookshelfData.createTitle(sD);
                }
        	        	        		       
        		// Rows grow to fit the stored items without changing sD.rows. Example: rows 2 (18
        		// slots) and 20 items gives 20 % 9 = 2 > 0, so 20 / 9 + 1 = 3 rows, which is 27
        		// slots.
        		if(invSize > (9 * sD.rows)) {
        			int nuRows;
        			if((invSize % 9) > 0){nuRows = (invSize/9) + 1;}else{nuRows = invSize/9;}
        			inv = ShelfIt.getInstance().getServer().createInventory(null, 9 * nuRows, sD.title);
        		}else{
        			inv = ShelfIt.getInstance().getServer().createInventory(null, 9 * sD.rows, sD.title);
        		}
        		
        		// Each item goes into the first empty slot, which keeps stored order. Both size
        		// branches give at least as many slots as items, so a free slot exists for every
        		// item.
        		Iterator<ItemStack> shelfI = ShelfIt.shelvesData.get(loc).inv.iterator();        		        		
        		while(shelfI.hasNext()) {
        			inv.setItem(inv.firstEmpty(), shelfI.next());               			
        		}

        		e.getPlayer().openInventory(inv);
                // The name-to-location entry is added only after the inventory is open, and the
                // close and click handlers look the player up by it.
                ShelfIt.lC.put(e.getPlayer().getName(),loc);
            }else{ //if it's a new shelf
            	// A new shelf opens empty with ShelfIt.rows rows and ShelfIt.shelfName. A normal
            	// record is stored at once, owned by the clicking player's UUID string and name,
            	// and the close handler deletes it again if it is still empty.
            	Inventory inv = ShelfIt.getInstance().getServer().createInventory(null, 9 * ShelfIt.rows, ShelfIt.shelfName);
                e.getPlayer().openInventory(inv);
                ShelfIt.lC.put(e.getPlayer().getName(),loc);
                ShelfIt.shelvesData.put(loc,new BookshelfData(BookshelfData.NORMAL,ShelfIt.rows,e.getPlayer().getUniqueId().toString(),e.getPlayer().getName()));
            }
        }
    }
    
    @EventHandler
    public void shelfInteraction(InventoryClickEvent e){
     // Only clicks by players who have a shelf open, and only inside the view's slots, are
     // examined.
     if (ShelfIt.lC.containsKey(e.getWhoClicked().getName()) && e.getSlot() != InventoryView.OUTSIDE){    	
     final Player player = (Player) e.getWhoClicked();  	 
     @SuppressWarnings("deprecation")
	 int rawS = e.getRawSlot();     
     String loc = ShelfIt.lC.get(player.getName());
     
    //item filter support
     if(rawS != e.getView().convertSlot(rawS)){ 									//is it in the bottom inventory?  
     	rawS = e.getView().convertSlot(rawS);
			// While a shelf is open, clicking any item in the player's inventory whose type is not
			// in ShelfIt.itemFilter is cancelled, so such items cannot even be picked up to be
			// moved in.
			if(e.getView().getBottomInventory().getItem(rawS) != null && !ShelfIt.itemFilter.contains(e.getView().getBottomInventory().getItem(rawS).getType())){
				player.sendMessage(ChatColor.RED + e.getView().getBottomInventory().getItem(rawS).getType().toString().toLowerCase() + "s can not be stored in bookshelves!");			
				e.setCancelled(true);
				return;
			}
     }
     
     // Every shelf opened through onShelfCheck already has a record, including new ones, so this
     // branch covers normal clicks as well.
     if(ShelfIt.shelvesData.containsKey(loc)){
    	 BookshelfData sD = ShelfIt.shelvesData.get(loc);
     	 
	     //support for shop type and nobook shelves
	     if(e.getRawSlot() != e.getView().convertSlot(e.getRawSlot())){ 									//is it in the bottom inventory? 
	     	rawS = e.getView().convertSlot(e.getRawSlot());
	    	// Only shift-clicks matter from the player's side, since a shift-click moves the stack
	    	// straight into the shelf.
	    	if(e.isShiftClick() && e.getView().getBottomInventory().getItem(rawS) != null){
	        	//check if item was a book, and if conf requires it be a single book
        		if((sD.getType() == BookshelfData.FREE || sD.getType() == BookshelfData.SINGLE) && 
     				   ShelfIt.eatBook && 
     				   (e.getView().getBottomInventory().getItem(rawS).getType() == Material.WRITTEN_BOOK 
     					|| e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK_AND_QUILL
     					|| e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK)){ 
     				player.sendMessage(ChatColor.RED + "Additional items may not be stored inside this bookshelf!");		 		 
     				e.setCancelled(true);
     				return;	
     			}else if(sD.getType() == BookshelfData.SHOP && !sD.owner.equals(e.getWhoClicked().getUniqueId()) &&
	     				  (e.getView().getBottomInventory().getItem(rawS).getType() == Material.WRITTEN_BOOK 
	     				|| e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK_AND_QUILL
	     				|| e.getView().getBottomInventory().getItem(rawS).getType() == Material.BOOK)){ 
	 					player.sendMessage(ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[SHOP]" + ChatColor.RED + " type bookshelf!");		 		 
	 					e.setCancelled(true);
	 					return;	
	 					
     			}
        	}
        }else{
        	
        	//stops players from putting an item in top
	        if(e.getCursor().getType() != Material.AIR){ //AIR is returned when empty                                                   
	        	// With something on the cursor, rawS here is still the raw slot, so the equality
	        	// test confirms a shelf slot. Free and single shelves refuse it under eatBook,
	        	// shop shelves refuse non-owners, and otherwise the cursor type must be in
	        	// ShelfIt.itemFilter.
	        	if((sD.getType() == BookshelfData.FREE || sD.getType() == BookshelfData.SINGLE) && rawS == e.getView().convertSlot(rawS) &&
	    				   ShelfIt.eatBook){ 
					player.sendMessage(ChatColor.RED + "Additional items may not be stored inside this bookshelf!");		 		
					e.setCancelled(true);
					return;	
				}else if(sD.getType() == BookshelfData.SHOP && !sD.owner.equals(e.getWhoClicked().getUniqueId()) &&
						  rawS == e.getView().convertSlot(rawS)){ 
	 					player.sendMessage(ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[SHOP]" + ChatColor.RED + " type bookshelf!");
	 					e.setCancelled(true);
	 					return;	
	 					
	 			 }else if(!ShelfIt.itemFilter.contains(e.getCursor().getType()) && rawS == e.getView().convertSlot(rawS)){
					 	player.sendMessage(ChatColor.RED + e.getCursor().getType().toString().toLowerCase() + "s can not be stored in bookshelves!");
	 		 			e.setCancelled(true);
	 		 			return;	
				 }
	        }
        	// With an empty cursor the click is taking something out of a shelf slot.
        	if(e.getCursor().getType() == Material.AIR) { //taking an item out of the shelf
        		// Free and single shelves only react when the clicked shelf slot actually holds an
        		// item.
        		if((sD.getType() == BookshelfData.FREE || sD.getType() == BookshelfData.SINGLE) && rawS == e.getView().convertSlot(rawS) && e.getView().getTopInventory().getItem(rawS) != null){ 
					// Plain books stay on free and single shelves unless ShelfIt.fBook is set; the
					// click is cancelled without a message.
					if(e.getView().getTopInventory().getItem(rawS).getType() == Material.BOOK && !ShelfIt.fBook){
						e.setCancelled(true);
					    return;		
					}else if (ShelfIt.itemFilter.contains(e.getView().getTopInventory().getItem(rawS).getType())){ //hand out a copy and keep the original on the shelf
						ItemStack i = e.getView().getTopInventory().getItem(rawS);
						// The cursor and the slot are both set to the stack read from the slot,
						// and the event is then cancelled so the server's own pickup does not also
						// run on that slot.
						e.getView().setCursor(i);
						e.getView().getTopInventory().setItem(rawS, i);
						e.setCancelled(true);
						return;
					}
        		}else if(sD.getType() == BookshelfData.SHOP && rawS == e.getView().convertSlot(rawS) && e.getView().getTopInventory().getItem(rawS) != null){//if it's a shop, the opposite
        			if(player.getUniqueId().equals(sD.owner)){
        				return; //let the owner do what they want with their shelf
        			}else{//allow everyone else to buy
        				// The purchase is refused when the balance minus the price is below zero.
        				// Example: balance 5, price 8 gives -3, so the inventory closes; a balance
        				// exactly equal to the price is allowed.
        				if((ShelfIt.eco.getBalance(player) - sD.getPrice()) < 0){
        					e.setCancelled(true);
        					player.closeInventory();
        					player.sendMessage(ChatColor.RED + "Insufficient funds to buy this book!");
        					return;
        				}else if (ShelfIt.itemFilter.contains(e.getView().getTopInventory().getItem(rawS).getType())){
        					// The price is withdrawn from the buyer and deposited to the owner
        					// through getOfflinePlayer, so the owner need not be online. The click
        					// is not cancelled, so the normal pickup then moves the item to the
        					// buyer.
        					ShelfIt.eco.withdrawPlayer(player, sD.getPrice());
        					ShelfIt.eco.depositPlayer(ShelfIt.getInstance().getServer().getOfflinePlayer(sD.owner), sD.getPrice());
        					player.sendMessage(ChatColor.GREEN + e.getView().getTopInventory().getItem(rawS).getType().toString().toLowerCase() + " purchased for " + ShelfIt.eco.format(sD.getPrice()));
        					player.sendMessage(ChatColor.GREEN + "New Balance: " + ShelfIt.eco.format(ShelfIt.eco.getBalance(player)));
        					return;
        				}
        			}
        		}
        	}
        }        
     }
    }
    }
    
    
    /**
     * Saves the shelf's contents when its last viewer closes it, applies the world's default type,
     * and deletes empty normal records.
     */
    @SuppressWarnings("deprecation")
	@EventHandler
    public void onShelfClose(InventoryCloseEvent e){
        if (ShelfIt.lC.containsKey(e.getPlayer().getName())){ 
            String loc = ShelfIt.lC.get(e.getPlayer().getName());
            // The entry is removed before the viewer count check, so earlier viewers of a shared
            // inventory only drop their entry, and the contents are saved only when the last one
            // closes.
            ShelfIt.lC.remove(e.getPlayer().getName());
            
            //stop the server from removing a shelf until all players are done
            if(e.getViewers().size() > 1){return;}
            
            //check if "single" is set as default, if so then check to see if applicable
            BookshelfData sD;
            if(ShelfIt.shelvesData.containsKey(loc)){
            	sD = ShelfIt.shelvesData.get(loc);
            	// Free and single shelves return before the save, so their stored item list is not
            	// rewritten from the closed inventory.
            	if(sD.getType() == BookshelfData.FREE || sD.getType() == BookshelfData.SINGLE){return;} //free and single shelves keep their stored contents
            }else{
            	//if this is a new shelf, pre-generate a shelf to compare default settings
            	sD = new BookshelfData(BookshelfData.NORMAL,ShelfIt.rows,e.getPlayer().getUniqueId().toString(),e.getPlayer().getName());
            }
            
            //save the books back again
            List<ItemStack> stacks = new ArrayList<ItemStack>();
            // Walks every slot in order and keeps only non-null stacks, so gaps vanish from the
            // saved list.
            for(int x = 0; x < e.getInventory().getSize(); x++){            	
            	if(e.getInventory().getItem(x) != null){
            		stacks.add(e.getInventory().getItem(x));        		        		
            	}
            }
            sD.inv = stacks;
            
            //when a shelf under "single" config closes, check # of items and title
            if(ShelfIt.worldDefault.containsKey(e.getPlayer().getWorld().getName())){
            	//for "free" type
            	if(ShelfIt.worldDefault.get(e.getPlayer().getWorld().getName()).equalsIgnoreCase("free")){
            		// In a world whose default is "free", any normal shelf becomes free on close,
            		// with the closing player passed to setType.
            		if(sD.getType() == BookshelfData.NORMAL){sD.setType(BookshelfData.FREE, e.getPlayer().getUniqueId(),e.getPlayer().getName());}
            	}
        	
                // In a world whose default is "single", a normal shelf becomes single only if it
                // holds exactly one item and that item is a written book.
                if(ShelfIt.worldDefault.get(e.getPlayer().getWorld().getName()).equalsIgnoreCase("single")){ //check if shelf is single
                 if(sD.getType() == BookshelfData.NORMAL){
                	 //count the total number of books on the shelf
                	 int totalBooks = 0;
                	 String[] book = new String[2];
                	
                	 // Reads the record stored under loc; for an existing shelf that is sD itself,
                	 // so the list just saved is the one counted.
                	 Iterator<ItemStack> stackI = ShelfIt.shelvesData.get(loc).inv.iterator();        		        		
                	 while(stackI.hasNext()) {
                		 ItemStack stack = stackI.next();
                		 // Any item that is not a written book ends the method here, which also
                		 // skips the put or remove at the end; for an existing shelf the new list
                		 // is already in the stored record.
                		 if(stack.getType() != Material.WRITTEN_BOOK){ return; }
                		 totalBooks += 1;
                		 // Keeps the title and author of the book just read; with exactly one
                		 // book, these become the sign text.
                		 book[0] = ((BookMeta) stack.getItemMeta()).getTitle();
                		 book[1] = ((BookMeta) stack.getItemMeta()).getAuthor();
                	 }
                	 if(totalBooks == 1){
                		 sD.setType(BookshelfData.SINGLE, e.getPlayer().getUniqueId(),e.getPlayer().getName());
                		// and make a sign
                		 Player player = (Player) e.getPlayer();
                		 String tloc = loc;
                		 int[] coords = new int[3];
                		 // Parses the coordinates back out of loc. Example: "world.10,64,-5" gives
                		 // 10 from between the first '.' and the first ','. The rest is then cut
                		 // to "64,-5", giving 64, and then to "-5".
                		 coords[0] = Integer.parseInt(tloc.substring(loc.indexOf(".")+1, tloc.indexOf(",")));
                		    tloc = tloc.substring(tloc.indexOf(",")+1);
                		    coords[1] = Integer.parseInt(tloc.substring(0, tloc.indexOf(",")));
                		    tloc = tloc.substring(tloc.indexOf(",")+1);
                		    coords[2] = Integer.parseInt(tloc);
                		 
                		 if(ShelfIt.makeSigns){
                			 // With null as the transparent set, only air is looked through, up to
                			 // 100 blocks. The second-to-last block is the space just in front of
                			 // the block the player is looking at.
                			 List<Block> nublocks = player.getLineOfSight(null,100);
                			 Block block = player.getWorld().getBlockAt(coords[0],coords[1],coords[2]);
		                	 Block sblock = nublocks.get(nublocks.size()-2);
		                

                			// getFace returns a face only when the two blocks touch, so no sign is
                			// made unless that space is directly beside the shelf.
                			BlockFace face = block.getFace(sblock);
                			if (face != null){ // sign position must touch the shelf

	                        // An air space is turned into a wall sign first, so the next test also
	                        // matches it.
	                        if (sblock.getType() == Material.AIR){
	                                sblock.setType(Material.WALL_SIGN);
	                                sblock.getState().update(true, true);
	                        }
	                        // An existing or newly placed wall sign gets the title, "by" and the
	                        // author, faces away from the shelf, and is force-updated.
	                        if (sblock.getType() == Material.WALL_SIGN){
	                                Sign sign = (Sign) sblock.getState();
	                                sign.setLine(0, book[0]);//title
	                                sign.setLine(1, "by");
	                                sign.setLine(2, book[1]);//author name

	                                ((org.bukkit.material.Sign) sign.getData()).setFacingDirection(face);
	                                sign.update(true);
	                        }
                			}
                		 }
                	 }
                }
               }
            }
            //delete shelf if it doesn't belong to a config group
            if(sD.inv.size() == 0 && sD.getType() == BookshelfData.NORMAL){            	
            	// An empty normal shelf loses its record, so a shelf opened and closed without
            	// items leaves nothing behind; any other shelf is written back under loc.
            	ShelfIt.shelvesData.remove(loc);       
            }else{
            	ShelfIt.shelvesData.put(loc,sD);
            }
        }
    }
    
    /**
     * Returns true when the break must be refused, and false once the shelf has been broken, its
     * contents dropped and its record removed. player is null for explosions, which skips every
     * permission check.
     */
    public Boolean breakerBreaker(String loc, Block block, Player player){
    	//towny check
    	if(ShelfIt.inTown && (player != null)){
	        //check if its in town
	        	TownBlock tBlock = TownyUniverse.getTownBlock(block.getLocation());
	        	// Outside a town there is no Towny restriction; inside one, the DESTROY permission
	        	// is read as a resident or an outsider, depending on whether the town has this
	        	// resident.
	        	try {
	        		
	        		Resident res = TownyUniverse.getDataSource().getResident(player.getName());
		        	if(tBlock != null){ //in town?
		        		if(tBlock.getTown().hasResident(res)){ //this town has a resident by that name?
		        			if(!res.getPermissions().getResidentPerm(TownyPermission.ActionType.DESTROY)){ //if player is a resident, check destroy as resident
		        				player.sendMessage(ChatColor.RED + "You don't have permission to break this bookshelf!");
		        				return true;
		        			}
		        		}else{//Not resident 
		        			if(!res.getPermissions().getOutsiderPerm(TownyPermission.ActionType.DESTROY)){
		        				player.sendMessage(ChatColor.RED + "You don't have permission to break this bookshelf!");
		        				return true;
	        				
		        			}
		        		}
		        	}
	        	}catch (Exception e) {
					e.printStackTrace();
					// Any exception from Towny is printed and refuses the break.
					return true; 
				}
    	}
    	
    	//dataset check
    	if (ShelfIt.shelvesData.containsKey(loc)){
                
    		BookshelfData sD = ShelfIt.shelvesData.get(loc);
    		//locked shelves can only be broken by the owner or an admin
            if(player != null){
            	// Locked shelves follow the same owner, "*" and shelfit.admin bypass as opening.
            	if(sD.isLocked && !sD.isOwner(player.getUniqueId()) && !player.hasPermission("*") && !player.hasPermission("shelfit.admin")){ 
            		player.sendMessage(ChatColor.RED + "This bookshelf is locked!");
            		return true;
            	}
            }
       
            //free type
            if(sD.getType() == BookshelfData.FREE && player != null && !player.hasPermission("shelfit.admin") && !player.hasPermission("*")){
            	// Free shelves can only be broken by their owner or an admin; the refusal sends no
            	// message.
            	if(!sD.isOwner(player.getUniqueId())){return true;}
            }
            
            //single type
            if(sD.getType() == BookshelfData.SINGLE && player != null && !player.hasPermission("shelfit.admin") && !player.hasPermission("*")){
            	// Single shelves follow the same owner-or-admin rule, again without a message.
            	if(!sD.isOwner(player.getUniqueId())){return true;}
            }
            
            //shop type
            if(sD.getType() == BookshelfData.SHOP && player != null && !player.hasPermission("shelfit.admin") && !player.hasPermission("*")){
            	// Shop shelves follow the same owner-or-admin rule; normal unlocked shelves have
            	// no owner check at all.
            	if(!sD.isOwner(player.getUniqueId())){return true;}
            }
		           
    	}
    	
    	if(ShelfIt.lC.containsValue(loc)){//if it's being viewed, force-close it
    		
    		//find a player who is viewing this bookshelf
            Iterator<String> players = ShelfIt.lC.keySet().iterator();
            String pname = "";
            // Same first-match search as in onShelfCheck, finding one player whose entry matches
            // loc.
            while(players.hasNext() && pname.equalsIgnoreCase("")){
                pname = players.next();
                if(!ShelfIt.lC.get(pname).equalsIgnoreCase(loc)){
                    pname = "";
                }
            }
            final Player originalPlayer = ShelfIt.getInstance().getServer().getPlayer(pname);
       
            //Get list of current viewers
            List<String> viewers = new ArrayList<String>();
            // All matching names are copied out first, because closing an inventory fires
            // onShelfClose, which removes entries while this loop would still be walking them.
            for(Map.Entry<String, String> pair : ShelfIt.lC.entrySet()){
                if(pair.getValue().equalsIgnoreCase(loc)){
                	viewers.add(pair.getKey());
                }
            }

            //Close inventory for current viewers
            for(String s : viewers){
                // Each close runs the close handler, so the last viewer's close saves or deletes
                // the record before the drop step below reads it.
                originalPlayer.getServer().getPlayer(s).closeInventory();
            }
            // originalPlayer is also in the viewer list, so this is a second close call for that
            // player.
            originalPlayer.closeInventory();
    	}
    	
        // breakNaturally drops the bookshelf block's own drops, the loop drops each stored stack
        // at the same spot, and the record is removed last.
        block.breakNaturally();
        //drop the stored items; closing the last viewer of an emptied normal shelf has already removed them
        if(ShelfIt.shelvesData.containsKey(loc)){
        	Iterator<ItemStack> stackI = ShelfIt.shelvesData.get(loc).inv.iterator();        		        		
        	  while(stackI.hasNext()) {
        		  ItemStack stack = stackI.next();
        		  block.getWorld().dropItemNaturally(block.getLocation(), stack);
        	  }
        }
        ShelfIt.shelvesData.remove(loc);
        return false; //false means the shelf was broken
    }
    
    
    /**
     * Runs at HIGH priority and skips breaks that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e){
    	String loc = "";
    	// Only bookshelves with a record go through breakerBreaker; plain bookshelves break
    	// normally.
    	if(e.getBlock().getType() == Material.BOOKSHELF){ 
        	loc = e.getPlayer().getWorld().getName() + "." + 
            	e.getBlock().getLocation().getBlockX() + "," + 
            	e.getBlock().getLocation().getBlockY() + "," + 
            	e.getBlock().getLocation().getBlockZ();  
        	
        	if(ShelfIt.shelvesData.containsKey(loc)){
        		// A true result means the break was refused, so the event is cancelled.
        		if(breakerBreaker(loc, e.getBlock(), e.getPlayer())){e.setCancelled(true);}        		
        	}
    	} else if (e.getBlock().getType() == Material.PISTON_BASE || e.getBlock().getType() == Material.PISTON_STICKY_BASE){
    		//clear the pending piston entries of a broken piston
    		loc = e.getPlayer().getWorld().getName() + "." + 
                	e.getBlock().getLocation().getBlockX() + "," + 
                	e.getBlock().getLocation().getBlockY() + "," + 
                	e.getBlock().getLocation().getBlockZ();  
    		// Removes the six direction-suffixed keys in ShelfIt.lP for this piston's location,
    		// the same "loc@dir" form built in pushOut and pullIn.
    		if(ShelfIt.lP.contains(loc+"@up")){ShelfIt.lP.remove(loc+"@up");}
    		if(ShelfIt.lP.contains(loc+"@down")){ShelfIt.lP.remove(loc+"@down");}
    		if(ShelfIt.lP.contains(loc+"@north")){ShelfIt.lP.remove(loc+"@north");}
    		if(ShelfIt.lP.contains(loc+"@south")){ShelfIt.lP.remove(loc+"@south");}
    		if(ShelfIt.lP.contains(loc+"@east")){ShelfIt.lP.remove(loc+"@east");}
    		if(ShelfIt.lP.contains(loc+"@west")){ShelfIt.lP.remove(loc+"@west");}
    		
    	}
    }
    
    //keep bookshelves safe from fire or not?
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e){
    	// A burning shelf with a record is saved when ShelfIt.pFire is set; otherwise its record
    	// is deleted and its contents are not dropped.
    	if(e.getBlock().getType() == Material.BOOKSHELF){
        	String loc = e.getBlock().getWorld().getName() + "." + e.getBlock().getLocation().getBlockX() + "," + e.getBlock().getLocation().getBlockY() + "," + e.getBlock().getLocation().getBlockZ();
	        	//check if there is a shelf there, and if so, do something about it.
	        	if(ShelfIt.shelvesData.containsKey(loc)){
	        		//check if bookshelves are protected from fire
	        		if(ShelfIt.pFire){
	        			e.setCancelled(true);
	        		}else{
	        			 ShelfIt.shelvesData.remove(loc); //delete all the data associated with this bookshelf
	        		}
	        	}
        }
    }
    //handler for bookshelves caught in explosions
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBoom(EntityExplodeEvent e){    	
    	// Shelves with records are taken out of the explosion's block list, so the explosion
    	// itself does not remove them; they are collected for a follow-up task.
    	List<Block> shelves = new ArrayList<Block>();
    	  ListIterator<Block> blownAway = e.blockList().listIterator();
    	  String loc = "";
    	  while(blownAway.hasNext()){
    		  Block temp = blownAway.next();
    		  if(temp.getType() == Material.BOOKSHELF){
    			  loc = temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + temp.getLocation().getBlockY() + "," + temp.getLocation().getBlockZ();
	  	        	//check if there is a shelf there, and if so, remove from list
	    			if(ShelfIt.shelvesData.containsKey(loc)){
			    		  // The removal goes through the ListIterator, which changes the event's
			    		  // own list while it is being walked.
			    		  blownAway.remove();
			    		  shelves.add(temp);
	  	        	}
    		  }
    	  }
    	  if(shelves.size() > 0){
    		  
    		  // The final iterator is shared by whichever of the two delayed tasks runs.
    		  final ListIterator<Block> fShelves = shelves.listIterator();
    		  //check if explosion is config to destroy or replace broken bookshelves,
		      //then do the needful after explosion has been done
    		  if(ShelfIt.pTnT){ //if protected, just reset the bookshelf
		          // With ShelfIt.pTnT set, each saved block is set to BOOKSHELF 10 ticks later,
		          // and its record is kept.
		          e.getEntity().getServer().getScheduler().scheduleSyncDelayedTask(ShelfIt.getInstance(), new Runnable() { 
		        		public void run() {
		        			while(fShelves.hasNext()){    			  
				    		  fShelves.next().setType(Material.BOOKSHELF);
			    		  }
		                }
		              }, 10L);		          
		      }else{
		          // Otherwise, 10 ticks later, each saved shelf goes through breakerBreaker with
		          // no player, which closes viewers, breaks the block, drops the contents and
		          // deletes the record; the result is ignored.
		          e.getEntity().getServer().getScheduler().scheduleSyncDelayedTask(ShelfIt.getInstance(), new Runnable() { 
		        		public void run() {
						while(fShelves.hasNext()){
							Block cShelf = fShelves.next();
							String cLoc = cShelf.getWorld().getName() + "." + cShelf.getLocation().getBlockX() + "," + cShelf.getLocation().getBlockY() + "," + cShelf.getLocation().getBlockZ();
							breakerBreaker(cLoc,cShelf, null);						
						}   
					}        
		        }, 10L);
		      }
    	  }
    }
    
    /**
     * Moves the record of every pushed shelf one block in dir, using temporary "newLoc@oldLoc"
     * keys; it always returns false.
     */
    public Boolean onPush(ListIterator<Block> pushed, String dir){
    	 
    	List<Block> shelves = new ArrayList<Block>();
  	  	String loc = "";
  	  	List<String> nuloc = new ArrayList<String>();
  	  	
  	  ListIterator<Block> li;
  	  // Only bookshelf blocks are kept from the moved blocks; other block types carry no record.
  	  while(pushed.hasNext()){
 		  Block temp = pushed.next(); 		 
 		  if(temp.getType() == Material.BOOKSHELF){
 			  shelves.add(temp);
 		  }
  	  }
 	  
 	  if(shelves.size() > 0){
 		  	  	  
 	  	  li = shelves.listIterator();

 		  while(li.hasNext()){
 			  Block temp = li.next();
 			  loc = temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + temp.getLocation().getBlockY() + "," + temp.getLocation().getBlockZ();
 	        	//check if there is a shelf there, and if so, queue
 	        	if(ShelfIt.shelvesData.containsKey(loc)){
 	        		if(dir.equalsIgnoreCase("up")){nuloc.add(temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + (temp.getLocation().getBlockY()+1) + "," + temp.getLocation().getBlockZ() + "@" + loc);}
 	        		if(dir.equalsIgnoreCase("down")){nuloc.add(temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + (temp.getLocation().getBlockY()-1) + "," + temp.getLocation().getBlockZ() + "@" + loc);}
 	        		if(dir.equalsIgnoreCase("north")){nuloc.add(temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + temp.getLocation().getBlockY() + "," + (temp.getLocation().getBlockZ()-1) + "@" + loc);}
 	        		if(dir.equalsIgnoreCase("south")){nuloc.add(temp.getWorld().getName() + "." + temp.getLocation().getBlockX() + "," + temp.getLocation().getBlockY() + "," + (temp.getLocation().getBlockZ()+1) + "@" + loc);}
 	        		if(dir.equalsIgnoreCase("east")){nuloc.add(temp.getWorld().getName() + "." + (temp.getLocation().getBlockX()+1) + "," + temp.getLocation().getBlockY() + "," + temp.getLocation().getBlockZ() + "@" + loc);}
 	        		if(dir.equalsIgnoreCase("west")){nuloc.add(temp.getWorld().getName() + "." + (temp.getLocation().getBlockX()-1) + "," + temp.getLocation().getBlockY() + "," + temp.getLocation().getBlockZ() + "@" + loc);}
 	        	}
 		  }
 		  
 		  //push phase one
 		  ListIterator<String> liLocs = nuloc.listIterator();
 		  String tnuLoc = "";
 		  String tLoc = "";
 		  String fLoc = "";
 		  // Phase one moves every record from its old key to its temporary key. In a row of
 		  // shelves, one shelf's new location is the next shelf's old one, so writing straight to
 		  // the destination would overwrite a record that has not moved yet.
 		  while(liLocs.hasNext()){
 			  fLoc = liLocs.next();
 			  tLoc = fLoc.substring(fLoc.indexOf("@")+1, fLoc.length());
 			  if(ShelfIt.shelvesData.containsKey(tLoc)){ //first phase save the old location shelf info into the new location
 				  ShelfIt.shelvesData.put(fLoc, ShelfIt.shelvesData.get(tLoc));
 				  ShelfIt.shelvesData.remove(tLoc);
 			  }			  
 		  }
 		  
 		//push phase two
		  while(liLocs.hasPrevious()){
			  fLoc = liLocs.previous();
			  tnuLoc = fLoc.substring(0,fLoc.indexOf("@"));
			  tLoc = fLoc.substring(fLoc.indexOf("@")+1, fLoc.length());
			  if(ShelfIt.shelvesData.containsKey(fLoc)){ //push the pushed shelf info back with a clean slate
				  ShelfIt.shelvesData.put(tnuLoc, ShelfIt.shelvesData.get(fLoc));
				  ShelfIt.shelvesData.remove(fLoc);
			  }				  
		  }
 	  }
    	return false;
    }
    
    @EventHandler
    public void pushOut(BlockPistonExtendEvent e){
    	//first make sure it isn't triggered
    	String dir = e.getDirection().toString().toLowerCase();
    	// Builds the key "pistonLoc@direction" that marks this extension in ShelfIt.lP.
    	String check = e.getBlock().getWorld().getName() + "." + 
    			e.getBlock().getLocation().getBlockX() + "," + 
    			e.getBlock().getLocation().getBlockY() + "," + 
    			e.getBlock().getLocation().getBlockZ() + "@" + dir;
    	// When the key is already present the extension is skipped entirely; otherwise it is added
    	// and the pushed shelves' records are moved.
    	if(!ShelfIt.lP.contains(check)){	
    		ShelfIt.lP.add(check);
    		
    		onPush(e.getBlocks().listIterator(),e.getDirection().toString().toLowerCase());       		

    		//remove it from list of things pushed
    		if(e.getDirection() == BlockFace.UP){dir = "down";}
    		if(e.getDirection() == BlockFace.DOWN){dir = "up";}
    		if(e.getDirection() == BlockFace.NORTH){dir = "south";}
    		if(e.getDirection() == BlockFace.SOUTH){dir = "north";}
    		if(e.getDirection() == BlockFace.EAST){dir = "west";}
    		if(e.getDirection() == BlockFace.WEST){dir = "east";}   				
    		check = e.getBlock().getWorld().getName() + "." + 
    				e.getBlock().getLocation().getBlockX() + "," + 
    				e.getBlock().getLocation().getBlockY() + "," + 
    				e.getBlock().getLocation().getBlockZ() + "@" + dir;
    		// The key for the opposite direction is then removed. Example: an eastward extension
    		// adds "loc@east" and drops "loc@west".
    		if(ShelfIt.lP.contains(check)){
    			ShelfIt.lP.remove(check);
    		}    		
    	}
    }
    
    @EventHandler 
    public void pullIn(BlockPistonRetractEvent e){
    	//first make sure it isn't triggered
    	String dir = e.getDirection().toString().toLowerCase();
    	String check = e.getBlock().getWorld().getName() + "." + 
    			e.getBlock().getLocation().getBlockX() + "," + 
    			e.getBlock().getLocation().getBlockY() + "," + 
    			e.getBlock().getLocation().getBlockZ() + "@" + dir;
    	// Only sticky pistons pull. The block two steps out in the event's direction is moved one
    	// step back toward the piston, so dir is flipped before onPush. Example: a piston at x=0
    	// facing east moves x=2 to x=1.
    	if(e.isSticky()){    		
    		ShelfIt.lP.add(check);
    		List<Block> blocks = new ArrayList<Block>();
    		blocks.add(e.getBlock().getRelative(e.getDirection(), 2));
    		if(e.getDirection() == BlockFace.UP){dir = "down";}
    		if(e.getDirection() == BlockFace.DOWN){dir = "up";}
    		if(e.getDirection() == BlockFace.NORTH){dir = "south";}
    		if(e.getDirection() == BlockFace.SOUTH){dir = "north";}
    		if(e.getDirection() == BlockFace.EAST){dir = "west";}
    		if(e.getDirection() == BlockFace.WEST){dir = "east";}
    		//continue as before
    		onPush(blocks.listIterator(), dir);
    	}
    	// The key added for a sticky pull is removed again here, so it exists only while onPush
    	// runs; for non-sticky pistons this is a plain removal.
    	ShelfIt.lP.remove(check);
    }
}
