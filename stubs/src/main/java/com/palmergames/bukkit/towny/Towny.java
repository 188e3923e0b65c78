// Stand-in for the Towny plug-in; its towns, plots and residents live in TownyUniverse.
package com.palmergames.bukkit.towny;

import org.bukkit.plugin.java.JavaPlugin;

public class Towny extends JavaPlugin {
}
