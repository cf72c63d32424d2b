/*
 * Pairs a code with its display name for the spinners; toString joins code and name with a slash
 * for filtering.
 */
package com.zalrolia.hkrate.model;

/**
 * A currency or bank code with its display name, as listed in the spinners.
 */
public class CurrencyItem {

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The list filter matches against this text, e.g. "USD/US Dollar".
     */
    @Override
    public String toString() {
        // String concatenation prints unset fields as "null", so an item with no name gives
        // "USD/null".
        return code + "/" + name;
    }
}
