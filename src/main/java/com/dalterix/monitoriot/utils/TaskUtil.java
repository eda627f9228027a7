/*
 * Schedules a Task (a body, an optional condition and an optional finish callback, all sharing one
 * Bundle) on the Android main thread or on a new thread. Main-thread work goes through a single
 * Handler that either polls the condition every 50 ms and then runs and finishes once, or, in
 * run-first mode, repeats the body after the task's delay until the condition fails. Child-thread
 * work runs the body off the main thread and posts only the callback back.
 */
package com.dalterix.monitoriot.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

public class TaskUtil
{
	public static class Task
	{
		private RunBody mBody;
		private Condition mCondition = null;
		private Callback mCallback = null;
		private long mDelayMillis = 0;
		private boolean mRunFirst = false;
		/**
		 * One Bundle per Task, handed to the condition, body and callback, so they can pass state
		 * to each other across repeated runs.
		 */
		private Bundle mData;
		
		public Task(RunBody body) {
			mBody = body;
			mData = new Bundle();
		}
		public Task(RunBody body, Callback callback) {
			mBody = body;
			mCallback = callback;
			mData = new Bundle();
		}
		public Task(RunBody body, Callback callback, Condition condition) {
			mBody = body;
			mCondition = condition;
			mCallback = callback;
			mData = new Bundle();
		}
		public Task(RunBody body, Callback callback, Condition condition, boolean runFirst, long delayMillis) {
			mBody = body;
			mCondition = condition;
			mCallback = callback;
			mRunFirst = runFirst;
			mDelayMillis = delayMillis;
			mData = new Bundle();
		}
		
		public boolean hasCondition() { return (mCondition != null); }
		public boolean checkCondition() { 
			if (mCondition == null) return true;
			return mCondition.condition(mData); }
		public void run() { mBody.run(mData); }
		public void finish() { 
			if (mCallback == null) return;
			mCallback.callback(mData); }
		public boolean isRunFirst() { return mRunFirst; }
		public void setRunFirst(boolean runFirst) { mRunFirst = runFirst; }
		public Bundle getData() { return mData; }
		public long getDelayMillis() { return mDelayMillis; }
		public void setDelayMillis(long m) { mDelayMillis = m; }
	}
	
	public interface RunBody
	{
		void run(@NonNull Bundle data);
	}
	
	public interface Callback
	{
		void callback(@NonNull Bundle data);
	}
	
	public interface Condition
	{
  		boolean condition(@NonNull Bundle data);
	}
	
    private static final Handler mainThreadHandle = new Handler(Looper.getMainLooper()) {
    	@Override
    	public void handleMessage(Message msg) {
    		Task task = (Task) msg.obj;
    		
    		// Run-first mode (set by runInterval): the body repeats every getDelayMillis() while
    		// the condition holds, and finish is called only once it fails.
    		if (task.isRunFirst()) {
    			if (task.checkCondition()) {
    				task.run();
        			runWithMainThread(task, task.getDelayMillis());
    			} else {
    				task.finish();
    			}
    		} else {
    			if (task.checkCondition()) {
    				task.run();
    				task.finish();
    			} else {
    				// Condition not met yet, so check again in 50 ms; the body runs exactly once,
    				// after the condition first passes.
    				runWithMainThread(task, 50);
    			}
    		}
    	}
    };
	
	private static final int TASK_ID = 10;
	
	public static void runWithMainThread(@NonNull Task task) {
		runWithMainThread(task, 0);
	}
	
	public static void runWithChildThread(@NonNull Task task) {
		runWithChildThread(task, 0);
	}
	
	public static void runWithMainThread(@NonNull Task task, long delayMillis) {
		// Runs inline only on the main thread with no delay and no condition; everything else is
		// posted, so conditions are always checked in handleMessage.
		if (Looper.getMainLooper().getThread() == Thread.currentThread() && delayMillis <= 0 && !task.hasCondition()) {
			task.run();
			task.finish();
		} else {
			Message msg = Message.obtain(mainThreadHandle, TASK_ID, task);
			mainThreadHandle.sendMessageDelayed(msg, delayMillis);
		}
	}

	public static void runWithChildThread(@NonNull Task task, long delayMillis) {
		Thread t = new Thread(() -> {
			try {
				if (delayMillis > 0)
					Thread.sleep(delayMillis);
				task.run();
				
				//run finish callback at main thread
				Task finishCallback = new Task((data) -> task.finish());
				runWithMainThread(finishCallback, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		});
		t.start();
	}

	public static boolean runInterval(Task task, long intervalMillis) {
		// Without a condition, checkCondition always passes and the repetition would never end, so
		// nothing is scheduled.
		if (task.hasCondition() == false) return false;
		
		// Clamps the interval to at least 30 ms, e.g. 10 becomes 30 while 500 stays 500.
		task.setDelayMillis(intervalMillis <= 30 ? 30 : intervalMillis);
		task.setRunFirst(true);
		runWithMainThread(task);
		return true;
	}

}
