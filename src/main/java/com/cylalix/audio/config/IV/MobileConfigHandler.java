/*
 * Parses mobile configuration XML through SAX callbacks and keeps only the mobile elements whose
 * model attribute equals the running device's Build.MODEL. startElement clears the text buffer and
 * raises flags for mobile, version and immediate elements. endElement hands the buffered text to
 * the MobileConfig setter named by the closing tag. Each matching mobile is appended to the list
 * when it closes, and config keeps pointing at the last one. startDocument resets no field, so
 * each parse needs a new handler.
 */
package com.cylalix.audio.config.IV;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {
	
	private static final String TAG = "MobileCfgHandler";
	
	/**
	 * Every matching mobile is added in document order when its end tag is seen, so a model listed
	 * twice gives two entries.
	 */
	private List configs = new ArrayList();
	
	/**
	 * Null until a matching mobile starts, and never set back to null afterwards. After the parse
	 * it is the last matching mobile, which getConfig returns.
	 */
	private MobileConfig config;
	
	/**
	 * Read from the version attribute of the version element, not from its text. It stays null
	 * when no such element exists, and a later version element overwrites an earlier one.
	 */
	private String version;
	
	private boolean inVersion = false;		//是否在版本元素中
	
	private boolean inMobile = false;		//是否在当前机型元素中
	
	private boolean inImmediate = false;	//是否在立即生效元素中
	
	/**
	 * Raised for a mobile of another model, or one with no model attribute, so that an immediate
	 * element inside it is ignored. It is cleared by any mobile end tag, so nesting is not
	 * tracked.
	 */
	private boolean inOtherMobile = false;
	
	/**
	 * Because every start tag resets it, <Timeout>500</Timeout> leaves "500" here when the end tag
	 * arrives. Whitespace between tags is also collected, but the next start tag discards it.
	 */
	private String text = "";				//设置元素的值
	
	private String lastImmediate;
	
	public String getVersion(){
		return version;
	}
	
	/**
	 * Null when no mobile element matched Build.MODEL.
	 */
	public MobileConfig getConfig(){
		return config;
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
		
		// Text is captured only after a matching mobile has started, and successive calls for one
		// element are appended to each other.
		if (config != null) {
			text += new String(ch, start, length);
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		String model = Build.MODEL;
		text = "";
				
		// A missing model attribute makes equals return false, so that element takes the
		// other-model branch. The stored model is the attribute value, which equals Build.MODEL on
		// this path.
		if ("mobile".equals(localName) && model.equals(attributes.getValue("model") )) {		//只处理当前机型的mobile元素
			config = new MobileConfig();
			config.setModel(attributes.getValue("model"));
			inMobile = true;
		} else if ("mobile".equals(localName)) {
			inOtherMobile = true;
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
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if(inMobile){

		   // Each setter receives all text gathered since this element's start tag. Names match
		   // case-sensitively, and an unrecognised child leaves config unchanged.
		   if (config != null && "factory".equals(localName)) {
			   config.setFactory(text);
			   text = "";
		   }
		   else if (config != null && "MinAmplitude".equals(localName)) {
			   config.setMinAmplitude(text);
			   text = "";
		   } else if (config != null && "PCMBuffer".equals(localName)) {
			   config.setPCMBuffer(text);
			   text = "";
		   } else if (config != null && "SampleRate".equals(localName)) {
			   config.setSampleRate(text);
			   text = ""; 
		   } else if (config != null && "ResponseDelayFir".equals(localName)) {
			   config.setResponseDelayFir(text);
			   text = "";
		   } else if (config != null && "Timeout".equals(localName)) {
			   config.setTimeout(text);
			   text = "";
		   } else if (config != null && "PlayDelay".equals(localName)) {
			   config.setPlayDelay(text);
			   text = "";
		   } else if (config != null && "InitTrackArgs".equals(localName)) {
			   config.setInitTrackArgs(text);
			   text = "";
		   } else if (config != null && "_support_3675_only".equals(localName)) {
			   config.set_support_3675_only(text);
			   text = "";
		   } else if (config != null && "MaxAmplitude".equals(localName)) {
			   config.setMaxAmplitude(text);
			   text = "";
		   } else if (config != null && "ResponseDelay".equals(localName)) {
			   config.setResponseDelay(text);
			   text = "";
		   } else if (config != null && "ResponsePreLength".equals(localName)) {
			   config.setResponsePreLength(text);
			   text = "";
		   }
		   else if (config != null && "PreLength".equals(localName)) {
			   config.setPreLength(text);
			   text = "";
		   }
		   else if (config != null && "EndLength".equals(localName)) {
			   config.setEndLength(text);
			   text = "";
		   }
		   else if (config != null && "deviceType".equals(localName)) {
			   config.setDeviceType(text);
			   text = "";
		   }
		   else if (config != null && "mobile".equals(localName)) {
			   // Only the end of a matching mobile adds to the list, and the same object is still
			   // referenced by config.
			   inMobile = false;
			   configs.add(config);
		   }
		}
		if(inVersion){
			if ("version".equals(localName)) {
				inVersion = false;
			}
		}
		if ("mobile".equals(localName)) {
			inOtherMobile = false;
		}
		// Handled outside the inMobile check: immediate outside another model's mobile applies to
		// the most recent matching config, and its text is dropped when none has matched yet.
		if(inImmediate){
			if("immediate".equals(localName)){
				if (config != null && !inOtherMobile) {
					config.setImmediate(text);
				}
				text = "";
				inImmediate = false;
			}
		}
	}


}
