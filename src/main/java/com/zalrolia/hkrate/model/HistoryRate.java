/*
 * Carries one dated row of buy, sell and middle prices for the history list and charts.
 */
package com.zalrolia.hkrate.model;

/**
 * One day of a rate's history. A side with no quote stays 0.
 */
public class HistoryRate {

    private String date; // yyyy-MM-dd
    private long time;
    /**
     * Card rows leave this at 0, and the history list then shows an empty buy cell.
     */
    private double buy;
    private double sell;
    private double middle;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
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

    public double getMiddle() {
        return middle;
    }

    public void setMiddle(double middle) {
        this.middle = middle;
    }
}
