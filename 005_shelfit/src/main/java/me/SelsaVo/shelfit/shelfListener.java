package me.SelsaVo.shelfit;

import static me.SelsaVo.shelfit.ShelfIt.*;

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
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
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

//Shelf It's main listener class
class shelfListener implements Listener  
{
	 
	/**
	 * Opens a shelf inventory on a right click of a bookshelf face. If a shelf is already open,
	 * the next player gets that same inventory object, so all viewers share one set of contents.
	 * Otherwise a new inventory is filled from the stored book data.
	 */
	@EventHandler
	public void onShelfCheck(PlayerInteractEvent e) {

		//Stop event if player is holding a block, sign, painting or flint and steel
		if ( e.isBlockInHand() || e.getPlayer().getItemInHand().getType() == Material.SIGN || e.getPlayer().getItemInHand().getType() == Material.PAINTING || e.getPlayer().getItemInHand().getType() == Material.FLINT_AND_STEEL ) return;

		//If action is right clicking a bookshelf
		if ( ( e.getAction() != Action.RIGHT_CLICK_BLOCK ) || ( e.getClickedBlock().getType() != Material.BOOKSHELF ) ) return;
		
		//If bookshelves are hidden stop event if clicking the top or bottom
		if ( ( hide ) && ( ( e.getBlockFace() == BlockFace.UP ) || ( e.getBlockFace() == BlockFace.DOWN ) ) ) return;
		
		//WorldGuard
		if ( wgE ) {
		
			//Get instance of WorldGuard plugin
			WorldGuardPlugin wG = sI.getWorldGuard();
			
			// If WorldGuard is missing, or the world has no region manager, the region check is
			// skipped and the shelf opens.
			if ( wG != null ) {
			
				//Get region manager for current player's world
				RegionManager rG = wG.getRegionManager( e.getPlayer().getWorld() );
				
				if ( rG != null ) {
				
					//Get shelf vector
					Vector vShelf = BukkitUtil.toVector( e.getClickedBlock().getLocation() );
					
					//Wrap player for region
					LocalPlayer lPlayer = wG.wrapPlayer( e.getPlayer() );
					
					//Get overlapping regions at point of activation; excluded only if every region is in the exclusion list
					ApplicableRegionSet rSet = rG.getApplicableRegions( vShelf );
					Iterator<ProtectedRegion> nameCheck = rSet.iterator(); 
					// An empty region set leaves this true, so a shelf outside every region is
					// never refused below.
					Boolean isExcluded = true;
					while ( nameCheck.hasNext() ) {
						if ( !wgRegions.contains( nameCheck.next().getId() ) ) isExcluded = false;
					}
					
					// The player is refused only when they are neither member nor owner of every
					// region, and at least one region is not listed in wgRegions.
					if ( !rSet.isMemberOfAll( lPlayer ) && !rSet.isOwnerOfAll( lPlayer ) && !isExcluded ) {
						e.getPlayer().sendMessage( ChatColor.DARK_RED + "You don't have permission to open that in this area." );
						return;
						}
				}
			}
		}

		//Generate a unique string key for the position so shelves can be properly id'd
		String loc = ( e.getClickedBlock().getLocation().getX() + "," + e.getClickedBlock().getLocation().getY() + "," + e.getClickedBlock().getLocation().getZ() + ":" + e.getPlayer().getWorld().getName() );
		
		//Variable should the shelf require another name
		String sName = "";
		
		//Get a free shelf its name
		if ( isFree.contains( loc ) ) sName = freeName;
		
		//Used shelf or shop shelf? Weed out shops if they are disabled.
		if ( ecoS.containsKey( loc ) ) {
			
			//Shops are enabled, format shop display name
			if ( ssE ) {
				// The stored shop value is the owner, a colon, then the price, for example
				// "seller:12.5". The text must hold a colon with a number after it, or parsing
				// throws.
				sName = shopName;
				if ( sName.contains( "!$!" ) ) {
					// !$! becomes the formatted price, for example the 12.5 from "seller:12.5".
					sName = sName.replace( "!$!", eco.format( Double.valueOf( ecoS.get( loc ).substring( ecoS.get( loc ).indexOf( ":" )+1, ecoS.get( loc ).length() ) ) ) );
				}
				if ( sName.contains( "!N!" ) ) {
					// !N! becomes the text before the first colon, the owner name.
					sName = sName.replace( "!N!", ecoS.get( loc ).substring( 0, ecoS.get( loc ).indexOf( ":" ) ) );
				}
			}
			
			//Shops are disabled, stop the event without opening the shelf
			if ( !ssE ) {
				// This runs after the name formatting, so with shops disabled a shop shelf never
				// opens, whatever its name.
				e.getPlayer().sendMessage( ChatColor.RED + "Shop type shelves cannot be opened while they are disabled in the config!" );
				e.getPlayer().sendMessage( ChatColor.RED + "To access the shelf immediately, change its type to normal or free" );
				return;
			}
		}
		
		//If shelfName is blank set it to the default value
		if ( sName.equalsIgnoreCase("") ) sName = shelfName;
		
		//Truncate inventory name if too long. Max is 32 chars
		if ( sName.length() > 32 ) sName = sName.substring( 0, 32);
		
		//If none of the maps contain entries for this shelf and nobody has it open, generate a clean inventory for the player
		if ( !bC.containsKey( loc ) && !rbC.containsKey( loc ) && !regbC.containsKey( loc ) && !lC.containsValue( loc ) ) {
			
			// The size stays a multiple of 9, as chest-type inventories require.
			Inventory inv = sI.getServer().createInventory( null, (9*rows), sName );
			e.getPlayer().openInventory(inv);
					
			//Add the player to the list of bookshelf crackers
			lC.put( e.getPlayer().getName(), loc );
		}

		//Already users inside a shelf, add additional linked players to the shelf cracker list
		else {

			//Another player already has this shelf open
			if ( lC.containsValue( loc ) ) {
				
				//Find the first player name that has this shelf open
				Iterator<String> players = lC.keySet().iterator();
				// The loop stops at the first name whose stored value matches loc. The
				// containsValue check above ensures at least one exact match exists.
				String pname = "";
				while ( players.hasNext() && pname.equalsIgnoreCase( "" ) ) {
					pname = players.next();
					if ( !lC.get(pname).equalsIgnoreCase( loc ) ) {
						pname = "";
					}
				}
				
				
				// The joining player opens the first viewer's own top inventory, so a change made
				// by either player is seen by both.
				Player player = e.getPlayer().getServer().getPlayer( pname );
				
				if ( player != null ) {
					
					// If that player's top inventory is no longer a chest, their entry is stale.
					// It is dropped and this click opens nothing.
					if ( player.getOpenInventory().getTopInventory().getType() == InventoryType.CHEST ) {
						
						e.getPlayer().openInventory( player.getOpenInventory().getTopInventory() );
						
						//Add the player to the list of bookshelf crackers
						lC.put( e.getPlayer().getName(), loc );
					}
					else {
						//Remove the player warped to a different nest of terror
						lC.remove( pname );
					}
					return;
				}
				//Player isn't online anymore, remove the stale entry
				else {
					// The player is offline, so the entry is dropped and this click opens nothing.
					// The next click starts from fresh state.
					lC.remove( pname );
				}
				return;
			}
			//lC doesn't have this loc stored, check for books to load
			else {

				// Written and raw books take one slot each. Each plain-book entry is one stack and
				// also takes one slot.
				WrittenBook[] books = null;
				RawBook[] rbooks = null;
				List<Integer> regbooks = new ArrayList<Integer>();
				int invSize = 0;

				if ( bC.containsKey( loc ) ) { 
					books = bC.get( loc );
					invSize += books.length;
				}
				
				if ( rbC.containsKey( loc ) ) {
					rbooks = rbC.get( loc );
					invSize += rbooks.length;
				}
				
				if ( regbC.containsKey( loc ) ) {
					regbooks.addAll( regbC.get( loc ) );
					invSize += regbooks.size();
				}

				Inventory inv;
				
				// The inventory grows only when the stored items would not fit the configured
				// rows.
				if ( invSize > 9*rows ) {
					
					//Boost the inventory size for the books
					int nuRows = 1;
					// This rounds up to whole rows. For example, 20 items give 20/9 = 2, plus 1,
					// so 3 rows and 27 slots; 18 items give exactly 2 rows.
					if ( invSize % 9 > 0 ) {
						nuRows = (invSize/9) + 1;
					}
					else {
						nuRows = invSize/9;
					}
					
					inv = sI.getServer().createInventory( null, (9*nuRows), sName );
				}
				else {
					inv = sI.getServer().createInventory( null, (9*rows), sName );
				}
						
					//Traverse the books and fill the inventory.
					if ( bC.containsKey( loc ) ) {
					
						for ( int x = 0; x < books.length; x++ ) {
							inv.addItem( books[x].generateItemStack() );
						}
					}
					
					if ( rbC.containsKey( loc ) ) {
						for ( int x = 0; x < rbooks.length; x++ ) {
							inv.addItem( rbooks[x].generateItemStack() );
						}
					}
					
					if ( regbC.containsKey( loc ) ) {
						ListIterator<Integer> li = regbooks.listIterator();
						while ( li.hasNext() ) {
							// setItem at firstEmpty keeps each saved stack separate with its own
							// amount, where addItem could merge stacks. The sizing above leaves a
							// free slot for every entry.
							inv.setItem( inv.firstEmpty(), new ItemStack( Material.BOOK, li.next() ) );
						}
					}

					e.getPlayer().openInventory(inv);
					
					//Add the player to the list of bookshelf crackers
					lC.put( e.getPlayer().getName(), loc );
				}
			}
	}

	
	/**
	 * Guards clicks inside an open shelf. Throughout this handler, rawS equal to its converted
	 * slot means a shelf slot; any other value means the player's own inventory.
	 */
	@EventHandler
	public void shelfInteraction( InventoryClickEvent e ) {
		if ( !lC.containsKey( e.getWhoClicked().getName() ) ) return;
		if ( e.getSlot() == InventoryView.OUTSIDE ) return;

		//Cast as Player for determinism
		Player player = (Player)e.getWhoClicked();
		int rawS = e.getRawSlot();
		String loc = lC.get( player.getName() );

		//X,Y,Z:world
		//Cursor contains an item
		if ( e.getCursor().getType() != Material.AIR ) {
		
			//Check for FREE shelf
			if ( isFree.contains( loc ) ) {
		
				//Only wanting to stop things influencing the shelf inventory, not the player
				if ( ( rawS == e.getView().convertSlot( rawS ) ) && ( eatBook ) ) {
					// This is blocked only when eatBook is set. Otherwise items can be dropped
					// into a free shelf, though its contents are never saved on close.
					player.sendMessage( ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[FREE]" + ChatColor.RED + " type bookshelf!" );
					e.setCancelled( true );
					return;
				}
			}
			
			//Shop type shelves are exclusive for the shelf owner and should only allow for depleting the merchandise
			if ( ecoS.containsKey( loc ) ) {
			
				//If not the shop owner
				if ( !ecoS.get( loc ).substring( 0, ecoS.get( loc ).indexOf(":") ).equalsIgnoreCase( e.getWhoClicked().getName() ) ) {
					
					//Ignore player slot events
					
					if ( rawS == e.getView().convertSlot( rawS ) ) {
						// The owner is matched by name, ignoring case, against the text before the
						// colon.
						player.sendMessage( ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[SHOP]" + ChatColor.RED + " type bookshelf!" );
						e.setCancelled( true );
						return;
					}
				}
			}
			
			//Only allowing written books, books and quill, and plain books when there's an item on the cursor and the target slot is a shelf slot ( Top Inventory only )
			if ( ( e.getCursor().getType() != Material.WRITTEN_BOOK ) && ( e.getCursor().getType() != Material.BOOK_AND_QUILL ) && ( e.getCursor().getType() != Material.BOOK ) && ( rawS == e.getView().convertSlot( rawS ) ) ) {
				
				// This applies to the owner too: only the three book types may enter a shelf slot.
				player.sendMessage( ChatColor.RED + "Non-book items may not be stored in bookshelves!" );
				e.setCancelled( true );
				return;
			}
		}

		//Cursor is empty
		if ( e.getCursor().getType() == Material.AIR ) {

			//Taking from a FREE shelf
			if ( isFree.contains( loc ) ) {
			
				//Only shelf slots that hold an item
				if ( ( rawS == e.getView().convertSlot( rawS ) ) && ( e.getView().getTopInventory().getItem( rawS ) != null ) ) {

					//If the item is a book, check if free shelf books are enabled
					if ( ( e.getView().getTopInventory().getItem( rawS ).getType() == Material.BOOK ) && ( !fBook ) ) {
						// Plain books stay in a free shelf unless fBook is set.
						e.setCancelled( true );
						return;
					}
					//Check for written book, book and quill, or just a plain book and allow access.
					
					if ( ( e.getView().getTopInventory().getItem( rawS ).getType() == Material.BOOK_AND_QUILL ) || ( e.getView().getTopInventory().getItem( rawS ).getType() == Material.WRITTEN_BOOK ) || ( e.getView().getTopInventory().getItem( rawS ).getType() == Material.BOOK ) ) {

						//Add the item stack for the current slot to the players cursor
						e.setCursor( e.getView().getTopInventory().getItem( rawS )  );
						
						//Put the item back in the slot so the free shelf stays stocked
						e.getView().getTopInventory().setItem( rawS, e.getCursor() );
						e.setCancelled( true );
						return;
					}
				}
			}
			
			//Shop shelf buy management, shelf slots only
			if ( ecoS.containsKey( loc ) && ( rawS == e.getView().convertSlot( rawS ) ) ) {
			
				//Get the price of the book
				Double price = Double.valueOf(ecoS.get( loc ).substring( ecoS.get( loc ).indexOf(":") + 1, ecoS.get( loc ).length() ) );
				// This is the same "owner:price" value used to name the shelf. When the owner
				// clicks their own shop, the event is not cancelled, so they take books without
				// paying.
				String seller = ecoS.get( loc ).substring( 0, ecoS.get( loc ).indexOf(":") );
		
				//BUYING a book
				if ( e.getView().getTopInventory().getItem( rawS ) != null ) {
				
					//If the seller is the player, ignore the event.
					if ( player.getName().equalsIgnoreCase( seller ) ) return;
					
					//If the buyer has insufficient funds for the purchase, dissuade him
					if ( eco.getBalance( player.getName() ) - price < 0 ) {
						// The buy is refused when balance minus price is below zero. A balance of
						// 10 against a price of 12 gives -2 and is refused; 12 against 12 gives 0
						// and is allowed.
						e.setCancelled( true );
						player.closeInventory();
						player.sendMessage( ChatColor.RED + "Insufficient funds to buy this book!" );
						return;
					}
					
					//ALl checks out, let's go shopping!
					if ( ( e.getView().getTopInventory().getItem( rawS ).getType() == Material.BOOK_AND_QUILL ) || ( e.getView().getTopInventory().getItem( rawS ).getType() == Material.WRITTEN_BOOK ) || ( e.getView().getTopInventory().getItem( rawS ).getType() == Material.BOOK ) ) {
						
						//Withdraw a dash of money from the player
						eco.withdrawPlayer( player.getName(), price );
						
						//Deposit the cash in the seller
						eco.depositPlayer( seller, price );
						
						//Buying alerts
						player.sendMessage( ChatColor.GREEN + "Book purchased for " + eco.format( price ) );
						// The balance is read again after the withdrawal. The click is not
						// cancelled, so the book moves to the cursor as a normal pickup. The price
						// is charged once per click, whatever the stack's amount.
						player.sendMessage( ChatColor.GREEN + "New Balance: " + eco.format( eco.getBalance( player.getName() ) ) );
						return;
					}
				}
			}
			
			//Check for shift clicking a book into the shelf
			if ( e.isShiftClick() ) {
		
				//If an inventory slot was clicked ( bottom )
				if ( rawS != e.getView().convertSlot( rawS ) ) {
		
					//Convert rawS for the player's inventory for checks below
					rawS = e.getView().convertSlot( rawS );
					
					//If Moving an item into a top inventory slot, check for books
					if ( e.getView().getBottomInventory().getItem( rawS ) != null ) {
					
						// For a shift-click into the shelf, the source is the bottom slot, read
						// through the converted index.
						if ( ( ( e.getView().getBottomInventory().getItem( rawS ).getType() != Material.WRITTEN_BOOK ) && ( e.getView().getBottomInventory().getItem( rawS ).getType() != Material.BOOK_AND_QUILL ) && ( e.getView().getBottomInventory().getItem( rawS ).getType() != Material.BOOK ) ) ) {
						
							player.sendMessage( ChatColor.RED + "Non-book items may not be stored in bookshelves!" );
							e.setCancelled( true );
							return;
						}
						else {
							
							// Only the three book types reach this point, so with eatBook set
							// every shift-click into a free shelf is blocked.
							if (  isFree.contains( loc ) && eatBook && ( ( e.getView().getBottomInventory().getItem( rawS ).getType() == Material.WRITTEN_BOOK ) || ( e.getView().getBottomInventory().getItem( rawS ).getType() == Material.BOOK_AND_QUILL ) || ( e.getView().getBottomInventory().getItem( rawS ).getType() == Material.BOOK ) ) ) {
							
								player.sendMessage( ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[FREE]" + ChatColor.RED + " type bookshelf!" );
								e.setCancelled( true );
								return;
							}
							else {
								// Non-owners may not shift-click books into a shop; the owner may.
								if ( ( ecoS.containsKey( loc ) ) && ( !ecoS.get( loc ).substring( 0, ecoS.get( loc ).indexOf(":") ).equalsIgnoreCase( e.getWhoClicked().getName() ) ) && ( ( e.getView().getBottomInventory().getItem( rawS ).getType() == Material.WRITTEN_BOOK ) || ( e.getView().getBottomInventory().getItem( rawS ).getType() == Material.BOOK_AND_QUILL ) || ( e.getView().getBottomInventory().getItem( rawS ).getType() == Material.BOOK ) ) ) {
									player.sendMessage( ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[SHOP]" + ChatColor.RED + " type bookshelf!" );
									e.setCancelled( true );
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
	 * Writes the shelf's contents back to the stored book data. Every viewer shares this
	 * inventory, so the write is left to the last viewer to close it.
	 */
	@EventHandler
	public void onShelfClose( InventoryCloseEvent e ) {

		// Closes by players with no entry in lC are ignored.
		if ( lC.containsKey( e.getPlayer().getName() ) ) {

			// The entry is removed before any early return, so a close always ends this player's
			// tracking.
			String loc = lC.get( e.getPlayer().getName() );

			//Remove player from the shelf cracker list
			lC.remove( e.getPlayer().getName() );

			//Free books shall not be saved, at all!
			if ( isFree.contains( loc ) ) return;

			//Don't touch this unless it's the only viewer
			if ( e.getViewers().size() > 1 ) return;

			//Drop the cached data for every book type no longer in the shelf
			if ( !e.getInventory().contains( Material.WRITTEN_BOOK ) ) bC.remove( loc );
			// Types missing from the shelf are cleared first, and types still present are
			// overwritten below, so a removed book never survives in the stored data.
			if ( !e.getInventory().contains( Material.BOOK_AND_QUILL ) ) rbC.remove( loc );
			if ( !e.getInventory().contains( Material.BOOK ) ) regbC.remove( loc );
		
			//There are books present, write them to a map
			if ( ( e.getInventory().contains( Material.WRITTEN_BOOK ) ) || ( e.getInventory().contains( Material.BOOK_AND_QUILL ) ) || ( e.getInventory().contains( Material.BOOK ) ) ) {

				//Array list to hold inventory slots containing books
				List<Integer> wInd = new ArrayList<Integer>();
				// The array is sized to the number of matching slots, so array positions line up
				// with the slot list.
				WrittenBook[] books = null;
				
				List<Integer> rInd = new ArrayList<Integer>();
				RawBook[] rbooks = null;
				
				List<Integer> regInd = new ArrayList<Integer>();
				List<Integer> regbooks = new ArrayList<Integer>();
				
				//Check for WrittenBooks ahead of time and allocate the WrittenBook[] the proper size
				if ( e.getInventory().contains( Material.WRITTEN_BOOK ) ) {
				
					//Store the numeric index of all the slots containing WrittenBooks
					wInd.addAll( e.getInventory().all( Material.WRITTEN_BOOK ).keySet() );
				
					//Make and empty array of book for persistence
					books = new WrittenBook[ wInd.size() ];
					
					//Rock the ListIterator Boat!
					if ( wInd.size() > 0 ) {
					
						ListIterator<Integer> it = wInd.listIterator();
						while ( it.hasNext() ) {
						// The array index is evaluated before next() advances, so slot-list entry
						// i lands in books[i]. For example, slots {3, 7} fill books[0] from slot 3
						// and books[1] from slot 7.
						books[ it.nextIndex() ] = ( new WrittenBook( e.getInventory().getItem( it.next() ) ) );
						}
						
						//Update the book cache with the latest info
						bC.put( loc, books );
					}
				}
				
				if ( e.getInventory().contains( Material.BOOK_AND_QUILL ) ) {
					rInd.addAll( e.getInventory().all( Material.BOOK_AND_QUILL ).keySet() );
					rbooks = new RawBook[ rInd.size() ];
					if ( rInd.size() > 0 ) {
						ListIterator<Integer> it = rInd.listIterator();
						while ( it.hasNext() ) {
							rbooks[ it.nextIndex() ] = ( new RawBook( e.getInventory().getItem( it.next() ) ) );
						}
						rbC.put( loc, rbooks );
					}
				}
				
				if ( e.getInventory().contains( Material.BOOK ) ) {
					regInd.addAll( e.getInventory().all( Material.BOOK ).keySet() );
					if ( regInd.size() > 0 ) {
						ListIterator<Integer> it = regInd.listIterator();
						while ( it.hasNext() ) {
							// One amount is stored per stack. Stacks of 5 and 12 books give [5,
							// 12], which reopen as two stacks.
							regbooks.add( e.getInventory().getItem( it.next() ).getAmount() );
						}
						regbC.put( loc, regbooks );
					}
				}
			}
		}
		return;
	}
	
	//Simple little helper method for repetitive breaker detection
	public Boolean breakerBreaker( String loc, Block block, Player player ) {
	
		//WorldGuard
		if ( wgE ) {
		
			//Get instance of WorldGuard plugin
			WorldGuardPlugin wG = sI.getWorldGuard();
			
			// breakerBreaker returns true when the break must be refused, and false after it has
			// cleared the block and dropped its contents. A null player, as passed for explosions,
			// skips the region and permission checks.
			if ( wG != null ) {
			
				//Get region manager for current player's world
				RegionManager rG = wG.getRegionManager( block.getWorld() );
				
				if ( rG != null ) {
				
					//Get shelf vector
					Vector vShelf = BukkitUtil.toVector( block.getLocation() );
					
					//Get the regions at the shelf
					ApplicableRegionSet rSet = rG.getApplicableRegions( vShelf );
					
					if ( player != null ) {
					
						LocalPlayer lPlayer = wG.wrapPlayer( player );
						
						if ( !rSet.isMemberOfAll( lPlayer ) && !rSet.isOwnerOfAll( lPlayer ) ) {
							player.sendMessage( ChatColor.DARK_RED + "You don't have permission to break that in this area." );
							return true;
						}
					}
				}
			}
		}

		//Free shelves can only be broken by admins
		if ( ( isFree.contains( loc ) ) && ( player != null ) && ( !player.hasPermission("shelfit.admin") ) && ( !player.hasPermission("*") ) ) return true;
		
		//Ahoy laddie, be careful wrecking a shop owner's shelf, aye...
		if ( ( ecoS.containsKey( loc ) ) && ( player != null ) && ( !player.hasPermission("shelfit.admin") ) && ( !player.hasPermission("*") ) ) {
		
			//If the shelf owner tries to break it, allow it.
			if ( !ecoS.get( loc ).substring( 0, ecoS.get( loc ).indexOf(":") ).equalsIgnoreCase( player.getName() ) ) {
				// A non-admin may break a shop shelf only if they own it.
				return true;
			}
		}
		
		// Closing every viewer fires their close events, which write the current contents back
		// before the drops below read them.
		if ( lC.containsValue( loc ) ) {
				
				//Find the first player name that has this shelf open
				Iterator<String> players = lC.keySet().iterator();
				String pname = "";
				while ( players.hasNext() && pname.equalsIgnoreCase( "" ) ) {
					pname = players.next();
					if ( !lC.get(pname).equalsIgnoreCase( loc ) ) {
						pname = "";
					}
				}
				
				Player originalPlayer = sI.getServer().getPlayer( pname );
				
				//Player isn't online anymore, remove the stale entry as opening does
				if ( originalPlayer == null ) lC.remove( pname );
				else {
				// A copy, since each close takes that viewer off the inventory's own list.
				ListIterator<HumanEntity> viewers = new ArrayList<HumanEntity>( originalPlayer.getOpenInventory().getTopInventory().getViewers() ).listIterator();
				while ( viewers.hasNext() ) {
				HumanEntity p = viewers.next();
				p.closeInventory();
				}
				}
			}
		
		//Get the id of the shelf
		int typeId = block.getTypeId();

		//It's a about to be destroyed, destroyed I say!
		block.setType( Material.AIR );

		//Effect breaking!
		block.getWorld().playEffect( block.getLocation(), Effect.STEP_SOUND, typeId );

		//Drop the shelf's own books
		block.getWorld().dropItemNaturally( block.getLocation(), new ItemStack( Material.BOOK, 3 ) );

		//Create an array of items matching the book list
		List<Item> items = new ArrayList<Item>();

		//Written books
		if ( bC.containsKey( loc ) ) {

			//Spawn the drops for the respective books
			for ( int x = 0; x < bC.get( loc ).length; x++ ) {
				// Each drop starts as a blank written book and then receives its stored data
				// below, matched by the same index.
				items.add( block.getWorld().dropItemNaturally( block.getLocation(), new ItemStack( Material.WRITTEN_BOOK ) ) );
			}

			//Deploy the data to the entities
			for ( int x = 0; x < items.size(); x++ ) {
				items.get(x).setItemStack( bC.get( loc )[x].generateItemStack() );
			}

			//Clear the entries in the books array for this shelf
			bC.remove(loc);

			//Prime the items array for re-use
			items.clear();
		}

		//Raw books
		if ( rbC.containsKey( loc ) ) {

			//Creat item drops matching array quantity
			for ( int x = 0; x < rbC.get( loc ).length; x++ ) {
				// items was cleared above, so this loop indexes it from 0 in step with the
				// raw-book array.
				items.add( block.getWorld().dropItemNaturally( block.getLocation(), new ItemStack( Material.BOOK_AND_QUILL ) ) );
			}

			//Populate the drops with the book data
			for ( int x = 0; x < items.size(); x++ ) {
				items.get(x).setItemStack( rbC.get( loc )[x].generateItemStack() );
			}

			//Clear the entries from the caches
			rbC.remove(loc);

			//Prime the items array for the next loop
			items.clear();
		}

		//Plain books
		if ( regbC.containsKey( loc ) ) {
		
			//Spawn the drops in quantities of the respective stacks
			ListIterator<Integer> li = regbC.get( loc ).listIterator();
			
			while ( li.hasNext() ) {
				// One drop is made per stored stack, with that stack's saved amount.
				block.getWorld().dropItemNaturally( block.getLocation(), new ItemStack( Material.BOOK, li.next() ) );
			}
			
			//Dump the book list for this shelf
			regbC.remove(loc);
		}
		
		//He's no longer free to fly again
		if ( isFree.contains( loc ) ) isFree.remove( loc );
		if ( ecoS.containsKey( loc ) ) ecoS.remove( loc );
		
		// false tells the caller the break went ahead.
		return false;
	}
	

	/**
	 * Bookshelf breaks are checked only for shelves with stored state. Piston breaks clear that
	 * piston's tracking keys.
	 */
	@EventHandler
	public void onBreak(BlockBreakEvent e) {
	
		// Location getters return doubles, so keys read like 10.0,64.0,-3.0:world. Every key in
		// this class must be built in this exact text, or lookups miss.
		String loc = "";
		
		//Bookshelf smashing madness
		if ( e.getBlock().getType() == Material.BOOKSHELF ) {
		
			//Grab location information
			loc = ( e.getBlock().getLocation().getX() + "," + e.getBlock().getLocation().getY() + "," + e.getBlock().getLocation().getZ() + ":" + e.getPlayer().getWorld().getName() );
			
			//If the shelf contains any books or is free, check for breaker breaking
			if (  ( bC.containsKey( loc ) || rbC.containsKey( loc ) || regbC.containsKey( loc ) || isFree.contains( loc ) || ecoS.containsKey( loc ) ) && breakerBreaker( loc, e.getBlock(), e.getPlayer() ) ) e.setCancelled( true );
			
			// With nothing stored, or when breakerBreaker returns false, the break is not
			// cancelled.
			return;
		}
		
		//Clear the tracking keys of a broken piston
		if ( ( e.getBlock().getType() == Material.PISTON_BASE ) || ( e.getBlock().getType() == Material.PISTON_STICKY_BASE ) ) {
		
			//grab location information
			loc = ( e.getBlock().getLocation().getX() + "," + e.getBlock().getLocation().getY() + "," + e.getBlock().getLocation().getZ() + ":" + e.getPlayer().getWorld().getName() );
			
			// All six direction keys are cleared, in the loc@direction form that pushOut stores,
			// so a piston placed later at this spot is not skipped.
			if ( lP.contains( loc + "@up" ) ) lP.remove( loc + "@up" );
			if ( lP.contains( loc + "@down" ) ) lP.remove( loc + "@down" );
			if ( lP.contains( loc + "@north" ) ) lP.remove( loc + "@north" );
			if ( lP.contains( loc + "@south" ) ) lP.remove( loc + "@south" );
			if ( lP.contains( loc + "@east" ) ) lP.remove( loc + "@east" );
			if ( lP.contains( loc + "@west" ) ) lP.remove( loc + "@west" );
		}
	}

	//Burn, mo fo!
	@EventHandler
	public void crispyShelf( BlockBurnEvent e ) {
	
		//Only bookshelves
		if ( e.getBlock().getType() != Material.BOOKSHELF ) return;
		
		// The block's own world is used, since a burn has no player.
		String loc = ( e.getBlock().getLocation().getX() + "," + e.getBlock().getLocation().getY() + "," + e.getBlock().getLocation().getZ() + ":" +  e.getBlock().getWorld().getName() );
		
		//Shelves with books are either fireproofed or lose their books
		if ( bC.containsKey( loc ) || rbC.containsKey( loc ) || regbC.containsKey( loc ) ) {
		
			// With pFire set, burning shelves that hold books are kept. Otherwise the book data
			// is removed with the free and shop marks.
			if ( pFire ) {
				e.setCancelled( true );
			}
			else {
				bC.remove( loc );
				rbC.remove( loc );
				regbC.remove( loc );
				isFree.remove( loc );
				ecoS.remove( loc );
			}
		}
	}
	
	//Oh no, not a creeper!
	@EventHandler
	public void onBoom(EntityExplodeEvent e) {
	
		//Things explode in MC, it's the natural way of things ;_;
		List<Block> shelves = new ArrayList<Block>();

		//Get the list of blocks from the event
		ListIterator<Block> blownAway = e.blockList().listIterator();

		// Shelves holding books are taken out of the explosion's block list so the explosion
		// leaves them. They are dealt with after a delay.
		String loc = "";
		
		while ( blownAway.hasNext() ) {
			Block temp = blownAway.next();
			if ( temp.getType() != Material.BOOKSHELF ) continue;
			
			//Get the location of the bookshelf
			loc = ( temp.getLocation().getX() + "," + temp.getLocation().getY() + "," + temp.getLocation().getZ() + ":" +  temp.getWorld().getName() );
			
			//Okay, it's a nice day for bookshelf smashing lol
			if ( bC.containsKey( loc ) || rbC.containsKey( loc ) || regbC.containsKey( loc ) ) {
			
				//Remove the shelf from the explosion so its books are handled here
				blownAway.remove();
				shelves.add( temp );
			}
		}

		if ( shelves.size() > 0 ) {
		
			// This is final so the anonymous tasks can read it. Each task walks it only once.
			final ListIterator<Block> fShelves = shelves.listIterator();

			// With pTnT set, the shelves are set back to bookshelf after 10 ticks. Otherwise each
			// goes through breakerBreaker with no player, so its books drop and no permission is
			// checked.
			if ( pTnT ) {
			
				//Restore the shelves
				e.getEntity().getServer().getScheduler().scheduleSyncDelayedTask( sI, new Runnable() {
					public void run() {
						while ( fShelves.hasNext() ) {
							fShelves.next().setType( Material.BOOKSHELF );
						}
					}
				}, 10L );
			}
			else {
				e.getEntity().getServer().getScheduler().scheduleSyncDelayedTask( sI, new Runnable() {
					public void run() {
						while ( fShelves.hasNext() ) {
							Block shelf = fShelves.next();
							//Break each shelf using its own location key, unless an earlier blast already has
							if ( shelf.getType() == Material.BOOKSHELF ) breakerBreaker( shelf.getLocation().getX() + "," + shelf.getLocation().getY() + "," + shelf.getLocation().getZ() + ":" + shelf.getWorld().getName(), shelf, null );
						}
					}
				}, 10L );
			}
		}
	}
	
	/**
	 * Moves stored book data to where pushed shelves end up. dir is a lowercase face name. Always
	 * returns false.
	 */
	public Boolean onPush( ListIterator<Block> pushed, String dir ) {

		//List of Bookshelves
		List<Block> shelves = new ArrayList<Block>();
		
		//Init location holder
		String loc = "";

		//Store location keys for corresponding to shelf indexes
		List<String> nuloc = new ArrayList<String>();

		//For all pushed blocks
		while ( pushed.hasNext() ) {

			//Grab the pushed block
			Block temp = pushed.next();

			//Only pushed bookshelves matter
			if ( ( temp.getType() != Material.BOOKSHELF ) ) continue;

			//Add a suitable shelf to the growing list
			shelves.add( temp );
		}

		if ( shelves.size() > 0 ) {

			//Iterate over pushed shelves creating their new locations keys when relocated using the direction of the event pushing them
			ListIterator<Block> li = shelves.listIterator();

			while ( li.hasNext() ) {

				//Grab the current instance
				Block temp = li.next();

				//Get the location of the bookshelf
				loc = ( temp.getLocation().getX() + "," + temp.getLocation().getY() + "," + temp.getLocation().getZ() + ":" + temp.getWorld().getName() );

				//Only bother remapping if the shelf has books to map. I know it's messy, get over it, life's not perfect!
				if ( ( bC.containsKey( loc ) || rbC.containsKey( loc ) || regbC.containsKey( loc ) ) ) {

					//Check for all possible directions
					if ( dir.equalsIgnoreCase( "up" ) ) 	nuloc.add( (temp.getLocation().getX() + "," + (temp.getLocation().getY()+1) + "," + temp.getLocation().getZ() + ":" + temp.getWorld().getName()) + "@" + loc );
					if ( dir.equalsIgnoreCase( "down" ) )	nuloc.add( (temp.getLocation().getX() + "," + (temp.getLocation().getY()-1) + "," + temp.getLocation().getZ() + ":" + temp.getWorld().getName()) + "@" + loc );
					if ( dir.equalsIgnoreCase( "north" ) )	nuloc.add( (temp.getLocation().getX() + "," + temp.getLocation().getY() + "," + (temp.getLocation().getZ()-1) + ":" + temp.getWorld().getName()) + "@" + loc );
					if ( dir.equalsIgnoreCase( "south" ) )	nuloc.add( (temp.getLocation().getX() + "," + temp.getLocation().getY() + "," + (temp.getLocation().getZ()+1) + ":" + temp.getWorld().getName()) + "@" + loc );
					if ( dir.equalsIgnoreCase( "east" ) )	nuloc.add( (temp.getLocation().getX()+1) + "," + temp.getLocation().getY() + "," + temp.getLocation().getZ() + ":" + temp.getWorld().getName() + "@" + loc );
					if ( dir.equalsIgnoreCase( "west" ) )	nuloc.add( ((temp.getLocation().getX()-1) + "," + temp.getLocation().getY() + "," + temp.getLocation().getZ() + ":" + temp.getWorld().getName()) + "@" + loc );
				}
			}

			//Manage key remapping. Pull the key pairs off the list, yank the values out of the maps one by one and load them into their new keys.
			ListIterator<String> liLocs = nuloc.listIterator();

			//Init string variables
			String tnuLoc = "", tLoc = "";
			// Two passes keep a line of shelves intact. Take shelves at A and B pushed so A moves
			// to B and B moves to C: moving A straight to B would overwrite B's books. The first
			// pass parks each shelf's data under "new@old", freeing every old key, and the second
			// pass moves it to the new key.
			String fLoc = "";

			//First pass: move each shelf's values under its combined "new@old" key so later shelves don't overwrite them
			while ( liLocs.hasNext() ) {

				//Grab both location keys for remapping
				fLoc = liLocs.next();
				// The text after the first @ is the old key.
				tLoc = fLoc.substring( fLoc.indexOf("@") + 1, fLoc.length() );

				//Check if the map has entries for the displaced shelf. bC, rbC, regbC, isFree, ecoS
				if ( bC.containsKey( tLoc ) ) {
					bC.put( fLoc, bC.get( tLoc ) );
					bC.remove( tLoc );
				}
				if ( rbC.containsKey( tLoc ) ) {
					rbC.put( fLoc, rbC.get( tLoc ) );
					rbC.remove( tLoc );
				}
				if ( regbC.containsKey( tLoc ) ) {
					regbC.put( fLoc, regbC.get( tLoc ) );
					regbC.remove( tLoc );
				}
				if ( isFree.contains( tLoc ) ) {
					isFree.add( fLoc );
					isFree.remove( tLoc );
				}
				if ( ecoS.containsKey( tLoc ) ) {
					ecoS.put( fLoc, ecoS.get( tLoc ) );
					ecoS.remove( tLoc );
				}
			}

			//Second pass: walk back and move the values from the combined keys to the new locations
			while ( liLocs.hasPrevious() ) {

				//Grab both location keys for remapping
				fLoc = liLocs.previous();

				//Strip out the list substring bit
				tnuLoc = fLoc.substring( 0, fLoc.indexOf("@") );
				tLoc = fLoc.substring( fLoc.indexOf("@") + 1, fLoc.length() );

				//Transfer the Book Cache
				if ( bC.containsKey( fLoc ) ) {
					// The same iterator is walked back from the end where the first pass left it.
					// tnuLoc is the text before the first @.
					bC.put( tnuLoc, bC.get( fLoc ) );
					bC.remove( fLoc );
				}
				if ( rbC.containsKey( fLoc ) ) {
					rbC.put( tnuLoc, rbC.get( fLoc ) );
					rbC.remove( fLoc );
				}
				if ( regbC.containsKey( fLoc ) ) {
					regbC.put( tnuLoc, regbC.get( fLoc ) );
					regbC.remove( fLoc );
				}
				if ( isFree.contains( fLoc ) ) {
					isFree.add( tnuLoc );
					isFree.remove( fLoc );
				}
				if ( ecoS.containsKey( fLoc ) ) {
					ecoS.put( tnuLoc, ecoS.get( fLoc ) );
					ecoS.remove( fLoc );
				}
			}
		}
		return false;
	}

	/**
	 * Remaps shelf data once per extension. If lP already holds the key for this piston and
	 * direction, a repeat event is skipped.
	 */
	@EventHandler
	public void pushOut(BlockPistonExtendEvent e) {

		//Get flagrant keys
		String dir = e.getDirection().toString().toLowerCase();
		// An example key is 10.0,64.0,-3.0:world@north, the same form onBreak removes.
		String check = ( e.getBlock().getLocation().getX() + "," + e.getBlock().getLocation().getY() + "," + e.getBlock().getLocation().getZ() + ":" +  e.getBlock().getWorld().getName() + "@" + dir );

		//Stop events recently executed by the piston
		if ( lP.contains( check ) ) return;

		//Add the direction as a starting direction for the blocks
		lP.add( check );
		// The direction is lowercased here to match the names onPush tests.
		onPush( e.getBlocks().listIterator(), e.getDirection().toString().toLowerCase() );

		//Get the inverse direction for the retrieved event
		if ( e.getDirection() == BlockFace.UP ) 	dir = "down";
		// After the push, the key for the opposite direction is cleared.
		if ( e.getDirection() == BlockFace.DOWN ) 	dir = "up";
		if ( e.getDirection() == BlockFace.NORTH ) 	dir = "south";
		if ( e.getDirection() == BlockFace.SOUTH )		dir = "north";
		if ( e.getDirection() == BlockFace.EAST ) 	dir = "west";
		if ( e.getDirection() == BlockFace.WEST )		dir = "east";

		//Create the runtime tracking key
		check = ( e.getBlock().getLocation().getX() + "," + e.getBlock().getLocation().getY() + "," + e.getBlock().getLocation().getZ() + ":" +  e.getBlock().getWorld().getName() + "@" + dir );

		//Remove the retracting version
		if ( lP.contains( check ) ) lP.remove( check );
	}

	/**
	 * A sticky retraction pulls one block back toward the piston, and its data is remapped with
	 * the opposite direction.
	 */
	@EventHandler
	public void pullIn(BlockPistonRetractEvent e) {

		//Get flagrant keys
		String dir = e.getDirection().toString().toLowerCase();
		String check = ( e.getBlock().getLocation().getX() + "," + e.getBlock().getLocation().getY() + "," + e.getBlock().getLocation().getZ() + ":" +  e.getBlock().getWorld().getName() + "@" + dir );

		//Only sticky pistons pull the next block out
		if ( e.isSticky() ) {
		
			// The key is added before remapping and removed at the end of the handler in every
			// case.
			lP.add( check );
			
			// The block two out from the piston base is the one a sticky piston pulls back one
			// step.
			List<Block> blocks = new ArrayList<Block>();

			//Add the block two spaces out, the one being pulled
			blocks.add( e.getBlock().getRelative( e.getDirection(), 2 ) );

			//Convert direction key to aim for remapper
			if ( e.getDirection() == BlockFace.UP ) 	dir = "down";
			if ( e.getDirection() == BlockFace.DOWN ) 	dir = "up";
			if ( e.getDirection() == BlockFace.NORTH ) 	dir = "south";
			if ( e.getDirection() == BlockFace.SOUTH )	dir = "north";
			if ( e.getDirection() == BlockFace.EAST ) 	dir = "west";
			if ( e.getDirection() == BlockFace.WEST )	dir = "east";

			//Send the block on it's merry leaping way to be remapped
			onPush( blocks.listIterator(), dir );
		}
		//Cleanup the active events
		lP.remove( check );
	}
}
