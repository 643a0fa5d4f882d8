/*
 * Builds MobileConfig objects from a SAX stream, keeping only mobile elements whose model
 * attribute equals Build.MODEL exactly. For such an element, startElement creates a new current
 * config, characters gathers text, and endElement stores that text into the field named by each
 * closing child and appends the config to the list when the mobile element closes. It also
 * captures the version attribute of a version element and the text of an immediate element.
 * Nothing is reset at startDocument, so reusing one handler keeps earlier configs.
 */
package com.cylalix.audio.config.D;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {
	private static final String TAG = "MobileCfgHandler";

	private String version;

	/**
	 * Last matching entry started; once set it is never cleared, so later non-matching entries
	 * leave it in place.
	 */
	private MobileConfig currentConfig;

	/**
	 * Reset at every element start, so a leaf's value is its full content, untrimmed; surrounding
	 * whitespace stays and then fails Integer.valueOf in DovilaConfig.
	 */
	private String text = "";

	private boolean inMobileElement = false;
	
	private boolean inVersionElement = false;
	
	private boolean inImmediateElement = false;
	
	/**
	 * True while inside a mobile element for another model, so an immediate element there is not
	 * applied.
	 */
	private boolean inOtherMobileElement = false;
	
	/**
	 * Every matching entry in document order; getConfig returns only the last of them.
	 */
	private List configs;
	
	private String lastValue;

	public MobileConfigHandler() {
		super();
		configs = new ArrayList();
	}

	public String getVersion() {
		return version;
	}

	public MobileConfig getConfig() {
		return currentConfig;
	}
	public List getConfigs(){
		return configs;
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
		// Each call appends to text, so a value delivered in several chunks is kept whole.
		if (currentConfig != null) {
			// Nothing is gathered before the first matching entry starts, since currentConfig is
			// still null then.
			text = text + new String(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		text = "";
		String devideinfo = Build.MODEL;
		// A missing model attribute makes equals(null) false, so such an element counts as another
		// model's entry.
		if ("mobile".equals(localName)&&devideinfo.equals(attributes.getValue("model"))) {
			currentConfig = new MobileConfig();
			currentConfig.setModel(attributes.getValue("model"));
			inMobileElement = true;
			System.out.println("SAX PARSE ");
		} else if ("mobile".equals(localName)) {
			inOtherMobileElement = true;
		}
			// version and immediate are recognized at any depth, inside or outside mobile
			// elements.
			if ("version".equals(localName)) {
				this.version = attributes.getValue("version");
				inVersionElement = true;
			} 
			if ("immediate".equals(localName)) {
				inImmediateElement = true;
			}
		

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Child values are stored only while inside the matching mobile element, so other models'
		// entries never overwrite the current config.
		if(inMobileElement){
			if (currentConfig != null && "factory".equals(localName)) {
				currentConfig.setFactory(text);
				text = "";
			} else if (currentConfig != null && "MinAmplitude".equals(localName)) {
				currentConfig.setMinAmplitude(text);
				text = "";
			} else if (currentConfig != null && "PCMBuffer".equals(localName)) {
				currentConfig.setPCMBuffer(text);
				text = "";
			} else if (currentConfig != null && "SampleRate".equals(localName)) {
				currentConfig.setSampleRate(text);
				text = "";
			} else if (currentConfig != null && "ResponseDelayFir".equals(localName)) {
				currentConfig.setResponseDelayFir(text);
				text = "";
			} else if (currentConfig != null && "Timeout".equals(localName)) {
				currentConfig.setTimeout(text);
				text = "";
			} else if (currentConfig != null && "PlayDelay".equals(localName)) {
				currentConfig.setPlayDelay(text);
				text = "";
			} else if (currentConfig != null && "InitTrackArgs".equals(localName)) {
				currentConfig.setInitTrackArgs(text);
				text = "";
			} else if (currentConfig != null
					&& "_support_3675_only".equals(localName)) {
				currentConfig.set_support_3675_only(text);
				text = "";
			} else if (currentConfig != null && "MaxAmplitude".equals(localName)) {
				currentConfig.setMaxAmplitude(text);
				text = "";
			} else if (currentConfig != null && "ResponseDelay".equals(localName)) {
				currentConfig.setResponseDelay(text);
				text = "";
			} else if (currentConfig != null
					&& "ResponsePreLength".equals(localName)) {
				currentConfig.setResponsePreLength(text);
				text = "";
			} else if (currentConfig != null && "PreLength".equals(localName)) {
				currentConfig.setPreLength(text);
				text = "";
			} else if (currentConfig != null && "EndLength".equals(localName)) {
				currentConfig.setEndLength(text);
				text = "";
			} else if (currentConfig != null && "deviceType".equals(localName)) {
				System.out.println(text);
				currentConfig.setDeviceType(text);
				text = "";
			}  else if (currentConfig != null && "mobile".equals(localName)) {
				inMobileElement = false;
				configs.add(currentConfig);
			}
		}
		if ("mobile".equals(localName)) {
			inOtherMobileElement = false;
		}
		if(inVersionElement){
			if ("version".equals(localName)) {
				inVersionElement = false;
			}
		}
		if(inImmediateElement){
			// immediate applies to the most recent matching entry, even one already closed, unless
			// it sits in another model's mobile element. text is cleared either way.
			if("immediate".equals(localName)){
				// No entry matched this device's model
				if (currentConfig != null && !inOtherMobileElement) {
					currentConfig.setImmediate(text);
				}
				text = "";
				inImmediateElement = false;
			}
		}
	}

}
