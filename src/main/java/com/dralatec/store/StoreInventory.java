package com.dralatec.store;

import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.VirtualGood;

import java.util.HashMap;

/**
 * Reads the player's inventory of the economy's items.
 */
public class StoreInventory {

    /**
     * Every currency and good of the economy (StoreInfo), by itemId, each with a map holding its
     * "balance".
     */
    public static HashMap<String, HashMap<String, Object>> allItemsBalances() {
        // Goods are added after currencies, so a good sharing a currency's itemId replaces that
        // currency's entry.
        HashMap<String, HashMap<String, Object>> itemsBalances = new HashMap<String, HashMap<String, Object>>();

        for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
            HashMap<String, Object> entry = new HashMap<String, Object>();
            // The balance is boxed as an Integer. Items with no stored balance read 0, so every
            // item of the model appears.
            entry.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(currency.getItemId()));
            itemsBalances.put(currency.getItemId(), entry);
        }

        for (VirtualGood good : StoreInfo.getGoods()) {
            HashMap<String, Object> entry = new HashMap<String, Object>();
            entry.put("balance", StorageManager.getVirtualGoodsStorage().getBalance(good.getItemId()));
            itemsBalances.put(good.getItemId(), entry);
        }

        return itemsBalances;
    }
}
