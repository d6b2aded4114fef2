package com.alvitro.imageprocessing;

import com.alvitro.utils.PerspectiveRect;

import java.util.ArrayList;

/*
 * Multiple PerspectiveRect captures in a short period of time are received and stored.
 * PerspectiveRectStream identifies whether the rect appears relatively stationary amongst these recent captures.
 * Receivers notify PerspectiveRectStream of updated rects, and can then request the stability of the most recent rect.
*/
public class PerspectiveRectStream {
	protected static final String TAG = "PerspectiveRectStream";

	public class ScanStatusData {
		public boolean isStable;
		public long timestampStart; // Start timestamp from latest stable interval

		public long timestampDone; // Timestamp to determine if "Done"
		public String statusMessage;
	}

	public interface StatusListener {
		void updateStatus(ScanStatusData data);
	}

	// Scanning parameters
	protected static final long SCAN_WAIT_TIME_MS = 1500; // Amount of time scanner must be "Stable" before finishing scan
	protected static final long FAKE_UNSTABLE_TIME_MS = 250; // Stable rects are reported as unstable for this long

	// Maintain a store of recent rectangles
	protected static final int RECENT_RECTS_MEMORY = 5;
	/**
	 * Ring buffer of the last RECENT_RECTS_MEMORY rects: filled by appending, then entries are
	 * overwritten oldest first at recentRectsIndex.
	 */
	private ArrayList<PerspectiveRect> recentRects;
	private int recentRectsIndex;

	private long timestampMostRecentPush;
	private PerspectiveRect currentRect;
	private ScanStability currentStatus;

	private boolean inStableInterval; // Within interval of stable image capture?
	private long timestampStableIntervalStart; // Start of stable interval, if within stable interval

	// If time between pushes is greater than this, reset the stream
	protected static final long RESET_THRESHOLD_MS = 500;

	private StatusListener statusListener;

	// If the max distance between the current rect and the new smoothed rect is not below maxStableDeviation,
	// overlay is considered NOT stable
	private float maxStableDeviation;

	/*
	 * Invokes external listeners for changes to status
	 */
	private void notifyStatusListeners() {
		DEBUG_OUTPUT("Notifying listeners...");
		if (statusListener == null)
			return;
		ScanStatusData status = new ScanStatusData();
		status.isStable = currentStatus!=ScanStability.UNSTABLE;
		// Outside a stable interval the start is 0, so these become plain 250 and 1500 rather than
		// real times.
		status.timestampStart = timestampStableIntervalStart + FAKE_UNSTABLE_TIME_MS;
		// Push reports DONE only once more than this much time has passed since the interval
		// started.
		status.timestampDone = timestampStableIntervalStart + SCAN_WAIT_TIME_MS;
		status.statusMessage = null;
		statusListener.updateStatus(status);
	}

	public PerspectiveRectStream() {
		this.statusListener = null;
		this.recentRects = new ArrayList<>();
		// Default threshold until setMaxStableDeviation supplies one based on the image size.
		this.maxStableDeviation = 50;
		reset();
	}

	public void reset() {
		DEBUG_OUTPUT("Resetting");

		this.recentRects.clear();
		this.recentRectsIndex = 0;
		this.timestampMostRecentPush = 0;
		this.currentRect = PerspectiveRect.makeInvalid();
		this.currentStatus = ScanStability.UNSTABLE;
		this.inStableInterval = false;
		this.timestampStableIntervalStart = 0;

		notifyStatusListeners();
	}

	/*
	 * Gets the current status of the scan after the most recent rect pushed
	 */
	public ScanStability getStatus() {
		// For the first 250 ms of a stable interval STABLE is reported as UNSTABLE; DONE and
		// UNSTABLE pass through as they are.
		if (inStableInterval && currentStatus==ScanStability.STABLE) {
			// Check if still within initial fake unstable time
			long numMsElapsed = System.currentTimeMillis() - timestampStableIntervalStart;
			if (numMsElapsed < FAKE_UNSTABLE_TIME_MS) {
				return ScanStability.UNSTABLE;
			}
			else {
				return ScanStability.STABLE;
			}
		}
		else {
			return currentStatus;
		}
	}

	/*
	 * Should be called whenever a new rect is computed.
	 */
	public void push(PerspectiveRect pRect) {
		DEBUG_OUTPUT("Pushing rect");

		long currTimeMs = System.currentTimeMillis();

		boolean shouldNotify = false;

		// Exceeded timeout, so reset
		if (currTimeMs - timestampMostRecentPush > RESET_THRESHOLD_MS) {
			reset();
			// reset has already notified; this makes sure listeners also get the status that
			// results from this push.
			shouldNotify = true;
		}

		timestampMostRecentPush = currTimeMs;

		// Store the pRect, replace the oldest (or initial empty) entry
		if (recentRects.size() < RECENT_RECTS_MEMORY) {
			recentRects.add(pRect);

			// Once full, the next overwrite goes to index 0, the oldest entry.
			if (recentRects.size() == RECENT_RECTS_MEMORY)
				recentRectsIndex = 0; // Reset the index back to 0 once full
		}
		else {
			recentRects.set(recentRectsIndex, pRect);
			recentRectsIndex = (recentRectsIndex + 1) % RECENT_RECTS_MEMORY;
		}

		// Compute the average rect of the recent rects stored in memory
		PerspectiveRect avgRect = PerspectiveRect.average(recentRects);
		DEBUG_OUTPUT("Smoothed rect: " + avgRect);

		ScanStability newStatus;

		// Measured against the previous smoothed rect, not the raw input; after a reset that
		// previous rect is invalid.
		float maxDiff = PerspectiveRect.maxDistance(currentRect, avgRect);
		// Values at or below -0.05 or at or above maxStableDeviation count as unstable.
		if ((maxDiff > -0.05 && maxDiff < this.maxStableDeviation)) { // STABLE
			if (inStableInterval) { // Already in stable interval
				DEBUG_OUTPUT("Continuing stable interval");

				long elapsed = currTimeMs - timestampStableIntervalStart;

				if (elapsed > SCAN_WAIT_TIME_MS) {
					newStatus = ScanStability.DONE;
				}
				else {
					newStatus = ScanStability.STABLE;
				}
			}
			else { // Just entered new stable interval
				DEBUG_OUTPUT("Starting stable interval");

				newStatus = ScanStability.STABLE;
				inStableInterval = true;
				timestampStableIntervalStart = currTimeMs;
			}
		}
		else { // NOT STABLE
			DEBUG_OUTPUT("Unstable");

			newStatus = ScanStability.UNSTABLE;
			inStableInterval = false;
			timestampStableIntervalStart = 0;
		}

		// Listeners hear only of status changes, or after a reset.
		shouldNotify = shouldNotify || (currentStatus != newStatus);

		currentRect = avgRect;
		currentStatus = newStatus;

		if (shouldNotify) {
			notifyStatusListeners();
		}
	}

	// Debug output hook; produces no output
	protected static void DEBUG_OUTPUT(String in) {
	}

	/*
	 * Get the perspective rect for the stream (most recent!)
	 */
	public PerspectiveRect getPRect() {
		return currentRect;
	}

	public void setMaxStableDeviation(float in) {
		this.maxStableDeviation = in;
	}
	public void setStatusListener(StatusListener listener) { this.statusListener = listener; }
}
