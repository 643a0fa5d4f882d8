/*
 * Parses a device-configuration XML stream with SAX and keeps only the mobile entries whose model
 * attribute equals this device's Build.MODEL. startElement resets the text buffer and opens a
 * MobileConfig on a matching mobile element. characters appends text once such an entry exists.
 * endElement copies the gathered text into the field named by the closing tag, and adds the entry
 * to configList when the mobile element closes. The version attribute and the immediate text are
 * tracked separately. Callers read the results through the getters after the parse finishes.
 */
package com.cylalix.audio.manage.util;

import android.os.Build;

import com.cylalix.audio.manage.model.MobileConfig;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileCfgHandler extends DefaultHandler {

	private static final String TAG = "MobileCfgHandler";
	/**
	 * Holds the entry for this device's model. It is created when a matching mobile element starts
	 * and is not cleared when that element ends, so later immediate text still lands on it.
	 */
	private MobileConfig mCfg;
	private List<MobileConfig> configList;
	private String version;
	/**
	 * Text gathered since the last element start; it is reset at every start and after each field
	 * is assigned.
	 */
	private String temp = "";
	/**
	 * True only between the start and end of a matching mobile element; it gates the field
	 * assignments in endElement.
	 */
	private boolean flag = false;
	private boolean flagVer = false;
	private String immediate;
	private boolean flagImmediate = false;

	public MobileCfgHandler() {
		configList = new ArrayList<MobileConfig>();
	}

	public String getVersion() {
		return version;
	}

	public MobileConfig getmCfg() {
		return mCfg;
	}

	public List<MobileConfig> getConfigList() {
		return configList;
	};

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text is recorded only after a matching entry has started, and mCfg stays set after that
		// entry ends. Each chunk is added to the text gathered since the current element started.
		if (mCfg != null) {
			temp += new String(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Resetting here means text that sits before a child element is dropped, and only text
		// after the most recent start survives.
		temp = "";
		String name = Build.MODEL;
		// only the entry matching this device's model is collected
		if ("mobile".equals(localName)
				&& name.equals(attributes.getValue("model"))) {
			mCfg = new MobileConfig();
			mCfg.setModel(attributes.getValue("model"));
			flag = true;
		}
		if ("version".equals(localName)) {
			// The version is taken from the element's own version attribute, not from its text.
			version = attributes.getValue("version");
			flagVer = true;
		}
		if ("immediate".equals(localName)) {
			flagImmediate = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// A field tag is stored only inside the matching entry; if the same tag appears twice, the
		// later text overwrites the earlier one.
		if (flag) {
			if (mCfg != null && "factory".equals(localName)) {
				mCfg.setFactory(temp);
				temp = "";
			} else if (mCfg != null && "MinAmplitude".equals(localName)) {
				mCfg.setMinAmplitude(temp);
				temp = "";
			} else if (mCfg != null && "PCMBuffer".equals(localName)) {
				mCfg.setPCMBuffer(temp);
				temp = "";
			} else if (mCfg != null && "SampleRate".equals(localName)) {
				mCfg.setSampleRate(temp);
				temp = "";
			} else if (mCfg != null && "ResponseDelayFir".equals(localName)) {
				mCfg.setResponseDelayFir(temp);
				temp = "";
			} else if (mCfg != null && "Timeout".equals(localName)) {
				mCfg.setTimeout(temp);
				temp = "";
			} else if (mCfg != null && "PlayDelay".equals(localName)) {
				mCfg.setPlayDelay(temp);
				temp = "";
			} else if (mCfg != null && "InitTrackArgs".equals(localName)) {
				mCfg.setInitTrackArgs(temp);
				temp = "";
			} else if (mCfg != null && "_support_3675_only".equals(localName)) {
				mCfg.set_support_3675_only(temp);
				temp = "";
			} else if (mCfg != null && "MaxAmplitude".equals(localName)) {
				mCfg.setMaxAmplitude(temp);
				temp = "";
			} else if (mCfg != null && "ResponseDelay".equals(localName)) {
				mCfg.setResponseDelay(temp);
				temp = "";
			} else if (mCfg != null && "ResponsePreLength".equals(localName)) {
				mCfg.setResponsePreLength(temp);
				temp = "";
			} else if (mCfg != null && "PreLength".equals(localName)) {
				mCfg.setPreLength(temp);
				temp = "";
			} else if (mCfg != null && "EndLength".equals(localName)) {
				mCfg.setEndLength(temp);
				temp = "";
			} else if (mCfg != null && "deviceType".equals(localName)) {
				mCfg.setDeviceType(temp);
				temp = "";
			} else if (mCfg != null && "mobile".equals(localName)) {
				flag = false;
				// If a second mobile element also matches the model, it is added too, and mCfg
				// then points at the latest one.
				configList.add(mCfg);
			}
		}
		if (flagVer) {
			if ("version".equals(localName))
				flagVer = false;
		}
		if (flagImmediate) {
			if ("immediate".equals(localName)) {
				// This runs even outside a mobile element and writes to the last matched entry;
				// before any match, the text is not collected, because characters needs mCfg.
				if (mCfg != null) {
					mCfg.setImmediate(temp);
					temp = "";
				}
				flagImmediate = false;
			}
		}
	}

}
