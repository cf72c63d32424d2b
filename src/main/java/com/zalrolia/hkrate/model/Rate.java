/*
 * One currency's rates from one bank: buy and sell prices for tt and for cash, each side with its
 * own time. The fields are public and also have getters and setters. A Rate can be passed as a
 * Parcelable or built from a FavoriteRate, which fills only the side its ttCash names.
 */
package com.zalrolia.hkrate.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Rate implements Parcelable {

    public String curr; // currency code
    public String bank;
    public Date ttTime;
    public Date cashTime;
    public double ttBuy;
    public double cashBuy;
    public double ttSell;
    public double cashSell;

    public Rate() {

    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public double getCashBuy() {
        return cashBuy;
    }

    public void setCashBuy(double cashBuy) {
        this.cashBuy = cashBuy;
    }

    public double getTtBuy() {
        return ttBuy;
    }

    public void setTtBuy(double ttBuy) {
        this.ttBuy = ttBuy;
    }

    public String getCurr() {
        return curr;
    }

    public void setCurr(String curr) {
        this.curr = curr;
    }

    public double getCashSell() {
        return cashSell;
    }

    public void setCashSell(double cashSell) {
        this.cashSell = cashSell;
    }

    public double getTtSell() {
        return ttSell;
    }

    public void setTtSell(double ttSell) {
        this.ttSell = ttSell;
    }

    public Date getCashTime() {
        return cashTime;
    }

    public void setCashTime(Date cashTime) {
        this.cashTime = cashTime;
    }

    public Date getTtTime() {
        return ttTime;
    }

    public void setTtTime(Date ttTime) {
        this.ttTime = ttTime;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags){
        // The order written here must match the reads in the Parcel constructor: two strings, two
        // times, then ttBuy, cashBuy, ttSell and cashSell.
        parcel.writeString(curr);
        parcel.writeString(bank);
        // A null time is written as 0 and read back as null.
        if (this.ttTime != null) {
            parcel.writeLong(this.ttTime.getTime());
        } else {
            parcel.writeLong(0);
        }
        if (this.cashTime != null) {
            parcel.writeLong(this.cashTime.getTime());
        } else {
            parcel.writeLong(0);
        }
        parcel.writeDouble(ttBuy);
        parcel.writeDouble(cashBuy);
        parcel.writeDouble(ttSell);
        parcel.writeDouble(cashSell);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Rate> CREATOR = new Creator<Rate>() {
        @Override
        public Rate createFromParcel(Parcel parcel) {
            return new Rate(parcel);
        }
        @Override
        public Rate[] newArray(int size) {
            return new Rate[size];
        }
    };

    public Rate(Parcel p) {
        this.curr = p.readString();
        this.bank = p.readString();
        long time = p.readLong();
        // Only positive values become a Date, so an unset time stays null after a round trip.
        if (time > 0) {
            this.ttTime = new Date(time);
        }
        time = p.readLong();
        if (time > 0) {
            this.cashTime = new Date(time);
        }
        this.ttBuy = p.readDouble();
        this.cashBuy = p.readDouble();
        this.ttSell = p.readDouble();
        this.cashSell = p.readDouble();
    }

    /**
     * Copies one side of a favorite. A ttCash equal to "tt" fills the tt time, buy and sell; any
     * other value, null included, fills the cash ones. The other side keeps 0 and null, so ttCash
     * "cash" with buy 7.8 gives cashBuy 7.8 and ttBuy 0.
     */
    public Rate(FavoriteRate favRate) {
        this.curr = favRate.getCurr();
        this.bank = favRate.getBank();
        String ttCash = favRate.getTtCash();
        if ("tt".equals(ttCash)) {
            this.ttTime = favRate.getTime();
            this.ttBuy = favRate.getBuy();
            this.ttSell = favRate.getSell();
        } else {
            this.cashTime = favRate.getTime();
            this.cashBuy = favRate.getBuy();
            this.cashSell = favRate.getSell();
        }
    }
}
