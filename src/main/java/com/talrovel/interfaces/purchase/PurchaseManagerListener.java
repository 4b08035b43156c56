/*
 * Delivers products and active subscriptions as two separate lists, or signals an error while
 * getting products.
 */
package com.talrovel.interfaces.purchase;

import com.talrovel.models.Product;

import java.util.ArrayList;

public interface PurchaseManagerListener {

    void onGetProducts(ArrayList<Product> products, ArrayList<Product> activeSubscription);

    void onGetProductError();
}
