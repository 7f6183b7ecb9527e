/*
 * Opens the URL's stream, runs it through a SAX parser, and copies the attributes of each
 * backgrounds element into the one ParsedDataSet owned by this parser. getParsedDataSet returns
 * that same object, so its fields hold values only after init has run without throwing.
 */
package zenmelix.app.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the web backgrounds descriptor, for example
 * &lt;backgrounds numBack="3" numStart="1" extension=".png" nameBack="bubble"/&gt;.
 */
public class ParserXML {

	private final ParsedDataSet dataSet = new ParsedDataSet();

	public void init(URL url) throws IOException, SAXException, ParserConfigurationException {
		InputStream in = url.openStream();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// Every other element is skipped; if the document holds several backgrounds
					// elements, the last one overwrites the fields.
					if (!"backgrounds".equals(qName)) return;
					// A missing or non-numeric numBack or numStart makes parseInt throw
					// NumberFormatException, which leaves init with the earlier fields already
					// set.
					dataSet.numBack = Integer.parseInt(attributes.getValue("numBack"));
					dataSet.numStart = Integer.parseInt(attributes.getValue("numStart"));
					dataSet.extension = attributes.getValue("extension");
					dataSet.nameBack = attributes.getValue("nameBack");
				}
			});
		} finally {
			// Runs in finally, so the stream is closed whether parsing succeeds or throws.
			in.close();
		}
	}

	public ParsedDataSet getParsedDataSet() {
		return dataSet;
	}
}
