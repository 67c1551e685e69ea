/*
 * Shifts a named date property of the object in a view document by a configured number of days.
 * transform reads the property name and the integer offset from args. It then scans the properties
 * under /data/object and replaces the datavalue of each one with that exact name with the date
 * from DateHelper.getRelativeDate. A date that fails to parse is logged and left as it was, and
 * the document is still returned.
 */
package com.ec.sale.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * 
 * This transformer adds a date offset to a date given as argument.
 * 
 * User should specify the attribute name of the date property which should be updated and the offset in days.
 * 
 */
public class DateOffsetTransformer implements IDocumentTransformer {

	private Logger log = Logger.getLogger(DateOffsetTransformer.class);

	private static final XPath objectXPath = DocumentHelper.createXPath("/data/object");

	@SuppressWarnings("unchecked")
	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {

		String date_prop = (String) args.get("DATEATTRIBUTE");
		String str_offset = (String) args.get("OFFSET");
		// OFFSET must be an integer string such as "1" or "-2". A missing or non-numeric value
		// throws NumberFormatException before the document is touched.
		int offset = Integer.valueOf(str_offset);

		log.debug("Received the following arguments: date property [" + date_prop + "] offset [" + offset + "]");

		Element objectElement = (Element) objectXPath.selectSingleNode(data);
		List properties = objectElement.selectNodes("property");

		for (Iterator it = properties.iterator(); it.hasNext();) {
			Element property = (Element) it.next();
			String name = property.attributeValue("name");

			// The name match is exact and case-sensitive, and every matching property is shifted,
			// not only the first.
			if (name.equals(date_prop)) {
				String old_date = property.attributeValue("datavalue");

				String new_date;
				try {
					new_date = DateHelper.getRelativeDate(old_date, offset);
					// addAttribute overwrites the existing datavalue, so the old date survives
					// only in the debug log.
					property.addAttribute("datavalue", new_date);

					log.debug("Replace value for property [" + date_prop + "] from " + old_date + " to " + new_date);
				} catch (ParseException e) {
					log.error("Unable to calcualte offset date for " + old_date);
					e.printStackTrace();
				}

			}

		}

		return data;
	}

}
