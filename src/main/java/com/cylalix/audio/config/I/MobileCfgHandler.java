/*
 * A SAX handler that walks a config XML document and builds a MobileConfig only for mobile
 * elements whose model attribute equals Build.MODEL. Start tags clear a shared text buffer and
 * characters fills it. Inside a matching entry, end tags copy the buffer into the field named by
 * the element, and the closing mobile tag adds the entry to configList. Entries for other models
 * are skipped but flagged, so an immediate element inside them is not taken. The handler keeps the
 * last version attribute seen, and its state is never reset between documents, so each instance
 * serves one parse.
 */
package com.cylalix.audio.config.I;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileCfgHandler extends DefaultHandler {
    /**
     * True between the start and end of a matching mobile element; field elements are read only
     * while it is set.
     */
    private boolean inMobileBlock = false;
    private String textBuffer = "";
    /**
     * The most recent matching entry. It stays set after its element closes and is replaced when
     * another matching entry starts, so getMatchedConfig gives the last match or null.
     */
    private MobileConfig currentConfig;
    private String version;
    private boolean inVersionBlock = false;
    /**
     * Matching entries in document order. An entry is added only when its closing mobile tag is
     * seen.
     */
    private List configList = new ArrayList();
    private String lastImmediate;
    private boolean inImmediateBlock = false;
    /**
     * Set while inside a mobile entry for another model, and cleared by any closing mobile tag.
     */
    private boolean inOtherMobileBlock = false;
    private static final String TAG = "MobileCfgHandler";

    public String getVersion() {
        return this.version;
    }

    public MobileConfig getMatchedConfig() {
        return currentConfig;
    }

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
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Text is kept only once a matching entry has started. Each call appends to the buffer,
        // which is cleared at every start tag, so an element's value is all of its text.
        if (currentConfig != null)
            textBuffer += new String(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        textBuffer = "";
        // The model is compared exactly. A mobile element without a model attribute never matches,
        // since equals with a null argument is false.
        String model = Build.MODEL;
        if ("mobile".equals(localName)) {
            if (model.equals(attributes.getValue("model"))) {
                currentConfig = new MobileConfig();
                currentConfig.setModel(attributes.getValue("model"));
                this.inMobileBlock = true;
            } else {
                this.inOtherMobileBlock = true;
            }
        }

        if ("version".equals(localName)) {
            // The version is taken from the attribute, not the element text, and a later version
            // element overwrites it.
            this.version = attributes.getValue("version");
            this.inVersionBlock = true;
        }

        if ("immediate".equals(localName))
            this.inImmediateBlock = true;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Element names are matched case-sensitively to the setters. An unknown name inside a
        // matching entry is ignored, and its text is dropped at the next start tag.
        if (this.inMobileBlock) {
            if ((currentConfig != null) && ("factory".equals(localName))) {
                currentConfig.setFactory(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("MinAmplitude".equals(localName))) {
                currentConfig.setMinAmplitude(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("PCMBuffer".equals(localName))) {
                currentConfig.setPCMBuffer(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("SampleRate".equals(localName))) {
                currentConfig.setSampleRate(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("ResponseDelayFir".equals(localName))) {
                currentConfig.setResponseDelayFir(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("Timeout".equals(localName))) {
                currentConfig.setTimeout(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("PlayDelay".equals(localName))) {
                currentConfig.setPlayDelay(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("InitTrackArgs".equals(localName))) {
                currentConfig.setInitTrackArgs(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("_support_3675_only".equals(localName))) {
                currentConfig.set_support_3675_only(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("MaxAmplitude".equals(localName))) {
                currentConfig.setMaxAmplitude(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("ResponseDelay".equals(localName))) {
                currentConfig.setResponseDelay(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("ResponsePreLength".equals(localName))) {
                currentConfig.setResponsePreLength(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("PreLength".equals(localName))) {
                currentConfig.setPreLength(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("EndLength".equals(localName))) {
                currentConfig.setEndLength(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("deviceType".equals(localName))) {
                currentConfig.setDeviceType(textBuffer);
                textBuffer = "";
            } else if ((currentConfig != null) && ("mobile".equals(localName))) {
                this.inMobileBlock = false;
                configList.add(currentConfig);
            }

        }

        if ((this.inVersionBlock) && ("version".equals(localName)))
            this.inVersionBlock = false;

        // immediate is taken inside a matching mobile entry or outside any entry, and it goes to the
        // most recent match. Before any match it is dropped.
        if ((this.inImmediateBlock) && ("immediate".equals(localName))) {
            if ((currentConfig != null) && !this.inOtherMobileBlock)
                currentConfig.setImmediate(textBuffer);
            textBuffer = "";
            this.inImmediateBlock = false;
        }

        // Because this flag is cleared at the end of every mobile element, an immediate placed
        // after a non-matching entry goes to the last match again.
        if ("mobile".equals(localName))
            this.inOtherMobileBlock = false;
    }
}
