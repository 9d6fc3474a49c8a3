/*
 * Forwards store bus events to Highway. Each @Subscribe handler turns one store event into a small
 * JSON payload and passes it to sendEvent under a fixed "st_" name. On store initialization, the
 * handler sends a snapshot of every currency and good and sets a flag in the "store.prefs"
 * preferences. retrieveComponentMeta later reads that flag, returns the economy model stored under
 * "meta.storeinfo" once, and clears the flag. getCurrentComponentState reports inventory balances
 * on demand, and checkNeeded uses the needs list to set mIHaveNeeds and to decide whether the
 * first market purchase carries conversion stats.
 */
package com.dralatec.highway.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.MarketItem;
import com.dralatec.store.domain.PurchasableVirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.BillingNotSupportedEvent;
import com.dralatec.store.events.BillingSupportedEvent;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.IabServiceStartedEvent;
import com.dralatec.store.events.IabServiceStoppedEvent;
import com.dralatec.store.events.ItemPurchaseStartedEvent;
import com.dralatec.store.events.ItemPurchasedEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.store.events.MarketPurchaseCancelledEvent;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.store.events.MarketPurchaseStartedEvent;
import com.dralatec.store.events.MarketRefundEvent;
import com.dralatec.store.events.RestoreTransactionsFinishedEvent;
import com.dralatec.store.events.RestoreTransactionsStartedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.UnexpectedStoreErrorEvent;
import com.dralatec.store.purchaseTypes.PurchaseWithMarket;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreHighwayComponent extends AbstractHighwayComponent{

    /**
     * Log tag used by every error this component reports through DralatecUtils.LogError.
     */
    private static final String TAG = "DRALATEC/StoreHighwayComponent";

    /**
     * This key lives in the "store.prefs" preferences. onDralatecStoreInitializedEvent sets it to
     * true, and retrieveComponentMeta reads it and clears it again. Both places must use the same
     * file name and key.
     */
    private static final String META_STORE_INITIALIZED = "com.dralatec.HWMetaStore";
    /**
     * Used twice: checkNeeded looks for it in the needs list, and retrieveComponentMeta uses it as
     * the key of the model in the meta JSON, so renaming it changes both.
     */
    private static final String META_ECONOMY_MODEL = "economyModel";

    /**
     * Each handler below passes exactly one of these names to sendEvent; editing a string changes
     * only the name that is sent, not any local logic.
     */
    private static final String EVENT_BILLING_NOT_SUPPORTED = "st_billing_not_supported";
    private static final String EVENT_BILLING_SUPPORTED = "st_billing_supported";
    private static final String EVENT_CURRENCY_BALANCE_CHANGED = "st_c_balance_changed";
    private static final String EVENT_GOOD_BALANCE_CHANGED = "st_g_balance_changed";
    private static final String EVENT_GOOD_EQUIPPED = "st_g_equipped";
    private static final String EVENT_GOOD_UNEQUIPPED = "st_g_unequipped";
    private static final String EVENT_GOOD_UPGRADE = "st_g_upgrade";
    private static final String EVENT_IAB_SERVICE_STARTED = "st_iab_service_started";
    private static final String EVENT_IAB_SERVICE_STOPPED = "st_iab_service_stopped";
    private static final String EVENT_ITEM_PURCHASED = "st_item_purchased";
    private static final String EVENT_ITEM_PURCHASE_STARTED = "st_item_purchase_start";
    private static final String EVENT_MARKET_ITEMS_REFRESH_FINISHED = "st_market_items_refresh_finished";
    private static final String EVENT_MARKET_ITEMS_REFRESH_STARTED = "st_market_items_refresh_started";
    private static final String EVENT_MARKET_ITEMS_REFRESH_FAILED = "st_market_items_refresh_failed";
    private static final String EVENT_MARKET_PURCHASE_CANCELLED = "st_market_purchase_cancel";
    private static final String EVENT_MARKET_PURCHASE = "st_market_purchase";
    private static final String EVENT_MARKET_PURCHASE_STARTED = "st_market_purchase_start";
    private static final String EVENT_MARKET_REFUND = "st_market_refund";
    private static final String EVENT_RESTORE_TRANSACTIONS_FINISHED = "st_restore_transactions_finished";
    private static final String EVENT_RESTORE_TRANSACTIONS_STARTED = "st_restore_transactions_started";
    private static final String EVENT_SC_INITIALIZED = "st_init";
    private static final String EVENT_UNEXPECTED_ERROR = "st_unexpected_err";

    /**
     * Starts true, so by default the first market purchase that has a market item carries
     * conversion stats. checkNeeded and onMarketPurchaseEvent can clear it, and nothing in this
     * class sets it back to true.
     */
    private boolean mNeedsConversionPurchaseStats = true;

    @Override
    public void checkNeeded(List<String> needs) {
        // Exact string match on the list, so needs must not be null. For example, ["economyModel"]
        // sets mIHaveNeeds to true, while ["economyModel ", "x"] sets it to false.
        if (needs.contains(META_ECONOMY_MODEL)) {
            mIHaveNeeds = true;
        } else {
            mIHaveNeeds = false;
        }

        // Only ever clears the flag. A later call whose list does contain the key does not turn it
        // back on, so once disabled, stats stay off for this instance.
        if (!needs.contains("conversion.purchase.state")) {
            mNeedsConversionPurchaseStats = false;
        }
    }

    @Override
    protected JSONObject retrieveComponentMeta() {
        /**
         This function will return null unless the Store has initialized this game session.
         When Store initializes we set the META_STORE_INITIALIZED flag to true and send the
         EVENT_SC_INITIALIZED event.
         This function returns the current known store meta data and resets the META_STORE_INITIALIZED flag
         to false.
         */

        JSONObject fullMeta = null;

        // Read before the flag is checked. If no model is stored, the method returns null and
        // leaves the flag set, so a later call, once the model exists, can still deliver it.
        String economyModelJSON = KeyValueStorage.getValue("meta.storeinfo");

        SharedPreferences prefs;
        // Both the context lookup and the preference read sit inside the try, so any failure there
        // is logged and yields null instead of propagating to the caller.
        try {
            prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);

            boolean initialized = prefs.getBoolean(META_STORE_INITIALIZED, false);

            // Both conditions must hold to send meta. For example, initialized=true with no stored
            // model returns null, and initialized=false with a stored model also returns null.
            if (!initialized || economyModelJSON == null) {
                return fullMeta;
            }
        } catch (Exception ex) {
            DralatecUtils.LogError(TAG, "Something happen when tried to get store initialization status for HW. error: " + ex.getMessage());
            return fullMeta;
        }

        // reset the flag so the meta data is sent only once per initialization
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(META_STORE_INITIALIZED, false);
        // commit writes synchronously and runs before the model is parsed, so the flag is already
        // cleared even if the parse below fails.
        edit.commit();

        fullMeta = new JSONObject();

        try {
            // If the stored text is not valid JSON, the catch logs it and the caller receives an
            // empty JSONObject rather than null. This differs from the not-initialized case.
            JSONObject model = new JSONObject(economyModelJSON);
            fullMeta.put(META_ECONOMY_MODEL, model);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into json object.");
        }

        return fullMeta;
    }

    @Override
    protected JSONObject getCurrentComponentState() {
        // Balances of all store items, keyed by item id, each mapping to a map of that item's
        // values; HighwayUtils.jsonFromHash converts the nested maps to JSON.
        HashMap<String, HashMap<String, Object>> itemsBalances = StoreInventory.allItemsBalances();

        JSONObject balancesJSON = HighwayUtils.jsonFromHash(itemsBalances);

        JSONObject model = new JSONObject();

        try {
            // The method always returns a JSONObject; if this put fails, the state is an empty
            // object without "balances".
            model.put("balances", balancesJSON);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into json object.");
        }

        return model;
    }

    /**
     * Handlers that have no event data still send an empty JSONObject rather than null, so
     * receivers always get a payload object.
     */
    @Subscribe
    public void onBillingNotSupportedEvent(BillingNotSupportedEvent billingNotSupportedEvent) {
        JSONObject notificationObj = new JSONObject();

        this.sendEvent(EVENT_BILLING_NOT_SUPPORTED, notificationObj);
    }

    @Subscribe
    public void onBillingSupportedEvent(BillingSupportedEvent billingSupportedEvent) {
        JSONObject notificationObj = new JSONObject();

        this.sendEvent(EVENT_BILLING_SUPPORTED, notificationObj);
    }

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent currencyBalanceChangedEvent) {
        JSONObject notificationObj = new JSONObject();

        // If a put fails, keys added before it stay, and the event is still sent after the catch,
        // so receivers can get a partial payload. The same pattern holds in every handler below.
        try {
            notificationObj.put("itemId", currencyBalanceChangedEvent.getCurrencyItemId());
            notificationObj.put("balance", currencyBalanceChangedEvent.getBalance());
            // amountAdded is taken as reported by the event and can be negative when the balance
            // drops, since it is passed through unchanged.
            notificationObj.put("amountAdded", currencyBalanceChangedEvent.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_CURRENCY_BALANCE_CHANGED);
        }
        this.sendEvent(EVENT_CURRENCY_BALANCE_CHANGED, notificationObj);
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent goodBalanceChangedEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            notificationObj.put("itemId", goodBalanceChangedEvent.getGoodItemId());
            notificationObj.put("balance", goodBalanceChangedEvent.getBalance());
            notificationObj.put("amountAdded", goodBalanceChangedEvent.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_BALANCE_CHANGED);
        }
        this.sendEvent(EVENT_GOOD_BALANCE_CHANGED, notificationObj);
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent goodEquippedEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            notificationObj.put("itemId", goodEquippedEvent.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_EQUIPPED);
        }
        this.sendEvent(EVENT_GOOD_EQUIPPED, notificationObj);
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent goodUnEquippedEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            notificationObj.put("itemId", goodUnEquippedEvent.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_UNEQUIPPED);
        }
        this.sendEvent(EVENT_GOOD_UNEQUIPPED, notificationObj);
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent goodUpgradeEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            notificationObj.put("itemId", goodUpgradeEvent.getGoodItemId());
            String currentUpgrade = goodUpgradeEvent.getCurrentUpgrade();
            // TextUtils.isEmpty covers both null and "", so the key is always present. A good with
            // no upgrade applied reports "none" rather than an empty value.
            if (TextUtils.isEmpty(currentUpgrade)) {
                currentUpgrade = "none";
            }
            notificationObj.put("currentUpgradeItemId", currentUpgrade);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_UPGRADE);
        }
        this.sendEvent(EVENT_GOOD_UPGRADE, notificationObj);
    }

    @Subscribe
    public void onIabServiceStartedEvent(IabServiceStartedEvent iabServiceStartedEvent) {
        JSONObject notificationObj = new JSONObject();

        this.sendEvent(EVENT_IAB_SERVICE_STARTED, notificationObj);
    }

    @Subscribe
    public void onIabServiceStoppedEvent(IabServiceStoppedEvent iabServiceStoppedEvent) {
        JSONObject notificationObj = new JSONObject();

        this.sendEvent(EVENT_IAB_SERVICE_STOPPED, notificationObj);
    }

    @Subscribe
    public void onItemPurchasedEvent(ItemPurchasedEvent itemPurchasedEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            notificationObj.put("itemId", itemPurchasedEvent.getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_ITEM_PURCHASED);
        }
        this.sendEvent(EVENT_ITEM_PURCHASED, notificationObj);
    }

    @Subscribe
    public void onItemPurchaseStartedEvent(ItemPurchaseStartedEvent itemPurchaseStartedEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            // Item-level purchase start; market purchases also have their own started event below,
            // and the two handlers send different event names.
            notificationObj.put("itemId", itemPurchaseStartedEvent.getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_ITEM_PURCHASE_STARTED);
        }
        this.sendEvent(EVENT_ITEM_PURCHASE_STARTED, notificationObj);
    }

    @Subscribe
    public void onMarketItemsRefreshFinishedEvent(MarketItemsRefreshFinishedEvent marketItemsRefreshFinishedEvent) {
        JSONObject notificationObj = new JSONObject();

        this.sendEvent(EVENT_MARKET_ITEMS_REFRESH_FINISHED, notificationObj);
    }

    @Subscribe
    public void onMarketItemsRefreshStartedEvent(MarketItemsRefreshStartedEvent marketItemsRefreshStartedEvent) {
        JSONObject notificationObj = new JSONObject();

        this.sendEvent(EVENT_MARKET_ITEMS_REFRESH_STARTED, notificationObj);
    }

    @Subscribe
    public void onMarketItemsRefreshFailedEvent(MarketItemsRefreshFailedEvent marketItemsRefreshFailedEvent) {
        JSONObject notificationObj = new JSONObject();

        this.sendEvent(EVENT_MARKET_ITEMS_REFRESH_FAILED, notificationObj);
    }

    @Subscribe
    public void onMarketPurchaseCancelledEvent(MarketPurchaseCancelledEvent marketPurchaseCancelledEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            // The item id comes from the event's PurchasableVirtualItem, not from the event
            // itself, and the same holds for the purchase started and refund handlers.
            notificationObj.put("itemId", marketPurchaseCancelledEvent.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_PURCHASE_CANCELLED);
        }
        this.sendEvent(EVENT_MARKET_PURCHASE_CANCELLED, notificationObj);
    }

    @Subscribe
    public void onMarketPurchaseEvent(MarketPurchaseEvent marketPurchaseEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            PurchasableVirtualItem purchasableVirtualItem = marketPurchaseEvent.getPurchasableVirtualItem();

            notificationObj.put("itemId", purchasableVirtualItem.getItemId());

            // The item's purchase type is expected to be PurchaseWithMarket for a market purchase
            // event; the cast is not checked first.
            PurchaseWithMarket marketPurchase = (PurchaseWithMarket) purchasableVirtualItem.getPurchaseType();
            MarketItem marketItem = marketPurchase.getMarketItem();

            // Without a market item, the payload holds only itemId and the conversion flag is left
            // untouched, so stats wait for a purchase that has a market item.
            if (marketItem != null) {
                notificationObj.put("productId", marketItem.getProductId());
                // Price in micros as the market reports it, so a price of 0.99 arrives as 990000,
                // alongside the currency code and the item's default price.
                notificationObj.put("marketPriceMicros", marketItem.getMarketPriceMicros());
                notificationObj.put("marketCurrencyCode", marketItem.getMarketCurrencyCode());
                notificationObj.put("defaultPrice", marketItem.getPrice());

                // conversion stats are attached to the first market purchase only
                if (mNeedsConversionPurchaseStats) {
                    // The flag is cleared before the stats are built, so if building or adding
                    // them fails, later purchases do not retry and no purchase ever carries them
                    // twice.
                    mNeedsConversionPurchaseStats = false;
                    JSONObject stats = generateConversionStats();
                    notificationObj.put("conversionStats", stats);
                }
            }

        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_PURCHASE);

        }
        this.sendEvent(EVENT_MARKET_PURCHASE, notificationObj);
    }

    @Subscribe
    public void onMarketPurchaseStartedEvent(MarketPurchaseStartedEvent marketPurchaseStartedEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            notificationObj.put("itemId", marketPurchaseStartedEvent.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_PURCHASE_STARTED);
        }
        this.sendEvent(EVENT_MARKET_PURCHASE_STARTED, notificationObj);
    }

    @Subscribe
    public void onMarketRefundEvent(MarketRefundEvent marketRefundEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            notificationObj.put("itemId", marketRefundEvent.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_REFUND);
        }
        this.sendEvent(EVENT_MARKET_REFUND, notificationObj);
    }

    @Subscribe
    public void onRestoreTransactionsFinishedEvent(RestoreTransactionsFinishedEvent restoreTransactionsFinishedEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            // Carries only whether the restore succeeded; the started event sends an empty
            // payload.
            notificationObj.put("success", restoreTransactionsFinishedEvent.isSuccess());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_RESTORE_TRANSACTIONS_FINISHED);
        }
        this.sendEvent(EVENT_RESTORE_TRANSACTIONS_FINISHED, notificationObj);
    }

    @Subscribe
    public void onRestoreTransactionsStartedEvent(RestoreTransactionsStartedEvent restoreTransactionsStartedEvent) {
        JSONObject notificationObj = new JSONObject();

        this.sendEvent(EVENT_RESTORE_TRANSACTIONS_STARTED, notificationObj);
    }

    @Subscribe
    public void onDralatecStoreInitializedEvent(DralatecStoreInitializedEvent dralatecInitEvent) {
        JSONObject items = new JSONObject();

        // One entry per currency keyed by its item id, holding its stored balance, for example
        // {"gold":{"balance":250}}.
        for( VirtualCurrency currency : StoreInfo.getCurrencies()) {
            try {
                JSONObject balances = new JSONObject();
                balances.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(currency.getItemId()));

                items.put(currency.getItemId(), balances);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add balance of " + currency.getItemId() + " on StoreController initialization.");
            }
        }

        for( VirtualGood good : StoreInfo.getGoods() ) {
            try {
                JSONObject goodEntry = new JSONObject();
                goodEntry.put("balance", StorageManager.getVirtualGoodsStorage().getBalance(good.getItemId()));
                // goodEntry is placed in items before it is filled. JSONObject keeps the
                // reference, so the equipped and upgrade keys added below still appear in items. A
                // good whose id matches a currency id replaces that currency's entry.
                items.put(good.getItemId(), goodEntry);

                // Only equippable goods get "equipped". For example, an equippable good with
                // upgrades but none applied gives
                // {"balance":1,"equipped":true,"currentUpgrade":"none"}.
                if (good instanceof EquippableVG) {
                    goodEntry.put("equipped", StorageManager.getVirtualGoodsStorage().isEquipped(good.getItemId()));
                }

                // Goods without upgrades have no "currentUpgrade" key at all; goods that have
                // upgrades but no current one report "none".
                if (StoreInfo.hasUpgrades(good.getItemId())) {
                    String currentUpgrade = StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(good.getItemId());
                    if (TextUtils.isEmpty(currentUpgrade)) {
                        currentUpgrade = "none";
                    }
                    goodEntry.put("currentUpgrade", currentUpgrade);
                }

            } catch (JSONException e) {
                // A failure inside one good skips only the rest of that good's keys; the loop goes
                // on with the next good.
                DralatecUtils.LogError(TAG, "Couldn't add balance/upgrade/equipped of " + good.getItemId() + " on StoreController initialization.");
            }
        }

        Context ctx = DralatecApp.getAppContext();
        SharedPreferences prefs = ctx.getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // The flag is committed before the init event is sent, so a retrieveComponentMeta call
        // made after this event goes out finds it set. retrieveComponentMeta must read the same
        // file and key.
        edit.putBoolean(META_STORE_INITIALIZED, true);
        edit.commit();

        JSONObject notificationObj = new JSONObject();

        // The init event carries the items' balances, equipped and upgrade states. The economy
        // model reaches Highway only through retrieveComponentMeta.
        try {
            // Sent even if items is empty, for example when the store defines no currencies or
            // goods.
            notificationObj.put("items", items);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_SC_INITIALIZED);
        }
        this.sendEvent(EVENT_SC_INITIALIZED, notificationObj);
    }

    @Subscribe
    public void onUnexpectedStoreErrorEvent(UnexpectedStoreErrorEvent unexpectedStoreErrorEvent) {
        JSONObject notificationObj = new JSONObject();

        try {
            // If the message is null, JSONObject.put removes the key instead of storing null, so
            // the payload then has no "message" field.
            notificationObj.put("message", unexpectedStoreErrorEvent.getMessage());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_UNEXPECTED_ERROR);
        }
        this.sendEvent(EVENT_UNEXPECTED_ERROR, notificationObj);
    }
}
