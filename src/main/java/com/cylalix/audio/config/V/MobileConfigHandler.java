/*
 * Collects, from a SAX event stream, the settings of each mobile element whose model attribute
 * equals the running device's Build.MODEL, and skips entries for other models. startElement clears
 * the text buffer and opens a MobileConfig on a matching mobile element. characters appends text
 * only once a config exists. endElement copies the buffered text into the setter named by the
 * closing element, and adds the config to the list when its mobile element closes. The callbacks
 * share the buffer and the block flags, and nothing resets them, so one instance serves one parse;
 * the getters are read after parse returns.
 */
package com.cylalix.audio.config.V;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {
	/**
	 * Character data gathered since the most recent start tag; it is cleared on every start tag
	 * and after each stored value, so a value is the text between an element's start and end tags.
	 */
	private String text = "";
	/**
	 * True from a matching mobile start tag until that element closes; only then are child end
	 * tags stored into currentConfig.
	 */
	private boolean inMobileBlock = false;
	private boolean inImmediate = false;
	/**
	 * Set while inside a mobile element for another model; only the immediate handling reads it.
	 */
	private boolean inOtherMobileBlock = false;
	/**
	 * Every matching config, appended when its mobile element closes; entries for other models
	 * never enter it.
	 */
	private List configs = new ArrayList();
	/**
	 * Config of the last matching mobile element, still set after that element closes; null when
	 * the document has no entry for this model.
	 */
	private MobileConfig currentConfig;
	/**
	 * Taken from a version element's version attribute; null when none appears, and each later
	 * version element overwrites it.
	 */
	private String version;
	private boolean inVersion = false;
	private String lastVersion;

	private static final String TAG = "MobileCfgHandler";

	public String getVersion() {
		return this.version;
	}

	public MobileConfig getCurrentConfig() {
		return this.currentConfig;
	}

	public List getConfigs() {
		return this.configs;
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void endDocument() {
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Chunks are concatenated because a parser may split one text node across several calls;
		// nothing is gathered before a model has matched.
		super.characters(ch, start, length);

		if (this.currentConfig != null)
			this.text += new String(ch, start, length);
	}

	public void startElement(String namespaceURI, String lcoalName,
			String qname, Attributes attr) throws SAXException {
		super.startElement(namespaceURI, lcoalName, qname, attr);
		// Clearing here keeps text that came before a child's start tag, such as whitespace after
		// the mobile start tag, out of that child's value.
		this.text = "";
		// A mobile element without a model attribute takes the other-model branch, because
		// equals(null) is false.
		String phoneType = Build.MODEL;

		// only the entry matching this device's model is parsed
		if (("mobile".equals(lcoalName)) && (phoneType.equals(attr
				.getValue("model")))) {
			// A second matching entry replaces currentConfig; the earlier one stays in configs
			// once its element has closed.
			this.currentConfig = new MobileConfig();
			this.currentConfig.setModel(attr.getValue("model"));

			this.inMobileBlock = true;
		} else if ("mobile".equals(lcoalName))
			this.inOtherMobileBlock = true;
		if ("version".equals(lcoalName)) {
			this.version = attr.getValue("version");
			this.inVersion = true;
		}
		if ("immediate".equals(lcoalName))
			this.inImmediate = true;
	}

	public void endElement(String uri, String lcoalName, String qname)
			throws SAXException {
		super.endElement(uri, lcoalName, qname);

		// Child names not listed below leave text as it is, so only the next start tag clears it.
		if (this.inMobileBlock) {
			if ((this.currentConfig != null)
					&& ("factory".equals(lcoalName))) {
				this.currentConfig.setFactory(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("MinAmplitude".equals(lcoalName))) {
				this.currentConfig.setMinAmplitude(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("PCMBuffer".equals(lcoalName))) {
				this.currentConfig.setPCMBuffer(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("SampleRate".equals(lcoalName))) {
				this.currentConfig.setSampleRate(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("ResponseDelayFir".equals(lcoalName))) {
				this.currentConfig.setResponseDelayFir(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("Timeout".equals(lcoalName))) {
				this.currentConfig.setTimeout(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("PlayDelay".equals(lcoalName))) {
				this.currentConfig.setPlayDelay(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("InitTrackArgs".equals(lcoalName))) {
				this.currentConfig.setInitTrackArgs(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("_support_3675_only".equals(lcoalName))) {
				this.currentConfig.set_support_3675_only(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("MaxAmplitude".equals(lcoalName))) {
				this.currentConfig.setMaxAmplitude(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("ResponseDelay".equals(lcoalName))) {
				this.currentConfig.setResponseDelay(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("ResponsePreLength".equals(lcoalName))) {
				this.currentConfig.setResponsePreLength(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("PreLength".equals(lcoalName))) {
				this.currentConfig.setPreLength(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("EndLength".equals(lcoalName))) {
				this.currentConfig.setEndLength(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("deviceType".equals(lcoalName))) {
				this.currentConfig.setDeviceType(this.text);
				this.text = "";
			} else if ((this.currentConfig != null)
					&& ("mobile".equals(lcoalName))) {
				this.inMobileBlock = false;
				// Collection ends here, but currentConfig stays set, so characters keeps buffering
				// text for later elements.
				this.configs.add(this.currentConfig);
			}
		}
		// Any closing mobile tag clears this flag, including the close of the matched block.
		if ("mobile".equals(lcoalName))
			this.inOtherMobileBlock = false;
		if (this.inVersion) {
			if ("version".equals(lcoalName))
				this.inVersion = false;
		}
		if (this.inImmediate) {
			if (("immediate".equals(lcoalName))) {
				// An immediate element may sit outside any mobile block; its text goes to the most
				// recently matched config, or is only cleared when none has matched yet or it sits
				// in another model's mobile block.
				if ((this.currentConfig != null) && !this.inOtherMobileBlock)
					this.currentConfig.setImmediate(this.text);
				this.text = "";
				this.inImmediate = false;
			}
		}
	}
}
