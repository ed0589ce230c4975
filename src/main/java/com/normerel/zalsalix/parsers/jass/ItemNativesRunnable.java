/*
 * Binds an ItemNatives and a CItem into a Runnable so that an item callback can be run later
 * without arguments. Kind 0 runs $r8$lambda$A0we2cyVfao2wCgsj84HgM0havo and any other kind runs
 * $r8$lambda$klkgcDHaPt_wZhzNjDl5f2SClLs, both given the same natives and item.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;

public final class ItemNativesRunnable implements Runnable {
    // selects which ItemNatives callback this instance runs
    public final byte kind;
    public final ItemNatives natives;
    public final CItem item;

    public ItemNativesRunnable(ItemNatives natives, CItem item, byte kind) {
        this.kind = kind;
        this.natives = natives;
        this.item = item;
    }

    @Override
	public final void run() {
        byte kind = this.kind;
        CItem item = this.item;
        ItemNatives natives = this.natives;
        switch (kind) {
            case 0: {
                ItemNatives.$r8$lambda$A0we2cyVfao2wCgsj84HgM0havo(natives, item);
                break;
            }
            // Every nonzero kind, such as 1 or -5, lands here.
            default: {
                ItemNatives.$r8$lambda$klkgcDHaPt_wZhzNjDl5f2SClLs(natives, item);
                break;
            }
        }
    }
}
