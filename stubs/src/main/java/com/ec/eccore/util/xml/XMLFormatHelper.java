// Stand-in for EC's framework (eccore): writes a dom4j document as indented XML.
package com.ec.eccore.util.xml;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLFormatHelper {

	public static String toXml(Document document) throws IOException {
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
		writer.write(document);
		writer.close();
		return out.toString();
	}
}
