package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's product: a one-time product with its id, formatted
 * price, title and description.
 */
public class ProductDetails {
    private final String mProductId;
    private final OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;
    private final String mTitle;
    private final String mDescription;

    ProductDetails(final String productId, final String formattedPrice, final String title, final String description) {
        mProductId = productId;
        mOneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice);
        mTitle = title;
        mDescription = description;
    }

    public String getProductId() {
        return mProductId;
    }

    /**
     * Never null in this stub, as every product is one-time; the library returns null for products
     * without a one-time offer.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimePurchaseOfferDetails;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;

        OneTimePurchaseOfferDetails(final String formattedPrice) {
            mFormattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }
}
