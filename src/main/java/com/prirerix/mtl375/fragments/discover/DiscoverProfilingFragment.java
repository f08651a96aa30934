/*
 * Shows a theme-picking screen. Ten seconds after the view is built it fetches the account, and
 * only when the account's themesTags flag is false does it load the themes. It then fills the tag
 * layout with their names and tells the listener that profiling is available. The done button maps
 * the selected tag positions back into the shared themes list, logs one analytics event per theme,
 * shows a spinner and posts the selection. Success reports completion; failure shows a toast and
 * restores the content. Close logs "NONE" and completes without posting anything.
 */
package com.prirerix.mtl375.fragments.discover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.ServiceError;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.models.dto.Theme;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DiscoverProfilingFragment extends Fragment {
    private static final String TAG = DiscoverProfilingFragment.class.getSimpleName();

    private TagFlowLayout flowLayout;
    private AppCompatTextView titleTextView;
    private AppCompatButton doneButton;
    private AppCompatImageButton closeButton;

    private RelativeLayout innerContainer;
    private ProgressBar progressBar;

    /**
     * Optional host callback set through setListener; every call site checks it for null first.
     */
    private DiscoverProfilingFragmentListener listener;
    private View view;

    /**
     * Starts empty, so the done handler and getThemeStrings work before any load. It is replaced
     * wholesale on a successful load, and tag positions from the layout index into it.
     */
    private List<Theme> themes = new ArrayList<>();

    /**
     * onProfilingAvailable fires once the themes are bound into the tag layout;
     * onProfilingCompleted fires after a successful post or a close tap.
     */
    public interface DiscoverProfilingFragmentListener {
        void onProfilingAvailable();
        void onProfilingCompleted();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_discover_profiling, container, false);
        flowLayout = view.findViewById(R.id.flowlayout);
        titleTextView = view.findViewById(R.id.profiling_title_textview);
        innerContainer = view.findViewById(R.id.inner_container);
        progressBar = view.findViewById(R.id.progress_bar);

        // The account check runs 10 seconds after the view is built, on a single-thread scheduler
        // that ends once it has run; its callbacks may arrive after the view or fragment is gone.
        ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
        exec.schedule(new Runnable()
        {
            @Override
            public void run() {
                MLProxy.getInstance().getAccount(new AGProxy.AGProxyCallback<MLAccount>() {
                    @Override
                    public void onSuccess(MLAccount response) {
                        // When themesTags is true nothing is loaded or shown, and the listener
                        // hears nothing from this check.
                        if (!response.themesTags) {
                            loadThemesAndShow(inflater);
                        }
                    }

                    @Override
                    public void onError(ServiceError error) {
                        AGLog.e(TAG, "getAccount on error : " + error.toString());
                    }
                });
            }
        }, 10, TimeUnit.SECONDS);
        exec.shutdown();

        doneButton = view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Selected positions index the adapter's list, which was built from themes in the
                // same order, so themes.get(i) is the matching Theme. Picking the first and third
                // tags gives {0, 2}. With nothing selected, an empty list is posted.
                Set<Integer> selected = flowLayout.getSelectedList();
                List<Theme> selectedThemes = new ArrayList<>();
                for (Integer i : selected) {
                    selectedThemes.add(themes.get(i));

                    Analytics.onEvent(
                            Analytics.Event.ACTIONS_DISCOVER,
                            Analytics.PieChart.THEME_NAME, themes.get(i).name
                    );
                }

                // INVISIBLE keeps the inner container's layout space while the progress bar covers
                // the wait for the post.
                showLoading();
                MLProxy.getInstance().postThemeTags(selectedThemes, new AGProxy.AGProxyCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        // Only the error path calls hideLoading; on success the spinner stays up
                        // and the listener is told.
                        if (listener != null) {
                            listener.onProfilingCompleted();
                        }
                    }

                    @Override
                    public void onError(ServiceError error) {
                        // A detached fragment has no context for the toast, so a late error is
                        // dropped.
                        if (!isAdded()) return;
                        Toast.makeText(getContext(), R.string.error_posting_data, Toast.LENGTH_LONG).show();
                        hideLoading();
                    }
                });


            }
        });

        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "NONE" is recorded as the theme name so a dismissal is still counted; nothing is
                // posted.
                Analytics.onEvent(
                        Analytics.Event.ACTIONS_DISCOVER,
                        Analytics.PieChart.THEME_NAME, "NONE"
                );

                if (listener != null) {
                    listener.onProfilingCompleted();
                }
            }
        });

        return view;
    }

    private void loadThemesAndShow(final LayoutInflater inflater) {

        MLProxy.getInstance().getThemes(new AGProxy.AGProxyCallback<List<Theme>>() {
            @Override
            public void onSuccess(List<Theme> response) {
                // Assigned before the adapter is built so getThemeStrings reads the new list.
                themes = response;

                // Each name becomes one tag view inflated from tag_item_view; the root of that
                // layout must be an AppCompatTextView for the cast to hold.
                flowLayout.setAdapter(new TagAdapter<String>(getThemeStrings()) {
                    @Override
                    public View getView(FlowLayout parent, int position, String s) {
                        AppCompatTextView textView = (AppCompatTextView) inflater.inflate(R.layout.tag_item_view, parent, false);
                        textView.setText(s);
                        return textView;
                    }
                });

                if (listener != null) {
                    listener.onProfilingAvailable();
                }
            }

            @Override
            public void onError(ServiceError error) {
                AGLog.e(TAG, "getThemes on error : " + error.toString());
            }
        });
    }

    private void hideLoading() {
        innerContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Inverse of hideLoading; together they toggle between the content and the progress bar.
     */
    private void showLoading() {
        innerContainer.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Names come out in the same order as themes, which keeps tag positions aligned with list
     * indices. The result is empty before themes load.
     */
    public List<String> getThemeStrings() {
        List<String> ret = new ArrayList<>();
        for (Theme t : themes) {
            ret.add(t.name);
        }
        return ret;
    }

    public void setListener(DiscoverProfilingFragmentListener listener) {
        this.listener = listener;
    }
}
