package ppt.cam;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost keeps the tab specs and puts their indicators into the TabHost itself;
 * on a phone they stand in the TabWidget, where the tab screens address them by child index.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {
    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec tabSpec) {
        super.addTab(tabSpec);
        View indicator = shadowOf(tabSpec).getIndicatorAsView();
        ((ViewGroup) indicator.getParent()).removeView(indicator);
        getTabWidget().addView(indicator, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    @Implementation
    @Override
    protected void setCurrentTab(int index) {
        getTabWidget().setCurrentTab(index);
        super.setCurrentTab(index);
    }
}
