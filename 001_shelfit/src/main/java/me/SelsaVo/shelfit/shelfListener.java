package me.SelsaVo.shelfit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps the ShelfIt maps in step with "Bookshelf" windows. A shelf window is recognised by that
 * title, and on close also by having no holder.
 */
class shelfListener implements Listener
{
	//Handle opening bookshelves
	@EventHandler
	public void onShelfCheck(PlayerInteractEvent event)
	{
		// Holding a block skips everything, so right-clicking a shelf with a block places it
		// rather than opening the shelf.
		if (event.isBlockInHand()) //If you're holding a block
		{
			return; //Let the block be placed instead
		}
		
		//if the player is right clicking a bookshelf
		if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock().getType() == Material.BOOKSHELF)
		{			
			//Get the bookshelf location
			String location = event.getClickedBlock().getLocation().getX() + "," + event.getClickedBlock().getLocation().getY() + "," + 
								event.getClickedBlock().getLocation().getZ() + ":" + event.getPlayer().getWorld().getName();
			
			if (!ShelfIt.writtenBooks.containsKey(location) && !ShelfIt.rawBooks.containsKey(location) && !ShelfIt.regularBooks.containsKey(location) && !ShelfIt.playerShelves.containsValue(location)) //If the shelf is empty and not in use
			{
				// Size is rows*9, e.g. 2 rows give 18 slots.
				Inventory inv = ShelfIt.plugin.getServer().createInventory(null, 9*ShelfIt.rows, "Bookshelf"); //Create new inventory to fill
				
				event.getPlayer().openInventory(inv); //Show this inventory to the player
				
				// Recorded so onShelfClose knows which location to save to.
				ShelfIt.playerShelves.put(event.getPlayer().getName(), location); //Add to active bookshelf list
			}
			else //If the shelf contains books or is in use
			{
				// A second player opens the very same Inventory object as the first, so both see
				// edits live, whether or not the shelf holds books.
				if (ShelfIt.playerShelves.containsValue(location)) //If this bookshelf is currently in use
				{
					Iterator<String> playerNames = ShelfIt.playerShelves.keySet().iterator(); //Search all currently open windows
					
					String playerName = ""; //Prep a String for the player whose name we want
					
					// Stops at the first player name mapped to this location.
					while(playerNames.hasNext() && playerName.equalsIgnoreCase("")) //Loop through the HashMap, and stop as soon as we have what we need
					{
						playerName = playerNames.next(); //Get the next player name, in case we haven't found the correct player yet
						
						if (!ShelfIt.playerShelves.get(playerName).equalsIgnoreCase(location)) //If this player is not who we're looking for
						{
							playerName = ""; //Set the temporary String back to blank, for another loop
						}
					}
					
					Player player = event.getPlayer().getServer().getPlayer(playerName); //Get the player whose window we want
					
					// The top inventory is the shelf window, not the player's own inventory.
					event.getPlayer().openInventory(player.getOpenInventory().getTopInventory()); //Show the other player's inventory to the new player as well
					
					ShelfIt.playerShelves.put(event.getPlayer().getName(), location); //Add to active bookshelf list
					
					return; //Quit the method immediately
				}
				
				//Prep the arrays
				WrittenBook[] books = null;
				RawBook[] rbooks = null;
				List<Integer> regbooks = new ArrayList<Integer>();
				
				// Counts one slot per stored entry: each WrittenBook, each RawBook and each saved
				// plain-book stack.
				int invSize = 0;
				
				if (ShelfIt.writtenBooks.containsKey(location)) //If there are any WrittenBooks
				{
					books = ShelfIt.writtenBooks.get(location); //Fill the array
					
					invSize += books.length; //increase inventory size
				}
				
				if (ShelfIt.rawBooks.containsKey(location)) //If there are any RawBooks
				{
					rbooks = ShelfIt.rawBooks.get(location); //Fill the array
					
					invSize += rbooks.length; //increase inventory size
				}
				
				if (ShelfIt.regularBooks.containsKey(location)) //If there are any RegularBooks
				{
					regbooks.addAll(ShelfIt.regularBooks.get(location)); //Fill the array
					
					invSize += regbooks.size(); //increase inventory size
				}
				
				Inventory inv; 
				
				// The window grows past the configured size when needed. For example, with rows=2
				// (18 slots) and 20 books, 20%9=2 gives 3 rows (27 slots), while 27 books give
				// exactly 3 rows. nuRows has no upper bound here.
				if (invSize > 9*ShelfIt.rows) // If there are more books than the bookshelf can hold
				{
					int nuRows;
					
					if ((invSize%9) > 0) //need one extra row if the last row is only partly filled
					{
						nuRows = (invSize/9)+1; //round up to a whole row
					}
					else //if all rows are full w/ out a half row
					{
						nuRows = invSize/9; //just get the row length
					}
					
					inv = ShelfIt.plugin.getServer().createInventory(null, 9*nuRows, "Bookshelf"); //create an inventory large enough for all books
				}
				else //if the bookshelf can hold all its stored items
				{
					inv = ShelfIt.plugin.getServer().createInventory(null, 9*ShelfIt.rows, "Bookshelf"); //Create new inventory to fill
				}
				
				if (ShelfIt.writtenBooks.containsKey(location)) //If there are any WrittenBooks
				{
					//Show all WrittenBooks to the player
					for(int x=0; x<books.length; x++)
					{
						inv.addItem(books[x].generateItemStack());
					}
				}
				
				if (ShelfIt.rawBooks.containsKey(location)) //If there are any RawBooks
				{
					//Show all RawBooks to the player
					for(int x=0; x<rbooks.length; x++)
					{
						inv.addItem(rbooks[x].generateItemStack());
					}
				}
				
				if (ShelfIt.regularBooks.containsKey(location))
				{
					ListIterator<Integer> li = regbooks.listIterator();
					
					while (li.hasNext())
					{
						// setItem into firstEmpty keeps every saved amount in its own slot instead
						// of letting addItem merge stacks. invSize reserved one slot per stack, so
						// an empty slot exists.
						inv.setItem(inv.firstEmpty(), new ItemStack(Material.BOOK, li.next()));
					}
				}
								
				event.getPlayer().openInventory(inv); //show the inventory to the player
				
				ShelfIt.playerShelves.put(event.getPlayer().getName(), location); //Add to active bookshelf list
			}
		}
	}
	
	//Only allow approved item storage in bookshelves
	@EventHandler
	public void wrongItem(InventoryClickEvent event)
	{
		Player player = (Player) event.getWhoClicked();
		int rawSlot = event.getRawSlot();
		
		// Clicks outside the window, which drop items, are not checked.
		if (event.getInventory().getName().equalsIgnoreCase("Bookshelf") && event.getSlotType() != (InventoryType.SlotType.OUTSIDE))
		{			
			// A shift-click in the player's own inventory moves the clicked item into the shelf, so
			// that item is checked as if it were put down there from the cursor.
			boolean shiftIn = event.isShiftClick() && rawSlot != event.getView().convertSlot(rawSlot);
			ItemStack item = shiftIn ? event.getView().getBottomInventory().getItem(event.getView().convertSlot(rawSlot)) : event.getCursor();
			
			// Only clicks that put down a cursor item, or shift-click one in, are checked. Other
			// clicks with an empty cursor pass through.
			if (item != null && item.getType() != Material.AIR) //If an item is on the cursor
			{
				//Get the bookshelf being worked on
				List<Block> blocks = player.getLineOfSight(null, 100);
				// The shelf is found by line of sight, the last block within 100, not through
				// playerShelves.
				Block block = blocks.get(blocks.size()-1);
				
				if (block.getType() != Material.BOOKSHELF) //If the player isn't looking at a bookshelf, close the inventory
				{
					// Closing the window runs onShelfClose, which saves its contents.
					player.closeInventory();
				}
				else
				{				
					//Get the bookshelf location
					String location = block.getLocation().getX() + "," + block.getLocation().getY() + "," + 
										block.getLocation().getZ() + ":" + player.getWorld().getName();
					
					if (ShelfIt.freeShelves.contains(location)) //If this bookshelf is a "free" type bookshelf
					{
						// convertSlot returns the raw number unchanged only for slots of the top
						// (shelf) inventory. Slots of the player's own inventory convert to a
						// different index.
						if (shiftIn || rawSlot == event.getView().convertSlot(rawSlot)) //if trying to move something into slots belonging to the bookshelf
						{
							player.sendMessage(ChatColor.RED + "Additional items may not be stored in a " + ChatColor.YELLOW + "[FREE]" + ChatColor.RED + " type bookshelf!");
											
							event.setCancelled(true); //Disallow putting the item in the box
										
							return; //quit the method, no point in further action on a canceled event
						}
					}
				}
				
				if (item.getType() != Material.WRITTEN_BOOK && item.getType() != Material.BOOK_AND_QUILL && 
					item.getType() != Material.BOOK) //If the cursor item is not a book
				{
					if (shiftIn || rawSlot == event.getView().convertSlot(rawSlot)) //if the item is being placed in the bookshelf
					{
						player.sendMessage(ChatColor.RED + "Non-book items may not be stored in bookshelves!"); //Send a rebuke
									
						event.setCancelled(true); //No items other than books in a book storage
									
						return; //quit the method, no point in further action on a canceled event
					}
				}
			}
		}
	}
	
	//Put books in a database, and remove them from the map
	@EventHandler
	public void onShelfClose(InventoryCloseEvent event)
	{
		// Matches the "Bookshelf" title case-insensitively, and only windows with no holder.
		if (event.getInventory().getHolder() == null && event.getInventory().getName().equalsIgnoreCase("BookShelf")) //If this is a bookshelf
		{			
			String location = ShelfIt.playerShelves.get(event.getPlayer().getName()); //Store the bookshelf location
			
			ShelfIt.playerShelves.remove(event.getPlayer().getName()); //Remove from active bookshelf list
			
			// Free shelves never write back. Books taken out are copies, and the stored contents
			// stay as they were.
			if (ShelfIt.freeShelves.contains(location)) //If this is a free bookshelf, exit the method
			{
				return; //End the method
			}
			
			// All viewers share one Inventory, so only the last viewer to close writes it back.
			if (event.getViewers().size() > 1) //If multiple players are viewing this bookshelf, don't save it yet
			{
				return; //End the method
			}
			
			// Types no longer present are dropped first, so a fully emptied shelf has no entry in
			// any map and counts as empty.
			if (!event.getInventory().contains(Material.WRITTEN_BOOK))
			{
				ShelfIt.writtenBooks.remove(location);
			}
			
			if (!event.getInventory().contains(Material.BOOK_AND_QUILL))
			{
				ShelfIt.rawBooks.remove(location);
			}
			
			if (!event.getInventory().contains(Material.BOOK))
			{
				ShelfIt.regularBooks.remove(location);
			}
			
			if (event.getInventory().contains(Material.WRITTEN_BOOK) || event.getInventory().contains(Material.BOOK_AND_QUILL) ||
					event.getInventory().contains(Material.BOOK))
			{
				//Prep the arrays
				Object[] wInd = null;
				WrittenBook[] books = null;
				Object[] rInd = null;
				RawBook[] rbooks = null;
				Object[] regInd = null;
				List<Integer> regbooks = new ArrayList<Integer>();
				
				if (event.getInventory().contains(Material.WRITTEN_BOOK))
				{
					wInd = event.getInventory().all(Material.WRITTEN_BOOK).keySet().toArray(); //Prep an Object array for holding WrittenBook slot numbers
						
					books = new WrittenBook[wInd.length]; //Prep a WrittenBook array
						
					if (wInd.length > 0) //If there are any WrittenBooks in the bookshelf
					{
						//Store all books
						for(int x=0; x<wInd.length; x++)
						{
							books[x] = new WrittenBook(event.getInventory().getItem((Integer) wInd[x]));
						}
						
						ShelfIt.writtenBooks.put(location, books); //Save the books to the database
					}
				}
				
				if (event.getInventory().contains(Material.BOOK_AND_QUILL))
				{
					rInd = event.getInventory().all(Material.BOOK_AND_QUILL).keySet().toArray(); //Prep an Object array for holding RawBook slot numbers
					
					rbooks = new RawBook[rInd.length]; //Prep a RawBook array
					
					if (rInd.length > 0) //If there are any RawBooks in the bookshelf
					{
						//Store all books
						for(int x=0; x<rInd.length; x++)
						{
							rbooks[x] = new RawBook(event.getInventory().getItem((Integer) rInd[x]));
						}
						
						ShelfIt.rawBooks.put(location, rbooks); //Save the books to the database
					}
				}
				
				if (event.getInventory().contains(Material.BOOK))
				{
					regInd = event.getInventory().all(Material.BOOK).keySet().toArray(); //Prep an Object array for holding RegularBook slot numbers
						
					if (regInd.length > 0) //If there are any RegularBooks in the bookshelf
					{
						//Store all books
						for(int x=0; x<regInd.length; x++)
						{
							// Only the stack size of plain books is kept.
							regbooks.add(event.getInventory().getItem((Integer) regInd[x]).getAmount());
						}
							
						// Replaces the previous list for this location.
						ShelfIt.regularBooks.put(location, regbooks); //Save the books to the database
					}
				}
			}
		}
	}
	
	//Prevent non-empty shelves from being broken
	@EventHandler
	public void onBreak(BlockBreakEvent event)
	{
		if (event.getBlock().getType() == Material.BOOKSHELF) //breaking a bookshelf
		{
			//Get the shelf location
			String location = event.getBlock().getLocation().getX() + "," + event.getBlock().getLocation().getY() + "," + 
								event.getBlock().getLocation().getZ() + ":" + event.getPlayer().getWorld().getName();
			
			if (ShelfIt.writtenBooks.containsKey(location) || ShelfIt.rawBooks.containsKey(location) || ShelfIt.regularBooks.containsKey(location)) //If the shelf contains books
			{
				// With protection on, a shelf holding books cannot be broken by anyone, admins
				// included.
				if (ShelfIt.protect) //If protection is on
				{
					event.setCancelled(true); //Cancel the event
					
					event.getPlayer().sendMessage(ChatColor.RED + "Bookshelf protection active!"); //Alert the player
					event.getPlayer().sendMessage(ChatColor.RED + "Shelf must be emptied before being broken!"); //Alert the player
					
					return; //stop the method
				}
				else
				{
					// Free shelves holding books can be broken only by players with shelfit.admin
					// or *.
					if ((ShelfIt.freeShelves.contains(location)) && (!event.getPlayer().hasPermission("shelfit.admin")) && (!event.getPlayer().hasPermission("*")))
					{
						//If the player is not allowed to break the bookshelf, cancel the event
						event.setCancelled(true);
						
						return; //stop the method
					}
					
					// Every viewer of the shared window is closed before the drops below read the
					// maps.
					if (ShelfIt.playerShelves.containsValue(location)) //If this bookshelf is currently in use
					{
						Iterator<String> playerNames = ShelfIt.playerShelves.keySet().iterator(); //Search all currently open windows
						
						String playerName = ""; //Prep a String for the player whose name we want
						
						while(playerNames.hasNext() && playerName.equalsIgnoreCase("")) //Loop through the HashMap, and stop as soon as we have what we need
						{
							playerName = playerNames.next(); //Get the next player name, in case we haven't found the correct player yet
							
							if (!ShelfIt.playerShelves.get(playerName).equalsIgnoreCase(location)) //If this player is not who we're looking for
							{
								playerName = ""; //Set the temporary String back to blank, for another loop
							}
						}
						
						Player player = event.getPlayer().getServer().getPlayer(playerName); //Get the player whose window we want
						
						// A copy, since each close takes that viewer off the window's own list.
						ListIterator<HumanEntity> viewers = new ArrayList<HumanEntity>(player.getOpenInventory().getTopInventory().getViewers()).listIterator();
						
						while(viewers.hasNext())
						{
							viewers.next().closeInventory();
						}
					}
					
					// Read before the block becomes AIR, after which it would report AIR's id.
					int typeId = event.getBlock().getTypeId(); //Get the bookshelf ID before we break it
					
					event.getBlock().setType(Material.AIR); //Destroy the bookshelf
					
					//Play the effect of destroying a bookshelf
					event.getBlock().getWorld().playEffect(event.getBlock().getLocation(), Effect.STEP_SOUND, typeId);
					
					//Drop 3 books of our own
					event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(), new ItemStack(Material.BOOK, 3));
					
					// Placeholder items are dropped first, then swapped for the generated stacks.
					// The list indexes line up with the stored array.
					List<Item> items = new ArrayList<Item>();
					
					if (ShelfIt.writtenBooks.containsKey(location)) //Drop held books (WrittenBooks)
					{
						for(int x=0; x<ShelfIt.writtenBooks.get(location).length; x++)
						{
							items.add(event.getPlayer().getWorld().dropItemNaturally(event.getBlock().getLocation(), new ItemStack(Material.WRITTEN_BOOK)));
						}
						
						for(int x=0; x<items.size(); x++)
						{
							items.get(x).setItemStack(ShelfIt.writtenBooks.get(location)[x].generateItemStack());
						}
						
						ShelfIt.writtenBooks.remove(location); //Destroy the books
						
						// Cleared so the RawBook loop indexes from 0 again.
						items.clear(); //Clear the list for the next group
					}
					
					if (ShelfIt.rawBooks.containsKey(location)) //Drop held books (RawBooks)
					{
						for(int x=0; x<ShelfIt.rawBooks.get(location).length; x++)
						{
							items.add(event.getPlayer().getWorld().dropItemNaturally(event.getBlock().getLocation(), new ItemStack(Material.BOOK_AND_QUILL)));
						}
						
						for(int x=0; x<items.size(); x++)
						{
							items.get(x).setItemStack(ShelfIt.rawBooks.get(location)[x].generateItemStack());
						}
						
						ShelfIt.rawBooks.remove(location); //Destroy the books
						
						items.clear(); //Clear the list for the next group
					}
					
					if (ShelfIt.regularBooks.containsKey(location)) //Drop held books (RegularBooks)
					{
						ListIterator<Integer> li = ShelfIt.regularBooks.get(location).listIterator();
						
						while(li.hasNext())
						{
							event.getPlayer().getWorld().dropItemNaturally(event.getBlock().getLocation(), new ItemStack(Material.BOOK, li.next()));
						}
						
						ShelfIt.regularBooks.remove(location); //Destroy the books
					}
					
					// Removes the free flag together with the stored books.
					if (ShelfIt.freeShelves.contains(location))
					{
						ShelfIt.freeShelves.remove(location);
					}
				}
			}
		}
	}
}
