/*
 * Routes alert messages to the activity currently on screen, holding them until one appears.
 * MessageBuilder collects title, text, buttons, list options, icon and cancel settings into a
 * Message, and Message.show hands it to the single Messenger instance. postMessage shows it at
 * once through MyAlertDialog when BaseActivity reports a current activity and otherwise queues it.
 * The instance registers itself with BaseActivity when created, so onActivityDidAppear can show
 * the queued messages later, and showing is always moved onto the main looper thread.
 */
package com.evvalin.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;
import android.os.Looper;

import com.galvidex.android.App;
import com.galvidex.android.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public enum Messenger implements BaseActivity.OnCurrentActivityChangedListener {
	INSTANCE;

	/**
	 * Messages posted while no activity was current, kept in posting order; read and changed only
	 * while holding this instance's lock.
	 */
	private Queue<Message> delayedMessages = new LinkedList<Message>();

	public static Messenger getInstance() {
		return INSTANCE;
	}

	/**
	 * Fields are package-private, so only code in this package reads them.
	 */
	public static class Message {
		final CharSequence title;
		final CharSequence message;
		final Icon icon;
		final Option positiveOption;
		final Option negativeOption;
		/**
		 * The builder's own list, not a copy; null when no list option was added.
		 */
		final List<Option> listOptions;
		final boolean cancellable;
		final OnCancelListener onCancelListener;
		final boolean noStandartButtons;

		private Message(CharSequence title, CharSequence message, Option positiveOption, Option negativeOption, List<Option> listOptions, Icon icon, boolean cancellable,
				OnCancelListener onCancelListener, boolean noStandartButtons) {
			this.title = title;
            this.message = message;
            this.icon = icon;
			this.positiveOption = positiveOption;
			this.negativeOption = negativeOption;
			this.listOptions = listOptions;
			this.cancellable = cancellable;
			this.onCancelListener = onCancelListener;
			this.noStandartButtons = noStandartButtons;
		}

		/**
		 * Shown on the current activity at once, or queued until one appears.
		 */
		public void show() {
			getInstance().postMessage(this);
		}
	}

	public static class Option {
		public final CharSequence title;
		public final DialogInterface.OnClickListener listener;

		private Option(CharSequence title, OnClickListener listener) {
			this.title = title;
			this.listener = listener;
		}
	}

	/**
	 * Defaults are cancellable, standard buttons shown and no icon. Resource ids are resolved
	 * through the App instance when each setter is called, not when the message is shown.
	 */
	public static class MessageBuilder {
		private Context context;
		private CharSequence title;
		private CharSequence message;
		private ArrayList<Option> listOptions;
		private Option negativeOption;
		private Option positiveOption;
		private boolean cancellable = true;
		private OnCancelListener onCancelListener;
		private Icon icon;
		private boolean noStandartButtons = false;

		public MessageBuilder() {
			context = App.getInstance();
		}

		public MessageBuilder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public MessageBuilder setTitle(int titleRes) {
			this.title = context.getString(titleRes);
			return this;
		}

		public MessageBuilder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public MessageBuilder setMessage(int messageRes) {
			this.message = context.getString(messageRes);
			return this;
		}

		public MessageBuilder setPositiveButton(int textId, OnClickListener listener) {
			positiveOption = new Option(context.getString(textId), listener);
			return this;
		}

		public MessageBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
			positiveOption = new Option(text, listener);
			return this;
		}

		public MessageBuilder setNegativeButton(int textId, OnClickListener listener) {
			negativeOption = new Option(context.getString(textId), listener);
			return this;
		}

		public MessageBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
			negativeOption = new Option(text, listener);
			return this;
		}
		public MessageBuilder addListOption(int textId, OnClickListener listener) {
			return addListOption(context.getString(textId), listener);
		}

		/**
		 * The list is created on first use, so a message with no list options carries null.
		 */
		public MessageBuilder addListOption(CharSequence text, OnClickListener listener) {
			if(listOptions == null) {
				listOptions = new ArrayList<Option>();
			}
			listOptions.add(new Option(text, listener));
			return this;
		}

		public MessageBuilder setCancelable(boolean cancelable) {
			cancellable = cancelable;
			return this;
		}

		public MessageBuilder setIcon(Icon icon) {
			this.icon = icon;
			return this;
		}

		public MessageBuilder setOnCancelListener(OnCancelListener onCancelListener) {
			this.onCancelListener = onCancelListener;
			return this;
		}

		@SuppressWarnings({"UnusedDeclaration"})
		public MessageBuilder setStandartButtonsHidden( boolean hidden ) {
			noStandartButtons = hidden;
			return this;
		}

		public Message create() {
			return new Message(title, message, positiveOption, negativeOption, listOptions, icon, cancellable, onCancelListener, noStandartButtons);
		}
	}

	/**
	 * Runs once, when INSTANCE is first used, so the instance is registered for activity changes
	 * before any message can be posted through it.
	 */
	Messenger() {
		BaseActivity.addOnCurrentActivityChangedListener(this);
	}

	/**
	 * Plain cancellable message with no buttons, list options or icon.
	 */
	public void postMessage(String title, String message) {
		postMessage(new Message(title, message, null, null, null, Icon.NONE, true, null, false));
	}

	/**
	 * Shares the lock with onActivityDidAppear, so queueing a message and draining the queue
	 * cannot interleave.
	 */
	public synchronized void postMessage(final Message msg) {
		Context context = BaseActivity.getCurrentActivity();

		if (context == null) {
			delayedMessages.offer(msg);
		} else {
			presentMessageAsAlert(context, msg);
		}
	}

	private void presentMessageAsAlert(final Context context, final Message msg) {
		// Off the main thread the call reposts itself to the main looper and returns; the dialog
		// is created and shown only on that thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					presentMessageAsAlert(context, msg);
				}
			});
		} else {
			MyAlertDialog dialog = new MyAlertDialog(context, msg);
			dialog.show();
		}
	}

	@Override
	public synchronized void onActivityDidAppear(Activity activity) {
		// Shows queued messages in posting order on the newly visible activity, then empties the
		// queue. Both this and postMessage hold the lock, so a message posted from another thread
		// meanwhile is neither lost nor added during the loop.
		for (Message m : delayedMessages) {
			presentMessageAsAlert(activity, m);
		}
		delayedMessages.clear();
	}

	@Override
	public void onActivityDidDisappear() {
	}
}
