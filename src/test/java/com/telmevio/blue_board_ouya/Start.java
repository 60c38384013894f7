/*
 * Walks the app's start breadth-first: a queue seeded with the launcher intent is drained, each
 * component is built and run, and every activity or service it starts joins the queue. The walk
 * ends when a pass starts nothing new.
 */
package com.telmevio.blue_board_ouya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app's start, with Robolectric playing Android's part: it launches the manifest's launcher
 * activity, then each activity and service that it starts, in turn, and prints each screen's title
 * and the text of its views. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		Deque<Intent> started = new ArrayDeque<Intent>();
		started.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		while (!started.isEmpty()) {
			Intent intent = started.poll();
			// An intent without a component, such as a Bluetooth request, names no class here, so
			// only its action is printed.
			if (intent.getComponent() == null) {
				System.out.println("-- asks Android for " + intent.getAction());
				continue;
			}
			Class<?> component = Class.forName(intent.getComponent().getClassName());
			if (Service.class.isAssignableFrom(component)) {
				// create then startCommand, as Android does for a started service.
				Robolectric.buildService((Class<Service>) component, intent).create().startCommand(0, 1);
				System.out.println("-- service " + component.getSimpleName() + " started");
			} else {
				Activity activity = Robolectric.buildActivity((Class<Activity>) component, intent)
						.setup().get();
				System.out.println("== " + component.getSimpleName() + ": " + activity.getTitle());
				print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
			}
			// Activities started by this step queue before services, and both queues are drained
			// so each is visited once.
			for (Intent next; (next = host.getNextStartedActivity()) != null;)
				started.add(next);
			for (Intent next; (next = host.getNextStartedService()) != null;)
				started.add(next);
		}
	}

	private void print(View view) {
		// A hidden view's children are skipped with it. Buttons and check boxes extend TextView,
		// so their labels print too.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
