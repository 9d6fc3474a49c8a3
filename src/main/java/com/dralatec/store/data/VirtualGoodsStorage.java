package com.dralatec.store.data;

import com.dralatec.data.KeyValueStorage;

/**
 * The balances, equipped states and current upgrades of the virtual goods (keys in
 * StorageManager).
 */
public class VirtualGoodsStorage {

    public int getBalance(String itemId) {
        return StorageManager.getNumber("good." + itemId + ".balance");
    }

    public boolean isEquipped(String itemId) {
        // Only the exact string "true" means equipped; a missing value reads as unequipped.
        return "true".equals(KeyValueStorage.getValue(StorageManager.DB_KEY_PREFIX + "good." + itemId + ".equipped"));
    }

    /**
     * The id of the good's current upgrade, or null when it has none.
     */
    public String getCurrentUpgrade(String itemId) {
        // The raw stored id, with no check that it appears in the good's "upgrades".
        return KeyValueStorage.getValue(StorageManager.DB_KEY_PREFIX + "good." + itemId + ".currentUpgrade");
    }
}
