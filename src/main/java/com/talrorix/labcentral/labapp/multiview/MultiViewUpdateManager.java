/*
 * Polls the lab web service for live channel data of one test cell and pushes each channel's
 * values into its plot. startDownloads fetches the channel list first; its listener stores the
 * returned map, channel list and times and posts a runnable at once. The runnable sends a data
 * request carrying that state. Each non-null reply updates the plots and posts the next request
 * one interval later, so polling repeats until removeHandlerCallbacks clears the queue or a reply
 * is null. The context and, in the listeners and runnable, the manager are held weakly, and each
 * step does nothing once they are gone.
 */
package com.talrorix.labcentral.labapp.multiview;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.talrorix.labcentral.labapp.plot.DataChannel;
import com.talrorix.labcentral.labapp.webservice.LabEndpointResultListener;
import com.talrorix.labcentral.labapp.webservice.LabWebservice;
import com.talrorix.labcentral.labapp.webservice.TestCellChannelData;
import com.talrorix.labcentral.labapp.webservice.TestCellChannels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the downloading and updating of MultiView channel data
 * 
 */
final class MultiViewUpdateManager {
	/**
	 * Milliseconds between a data reply and the next request, as passed to Handler.postDelayed.
	 */
	private static final int UPDATE_INTERVAL = 1000;
	private final String _dashboard;
	private final String _testCell;
	/**
	 * Created with no Looper argument, so it posts to the thread that constructs the manager.
	 */
	private final Handler _handler = new Handler();
	/**
	 * The capacity is only an initial size; add() does not enforce MAX_DISPLAYED_PLOTS.
	 */
	private final Collection<MultiViewChannel> _channels = new ArrayList<>(MultiViewDisplayActivity.MAX_DISPLAYED_PLOTS);
	private final WeakReference<Context> _context;
	/**
	 * Last known channel state, replaced by each reply and sent back with the next data request.
	 */
	private List<DataChannel> _dataChannels = new ArrayList<>();
	private Map<String, DataChannel> _dataChannelMap = new HashMap<>();
	private List<Long> _times = new ArrayList<>();

	/**
	 * @param dashboard The dashboard that this manager is responsible for
	 */
	MultiViewUpdateManager(final Context context, final String dashboard, final
	MultiViewChannel multiViewChannel) {
		_context = new WeakReference<>(context);
		_dashboard = dashboard;
		// The test cell is taken from the first channel only, so channels passed to add() are
		// expected to belong to the same test cell.
		_testCell = multiViewChannel.getTestCell();

		_channels.add(multiViewChannel);
	}

	/**
	 * Adds a new {@link MultiViewChannel} to be managed
	 *
	 * @param multiViewChannel our {@link MultiViewChannel}
	 */
	void add(final MultiViewChannel multiViewChannel) {
		_channels.add(multiViewChannel);
	}

	/**
	 * Starts downloading the {@link com.talrorix.labcentral.labapp.plot.DataChannel}s of this
	 * test cell.
	 */
	void startDownloads() {
		final Context context = _context.get();
		if (context != null) {
			new LabWebservice(context, new TestCellChannels
					(_dashboard, _testCell, new ChannelsResultListener(this))
			).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void updateFromApi(final int delay) {
		_handler.postDelayed(new MultiViewRunnable(this), delay);
	}

	/**
	 * Stores the reply's state. Then, for each channel with a non-null channel name, it looks up
	 * that name in the reply's map and hands the entry to the channel's plot. Plots are left
	 * untouched when the map is null.
	 */
	private void updateUi(final TestCellChannelData testCellChannelData) {
		if (testCellChannelData != null) {
			_dataChannelMap = testCellChannelData._dataChannelMap;
			_dataChannels = testCellChannelData._dataChannels;
			_times = testCellChannelData._times;

			if (_dataChannelMap != null) {
				for (final MultiViewChannel multiViewChannel : _channels) {
					if ((multiViewChannel != null) && (multiViewChannel.getChannel() != null)) {
						multiViewChannel.getPlot()
								.updateUi(testCellChannelData._dataChannelMap
								.get(multiViewChannel.getChannel()));
					}
				}
			}
		}
	}

	/**
	 * Cleans up the {@link Handler}
	 */
	void removeHandlerCallbacks() {
		_handler.removeCallbacksAndMessages(null);
	}

	String getTestCell() {
		return _testCell;
	}

	private static final class ChannelsResultListener
			extends LabEndpointResultListener<TestCellChannels> {
		private final WeakReference<MultiViewUpdateManager> _manager;

		private ChannelsResultListener(final MultiViewUpdateManager manager) {
			_manager = new WeakReference<>(manager);
		}

		@Override
		public boolean onPostExecute(final TestCellChannels testCellChannels) {
			final MultiViewUpdateManager manager = _manager.get();
			if (manager != null) {
				manager._dataChannelMap = testCellChannels._dataChannelMap;
				manager._dataChannels = testCellChannels._dataChannels;
				manager._times = testCellChannels._times;
				manager.updateFromApi(0);
			}
			return false;
		}
	}

	private static final class ChannelDataResultListener
			extends LabEndpointResultListener<TestCellChannelData> {
		private final WeakReference<MultiViewUpdateManager> _manager;

		private ChannelDataResultListener(final MultiViewUpdateManager manager) {
			_manager = new WeakReference<>(manager);
		}

		@Override
		public boolean onPostExecute(final TestCellChannelData result) {
			if (result != null) {
				final MultiViewUpdateManager manager = _manager.get();
				if (manager != null) {
					manager.updateUi(result);
					// Rescheduling only after a reply keeps requests from overlapping: request,
					// reply, wait 1000 ms, next request.
					manager.updateFromApi(UPDATE_INTERVAL);
				}
			}
			return false;
		}
	}

	private static final class MultiViewRunnable implements Runnable {
		private final WeakReference<MultiViewUpdateManager> _manager;

		private MultiViewRunnable(final MultiViewUpdateManager manager) {
			_manager = new WeakReference<>(manager);
		}

		@Override
		public void run() {
			final MultiViewUpdateManager manager = _manager.get();
			if (manager != null) {
				final Context context = manager._context.get();
				if (context != null) {
					// When any of the three is null no request is sent and nothing reschedules,
					// which ends the polling.
					if (!((manager._dataChannelMap == null)
								|| (manager._dataChannels == null)
								|| (manager._times == null))) {
						final TestCellChannelData testCellChannelData =
								new TestCellChannelData(
										manager._dashboard,
										manager._testCell,
										new ChannelDataResultListener(manager));
						// Seeds the request with the current state; its reply reaches updateUi
						// through ChannelDataResultListener.
						testCellChannelData._dataChannelMap = manager._dataChannelMap;
						testCellChannelData._dataChannels = manager._dataChannels;
						testCellChannelData._times = manager._times;
						new LabWebservice(context, testCellChannelData)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		}
	}
}
