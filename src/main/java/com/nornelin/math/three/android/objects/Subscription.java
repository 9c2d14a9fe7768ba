/*
 * Serializable subscription record that links a user id, a product id and a sku to price, period,
 * renewal and date fields. It has only a no-arg constructor, so each instance starts with zeros,
 * nulls and false and is filled field by field through setters or direct writes. Nothing here
 * computes or checks values.
 */
package com.nornelin.math.three.android.objects;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so the whole object serializes without extra handling.
 * Because no serialVersionUID is declared, changing the field set changes the derived one.
 */
public class Subscription implements Serializable {
    public int SubscriptionId;
    public int UserId;
    public int ProductId;
    /**
     * StartDate and ExpiryDate are raw Strings, and nothing here parses them, so comparing them or
     * checking expiry is left to callers.
     */
    public String StartDate;
    public String ExpiryDate;
    public String Sku;
    public String Name;
    public String Description;
    /**
     * An int, so it holds whole numbers only. This class fixes no unit for it, and CurrencyCode is
     * stored separately.
     */
    public int PriceAmount;
    public String CurrencyCode;
    public int Status;
    /**
     * BillPeriod, TrialPeriod and GracePeriod are bare ints with no unit or range enforced, and
     * their setters accept any value, including negatives.
     */
    public int BillPeriod;
    public int TrialPeriod;
    public int GracePeriod;
    public boolean AutoRenewing;
    public int Quantity;
    /**
     * Its accessors are getMType and setMType, keeping the capital M. The setter's parameter
     * shadows the field, so it must write this.MType.
     */
    public String MType;
    public String CreatedOn;
    public String ModifiedOn;
    public String MetaData;


    /**
     * The only constructor: the ints start at 0, AutoRenewing at false and the Strings at null.
     */
    public Subscription() {
    }

    public int getSubscriptionId() {
        return SubscriptionId;
    }

    public void setSubscriptionId(int subscriptionId) {
        SubscriptionId = subscriptionId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public int getProductId() {
        return ProductId;
    }

    public void setProductId(int productId) {
        ProductId = productId;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        ExpiryDate = expiryDate;
    }

    public String getSku() {
        return Sku;
    }

    public void setSku(String sku) {
        Sku = sku;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getPriceAmount() {
        return PriceAmount;
    }

    public void setPriceAmount(int priceAmount) {
        PriceAmount = priceAmount;
    }

    public String getCurrencyCode() {
        return CurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        CurrencyCode = currencyCode;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getBillPeriod() {
        return BillPeriod;
    }

    public void setBillPeriod(int billPeriod) {
        BillPeriod = billPeriod;
    }

    public int getTrialPeriod() {
        return TrialPeriod;
    }

    public void setTrialPeriod(int trialPeriod) {
        TrialPeriod = trialPeriod;
    }

    public int getGracePeriod() {
        return GracePeriod;
    }

    public void setGracePeriod(int gracePeriod) {
        GracePeriod = gracePeriod;
    }

    public boolean isAutoRenewing() {
        return AutoRenewing;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        AutoRenewing = autoRenewing;
    }

    public int getQuantity() {
        return Quantity;
    }

    public void setQuantity(int quantity) {
        Quantity = quantity;
    }

    public String getMType() {
        return MType;
    }

    public void setMType(String MType) {
        this.MType = MType;
    }

    public String getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn) {
        CreatedOn = createdOn;
    }

    public String getModifiedOn() {
        return ModifiedOn;
    }

    public void setModifiedOn(String modifiedOn) {
        ModifiedOn = modifiedOn;
    }

    public String getMetaData() {
        return MetaData;
    }

    public void setMetaData(String metaData) {
        MetaData = metaData;
    }
}
