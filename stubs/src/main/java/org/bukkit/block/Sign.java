// Stand-in for Bukkit's Sign block state: four lines of text kept by the world.
package org.bukkit.block;

public class Sign extends BlockState {
	private final String[] lines;

	public Sign(Block block) {
		super(block);
		lines = block.getWorld().getSignLines(block.getX(), block.getY(), block.getZ());
	}

	public void setLine(int index, String line) {
		lines[index] = line;
	}

	@Override
	public boolean update(boolean force, boolean applyPhysics) {
		if (!super.update(force, applyPhysics)) {
			return false;
		}
		block.getWorld().setSignLines(block.getX(), block.getY(), block.getZ(), lines);
		return true;
	}
}
