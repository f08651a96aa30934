/*
 * Lists challenges in a RecyclerView and reports taps to a listener. setChallenges replaces the
 * list, and each ViewHolder binds one Challenge's distance, points, title, image and district. The
 * Challenge last bound to a holder is kept in that holder, so its overlay button reports the right
 * item after the holder is recycled. Every holder calls the listener given to the constructor.
 */
package com.prirerix.mtl375.adapters.challenge;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.views.MLRobotoBoldTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChallengesAdapter extends RecyclerView.Adapter<ChallengesAdapter.ViewHolder> {
    private static final String TAG = ChallengesAdapter.class.getSimpleName();
    private final Context context;
    /**
     * The list starts empty, so getItemCount returns 0 until setChallenges is called.
     */
    private List<Challenge> challenges = new ArrayList<>();
    private ChallengesAdapterListener listener;

    public interface ChallengesAdapterListener {
        public void onChallengeClicked(Challenge challenge);
    }

    public ChallengesAdapter(Context context, ChallengesAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setChallenges(List<Challenge> challenges) {
        this.notifyDataSetChanged();
        // The adapter copies the list, so later changes to the caller's list are not seen by it.
        this.challenges = new ArrayList<>(challenges);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "on create ViewHolder view type " + viewType);
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.challenge_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Challenge challenge = challenges.get(position);
        holder.bind(challenge);
    }

    @Override
    public int getItemCount() {
        return challenges.size();
    }

    /**
     * An inner class rather than a static one, so it can reach the adapter's context and listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final MLRobotoBoldTextView distanceTextView;
        private final MLRobotoBoldTextView pointsTextView;
        private final AppCompatTextView titleTextView;
        private final ImageView imageView;
        private final AppCompatTextView districtTextView;
        private final AppCompatButton button;

        /**
         * Set by bind and read when the button is clicked, so a click reports whatever item this
         * holder currently shows.
         */
        private Challenge challenge;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            distanceTextView = view.findViewById(R.id.distance_textview);
            pointsTextView = view.findViewById(R.id.points_textview);
            titleTextView = view.findViewById(R.id.name_textview);
            imageView = view.findViewById(R.id.imageView);
            districtTextView = view.findViewById(R.id.district_textview);
            button = view.findViewById(R.id.overlay_button);

            // The click listener is attached once, when the holder is created. Because it reads
            // the challenge field at click time and not a captured value, it stays correct after
            // the holder is rebound to another position.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onChallengeClicked(challenge);
                }
            });
        }

        public void bind(Challenge challenge) {
            this.challenge = challenge;

            // A null challenge leaves every view as it was, though the stored challenge still
            // becomes null and a click reports null.
            if(challenge != null) {

                // Visibility is set in both branches because holders are reused. A holder hidden
                // for a challenge with no distance must be shown again for one that has a
                // distance.
                if(challenge.distance != null) {
                    distanceTextView.setVisibility(View.VISIBLE);
                    distanceTextView.setText(challenge.getDistanceString(context));
                } else {
                    distanceTextView.setVisibility(View.GONE);
                }

                pointsTextView.setText(challenge.getPointsString(context));
                titleTextView.setText(challenge.getTitle());

                String url = challenge.getImageUrl();
                // The old drawable is cleared before loading, so a reused holder does not show the
                // previous challenge's picture while the new one loads. When the url is null,
                // nothing is cleared or loaded.
                if(url != null) {
                    imageView.setImageDrawable(null);
                    ImageLoader.getInstance().displayImage(url, imageView);
                }

                districtTextView.setText(challenge.getDistrict());
            }
        }
    }
}
