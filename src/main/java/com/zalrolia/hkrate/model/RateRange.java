/*
 * Carries a day's highest and lowest buy and sell prices with the closing quotes before it; the
 * fields are independent, with no checks between them.
 */
package com.zalrolia.hkrate.model;

/**
 * A day's high and low buy and sell quotes, and the last quotes before that day. Values the
 * server leaves out stay 0.
 */
public class RateRange {

    /**
     * No setter keeps high at or above low; a day with one distinct price holds the same value in
     * both.
     */
    private double buyHigh;
    private double buyLow;
    private double sellHigh;
    private double sellLow;
    /**
     * A missing value reads as 0, so code deriving a change from it must tell 0 apart from a real
     * quote.
     */
    private double lastBuy;
    private double lastSell;

    public double getBuyHigh() {
        return buyHigh;
    }

    public void setBuyHigh(double buyHigh) {
        this.buyHigh = buyHigh;
    }

    public double getBuyLow() {
        return buyLow;
    }

    public void setBuyLow(double buyLow) {
        this.buyLow = buyLow;
    }

    public double getSellHigh() {
        return sellHigh;
    }

    public void setSellHigh(double sellHigh) {
        this.sellHigh = sellHigh;
    }

    public double getSellLow() {
        return sellLow;
    }

    public void setSellLow(double sellLow) {
        this.sellLow = sellLow;
    }

    public double getLastBuy() {
        return lastBuy;
    }

    public void setLastBuy(double lastBuy) {
        this.lastBuy = lastBuy;
    }

    public double getLastSell() {
        return lastSell;
    }

    public void setLastSell(double lastSell) {
        this.lastSell = lastSell;
    }
}
