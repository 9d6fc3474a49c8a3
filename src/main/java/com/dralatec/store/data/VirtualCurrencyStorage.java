package com.dralatec.store.data;

/**
 * The balances of the virtual currencies (keys in StorageManager).
 */
public class VirtualCurrencyStorage {

    public int getBalance(String itemId) {
        // For example, "coin" reads the key "dralatec.store.currency.coin.balance".
        return StorageManager.getNumber("currency." + itemId + ".balance");
    }
}
