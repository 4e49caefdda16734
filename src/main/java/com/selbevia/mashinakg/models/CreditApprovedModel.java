package com.selbevia.mashinakg.models;

import com.selbevia.mashinakg.ads.presentation.model.CreditType;

import java.io.Serializable;

/**
 * Holds an approved credit application: its id, product code, address, credit type and bank. All
 * values are set once in the constructor and only read through getters, since the class has no
 * setters. Java serialization of it works only if CreditType is serializable too.
 */
public class CreditApprovedModel implements Serializable {
    private String applicationId;
    private String productCode;
    private String address;
    private CreditType creditType;
    private String bank;

    public CreditApprovedModel(
            String applicationId,
            String productCode,
            String address,
            CreditType creditType,
            String bank
    ){
        this.applicationId = applicationId;
        this.productCode = productCode;
        this.address = address;
        this.creditType = creditType;
        this.bank = bank;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getAddress() {
        return address;
    }

    public CreditType getCreditType() {
        return creditType;
    }

    public String getBank() {
        return bank;
    }
}
