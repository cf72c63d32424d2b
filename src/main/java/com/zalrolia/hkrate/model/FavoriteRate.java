/*
 * Holds one favourite, keyed by bank, currency and side, with the buy and sell prices and time of
 * its current quote; plain getters and setters with no checks.
 */
package com.zalrolia.hkrate.model;

import java.util.Date;

/**
 * A favourite with the current quote of its tt/cash side.
 */
public class FavoriteRate {

    private String bank;
    private String curr; // currency code
    /**
     * The side as the same string the favourite and rate lookups take, such as "tt" or "cash".
     */
    private String ttCash;
    private double buy;
    private double sell;
    /**
     * Null until set, while buy and sell start at 0.
     */
    private Date time;

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getCurr() {
        return curr;
    }

    public void setCurr(String curr) {
        this.curr = curr;
    }

    public String getTtCash() {
        return ttCash;
    }

    public void setTtCash(String ttCash) {
        this.ttCash = ttCash;
    }

    public double getBuy() {
        return buy;
    }

    public void setBuy(double buy) {
        this.buy = buy;
    }

    public double getSell() {
        return sell;
    }

    public void setSell(double sell) {
        this.sell = sell;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
