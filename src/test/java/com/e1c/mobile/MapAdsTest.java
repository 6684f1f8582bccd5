package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapAdsTest.ShadowMap.class, MapAdsTest.ShadowAds.class, MapAdsTest.ShadowAdView.class})
public class MapAdsTest {
  @Implements(MapImpl.class)
  public static class ShadowMap extends ShadowActivity {
    @Implementation public void NativeOnFinish(long handle) { NativeCalls.record("NativeOnFinish", handle); }
  }

  @Implements(AdvertisingManagerImpl.class)
  public static class ShadowAds {
    @Implementation public void NativeOnAdUnitChangedStatus(long handle, String id, int status) { NativeCalls.record("status", id, status); }
    @Implementation public void NativeOnAdUnitClosed(long handle, String id, int status, String url) { NativeCalls.record("closed", id, status, url); }
  }

  @Implements(UIAdView.class)
  public static class ShadowAdView extends org.robolectric.shadows.ShadowViewGroup {
    @Implementation public static void NativeOnAppStart(long id) { NativeCalls.record("NativeOnAppStart", id); }
    @Implementation public static void NativeOnAppStop(long id) { NativeCalls.record("NativeOnAppStop", id); }
  }

  ActivityController<App> app;

  @Before
  public void start() {
    NativeCalls.calls.clear();
    app = Robolectric.buildActivity(App.class).setup();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void mapShowsTheMarkersAtTheirPositionsAndReportsItsClose() throws Exception {
    MapImpl.show(9, new String[] {"Shop", "Depot"}, new double[] {55.75, 37.61, 55.70, 37.50});
    Intent started = shadowOf(app.get()).getNextStartedActivity();
    MapImpl map = Robolectric.buildActivity(MapImpl.class, started).setup().get();
    idle();

    List<String> markers = new ArrayList<>();
    for (Marker marker : map.map.markers)
      markers.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
    assertEquals(Arrays.asList("Shop 55.75,37.61", "Depot 55.7,37.5"), markers);
    assertEquals(55.70, map.map.cameraBounds.southwest.latitude, 0);
    assertEquals(37.61, map.map.cameraBounds.northeast.longitude, 0);

    View window = map.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/map.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    map.finish();
    assertEquals(Arrays.asList("NativeOnFinish(9)"), NativeCalls.calls);
  }

  @Test
  public void geocoderAnswersAnAddressForALocation() {
    Geocoder geocoder = MapImpl.getGeoCoder();
    assertNull(MapImpl.getAddressByLocation(geocoder, 55.75, 37.61));
    Address shop = new Address(Locale.US);
    shop.setAddressLine(0, "Tverskaya 7");
    shadowOf(geocoder).setFromLocation(Arrays.asList(shop));

    assertEquals("Tverskaya 7", MapImpl.getAddressByLocation(geocoder, 55.75, 37.61).getAddressLine(0));
  }

  @Test
  public void interstitialLoadsShowsAndCloses() {
    AdvertisingManagerImpl ads = new AdvertisingManagerImpl(5);
    ads.setFullscreenBannerId("banner");

    ads.requestNewFullscreenBanner();
    idle();
    ads.showFullscreenBanner();
    assertNotNull(ShadowDialog.getLatestDialog());
    ShadowDialog.getLatestDialog().dismiss();
    idle();

    assertEquals(Arrays.asList("status(banner, 1)", "status(banner, 2)", "status(banner, 3)", "status(banner, 0)",
        "closed(banner, 0, )"), NativeCalls.calls);
  }

  @Test
  public void interstitialAskedForBeforeItLoadedReportsLoadedThenShown() {
    AdvertisingManagerImpl ads = new AdvertisingManagerImpl(5);
    ads.setFullscreenBannerId("banner");

    ads.showFullscreenBanner();
    idle();

    assertEquals(Arrays.asList("status(banner, 1)", "status(banner, 2)", "status(banner, 3)"), NativeCalls.calls);
  }

  @Test
  public void rewardedVideoShowsWhenLoadedAndAFailedRequestIsReported() {
    AdvertisingManagerImpl ads = new AdvertisingManagerImpl(6);
    ads.setRewardedVideoId("video");

    ads.showRewardedVideo();
    idle();
    ShadowDialog.getLatestDialog().dismiss();
    idle();
    MobileAds.failNextRequest(AdRequest.ERROR_CODE_NO_FILL);
    ads.showRewardedVideo();
    idle();

    assertEquals(Arrays.asList("status(video, 1)", "status(video, 2)", "status(video, 3)", "status(video, 0)",
        "closed(video, 0, )", "status(video, 1)", "status(video, 0)", "closed(video, 0, )"), NativeCalls.calls);
  }

  @Test
  public void rewardedVideoWatchedToItsCloseReportsItsReward() {
    AdvertisingManagerImpl ads = new AdvertisingManagerImpl(6);
    ads.setRewardedVideoId("video");
    MobileAds.rewardNextAd("coins", 10);

    ads.requestNewRewardedVideo();
    idle();
    ads.showRewardedVideo();
    idle();
    ShadowDialog.getLatestDialog().dismiss();
    idle();

    assertEquals(Arrays.asList("status(video, 1)", "status(video, 2)", "status(video, 3)", "status(video, 0)",
        "closed(video, 10, coins)"), NativeCalls.calls);
  }

  @Test
  public void adViewRelaysTheAppStartAndStop() {
    UIAdView.create(12);
    app.pause().stop();
    app.start();

    assertEquals(Arrays.asList("NativeOnAppStop(12)", "NativeOnAppStart(12)"), NativeCalls.calls);
  }
}
