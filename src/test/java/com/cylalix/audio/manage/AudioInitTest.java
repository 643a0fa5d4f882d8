package com.cylalix.audio.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.device.inter.AndroidDeviceApi;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioInitTest {

	@Test
	public void initBuildsTheConfigListFromAssetsAndCachesIt() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(new AndroidDeviceApi<Object, Object, Object>().init(ctx, "AudioDevice"));

		List<MobileConfig> cached = (List<MobileConfig>) ConfigUtils.readConfig(ctx, "audioMobileConfigs");
		MobileConfig last = cached.get(cached.size() - 1);
		assertTrue(last.isDefaultSDK());
		assertEquals("com.cylalix.audio.driver.D.DovilaSDKInterface", last.getTargetClass());
		assertEquals("com.cylalix.audio.config.D.MobileConfig", last.getMobileConfigClass());
	}
}
