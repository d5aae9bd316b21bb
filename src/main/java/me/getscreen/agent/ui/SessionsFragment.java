/*
 * Shows a table of sessions: a header row, then the model's current session if there is one, then
 * the model's session list. The fragment and its adapter share the activity-scoped GetscreenModel.
 * The adapter observes the sessions and current-session LiveData and rebinds every row on each
 * change. While the model status equals 5, a one-second timer calls updateSessions on the hosting
 * GetscreenUI on the main thread. Tapping a session row toggles its detail panel, and only one row
 * can be open at a time.
 */
package me.getscreen.agent.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenSession;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.R;

public class SessionsFragment extends Fragment
{
    private RecyclerView mSessions;
    /**
     * Non-null only while a refresh timer is scheduled. The status observer and onDestroyView both
     * check it, so a second timer is never started and a cancelled one is not cancelled again.
     */
    private Timer mTimer;
    private GetscreenModel mModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_sessions, container, false);
    }

    /**
     * Observers registered with getViewLifecycleOwner stop when the view is destroyed, so the
     * timer is cancelled here too and stops ticking for a view that no longer exists.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The provider is keyed to the activity, so this fragment gets the same model instance as
        // the activity and its other fragments.
        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);

        mSessions = view.findViewById(R.id.sessions_list);
        mSessions.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter constructor registers observers with getViewLifecycleOwner, so it can only
        // be built once the view exists, as it is here.
        mSessions.setAdapter(new SessionAdapter(mModel));

        // Status 5 starts a timer if none is running, and any other status stops it. Repeated 5
        // values do not stack timers because of the null check.
        mModel.getStatus().observe(getViewLifecycleOwner(), status -> {
            if (status == 5) {
                if (mTimer == null) {
                    mTimer = new Timer();
                    // A delay of 0 and a period of 1000 ms give one tick at once and then one per
                    // second. Fixed-rate scheduling runs late ticks to catch up.
                    mTimer.scheduleAtFixedRate(createTimerTask(), 0, 1000);
                }
            } else {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        });
    }

    /**
     * Timer threads must not touch views, so each tick posts its work to the main thread. There
     * the activity is fetched again and null-checked, because the fragment may have detached
     * between the two steps.
     */
    private TimerTask createTimerTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GetscreenUI activity = (GetscreenUI)getActivity();
                        if (activity != null)
                            activity.updateSessions();
                    }
                });
            }
        };
    }

    /**
     * Row 0 is always the header, and later rows map to sessions through getSession. mExpanded
     * holds the position of the open row, or -1. mPreviousExpanded remembers the last expanded row
     * that was bound, so a tap on another row can collapse it.
     */
    private class SessionAdapter extends RecyclerView.Adapter<RowHolder>
    {
        private GetscreenModel mModel;
        private GetscreenSession mSession;
        private List<GetscreenSession> mSessions;
        private int mExpanded = -1;
        private int mPreviousExpanded = -1;

        public SessionAdapter(GetscreenModel model)
        {
            mModel = model;
            // Both observers replace the data wholesale and rebind everything. mExpanded is kept
            // as a position, not as a session, across these updates.
            mModel.getSessions().observe(getViewLifecycleOwner(), data -> {
                mSessions = data;
                notifyDataSetChanged();
            });
            mModel.getSession().observe(getViewLifecycleOwner(), data -> {
                mSession = data;
                notifyDataSetChanged();
            });
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.session_table_item, parent, false);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, final int position)
        {
            if (position == 0) {
                holder.setupHeader();
                holder.detailedView.setVisibility(View.GONE);
                // Recycled holders may still carry a session row's listener and open detail, so the
                // header clears both.
                holder.itemView.setOnClickListener(null);
            } else {
                holder.setupSession(getSession(position));
                // Recording the expanded position at bind time is what lets a later click know
                // which row to collapse.
                final boolean isExpanded = position == mExpanded;
                if (isExpanded) {
                    mPreviousExpanded = position;
                }
                holder.detailedView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // isExpanded is captured at bind time. Every tap rebinds the row with a
                        // fresh listener, so the captured value stays current. For example, with
                        // row 2 open, a tap on row 3 sets mExpanded to 3, rebinds row 2 closed,
                        // then rebinds row 3 open, which sets mPreviousExpanded to 3. Tapping row
                        // 3 again sets mExpanded to -1 and rebinds it closed.
                        mExpanded = isExpanded ? -1:position;
                        if (mPreviousExpanded != -1) {
                            notifyItemChanged(mPreviousExpanded);
                            mPreviousExpanded = -1;
                        }
                        notifyItemChanged(position);
                    }
                });
            }
        }

        /**
         * Counts the header, plus the current session if present, plus the list size. With no data
         * it returns 1, so the header still shows. A current session with 4 listed sessions gives
         * 6.
         */
        @Override
        public int getItemCount()
        {
            int count = 0;

            if (mSession != null)
                count++;
            if (mSessions != null)
                count += mSessions.size();

            return count + 1;
        }

        /**
         * Position 1 is the current session when there is one; otherwise the list starts at
         * position 1. For example, with mSession set, position 3 becomes index 2, then 1, giving
         * mSessions.get(1). Out-of-range positions return null, and setupSession then only
         * restyles the cells.
         */
        private GetscreenSession getSession(int position)
        {
            int index = position - 1;
            if (mSession != null) {
                if (index == 0)
                    return mSession;
                index--;
            }
            if (mSessions != null && index >= 0 && index < mSessions.size())
                return mSessions.get(index);
            return null;
        }
    }

    /**
     * One layout serves both the header and session rows. setupHeader and setupSession each reset
     * the background and typeface, so a recycled holder switches role cleanly.
     */
    private class RowHolder extends RecyclerView.ViewHolder
    {
        private final TextView ipView;
        private final TextView durationView;
        private final TextView dateView;
        private final View detailedView;
        private final TextView detailedTimeView;
        private final TextView detailedSourceView;

        public RowHolder(View view)
        {
            super(view);
            ipView = view.findViewById(R.id.session_ip);
            durationView = view.findViewById(R.id.session_duration);
            dateView = view.findViewById(R.id.session_date);
            detailedView = view.findViewById(R.id.detailed);
            detailedSourceView = view.findViewById(R.id.text_detailed_source);
            detailedTimeView = view.findViewById(R.id.text_detailed_time);
        }

        public TextView getIpView()
        {
            return ipView;
        }

        public TextView getDurationView()
        {
            return durationView;
        }

        public TextView getDateView()
        {
            return dateView;
        }

        public void setupHeader()
        {
            ipView.setBackgroundResource(R.drawable.session_header_background);
            durationView.setBackgroundResource(R.drawable.session_header_background);
            dateView.setBackgroundResource(R.drawable.session_header_background);
            ipView.setTypeface(null, Typeface.BOLD);
            durationView.setTypeface(null, Typeface.BOLD);
            dateView.setTypeface(null, Typeface.BOLD);
            ipView.setText(R.string.ip_address);
            durationView.setText(R.string.duration);
            dateView.setText(R.string.date);
        }

        public void setupSession(GetscreenSession session)
        {
            ipView.setBackgroundResource(R.drawable.session_cell_background);
            durationView.setBackgroundResource(R.drawable.session_cell_background);
            dateView.setBackgroundResource(R.drawable.session_cell_background);
            ipView.setTypeface(null, Typeface.NORMAL);
            durationView.setTypeface(null, Typeface.NORMAL);
            dateView.setTypeface(null, Typeface.NORMAL);

            if (session != null) {
                ipView.setText(session.ip);
                durationView.setText(GetscreenUtils.formatDuration(session));
                dateView.setText(GetscreenUtils.formatDate(session.start));
                detailedSourceView.setText(GetscreenUtils.formatSource(session));
                detailedTimeView.setText(GetscreenUtils.formatTimeFromTo(session));
            }
        }
    }
}
