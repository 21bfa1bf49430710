/*
 * Stand-in for the Getui push SDK's PushManager: it only records what the app gives it (whether it
 * was initialized, and each feedback receipt sent for a push). Pushes reach GeTuiPushReceiver as
 * broadcasts sent by tests, not from here.
 */
package com.igexin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PushManager {

	public static class Feedback {
		public final String taskid;
		public final String messageid;
		public final int actionid;

		Feedback(String taskid, String messageid, int actionid) {
			this.taskid = taskid;
			this.messageid = messageid;
			this.actionid = actionid;
		}
	}

	private static final PushManager instance = new PushManager();

	private boolean initialized;
	private final List<Feedback> feedbacks = new ArrayList<Feedback>();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		initialized = true;
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		feedbacks.add(new Feedback(taskid, messageid, actionid));
		return true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public List<Feedback> getFeedbacks() {
		return feedbacks;
	}
}
