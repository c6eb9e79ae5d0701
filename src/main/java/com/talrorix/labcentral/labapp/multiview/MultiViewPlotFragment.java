/*
 * Chart fragment for the MultiView screen that sets its prompt message before the base
 * PlotFragment's onViewCreated runs.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.os.Bundle;
import android.view.View;

import com.talrorix.labcentral.labapp.R;
import com.talrorix.labcentral.labapp.plot.PlotFragment;

public class MultiViewPlotFragment extends PlotFragment {
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setMessage(R.string.multiview_chart_prompt);
		super.onViewCreated(view, savedInstanceState);
	}
}
