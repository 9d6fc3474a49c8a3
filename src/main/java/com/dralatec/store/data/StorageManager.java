package com.dralatec.store.data;

import com.dralatec.DralatecUtils;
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

    private static final String TAG = "DRALATEC StorageManager";

    public static final String DB_KEY_PREFIX = "dralatec.store.";

    private static VirtualCurrencyStorage sVirtualCurrencyStorage = new VirtualCurrencyStorage();
    private static VirtualGoodsStorage sVirtualGoodsStorage = new VirtualGoodsStorage();

    public static VirtualCurrencyStorage getVirtualCurrencyStorage() {
        return sVirtualCurrencyStorage;
    }

    public static VirtualGoodsStorage getVirtualGoodsStorage() {
        return sVirtualGoodsStorage;
    }

    /**
     * The number stored under the key, 0 when missing or not a number.
     */
    static int getNumber(String key) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + key);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            DralatecUtils.LogError(TAG, "Not a number under " + DB_KEY_PREFIX + key + ": " + value);
            return 0;
        }
    }
}
