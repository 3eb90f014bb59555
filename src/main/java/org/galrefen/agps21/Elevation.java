/*
 * Looks up the ground elevation at a latitude and longitude by fetching an XML document from an
 * elevation service and parsing it with SAX. The handler gathers the text of each Elevation
 * element and converts it from meters to feet into fElevation. seekElevation then returns that
 * value rounded to whole feet, or -100000 when the request fails with an I/O error.
 */
package org.galrefen.agps21;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Elevation {

    /**
     * Not reset between calls: when a response has no Elevation element or fails to parse, the
     * last value parsed on this instance is returned, or 0 if there is none.
     */
    double fElevation = 0.0;

    public int seekElevation(double dLatitude, double dLongitude) {
        SAXParser parser;
        SAXParserFactory factory;
        factory = SAXParserFactory.newInstance();

        try {
            parser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            parser = null;
            e.printStackTrace();
        } catch (SAXException e) {
            parser = null;
            e.printStackTrace();
        }

        DefaultHandler handler = new DefaultHandler() {
            // Set at an Elevation start tag and cleared at the next end tag; text outside that
            // span is ignored.
            boolean inElevation = false;
            // The parser may hand the text over in several pieces, so it is gathered here.
            StringBuilder elevationText = new StringBuilder();

            // never load external entities from the response
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }

            @Override
            public void startElement(String uri, String localName,
                                     String qName, Attributes attributes)
                    throws SAXException {

                // The name match ignores case; when several Elevation elements appear, the last
                // one parsed wins.
                if (qName.equalsIgnoreCase("Elevation")) {
                    inElevation = true;
                    elevationText.setLength(0);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName)
                    throws SAXException {

                // The whole text of an Elevation element is parsed at its end tag.
                if (inElevation) {
                    // meters to feet
                    fElevation = Double.parseDouble(elevationText.toString().trim()) * 3.2808399;
                    inElevation = false;
                }
            }

            @Override
            public void characters(char ch[], int start, int length)
                    throws SAXException {

                if (inElevation) {
                    elevationText.append(ch, start, length);
                }
            }

        };

        try {
            // The system property "agps21.elevation.url" points the lookup at another service.
            parser.parse(
                    System.getProperty("agps21.elevation.url", "https://maps.googleapis.com/maps/api/elevation/xml") + "?locations="
                            + dLatitude + "," + dLongitude
                            + "&sensor=false&key=YOUR_API_KEY", handler); // parse the Google XML file

        } catch (SAXException e) {
            // A malformed response falls through and returns whatever fElevation holds.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // -100000 tells the caller the request failed, apart from any real reading.
            return -100000;
        }

        // Rounds to the nearest foot: 100 m is 328.08399 ft and returns 328, while 1234.5 ft
        // returns 1235.
        return (int) Math.round(fElevation);
    }
}
