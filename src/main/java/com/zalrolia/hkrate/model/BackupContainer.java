/*
 * Holder that Gson converts to and from the backup JSON. The field names favoriteRate and
 * portfolioRates are the JSON keys, so renaming them makes older backups fail the restore check
 * for missing lists.
 */
package com.zalrolia.hkrate.model;

import java.util.List;

public class BackupContainer {

    private List<FavoriteRate> favoriteRate;
    private List<PortfolioRate> portfolioRates;

    public List<FavoriteRate> getFavoriteRate() {
        return favoriteRate;
    }

    public List<PortfolioRate> getPortfolioRates() {
        return portfolioRates;
    }

    public void setFavoriteRate(List<FavoriteRate> favoriteRate) {
        this.favoriteRate = favoriteRate;
    }

    public void setPortfolioRates(List<PortfolioRate> portfolioRates) {
        this.portfolioRates = portfolioRates;
    }
}
