package com.dralatec.store.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Hands out the Store's storages. Their values live in KeyValueStorage under "dralatec.store."
 * (the economy model "meta.storeinfo" is outside it):
 * <pre>
 * dralatec.store.currency.&lt;itemId&gt;.balance     the currency's balance
 * dralatec.store.good.&lt;itemId&gt;.balance         the good's balance
 * dralatec.store.good.&lt;itemId&gt;.equipped        "true" while the good is equipped
 * dralatec.store.good.&lt;itemId&gt;.currentUpgrade  the id of the good's current upgrade
 * </pre>
 */
public class StorageManager {

    /**
     * For example, the balance of "coin" lives under "dralatec.store.currency.coin.balance".
     */
    public static final String DB_KEY_PREFIX = "dralatec.store.";

    /**
     * One shared instance of each storage. Neither holds state; values are always read from
     * KeyValueStorage.
     */
    private static VirtualCurrencyStorage sVirtualCurrencyStorage = new VirtualCurrencyStorage();
    private static VirtualGoodsStorage sVirtualGoodsStorage = new VirtualGoodsStorage();

    public static VirtualCurrencyStorage getVirtualCurrencyStorage() {
        return sVirtualCurrencyStorage;
    }

    public static VirtualGoodsStorage getVirtualGoodsStorage() {
        return sVirtualGoodsStorage;
    }

    /**
     * The number stored under the key, 0 when missing.
     */
    static int getNumber(String key) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + key);
        // Balances are whole numbers: a stored "2.5" or any other non-integer throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }
}
