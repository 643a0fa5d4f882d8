/*
 * Builds the list of Bluetooth configuration entries that apply to the running device model.
 * getCurrentModelList first asks ConfigUtils for a cached list, and only when that read returns
 * null does it call getBtConfig. getBtConfig walks every asset under btConfig and hands each path
 * to loadSingleFile. loadSingleFile parses the XML with DOM, keeps only mobile elements whose
 * model attribute equals Build.MODEL ignoring case, and fills a BtConfigBean from the deviceType,
 * factory and connType children through getChildValue. A non-empty result is written back to the
 * cache, so later calls skip parsing.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylalix.bluetooth.util.ConfigUtils;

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

	/**
	 * Asset folder that is scanned; every file directly inside it is parsed as XML, whatever its
	 * extension.
	 */
	private static String XMLDIR = "btConfig";

	private static String XMLCONFIGS = "btConfig/default.xml";

	/**
	 * 从xml文件中读取bt配置信息
	 * 
	 * @param context
	 */
	public static List<BtConfigBean> getBtConfig(Context context) {
		Log.d(TAG, "开始解析btConfig");
		ArrayList<BtConfigBean> btConfigList = new ArrayList<BtConfigBean>();
		String[] fileNames = null;
		try {
			// AssetManager.list returns the bare names under btConfig, so each one is joined back
			// onto the folder to form a full asset path.
			fileNames = context.getAssets().list(XMLDIR);
			if (fileNames != null && fileNames.length > 0) {
				for (int i = 0; i < fileNames.length; i++) {
					Log.d(TAG, "加载文件:" + fileNames[i]);
					// Parse and read errors are caught inside loadSingleFile, so one bad file adds
					// nothing and the loop goes on with the next file.
					loadSingleFile(context, btConfigList, XMLDIR +"/"+ fileNames[i]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Entries from all files are appended in listing order, and entries repeated across files
		// are all kept.
		return btConfigList;
	}

	/**
	 * 加载单个xml文件
	 * 
	 * @param context
	 * @param btConfigList
	 * @param xmlFileName assets下的文件路径
	 */
	private static void loadSingleFile(Context context, ArrayList<BtConfigBean> btConfigList, String xmlFileName) {
		// Appends one bean to btConfigList for each matching mobile element in a single asset file
		// and returns nothing, reporting failures only by printing them.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			InputStream stringInputStream = IOUtils.getAssetsFileInputStream(context.getAssets(), xmlFileName);
			Document doc = builder.parse(stringInputStream);
			Element rootElement = doc.getDocumentElement();
			// Only direct children of the root are read, so mobile elements nested deeper are
			// ignored; whitespace text nodes also show up here and fail the name test.
			NodeList mobileList = rootElement.getChildNodes();
			for (int i = 0; i < mobileList.getLength(); i++) {
				Node mobileNode = mobileList.item(i);
				String name = mobileNode.getNodeName();
				if (name != null && name.equals("mobile")) {
					NodeList mobileChildList = mobileNode.getChildNodes();
					Node mobileModelNode = mobileNode.getAttributes().getNamedItem("model");
					if (mobileModelNode != null) {
						String mobileModel = mobileModelNode.getNodeValue();
						// Entries for other models are dropped at this point already, which means
						// the later filter in getCurrentModelList sees only matching entries.
						if (mobileModel.equalsIgnoreCase(Build.MODEL)) {
							BtConfigBean btConfigItem = new BtConfigBean();
							btConfigItem.setModel(mobileModelNode.getNodeValue());
							for (int j = 0; j < mobileChildList.getLength(); j++) {
								Node mobileChildNode = mobileChildList.item(j);
								String mobileChildName = mobileChildNode.getNodeName();
								// Whitespace between child elements arrives as #text nodes, and
								// element names other than the three below fall through every
								// branch and are ignored.
								if (!mobileChildName.equals("#text")) {
									if (mobileChildName.equals("deviceType")) {
										btConfigItem.setDeviceType(getChildValue(mobileChildNode));
									} else if (mobileChildName.equals("factory")) {
										btConfigItem.setFactory(getChildValue(mobileChildNode));
									} else if (mobileChildName.equals("connType")) {
										btConfigItem.setConnType(getChildValue(mobileChildNode));
									}
								}
							}
							// A bean is added even when none of the three children is present; the
							// setters are then simply not called.
							btConfigList.add(btConfigItem);
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取节点的值
	 * 
	 * @param node
	 * @return
	 */
	private static String getChildValue(Node node) {
		// Returns the first plain text child with every space character removed, so " AB C "
		// becomes "ABC" while tabs and newlines are kept; an element with no text child, such as
		// an empty tag or one holding only CDATA, gives null.
		String value;
		NodeList nodeList = node.getChildNodes();
		if (nodeList == null) {
			return null;
		}
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node currentNode = nodeList.item(i);
			if ("#text".equals(currentNode.getNodeName())) {
				value = currentNode.getNodeValue();
				return value.replace(" ", "");
			}
		}
		return null;

	}

	/**
	 * 读取当前机台配制
	 * 
	 * @param context
	 * @return
	 */
	public static List<BtConfigBean> getCurrentModelList(Context context) {
		// The cached object is cast without a check, and a null here covers both a missing cache
		// file and a failed read.
		List<BtConfigBean> lists = (List<BtConfigBean>) ConfigUtils.readConfig(context, ConfigUtils.MOBILECONFIGS);
		if(lists != null){
			Log.d(TAG, "已从本地库读取参数配置列表");
			return lists;
		}else{
			Log.d(TAG, "从sdk配置文件加载配置参数列表");
			// Parsing already keeps only entries for Build.MODEL, so this pass normally keeps
			// every entry.
			List<BtConfigBean> list = getBtConfig(context);
			List<BtConfigBean> resultList = new ArrayList<BtConfigBean>();
			for (int i = 0; i < list.size(); i++) {
				BtConfigBean btConfigBean = list.get(i);
				// Case-insensitive match, the same as the one used while
				// parsing.
				if (Build.MODEL.equalsIgnoreCase(btConfigBean.getModel())) {
					resultList.add(btConfigBean);
				}
			}
			// An empty result is never cached, so a model with no entry parses the assets again on
			// each call; once a list is cached, it is returned until ConfigUtils.clearCache
			// removes it.
			if(resultList.size() > 0 && ConfigUtils.isCheckedDir(context)){
				ConfigUtils.cacheConfig(context, resultList, ConfigUtils.MOBILECONFIGS);
			}
			return resultList;
		}
	}

}
