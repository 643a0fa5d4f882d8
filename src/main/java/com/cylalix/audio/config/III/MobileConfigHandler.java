/*
 * Walks a mobile configuration XML document with SAX and keeps only the mobile entries whose model
 * attribute equals the running device's Build.MODEL. startElement clears the text buffer and opens
 * a new MobileConfig for a matching entry, and characters accumulates text while a config exists.
 * endElement copies that text into the config field named by the closing tag and, when a matching
 * mobile element closes, adds the config to the list. The version comes from a version element's
 * attribute, and immediate goes to the most recently matched config. One parse fills the handler,
 * and its getters are read afterwards.
 */
package com.cylalix.audio.config.III;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {
	private final static String TAG = "MobileCfgHandler";
	/**
	 * Every matched entry in document order; a model listed twice gives two items here.
	 */
	private List configs = new ArrayList();
	
    /**
     * The most recently matched entry. It stays set after its mobile element closes, so getConfig
     * returns the last match, or null when the device model is not listed.
     */
    private MobileConfig config;
    private String text = "";
    
    /**
     * inMobile is true only inside a matching mobile element, and inOtherMobile inside one whose
     * model differs. inOtherMobile is used only to keep immediate out of another model's entry.
     */
    private boolean inMobile = false;
    private boolean inOtherMobile = false;
    
    private boolean inVersion = false;
    private String version;
    
    private boolean inImmediate = false;
    private String immediate;
    
    /**
     * @return the version
     */
    public String getVersion() {
    	return version;
    }

    public MobileConfig getConfig() {
        return config;
    }
    
    public List getConfigs() {
    	return configs;
    }
    
    public MobileConfigHandler() {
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
        // Text is captured only after a matching mobile has started. Chunks are appended to the
        // stored text, which is cleared at each start tag.
        if (config != null) {
        	text = text + new String(ch, start, length);
        }
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) 
    		throws SAXException {
    	super.startElement(uri, localName, qName, atts);
    	// Because the buffer is cleared here, a field receives only the text after its own start
    	// tag, and text between sibling elements is dropped.
    	text = "";
    	String model = Build.MODEL;
    	// A mobile element with no model attribute yields null, which never equals Build.MODEL, so
    	// it counts as another model.
    	if ("mobile".equals(localName) && model.equals(atts.getValue("model"))) {
            config = new MobileConfig();
            config.setModel(atts.getValue("model"));
            inMobile = true;
        } else if ("mobile".equals(localName)) {
            inOtherMobile = true;
        }
    	
    	if ("version".equals(localName)) {
    		// The value comes from the attribute, not the element text, and a second version
    		// element overwrites it.
    		version = atts.getValue("version");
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
    	
    	if (inMobile) {
        	// Each child tag name maps to one setter by case-sensitive match. Tags not listed
        	// here, such as model and immediate, are skipped by this chain.
        	if (config != null && "factory".equals(localName)) {
        		config.setFactory(text);
        		text = "";
        	} else if (config != null && "MinAmplitude".equals(localName)) {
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
        	} else if (config != null && "PreLength".equals(localName)) {
        		config.setPreLength(text);
        		text = "";
        	} else if (config != null && "EndLength".equals(localName)) {
        		config.setEndLength(text);
        		text = "";
        	} else if (config != null && "deviceType".equals(localName)) {
        		config.setDeviceType(text);
        		text = "";
        	} else if (config != null && "mobile".equals(localName)) {
        		inMobile = false;
        		// 当前机型的配置读取完成，加入列表
        		configs.add(config);
        	}
    	}
    	
    	// Runs for every closing mobile tag, after the matched-entry branch, so both mobile flags
    	// are clear once any mobile element ends.
    	if ("mobile".equals(localName)) {
    		inOtherMobile = false;
    	}
    	
    	if (inVersion && "version".equals(localName)) {
    		inVersion = false;
    	}
    	
    	// This is checked outside the mobile block, so the value goes into whichever config was
    	// matched most recently, if any, unless it sits in another model's mobile element.
    	if (inImmediate && "immediate".equals(localName)) {
    		if (config != null && !inOtherMobile) {
    			config.setImmediate(text);
    		}
    		// The buffer and flag are reset even when the value is not stored.
    		text = "";
    		inImmediate = false;
    	}
    }
}
