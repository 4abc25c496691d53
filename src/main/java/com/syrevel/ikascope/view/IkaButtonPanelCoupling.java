/*
 * A button panel that shows the coupling reported by dataViewHelper.high() as the AC or DC string.
 * Its layout and background resources both come from HandedHelper. render queues the update on the
 * UI thread, and the hand hooks re-read the background after the base class mirrors the layout.
 */
package com.syrevel.ikascope.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.helper.HandedHelper;

public class IkaButtonPanelCoupling extends IkaButtonPanel {

    /**
     * super inflates the coupling layout and applies the hand setting first; only then does the
     * local init set the background.
     */
    public IkaButtonPanelCoupling(Context context) {
        super(context, HandedHelper.getResourceCouplingItem());
        init(null);
    }

    public IkaButtonPanelCoupling(Context context, AttributeSet attrs) {
        super(context, attrs, HandedHelper.getResourceCouplingItem());
        init(attrs);
    }

    public IkaButtonPanelCoupling(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, HandedHelper.getResourceCouplingItem());
        init(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public IkaButtonPanelCoupling(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes, HandedHelper.getResourceCouplingItem());
        init(attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * This private one-argument init is a separate overload, not an override of the base init(int,
     * AttributeSet), so it runs only where these constructors call it; attrs is not used.
     */
    private void init(AttributeSet attrs) {
        setBackgroundResource(HandedHelper.getResourceMainVertical());
    }

    /**
     * post lets this be called from any thread. dataViewHelper must already be set when the
     * runnable runs, and the text change itself is queued once more on mainTextView.
     */
    public void render() {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    // There is no default branch, so any other value leaves the main text as it
                    // was.
                    switch (dataViewHelper.high().coupling()) {
                        case AC: {
                            mainTextView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mainTextView.setText(getResources().getString(R.string.ac));
                                }
                            });
                            break;
                        }
                        case DC: {
                            mainTextView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mainTextView.setText(getResources().getString(R.string.dc));
                                }
                            });
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * The background is looked up from HandedHelper again after the base hook has mirrored padding
     * and the light, rather than kept from construction.
     */
    @Override
    public void rightConf() {
        super.rightConf();
        setBackgroundResource(HandedHelper.getResourceMainVertical());
    }

    @Override
    public void leftConf() {
        super.leftConf();
        setBackgroundResource(HandedHelper.getResourceMainVertical());
    }

}
