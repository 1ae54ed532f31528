package com.calvato.metam;

import com.calvato.adds.METAR;
import com.calvato.adds.METARHandler;
import com.calvato.adds.TAF;
import com.calvato.adds.TAFHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Routes each METAR or TAF/Station element to its own handler by swapping the reader's content
 * handler. Results collect in the lists here.
 */
public class SAXHandler extends DefaultHandler {
	private XMLReader reader;
	private List<METAR> METARS = new ArrayList<METAR>();
	// used during parsing as a holder for the current TAF element
	private TAF taf = new TAF();
	private List<TAF> TAFS = new ArrayList<TAF>();

	public SAXHandler(XMLReader reader) {
		this.reader = reader;
	}

	public List<METAR> getMETARS() {
		return METARS;
	}

	/**
	 * taf holds the TAF element being parsed and starts as an empty TAF.
	 */
	public TAF getTaf() {
		return taf;
	}

	public List<TAF> getTAFS() {
		return TAFS;
	}

	public void setTaf(TAF taf) {
		this.taf = taf;
	}

	public METAR addMETAR(METAR metar) {
		METARS.add(metar);
		return metar;
	}

	public TAF addTAF(TAF taf) {
		TAFS.add(taf);
		return taf;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Find out what type of element we have, and set a new content handler
		// accordingly
		if ("METAR".equals(qName)) {
			// set handler to METAR
			reader.setContentHandler(new METARHandler(reader, this));
		} else if ("TAF".equals(qName) || "Station".equalsIgnoreCase(qName)) {
			// a Station element is also handled by the TAF handler
			reader.setContentHandler(new TAFHandler(reader, this));
		}
	}
}
