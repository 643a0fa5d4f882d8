/*
 * Reads SDK descriptions from the config.xml asset with DOM into SdkBean objects. For each SDK it
 * loads the named config class and reflectively calls its static getAllConfigInfo in modes 0 and
 * 3, turning the returned objects into MobileConfig entries stamped with the SDK's class names.
 * addDefaultConfig appends bare entries for default SDKs. getCurrentDeviceConfig and
 * getDefaultDeviceConfig then pick one entry from the list. The calls are expected in that order:
 * getSDKConfig, getMobileConfigs, addDefaultConfig, then a lookup.
 */
package com.cylalix.audio.manage.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.model.SdkBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtil {

	public static final String TAG = "XmlUtil";

	private static String XMLCONFIGS = "config.xml";

	/**
	 * Only direct children of the root named sdk are read, and each one becomes a bean even if it
	 * has no items. On a parse or IO error, the SDKs gathered so far are returned, which may be an
	 * empty list.
	 */
	public static List<SdkBean> getSDKConfig(Context context) {

		Log.d(TAG, "开始解析sdkConfig.xml");
		List<SdkBean> sdks = new ArrayList<SdkBean>();

		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			InputStream inputStream = IOUtils.getAssetsFileInputStream(
					context.getAssets(), XMLCONFIGS);
			Document parse = builder.parse(inputStream);
			Element configs = parse.getDocumentElement();

			NodeList childNodes = configs.getChildNodes();

			for (int i = 0; i < childNodes.getLength(); i++) {
				Node sdkNode = childNodes.item(i);
				String sdkName = sdkNode.getNodeName();
				if (sdkName != null && sdkName.equals("sdk")) {

					NodeList childNodes2 = sdkNode.getChildNodes();
					SdkBean sdk = new SdkBean();
					for (int j = 0; j < childNodes2.getLength(); j++) {
						Node sdkItem = childNodes2.item(j);
						String itemName = sdkItem.getNodeName();
						// Whitespace text nodes between elements are skipped; other node kinds,
						// such as comments, match no branch below.
						if (itemName.equals("#text"))
							continue;
						if (itemName.equals("package")) {
							sdk.setPackName(getChildValue(sdkItem));

						} else if (itemName.equals("defaultSDK")) {
							// The mere presence of a defaultSDK element marks the SDK as default;
							// its content is ignored.
							sdk.setDefaultSDK(true);
						} else if (itemName.equals("target")) {
							sdk.setTarget(getChildValue(sdkItem));

						} else if (itemName.equals("config")) {
							sdk.setConfig(getChildValue(sdkItem));

						} else if (itemName.equals("mobileConfig")) {
							sdk.setMobileConfig(getChildValue(sdkItem));

						}
					}
					sdks.add(sdk);

				}
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "总共有:" + sdks.size() + "个SDK");

		return sdks;
	}

	/**
	 * Returns the first text child with every space character removed (tabs and newlines stay), so
	 * " com.a.B " becomes "com.a.B". It returns null when the node has no text child.
	 */
	private static String getChildValue(Node node) {

		NodeList childNodes = node.getChildNodes();
		if (childNodes != null) {
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				if ("#text".equals(childNode.getNodeName())) {
					String childValue = childNode.getNodeValue();
					childValue = childValue.replace(" ", "");
					return childValue;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	public static List<MobileConfig> getMobileConfigs(Context context,
			List<SdkBean> sdks) {

		List<MobileConfig> mobileConfigs = new ArrayList<MobileConfig>();

		for (int i = 0; i < sdks.size(); i++) {

			SdkBean sdkBean = sdks.get(i);

			try {
				// The config class is resolved through this class's loader, and
				// getAllConfigInfo(int, Context) is called as a static method; a missing method
				// yields null from callMethod.
				Class<?> configclz = Class.forName(sdkBean.getConfig());
				Object configList1 = ReflectUtils.callMethod(
						"getAllConfigInfo", configclz, new Object[] { 0,
								context }, int.class, Context.class);
				Object configList2 = ReflectUtils.callMethod(
						"getAllConfigInfo", configclz, new Object[] { 3,
								context }, int.class, Context.class);

				if (configList1 == null && configList2 == null) {
					continue;
				}

				// 14700 parameters take precedence over 3675 ones
				if (configList2 != null
						&& ((List<?>) configList2).size() > 0) {
                     
					Log.d(TAG, "发现14700参数");
					addToConfigList(mobileConfigs, (List<?>) configList2,
							sdkBean, configclz,3);
				}else {
					if (configList1 != null
							&& ((List<?>) configList1).size() > 0) {
                        Log.d(TAG, "发现3675参数");
						addToConfigList(mobileConfigs, (List<?>) configList1,
								sdkBean, configclz,0);
					}
					
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		return mobileConfigs;
	}

	/**
	 * Each returned object is passed to BeanUtil.copyProperties together with a fresh
	 * MobileConfig, and the SDK's names are then set on it. The mode used for the reflected call
	 * (3 or 0) is stored as the baudrate.
	 */
	private static void addToConfigList(List<MobileConfig> mobileConfigs,
			List<?> os1, SdkBean sdkBean,Class<?> configclz,int baudrate) {
		for (int i = 0; i < os1.size(); i++) {
			Object object = os1.get(i);
			MobileConfig mobileConfig = new MobileConfig();
			BeanUtil.copyProperties(mobileConfig, object);
			mobileConfig.setTargetClass(sdkBean.getTarget());
			mobileConfig.setConfigClass(configclz.getName());
			mobileConfig.setDefaultSDK(sdkBean.isDefaultSDK());
			mobileConfig.setMobileConfigClass(sdkBean.getMobileConfig());
			mobileConfig.setBaudrate(baudrate);
			mobileConfigs.add(mobileConfig);
		}
	}

	public static List<MobileConfig> addDefaultConfig(Context context,
			List<SdkBean> sdks, List<MobileConfig> mobileConfigs) {
		// A null list is returned as null, but sdks must not be null.
		if (mobileConfigs == null) {
			return null;
		}

		for (int i = 0; i < sdks.size(); i++) {
			SdkBean sdkBean = sdks.get(i);

			if (sdkBean.isDefaultSDK()) {
				// These entries carry only the SDK class names; no device type or tuning values
				// are set here.
				MobileConfig mobileConfig = new MobileConfig();
				mobileConfig.setTargetClass(sdkBean.getTarget());
				mobileConfig.setConfigClass(sdkBean.getConfig());
				mobileConfig.setDefaultSDK(sdkBean.isDefaultSDK());
				mobileConfig.setMobileConfigClass(sdkBean.getMobileConfig());
				mobileConfigs.add(mobileConfig);
			}

		}
		return mobileConfigs;
	}

	/**
	 * Changes the first default-SDK entry in the list in place and returns it, or returns null
	 * when there is none.
	 */
	public static MobileConfig getDefaultDeviceConfig(
			List<MobileConfig> mobileConfigs,String deviceType) {
		if (mobileConfigs != null) {
			for (int i = 0; i < mobileConfigs.size(); i++) {

				MobileConfig mobileConfig = mobileConfigs.get(i);
				if (mobileConfig.isDefaultSDK()) {
					mobileConfig.deviceType = deviceType;
					
					mobileConfig.factory = Build.MANUFACTURER;
					mobileConfig.model = Build.MODEL;
					// Every tuning field gets the same marker "n", so no value from a parsed or
					// reflected config remains on this entry.
					mobileConfig.MinAmplitude = "n";
					mobileConfig.PCMBuffer = "n";
					mobileConfig.SampleRate = "n";
					mobileConfig.ResponseDelayFir = "n";
					mobileConfig.Timeout = "n";
					mobileConfig.PlayDelay = "n";
					mobileConfig.InitTrackArgs = "n";
					mobileConfig._support_3675_only = "n";
					mobileConfig.MaxAmplitude = "n";
					mobileConfig.ResponseDelay = "n";
					mobileConfig.ResponsePreLength = "n";
					mobileConfig.PreLength = "n";
					mobileConfig.EndLength = "n";
					mobileConfig.immediate = "n";

					return mobileConfig;

				}

			}
		}
		return null;
	}
	
	/**
	 * Returns the first entry whose device type equals the argument; entries with a null type are
	 * skipped, and a null argument never matches.
	 */
	public static MobileConfig getCurrentDeviceConfig(
			List<MobileConfig> mobileConfigs,String deviceType) {
		if (mobileConfigs != null) {
			for (int i = 0; i < mobileConfigs.size(); i++) {

				MobileConfig mobileConfig = mobileConfigs.get(i);
				if (mobileConfig.getDeviceType()!=null&&mobileConfig.getDeviceType().equals(deviceType)) {
                     return mobileConfig;
				}

			}
		}
		return null;
	}
}
