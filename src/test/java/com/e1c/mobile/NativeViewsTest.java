package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import app.core.ui.TextPainter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeCalls.ShadowUIText.class, NativeCalls.ShadowUIWeb.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeViewsTest {
  App app;

  @Before
  public void start() {
    NativeCalls.calls.clear();
    app = Robolectric.buildActivity(App.class).setup().get();
  }

  static Bitmap draw(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Test
  public void textIsDrawnByItsPainterOrElseByNativeCode() {
    UIText text = (UIText) UIText.create(5);
    text.layout(0, 0, 200, 60);
    Bitmap nativeDrawn = draw(text);
    assertEquals(Collections.singletonList("NativeOnDraw(5, true, 200, 60)"), NativeCalls.calls);

    NativeCalls.calls.clear();
    text.painter = new TextPainter();
    text.text = "Order 42";
    text.style = new TextPaint();
    text.style.setTextSize(30);
    text.style.setColor(Color.BLACK);
    text.padding = 4;
    Bitmap painted = draw(text);

    assertTrue(NativeCalls.calls.isEmpty());
    assertFalse(painted.sameAs(nativeDrawn));
  }

  @Test
  public void webViewReportsLoadStartAndCompleteOnceAndScriptResults() {
    UIWeb web = (UIWeb) UIWeb.create(9);
    web.loadHTMLString("<p>Order 42</p>");
    // The test plays the web engine: it reports the page load and the script's value.
    WebViewClient engine = shadowOf(web).getWebViewClient();
    engine.onPageStarted(web, "about:blank", null);
    engine.onPageFinished(web, "about:blank");
    engine.onPageFinished(web, "about:blank");
    web.runJSScript("document.title", true);
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Orders\"");

    assertEquals(Arrays.asList("NativeOnLoadStarting(9, about:blank)", "NativeOnLoadComplete(9, about:blank)",
        "NativeOnJSResult(9, \"Orders\")"), NativeCalls.calls);

    // Data with relative links keeps its base url, whose extension gives the type.
    web.loadData("Order 42 <a href='next.txt'>next</a>", "https://shop.example/orders/42.txt");
    assertEquals("https://shop.example/orders/42.txt", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    assertEquals("text/plain", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
  }

  @Test
  public void webViewIsHiddenBySync() {
    UIWeb web = (UIWeb) UIWeb.create(9);
    app.mainView.doSyncChildren(new IView[] {web});

    UIViewTest.sync(web, false, 0, 100, 50, 50, 25);

    assertEquals(View.INVISIBLE, web.getVisibility());
  }

  @Test
  public void spinningIndicatorKeepsSpinningWhenAttachedAndReordered() {
    UIActivityIndicator indicator = (UIActivityIndicator) UIActivityIndicator.create(3);
    UIView other = new UIView();
    indicator.doAISync(false, 0, false, 0, 1, true, true, false, false, false, 0);

    app.mainView.doSyncChildren(new IView[] {other, indicator});
    app.mainView.doSyncChildren(new IView[] {indicator, other});

    assertTrue(indicator.spinning);
    assertEquals(indicator, app.mainView.getChildAt(0));
  }

  @Test
  public void indicatorSegmentsAdvanceWhileSpinningAndStopWhenStopped() {
    UIActivityIndicator indicator = (UIActivityIndicator) UIActivityIndicator.create(3);
    app.mainView.doSyncChildren(new IView[] {indicator});
    UIViewTest.sync(indicator, true, 0, 48, 48, 24, 24);
    shadowOf(Looper.getMainLooper()).idle();

    indicator.doAISync(true, 4, false, 0, 1, true, true, false, false, true, Color.BLUE);
    draw(indicator);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(210));
    assertEquals(4, indicator.activeIndex);

    indicator.syncHourglassAI(true, false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(210));
    assertEquals(4, indicator.activeIndex);
    assertEquals(0, indicator.segmentAlphas[3]);

    // Progress that jumps to the middle lights every segment up to it.
    indicator.doAISync(false, 0, true, 0.5f, 1, false, false, false, false, false, 0);
    for (int i = 0; i <= 5; i++)
      assertEquals(255, indicator.segmentAlphas[i]);
  }
}
