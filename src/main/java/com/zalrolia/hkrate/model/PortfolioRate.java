/*
 * A holding of one currency: the price paid, the amount held and the latest buy rate. getCost and
 * getValue derive what the holding cost and what it is worth from these. It travels between
 * Android components as a Parcelable and is written into backups by Gson through BackupContainer.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.zalrolia.hkrate.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PortfolioRate implements Parcelable {
    /**
     * -1 is the id of a rate that has not been given one; restore resets ids to this value before
     * saving.
     */
    private int id = -1;
    private String curr; // currency code
    private Date time;
    private double price;
    private double amount;
    private double currentBuy;
    private String bank;
    private String ttCash = "tt";
    private Date currentTime = null;

    public PortfolioRate() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCurr() {
        return curr;
    }

    public void setCurr(String curr) {
        this.curr = curr;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getCurrentBuy() {
        return currentBuy;
    }

    public void setCurrentBuy(double currentBuy) {
        this.currentBuy = currentBuy;
    }

    /**
     * curr must be set, since equals is called on it. For CNZ the price is divided into 100: price
     * 115 and amount 1000 give (100 / 115) * 1000 ≈ 869.57. For any other currency, price 0.85 and
     * amount 1000 give 850. A CNZ price of 0 gives Infinity, not an exception.
     */
    public double getCost() {
        if (this.curr.equals("CNZ")) {
            return (100d / price) * amount;
        } else {
            return price * amount;
        }
    }

    /**
     * Same rule as getCost, with currentBuy in place of price. currentBuy starts at 0, so an unset
     * CNZ rate yields Infinity and an unset rate for any other currency yields 0.
     */
    public double getValue() {
        if (this.curr.equals("CNZ")) {
            return (100d / currentBuy) * amount;
        } else {
            return currentBuy * amount;
        }
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getTtCash() {
        return ttCash;
    }

    public void setTtCash(String ttCash) {
        this.ttCash = ttCash;
    }

    public Date getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Date currentTime) {
        this.currentTime = currentTime;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags){
        parcel.writeInt(id);
        parcel.writeString(curr);
        parcel.writeString(bank);
        parcel.writeString(ttCash);
        // A null date is written as 0, which the Parcel constructor reads back as null.
        if (this.time != null) {
            parcel.writeLong(this.time.getTime());
        } else {
            parcel.writeLong(0);
        }
        parcel.writeDouble(price);
        parcel.writeDouble(amount);
        parcel.writeDouble(currentBuy);
        if (this.currentTime != null) {
            parcel.writeLong(this.currentTime.getTime());
        } else {
            parcel.writeLong(0);
        }
    }

    public static final Parcelable.Creator<PortfolioRate> CREATOR = new Creator<PortfolioRate>() {
        @Override
        public PortfolioRate createFromParcel(Parcel parcel) {
            return new PortfolioRate(parcel);
        }
        @Override
        public PortfolioRate[] newArray(int size) {
            return new PortfolioRate[size];
        }
    };

    public PortfolioRate(Parcel p) {
        this.id = p.readInt();
        this.curr = p.readString();
        this.bank = p.readString();
        this.ttCash = p.readString();
        long timeVal = p.readLong();
        // Only positive times become a Date, so a date at or before the epoch also comes back
        // null.
        if (timeVal > 0) {
            this.time = new Date(timeVal);
        }
        this.price = p.readDouble();
        this.amount = p.readDouble();
        this.currentBuy = p.readDouble();
        timeVal = p.readLong();
        if (timeVal > 0) {
            this.currentTime = new Date(timeVal);
        }
    }
}
