/*
 * Server reply wrapping a list of category rankings; size and indexed get pass straight through to
 * the list, so a null list makes both throw NullPointerException.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class CategoryRankings extends AppServerResponse {
    public final List<CategoryRanking> categoryRankings;

    public CategoryRankings(List<CategoryRanking> categoryRankings) {
        this.categoryRankings = categoryRankings;
    }

    @Override
    public String toString() {
        return "CategoryRankings{" +
                "categoryRankings=" + categoryRankings +
                '}';
    }

    public int size() {
        return categoryRankings.size();
    }

    public CategoryRanking get(int i) {
        return categoryRankings.get(i);
    }
}
