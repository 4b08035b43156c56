/*
 * Holds a store product whose fields Gson fills from the JSON keys named in the annotations. Every
 * value, including the price in micros and the currency code, is kept as a String.
 */
package com.talrovel.models;

import com.google.gson.annotations.SerializedName;

public class Product {

    @SerializedName("productId")
    public String productId;

    /**
     * The JSON key mediaType is read into the field named type.
     */
    @SerializedName("mediaType")
    public String type;

    @SerializedName("price")
    public String price;          // displayed price

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("price_amount_micros")
    public String priceAmountMicros;

    @SerializedName("price_currency_code")
    public String priceCurrencyCode;
}
