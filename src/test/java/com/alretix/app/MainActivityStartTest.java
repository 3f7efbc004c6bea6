package com.alretix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowServiceWorkerController.class)
public class MainActivityStartTest {

  @Test
  public void unsignedCopyShowsTheBlockScreenWhoseButtonOpensPlay() {
    MainActivity activity = AppTestSupport.start();
    ViewGroup content = activity.findViewById(android.R.id.content);
    ViewGroup screen = (ViewGroup) content.getChildAt(0);
    assertEquals(activity.getString(StringResources.blockedTitle), ((TextView) screen.getChildAt(0)).getText().toString());

    ((Button) screen.getChildAt(2)).performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("market://details?id=com.alretix.app", intent.getDataString());
  }
}
