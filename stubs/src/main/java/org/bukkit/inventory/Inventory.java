// Stand-in for the Minecraft server API.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private static final int MAX_STACK = 64;
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }

    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int index, ItemStack item) { items[index] = item; }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack stack = stacks[index];
            int amount = stack.getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < items.length && amount > 0; slot++) {
                    ItemStack present = getItem(slot);
                    if (pass == 0 ? present == null || !present.isSimilar(stack) : present != null) continue;
                    if (present == null) items[slot] = present = copy(stack, 0);
                    // Every stack is capped at 64 here, where Bukkit uses each material's own
                    // maximum, such as 1 for tools or 16 for ender pearls.
                    int moved = Math.min(amount, MAX_STACK - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    amount -= moved;
                }
            }
            if (amount > 0) leftovers.put(index, copy(stack, amount));
        }
        return leftovers;
    }

    private static ItemStack copy(ItemStack stack, int amount) {
        ItemStack copy = new ItemStack(stack.getType(), amount);
        if (stack.hasItemMeta()) copy.setItemMeta(stack.getItemMeta());
        return copy;
    }

    /** The title and the filled slots, as the console prints them. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(title);
        for (int slot = 0; slot < items.length; slot++) {
            if (getItem(slot) != null) text.append("\n  ").append(slot).append(": ").append(items[slot]);
        }
        return text.toString();
    }
}
