// Stand-in for EC's framework (eccore): what the screens framework calls on a document transformer.
package com.ec.eccore.util.transform;

import com.ec.eccore.controller.event.ViewEvent;

import java.util.Map;

import org.dom4j.Document;

public interface IDocumentTransformer {

	Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException;
}
