/*
 * A SAX handler that extracts from a config XML only the mobile elements whose model attribute
 * equals Build.MODEL, plus the version attribute. startElement clears textBuffer and opens a
 * matched or other-model block. characters collects the element's text, and endElement hands it to
 * the MobileConfig setter named by the closing element. After one parse, getConfig returns the
 * last matched entry or null, and getConfigList returns all matched entries in document order.
 */
package com.cylalix.audio.config.II;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {
	private static final String TAG = "MobileCfgHandler";

	private MobileConfig config;

	/**
	 * True between the start and end of a matched mobile element; field elements are stored only
	 * while it is set.
	 */
	private boolean inMobileBlock = false;

	private boolean inVersion = false;

	private String version;

	@SuppressWarnings("rawtypes")
	private List configList = new ArrayList();

	private String preTag;

	private String textBuffer = "";
	
	private boolean inImmediate = false;
	
	/**
	 * Marks a mobile element for another model, so that an immediate element inside it is not
	 * applied to the matched config.
	 */
	private boolean inOtherMobileBlock = false;

	public String getVersion() {
		return version;
	}

	public MobileConfig getConfig() {
		return config;
	}

	@SuppressWarnings("rawtypes")
	public List getConfigList() {
		return configList;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text before the first matched mobile element is dropped. After that, text from any
		// element accumulates, but each startElement clears it.
		if (config != null) {
			// Appends each chunk delivered for the current element. Nothing
			// is recorded before the first matching mobile element.
			textBuffer += new String(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		textBuffer = "";
		String btype = Build.MODEL;
		// 只读取与当前机型相同的mobile节点
		if ("mobile".equals(localName) && btype.equals(attributes.getValue("model"))) {
			config = new MobileConfig();
			config.setModel(attributes.getValue("model"));
			inMobileBlock = true;
		} else if ("mobile".equals(localName)) {
			inOtherMobileBlock = true;
		}
		if ("version".equals(localName)) {
			version = attributes.getValue("version");
			inVersion = true;
		}
		if ("immediate".equals(localName)) {
			inImmediate = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if (inMobileBlock) {
			if (config != null && "factory".equals(localName)) {
				config.setFactory(textBuffer);
				textBuffer = "";
			} else if (config != null && "MinAmplitude".equals(localName)) {
				config.setMinAmplitude(textBuffer);
				textBuffer = "";
			} else if (config != null && "PCMBuffer".equals(localName)) {
				config.setPCMBuffer(textBuffer);
				textBuffer = "";
			} else if (config != null && "SampleRate".equals(localName)) {
				config.setSampleRate(textBuffer);
				textBuffer = "";
			} else if (config != null && "ResponseDelayFir".equals(localName)) {
				config.setResponseDelayFir(textBuffer);
				textBuffer = "";
			} else if (config != null && "Timeout".equals(localName)) {
				config.setTimeout(textBuffer);
				textBuffer = "";
			} else if (config != null && "PlayDelay".equals(localName)) {
				config.setPlayDelay(textBuffer);
				textBuffer = "";
			} else if (config != null && "InitTrackArgs".equals(localName)) {
				config.setInitTrackArgs(textBuffer);
				textBuffer = "";
			} else if (config != null && "_support_3675_only".equals(localName)) {
				config.set_support_3675_only(textBuffer);
				textBuffer = "";
			} else if (config != null && "MaxAmplitude".equals(localName)) {
				config.setMaxAmplitude(textBuffer);
				textBuffer = "";
			} else if (config != null && "ResponseDelay".equals(localName)) {
				config.setResponseDelay(textBuffer);
				textBuffer = "";
			} else if (config != null && "ResponsePreLength".equals(localName)) {
				config.setResponsePreLength(textBuffer);
				textBuffer = "";
			} else if (config != null && "PreLength".equals(localName)) {
				config.setPreLength(textBuffer);
				textBuffer = "";
			} else if (config != null && "EndLength".equals(localName)) {
				config.setEndLength(textBuffer);
				textBuffer = "";
			} else if (config != null && "deviceType".equals(localName)){
				config.setDeviceType(textBuffer);
				textBuffer = "";
			} else if (config != null && "mobile".equals(localName)) {
				inMobileBlock = false;
				configList.add(config);
			}
		}
		if ("mobile".equals(localName)) {
			inOtherMobileBlock = false;
		}
		if (inVersion && "version".equals(localName)) {
			inVersion = false;
		}
		if(inImmediate && "immediate".equals(localName)){
			// immediate is stored on the most recently matched config, if any, unless it sits in
			// another model's mobile block.
			if (config != null && !inOtherMobileBlock) {
				config.setImmediate(textBuffer);
			}
			textBuffer = "";
			inImmediate = false;
		}
	}

}
