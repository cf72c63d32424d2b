/*
 * Holds the latest middle price of one currency with the time it was quoted.
 */
package com.zalrolia.hkrate.model;

import java.util.Date;

/**
 * The middle rate of one currency. The time stays null when no rate is stored.
 */
public class MiddleRate {

    private String curr; // currency code
    private Date time;
    /**
     * Left at the double default of 0 when no rate is stored, so the time is the field to test.
     */
    private double price;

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
}
