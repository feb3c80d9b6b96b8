/*
 * Holds the values parsed from one sheet row. The constructor takes the fields that every row
 * gets, while the boxed fields are filled through setters and stay null when no setter is called.
 * A row can point to another row as its payment, and customValues keeps up to 30 custom column
 * values by position.
 */
package com.brabeza;

import java.util.Date;

/**
 * One row of the sheet below the heading row
 */
public class DataRow {
    public int rowId;
    public String entryIndex;
    public String reference;
    public Date entryDateD;
    public Date entryDateE;
    public double price;
    public String entryType;
    public int amountCents;

    /**
     * Boxed types let an absent cell stay null rather than read as zero or false.
     */
    public Integer quantity;
    public IdGroup idGroup;
    public Boolean paymentSent;
    public Boolean credit;
    public Boolean debit;
    public Integer invoiceNumber;
    public String reason;
    /**
     * Index 0 to 29 follows the order of SheetData.customColumnNames; setCustomValue with any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    public String[] customValues = new String[30];
    // the row whose entry index has this row's entry index as base name
    public DataRow payment;

    public DataRow(int rowId, String entryIndex, String reference, Date entryDateD, Date entryDateE,
                   double price, String entryType, int amountCents) {
        this.rowId = rowId;
        this.entryIndex = entryIndex;
        this.reference = reference;
        this.entryDateD = entryDateD;
        this.entryDateE = entryDateE;
        this.price = price;
        this.entryType = entryType;
        this.amountCents = amountCents;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setIdGroup(IdGroup idGroup) {
        this.idGroup = idGroup;
    }

    public void setPaymentSent(Boolean paymentSent) {
        this.paymentSent = paymentSent;
    }

    public void setCredit(Boolean credit) {
        this.credit = credit;
    }

    public Boolean getCredit() {
        return credit;
    }

    public void setDebit(Boolean debit) {
        this.debit = debit;
    }

    public void setInvoiceNumber(Integer invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Overwrites any value already stored at that index.
     */
    public void setCustomValue(int index, String value) {
        customValues[index] = value;
    }

    public void setPayment(DataRow payment) {
        this.payment = payment;
    }
}
