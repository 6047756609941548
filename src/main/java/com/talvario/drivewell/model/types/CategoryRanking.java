package com.talvario.drivewell.model.types;

/**
 * The user's rank in one leaderboard category.
 */
public class CategoryRanking {
    public String category;
    public int rank;
}
