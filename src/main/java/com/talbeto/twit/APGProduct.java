/*
 * Tracks one in-app subscription for either the Amazon or the Google store, as
 * Constants.isAmazon() decides. Store details (SkuDetails or an Amazon Product) and a small JSON
 * object supply the title, description, price and availability. provideContent writes an encrypted
 * JSON purchase record to a private file. hasPurchasedSubscription decrypts that file and fills
 * the purchase fields, caching the result once a matching entitlement is found.
 * isSubscriptionActive and isInGracePeriod build on those fields, deletePurchase clears them along
 * with the file, and compareTo orders products by expiration, latest first.
 */
package com.talbeto.twit;

import android.content.Context;

import com.amazon.device.iap.model.Product;
import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class APGProduct implements Comparable{

    /**
     * Used for the package name and for reading and writing files in the app's private files
     * directory.
     */
    Context _Context;
    String _ProductId;
    String _ProductTitle;
    String _ProductDescription;
    String _PurchasedFilePath;
    Boolean _autoRenewStatus = false;
    long _expirationDate = 0;
    String _expirationIntent;
    Boolean _hasPurchasedProduct = false;
    /**
     * Set true only when the file held a matching entitlement, so a missing or non-matching file
     * is read again on every check.
     */
    Boolean _hasCachedPurchasedProduct = false;
    Boolean _gracePeriod = false;
    long _gracePeriodEndDate = 0;
    Boolean _AvailableForPurchase = false;
    SkuDetails _SkuDetails;
    String _PurchasePlatform;
    Product _AmazonProductDetails;

    public APGProduct(String ProductId, String PurchasedFilePath, Context context){

        this._ProductId = ProductId;
        this._PurchasedFilePath = PurchasedFilePath;
        this._Context = context;
    }

    public String ProductId(){
        return _ProductId;
    }

    /**
     * Removes the package name plus a dot; with package "a.b", the id "a.b.monthly" becomes
     * "monthly".
     */
    public String ProductIdWithOutBundleId(){
        String BundleID = _Context.getPackageName();
        return _ProductId.replace(BundleID + ".", "");
    }

    public String ProductTitle(){
        return _ProductTitle;
    }

    public String ProductDescription(){
        return _ProductDescription;
    }

    public String PurchasedFilePath(){
        return _PurchasedFilePath;
    }

    public boolean AutoRenewEnabled(){ return _autoRenewStatus; }

    public void setSkuDetails(SkuDetails sd){
        _SkuDetails = sd;
    }

    public SkuDetails   SkuDetails(){ return _SkuDetails; }

    public void setAmazonProductDetails(Product prd){
        _AmazonProductDetails = prd;
    }

    public Product AmazonProductDetails(){ return _AmazonProductDetails; }

    public Boolean AvailableForPurchase(){ return _AvailableForPurchase; }
    /**
     * Compares the lowercased platform from the cached record with the running store;
     * _PurchasePlatform is set only when hasPurchasedSubscription has found a matching record.
     */
    public Boolean PurchaseOnDifferentPlatform(){
        if(Constants.isAmazon()) {
            return !_PurchasePlatform.toLowerCase().equals("amazon");
        }else{
            return !_PurchasePlatform.toLowerCase().equals("google");
        }
    }
    /**
     * Fields are assigned in order, so if "d" is missing the new title is kept while the
     * description and availability keep their earlier values.
     */
    public void updateMetaData(JSONObject obj){
        try
        {
            _ProductTitle = obj.getString("t");
            _ProductDescription = obj.getString("d");
            _AvailableForPurchase = obj.getBoolean("a");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public String   ProductTitleWithPrice(){

        // A null title yields ""; otherwise "[price]" is replaced by the store price, or by ""
        // when no store details are set, so "Monthly [price]" with "$1.99" becomes "Monthly
        // $1.99".
        if(_ProductTitle != null){
            String price = "";
            if(Constants.isAmazon()){
                if(AmazonProductDetails() != null){
                    price = AmazonProductDetails().getPrice();
                }
            }else {
                if (SkuDetails() != null) {
                    price = SkuDetails().getPrice();
                }
            }
            return (_ProductTitle.replace("[price]", price));
        }
        return "";
    }

    public void   provideContent(JSONObject obj)
    {
        try {

            // Clearing the cache flag makes the next hasPurchasedSubscription read the newly
            // written file.
            _hasCachedPurchasedProduct = false;
            // The whole JSON is encrypted, then written over any earlier record, because
            // FileOutputStream truncates an existing file.
            String text = HelperMethods.encryptText(obj.toString(), _Context);

            File purchasedFile = _Context.getFileStreamPath(_PurchasedFilePath);
            OutputStream innerStream = new FileOutputStream(purchasedFile);
            innerStream.write(text.getBytes(StandardCharsets.UTF_8));
            innerStream.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public long getExpirationDate(){
        return _expirationDate;
    }

    public String getExpirationDateForDisplay(){
        return HelperMethods.convertTime(_expirationDate);
    }

    /**
     * Resets the purchase flags, dates and renewal state and removes the file, so the next check
     * finds nothing to read.
     */
    public void deletePurchase() {

        _hasPurchasedProduct = false;
        _hasCachedPurchasedProduct = false;
        _expirationDate = 0;
        _gracePeriodEndDate = 0;
        _autoRenewStatus = false;
        _gracePeriod = false;

        File file = _Context.getFileStreamPath(_PurchasedFilePath);
        if (file.exists()) {
            file.delete();
        }

    }

    public Boolean   hasPurchasedSubscription(){

        // Once cached, the stored result is returned without touching the file.
        if (!_hasCachedPurchasedProduct) { // not cached yet

            // See if there is something in cache directory that has been already purchased.
            String ProviderData = "";
            File Data = _Context.getFileStreamPath(_PurchasedFilePath);
            if (Data.exists()) {
                try {
                    String ProviderDataEncrypted = HelperMethods.readFromFile(_Context, _PurchasedFilePath);
                    ProviderData = HelperMethods.decryptText(ProviderDataEncrypted, _Context);
                    JSONObject ProviderDataJSON = new JSONObject(ProviderData);
                    // A record matches when the product id ends with "." plus "epid"; the id
                    // "x.y.monthly" matches "monthly" but not "ly".
                    String _EntitlementID = ProviderDataJSON.getString("epid");
                    // Amazon records carry no expiration; only an optional "gp" grace end date is
                    // parsed.
                    if (Constants.isAmazon()) {
                        if (ProductId().endsWith("." + _EntitlementID)) {
                            _hasPurchasedProduct = true;
                            _hasCachedPurchasedProduct = true;
                            if(ProviderDataJSON.has("gp")){
                                _gracePeriodEndDate  = HelperMethods.convertToDateTimeLongFromCloudStorage(ProviderDataJSON.getString("gp"));
                            }
                            _PurchasePlatform  = ProviderDataJSON.getString("platform");
                        }
                    }else{
                        // "ed" is parsed before the id check, so a record without it throws, and
                        // nothing is set even when the ids match.
                        long expirationDate = HelperMethods.convertToDateTimeLongFromCloudStorage(ProviderDataJSON.getString("ed"));

                        if (ProductId().endsWith("." + _EntitlementID)) {
                            _hasPurchasedProduct = true;
                            _hasCachedPurchasedProduct = true;
                            _expirationDate = expirationDate;

                            if(ProviderDataJSON.has("ars")) {
                                // Only the value 1 turns auto-renew on.
                                _autoRenewStatus = (ProviderDataJSON.getInt("ars") == 1);
                            }
                            if(ProviderDataJSON.has("gp")){
                                // On Google, the mere presence of "gp" marks a grace period; its
                                // value is not read.
                                _gracePeriod = true;
                            }
                            _PurchasePlatform  = ProviderDataJSON.getString("platform");
                        }
                    }
                } catch (Exception ex) {
                    // A read, decrypt or JSON failure leaves the fields as they were and the cache
                    // flag false.
                    ex.printStackTrace();
                }
            }
        }
        return _hasPurchasedProduct;
    }

    public Boolean isSubscriptionActive(){
        if (hasPurchasedSubscription()) {

            // A Google purchase is active during a grace period or before its expiration; a
            // purchase on Amazon is active as soon as a record matches.
            if(!Constants.isAmazon()) {
                if(isInGracePeriod()){
                    return true;
                }else {
                    long now = System.currentTimeMillis();
                    return _expirationDate > now;
                }
            }else{
                return true;
            }
        }

        return false;
    }

    public Boolean isInGracePeriod(){
        // On Amazon, the grace period lasts until the stored "gp" time; on Google, it is the flag
        // read from the record.
        if(Constants.isAmazon()) {

            long now = System.currentTimeMillis();

            return _gracePeriodEndDate > now;

        }else{
            return _gracePeriod;
        }
    }

    @Override
    public int compareTo(Object o) {
        // The argument must be an APGProduct, or the cast throws ClassCastException.
        long otherExpirationDate=((APGProduct) o).getExpirationDate();

        // Other is compared against this, so sorting is descending: a product expiring at 200
        // comes before one expiring at 100.
        return Long.compare(otherExpirationDate, this.getExpirationDate());
    }
}
