/*
 * Holds the id, formatted price, title and description copied once from a ProductDetails.
 * StoreManager builds these in fetchProducts, and callers pass one back to purchase, which looks
 * up the details by this id.
 */
package jp.galvoza.os.iab;

import com.android.billingclient.api.ProductDetails;

public class Product {
    private final String mProductIdentifier;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;


    Product(ProductDetails productDetails) {
        mProductIdentifier = productDetails.getProductId();
        // Price is read from the one-time purchase offer, which fits the INAPP product type that
        // StoreManager queries.
        mPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        mTitle = productDetails.getTitle();
        mDescription = productDetails.getDescription();
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() { return mTitle; }

    public String getDescription() {
        return mDescription;
    }
}
