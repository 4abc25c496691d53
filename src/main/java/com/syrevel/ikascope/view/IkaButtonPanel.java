/*
 * A base panel for the on-screen buttons. Each subclass passes a layout resource, which is
 * inflated and added to this RelativeLayout, and its top, main, label and light views are looked
 * up by id for subclasses to fill. Optional XML attributes set the label and main texts and
 * colours and whether the light shows. At construction, and later through changeHanded or the
 * public hooks, HandedHelper's hand setting mirrors the top view's padding and pins the light to
 * the left or right edge. Subclasses read their data from the DataViewHelper handed in through
 * setDataViewHelper.
 */
package com.syrevel.ikascope.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.helper.HandedHelper;
import com.syrevel.ikascope.model.DataViewHelper;

public abstract class IkaButtonPanel extends RelativeLayout {

    private static final String TAG = "IkaButtonPanel";

    protected View view;

    protected View topView;
    protected TextView mainTextView;
    protected TextView labelTextView;

    protected ImageView lightView;

    protected DataViewHelper dataViewHelper;

    /**
     * rid is the layout resource to inflate; with no AttributeSet, every XML-driven setting keeps
     * the inflated layout's own values.
     */
    public IkaButtonPanel(Context context, int rid) {
        super(context);
        init(rid, null);
    }

    public IkaButtonPanel(Context context, AttributeSet attrs, int rid) {
        super(context, attrs);
        init(rid, attrs);
    }

    public IkaButtonPanel(Context context, AttributeSet attrs, int defStyleAttr, int rid) {
        super(context, attrs, defStyleAttr);
        init(rid, attrs);
    }

    /**
     * The five-argument RelativeLayout constructor exists only from API 21, so this overload
     * carries the same limit.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public IkaButtonPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int rid) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(rid, attrs);
    }

    protected void init(int rid, AttributeSet attrs) {
        // With a null parent the inflater does not attach the view; it is added only after the
        // attributes below have been applied to it.
        view = LayoutInflater.from(getContext()).inflate(rid, null);

        topView = view.findViewById(R.id.top);
        mainTextView = view.findViewById(R.id.main);

        labelTextView = view.findViewById(R.id.label);
        lightView = view.findViewById(R.id.light);

        // attrs is null only for the one-argument programmatic constructor, and then every
        // attribute step is skipped.
        if (null != attrs) {
            // get attributes
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.IkaButtonPanel,
                    0, 0);

            // The finally block recycles the TypedArray even if a lookup throws; the array must
            // not be read after recycle.
            try {
                if (a.hasValue(R.styleable.IkaButtonPanel_labelText)) {
                    labelTextView.setText(a.getString(R.styleable.IkaButtonPanel_labelText));
                }
                // The accent colour is only getColor's fallback; since hasValue was checked first,
                // the colour written in XML is what normally applies.
                if (a.hasValue(R.styleable.IkaButtonPanel_labelTextColor)) {
                    labelTextView.setTextColor(a.getColor(R.styleable.IkaButtonPanel_labelTextColor,
                            ContextCompat.getColor(getContext(), R.color.colorAccent)));
                }
                if (a.hasValue(R.styleable.IkaButtonPanel_mainText)) {
                    mainTextView.setText(a.getString(R.styleable.IkaButtonPanel_mainText));
                }
                if (a.hasValue(R.styleable.IkaButtonPanel_mainTextColor)) {
                    mainTextView.setTextColor(a.getColor(R.styleable.IkaButtonPanel_mainTextColor,
                            ContextCompat.getColor(getContext(), R.color.colorAccent)));
                }
                // If hasLight is absent, the light keeps the visibility its layout declares; GONE
                // also frees the space it would take.
                if (a.hasValue(R.styleable.IkaButtonPanel_hasLight)) {
                    boolean light = a.getBoolean(R.styleable.IkaButtonPanel_hasLight, false);
                    lightView.setVisibility(light ? VISIBLE : GONE);
                }
            } finally {
                a.recycle();
            }
        }

        addView(view);

        // This calls the private left/right, not the overridable leftConf/rightConf, so subclass
        // overrides do not run while subclass fields are still unset.
        if (HandedHelper.isLeftHanded())
            left();
        else
            right();
    }

    /**
     * render in the subclasses reads this field from a posted runnable, so it must be set before
     * any render runs.
     */
    public void setDataViewHelper(DataViewHelper dataViewHelper) {
        synchronized (this) {
            this.dataViewHelper = dataViewHelper;
        }
    }

    /**
     * ViewGroup.setEnabled does not reach children, so the two text views are set explicitly, and
     * clickability follows so a disabled panel stops taking clicks.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mainTextView.setEnabled(enabled);
        labelTextView.setEnabled(enabled);

        setClickable(enabled);
    }


    /**
     * Start padding goes on the left and end padding on the right. Clearing ALIGN_PARENT_LEFT with
     * 0 removes a rule an earlier left() set, so both edge rules never apply at once. The cast
     * requires the light's parent in the inflated layout to be a RelativeLayout.
     */
    private void right() {
        float padding_start = getResources().getDimension(R.dimen.button_panel_padding_start);
        float padding_end = getResources().getDimension(R.dimen.button_panel_padding_end);
        topView.setPadding((int) padding_start, 0, (int) padding_end, 0);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lightView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    /**
     * Mirror of right(): the two paddings swap sides and the light moves to the left edge.
     */
    private void left() {
        float padding_start = getResources().getDimension(R.dimen.button_panel_padding_start);
        float padding_end = getResources().getDimension(R.dimen.button_panel_padding_end);
        topView.setPadding((int) padding_end, 0, (int) padding_start, 0);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lightView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }

    /**
     * The base hooks only mirror padding and the light; subclasses override them to redo their own
     * hand-dependent parts.
     */
    public void rightConf() {
        right();
    }

    public void leftConf() {
        left();
    }

    /**
     * Unlike construction, this goes through the overridable hooks, so subclass overrides run
     * here.
     */
    public void changeHanded() {
        if (HandedHelper.isLeftHanded())
            leftConf();
        else
            rightConf();
    }

    /**
     * Removes the spacers that an earlier layout pass added until the row holds only its kept
     * children, from the end of the row that holds them: the front after a left-handed pass, the
     * end after a right-handed one.
     */
    protected static void removeSpacers(LinearLayout row, int kept) {
        // A spacer is matched by exact class, so a kept TextView never counts. Right-handed
        // example with kept 2 and three trailing spacers: the first child is a TextView, so the
        // last index goes each time, 5 to 4 to 3 to 2. A kept child that is a plain View would
        // break this test.
        while (row.getChildCount() > kept)
            row.removeViewAt(row.getChildAt(0).getClass() == View.class ? 0 : row.getChildCount() - 1);
    }

}
