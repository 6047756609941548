/*
 * Binds one card per leaderboard category in a RecyclerView, showing the title, the user's rank
 * and either an "N out of M" line or a top or bottom percentage band. The adapter only inflates
 * rows and indexes into the list. All formatting happens in the holder's bind method, which uses
 * the context passed in for string resources.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Leaderboard;

import java.util.List;

public class LeaderboardRecyclerAdapter extends RecyclerView.Adapter<LeaderboardRecyclerAdapter.LeaderboardHolder>{
    private List<Leaderboard.Category> mLeaderboards;
    private Context mContext;

    public LeaderboardRecyclerAdapter(List<Leaderboard.Category> leaderboards, Context context){
        mLeaderboards = leaderboards;
        mContext = context;
    }

    @Override
    public LeaderboardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dash_leaderboard_item,parent,false);
        // The adapter's own context, not the parent's, is handed to the holder for string lookups.
        return new LeaderboardHolder(view,mContext);
    }

    @Override
    public void onBindViewHolder(LeaderboardHolder holder, int position) {
        Leaderboard.Category leaderboard = mLeaderboards.get(position);
        holder.bindLeaderboard(leaderboard);
    }

    @Override
    public int getItemCount() {
        return mLeaderboards.size();
    }

    public static class LeaderboardHolder extends RecyclerView.ViewHolder{
        private TextView mLeaderboardTitle;
        private TextView mLeaderboardRank;
        private TextView mLeaderboardPercentile;
        private Context mContext;

        public LeaderboardHolder(View itemView, Context context) {
            super(itemView);
            mLeaderboardTitle = (TextView)itemView.findViewById(R.id.leaderboard_title);
            mLeaderboardRank = (TextView)itemView.findViewById(R.id.leaderboard_rank);
            mLeaderboardPercentile = (TextView)itemView.findViewById(R.id.leaderboard_percentile);
            mContext = context;
        }

        public void bindLeaderboard(Leaderboard.Category leaderboard){
            mLeaderboardTitle.setText(leaderboard.title);

            if (leaderboard.userRank != null && leaderboard.userRank.rank != null) {
                mLeaderboardRank.setText(leaderboard.userRank.rank + "");
                // A missing count falls back to 1, which keeps the divisor non-zero in the
                // percentage below.
                int count = leaderboard.count != null ? leaderboard.count : 1;
                int rank = leaderboard.userRank.rank != null
                        ? leaderboard.userRank.rank : 1;
                // Only an explicit true selects the "out of" form, e.g. rank 47 and count 200; a
                // null or false displayCount uses the percentage band.
                if ((leaderboard.displayCount != null && leaderboard.displayCount)) {
                    String format = mContext
                            .getString(R.string.leaderboardRankingCategoryNoutOfM);
                    mLeaderboardPercentile.setText(String.format(format, rank, count));
                } else {
                    // Example: rank 47 of 200 gives 23.5, which rounds to 24.
                    int percentage = Math.round((float) rank / count * 100F);
                    // Rank 1 is forced to 1 percent, so the leader always lands in the top band.
                    if (rank == 1) {
                        percentage = 1;
                    }

                    final String format;
                    // The top band rounds up to the next multiple of ten with integer division: 24
                    // becomes 30 and 1 becomes 10, while 0, e.g. rank 2 of 1000, is shown as 10.
                    if (percentage <= 50) {
                        if (percentage == 0) {
                            percentage = 10;
                        } else {
                            percentage = (percentage + 9) / 10 * 10;
                        }

                        format = mContext.getString(R.string.leaderboardRankingCategoryPercentageTop);
                        mLeaderboardPercentile.setText(String.format(format, String.valueOf(percentage)));
                    } else {
                        // The bottom band measures distance from the end in the same way: 73 gives
                        // (27 + 9) / 10 * 10 = 30, and 100, meaning last place, gives 10.
                        if (percentage == 100) {
                            percentage = 10;
                        } else {
                            percentage = (100 - percentage + 9) / 10 * 10;
                        }

                        format = mContext.getString(R.string.leaderboardRankingCategoryPercentageBottom);
                        mLeaderboardPercentile.setText(String.format(format, String.valueOf(percentage)));
                    }
                }
            } else {
                // With no rank, both views show the empty-ranking string, the percentile one
                // wrapped in the top-band format.
                mLeaderboardRank.setText(R.string.leaderboardRankingEmpty);
                mLeaderboardPercentile.setText(String.format(
                        mContext.getString(R.string.leaderboardRankingCategoryPercentageTop),
                        mContext.getString(R.string.leaderboardRankingEmpty)));
            }
        }
    }
}
