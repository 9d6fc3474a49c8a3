package com.dralatec.store.data;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's economy, read from the model the Store module keeps in KeyValueStorage under
 * "meta.storeinfo":
 *
 * <pre>
 * {"currencies": [{"itemId": "coin"}],
 *  "goods": [{"itemId": "sword", "equippable": true, "upgrades": ["sword_2", "sword_3"]},
 *            {"itemId": "potion"}]}
 * </pre>
 *
 * A good with "equippable" true is an EquippableVG; "upgrades" lists the ids of its upgrades.
 * Other members of the model are not read here. No stored model reads as an empty economy.
 */
public class StoreInfo {

    private static final String TAG = "DRALATEC StoreInfo";

    public static final String DB_KEY_META_STORE_INFO = "meta.storeinfo";

    /**
     * Items that are not objects are skipped. The model is parsed again on every call.
     */
    public static List<VirtualCurrency> getCurrencies() {
        List<VirtualCurrency> currencies = new ArrayList<VirtualCurrency>();
        JSONArray items = getModelArray("currencies");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                currencies.add(new VirtualCurrency(item.optString("itemId")));
            }
        }
        return currencies;
    }

    public static List<VirtualGood> getGoods() {
        List<VirtualGood> goods = new ArrayList<VirtualGood>();
        JSONArray items = getModelArray("goods");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // optBoolean also accepts the string "true". Any other or missing value makes a plain
            // VirtualGood.
            if (item.optBoolean("equippable")) {
                // No purchase type is read from the model, so getPurchaseType() is null for these
                // goods.
                goods.add(new EquippableVG(item.optString("itemId"), null));
            } else {
                goods.add(new VirtualGood(item.optString("itemId"), null));
            }
        }
        return goods;
    }

    /**
     * True when the good lists at least one upgrade.
     */
    public static boolean hasUpgrades(String goodItemId) {
        JSONArray items = getModelArray("goods");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // The first good with this itemId decides the result; later duplicates are never
            // checked.
            if (item != null && goodItemId.equals(item.optString("itemId"))) {
                JSONArray upgrades = item.optJSONArray("upgrades");
                // A missing "upgrades", or one that is not an array, counts as no upgrades.
                return upgrades != null && upgrades.length() > 0;
            }
        }
        return false;
    }

    /**
     * Never returns null. A missing model, unparsable JSON or a missing array all give an empty
     * array, so callers just see no items.
     */
    private static JSONArray getModelArray(String name) {
        String model = KeyValueStorage.getValue(DB_KEY_META_STORE_INFO);
        if (model != null) {
            try {
                JSONArray array = new JSONObject(model).optJSONArray(name);
                if (array != null) {
                    return array;
                }
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't parse the stored economy model: " + e.getMessage());
            }
        }
        return new JSONArray();
    }
}
