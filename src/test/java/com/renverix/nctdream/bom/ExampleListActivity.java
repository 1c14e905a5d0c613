/*
 * A concrete AndromoRecyclerActivity for the list screen tests, with fixed numbers for grid limits
 * and spacing that those tests assert against. Overrides of showContent and the two
 * enter-transition calls record in contentShown and the two counters what the base activity did,
 * then pass on to the base. Extras missing from the intent fall back to 0 for layout and
 * decoration.
 */
package com.renverix.nctdream.bom;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Example list screen on AndromoRecyclerActivity: 20 text rows. Intent extras pick the layout
 * type (0 linear, 1 fixed grid of 3 columns, 2 adaptive grid), the decoration (1 spacing,
 * 2 dividers) and the interstitial type ("none" by default).
 */
public class ExampleListActivity extends AndromoRecyclerActivity {
    public static final String EXTRA_LAYOUT = "layout";
    public static final String EXTRA_DECORATION = "decoration";
    public static final String EXTRA_INTERSTITIAL = "interstitial";
    /**
     * Static, so one helper serves every instance and a test can read the interstitial helper it
     * chose after the screen opened; it carries over between screens in the same process.
     */
    static final AndromoActivity.ActivityHelper adGate = new AndromoActivity.ActivityHelper();
    /**
     * Set only when the base calls showContent; tests read it to see whether content waited for a
     * transition.
     */
    boolean contentShown;
    /** Calls of supportPostponeEnterTransition and supportStartPostponedEnterTransition. */
    int postponed, started;

    @Override
    protected void showContent() {
        contentShown = true;
        super.showContent();
    }

    @Override
    public void supportPostponeEnterTransition() {
        postponed++;
        super.supportPostponeEnterTransition();
    }

    @Override
    public void supportStartPostponedEnterTransition() {
        started++;
        super.supportStartPostponedEnterTransition();
    }

    @Override
    protected int getLayoutType() {
        // A missing extra gives 0, the linear layout.
        return getIntent().getIntExtra(EXTRA_LAYOUT, 0);
    }

    @Override
    protected int getColumnCount() {
        return 3;
    }

    @Override
    protected int getMinColumnWidth() {
        // With a 320 px wide list and 4 px minimum spacing, 3 columns fit (3x90 + 2x4 = 278) but 4
        // do not (4x90 + 3x4 = 372).
        return 90;
    }

    @Override
    protected int getMaxColumnCount() {
        return 5;
    }

    @Override
    protected int getMaxRowCount() {
        return 4;
    }

    @Override
    protected float getMinItemSpacing() {
        return 4;
    }

    @Override
    protected float getMaxItemSpacing() {
        return 16;
    }

    @Override
    protected boolean isAdaptive() {
        return true;
    }

    @Override
    protected int getDecorationType() {
        // A missing extra gives 0, neither of the two named decorations.
        return getIntent().getIntExtra(EXTRA_DECORATION, 0);
    }

    @Override
    protected float getDecorationSpacing() {
        return 8;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Rows fill the list's width and are 48 px high as created here.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Item " + position);
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        };
    }

    @Override
    protected boolean isAccessAllowed() {
        String type = getIntent().getStringExtra(EXTRA_INTERSTITIAL);
        // A missing extra becomes PROVIDER_NONE, so the helper always receives a provider name;
        // its answer decides access.
        return adGate.checkAccess(this, type != null ? type : InterstitialConstants.PROVIDER_NONE);
    }

    @Override
    protected void setLayout() {
        // Reuses the app's audio_main layout rather than one of its own.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getPlayerPrefix() {
        return "Example";
    }

    @Override
    public String[] getClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void applyPlayerColors(int backgroundColor, int foregroundColor) {
        // no player on this screen
    }

    @Override
    protected String getActivityTitle() {
        return "Example list";
    }
}
