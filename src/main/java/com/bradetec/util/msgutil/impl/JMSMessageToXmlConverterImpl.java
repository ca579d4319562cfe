package com.bradetec.util.msgutil.impl;

import com.bradetec.util.msgutil.ConverterException;
import com.bradetec.util.msgutil.JMSMessageToXmlConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import progress.message.jclient.Header;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.XMLMessage;

/**
 * A simple Message to XML converter.
 * 
 */
public class JMSMessageToXmlConverterImpl implements JMSMessageToXmlConverter{

	private DocumentBuilder m_builder;
	private Schema m_schema;
	
	public JMSMessageToXmlConverterImpl() {
		// On failure the stack trace is printed and the fields stay null, so later conversions
		// fail with an exception, which the public methods wrap as ConverterException.
		try {
			m_builder = BuilderFactory.newBuilder();
			m_schema = SchemaFactory.newSchema();
		} catch (Exception e) {
			// this shouldn't happen
			e.printStackTrace();
		}
		
	}
	
	public JMSMessageToXmlConverterImpl(String schemaURI) {
		try {
			m_builder = BuilderFactory.newBuilder();
			m_schema = SchemaFactory.newSchema(schemaURI);
		} catch (Exception e) {
			// this shouldn't happen
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Return a Document representation of a Message. Note that there is no
	 * validation done against any specific XSD, i.e. this makes sure that the XML
	 * that is formed from the specified JMS Message is well-formed XML, but no
	 * guarantees beyond that (e.g. no conformance to any schema). 
	 * 
	 * @param msg Message to convert
	 * @return Document XML representation of specified Message
	 * @throws ConverterException if unable to render a well-formed XML representation of
	 *                            the specified Message
	 */
	public Document getAsDocument(Message msg) throws ConverterException {
		try {
			// Any exception from conversion, including unchecked ones, is wrapped so callers only
			// see ConverterException.
			return convert(msg);
		} catch (Exception e) {
			throw new ConverterException("Not able to get Document representation of Message", e);
		}
	}
	
	
	/**
	 * Return a Document representation of a Message Part. Note that there is no
	 * validation done against any specific XSD, i.e. this makes sure that the XML
	 * that is formed from the specified JMS Message Part is well-formed XML, but no
	 * guarantees beyond that (e.g. no conformance to any schema). 
	 * 
	 * @param part Message Part to convert
	 * @return Document XML representation of specified Message Part
	 * @throws ConverterException if unable to render a well-formed XML representation of
	 *                            the specified Message Part
	 */
	public Document getAsDocument(Part part) throws ConverterException {
		try {
			return convert(part);
		} catch (Exception e) {
			throw new ConverterException("Not able to get Document representation of Part", e);
		}
	}
	
	
	/**
	 * Return a String representation of a Message. Note that there is no
	 * validation done against any specific XSD, i.e. this makes sure that the XML
	 * that is formed from the specified JMS Message is well-formed XML, but no
	 * guarantees beyond that (e.g. no conformance to any schema). 
	 * 
	 * @param msg Message to convert
	 * @return String XML representation of specified Message
	 * @throws ConverterException if unable to render a well-formed XML representation of
	 *                            the specified Message
	 */
	public String getAsString(Message msg) throws ConverterException {
		try {
			Document document = convert(msg);
			return SerializeUtils.serializeAsXml(document);
		} catch (Exception e) {
			throw new ConverterException("Not able to get String representation of Message", e);
		}
	}

	
	/**
	 * Return a String representation of a Message Part. Note that there is no
	 * validation done against any specific XSD, i.e. this makes sure that the XML
	 * that is formed from the specified JMS Message Part is well-formed XML, but no
	 * guarantees beyond that (e.g. no conformance to any schema). 
	 * 
	 * @param part Message Part to convert
	 * @return String XML representation of specified Message Part
	 * @throws ConverterException if unable to render a well-formed XML representation of
	 *                            the specified Message Part
	 */
	public String getAsString(Part part) throws ConverterException {
		try {
			Document document = convert(part);
			return SerializeUtils.serializeAsXml(document);
		} catch (Exception e) {
			throw new ConverterException("Not able to get String representation of Part", e);
		}
	}

	/**
	 * worker method to generate a Document from a Message Part
	 */
	private Document convert(Part part) throws Exception {

		Document partDoc = m_builder.newDocument();
		Element  msgPart = m_schema.createPartElement(partDoc);
		
		partDoc.appendChild(msgPart);
		setPartType(msgPart, part);

		return partDoc;
	}

	
	/**
	 * worker method to generate a Document from a message
	 */
	private Document convert(Message msg) throws Exception {
		
		Document msgDocument = m_builder.newDocument();
		Element msgElement;
		
		// MultipartMessage is tested first; if a message type matches more than one branch, the
		// first match wins, so keep this order when adding types.
		if (msg instanceof MultipartMessage) {

			msgElement = m_schema.createMessageElement(msgDocument, MessageType.MULTI_PART_MESSAGE);
			configHeaderAndProperties(msg, msgDocument, msgElement);

			Element msgPart;
			MultipartMessage mpm = (MultipartMessage) msg;
			// Each part gets its own element in document order; parts are not given the
			// text/plain-only shortcut of message bodies but go through setPartType.
			for (int i = 0; i < mpm.getPartCount(); i++) {
				msgPart = m_schema.createPartElement(msgDocument);
				msgElement.appendChild(msgPart);
				Part part = mpm.getPart(i);
				setPartType(msgPart, part);
			}

		} else if (msg instanceof XMLMessage) {

			msgElement = m_schema.createMessageElement(msgDocument, MessageType.XML_MESSAGE);
			configHeaderAndProperties(msg, msgDocument, msgElement);

			Element bodyPart = m_schema.createBodyElement(msgDocument);
			msgElement.appendChild(bodyPart);

			setBodyType(bodyPart, ((XMLMessage) msg).getText(), "text/xml");

		} else if (msg instanceof TextMessage) {

			msgElement = m_schema.createMessageElement(msgDocument, MessageType.TEXT_MESSAGE);
			configHeaderAndProperties(msg, msgDocument, msgElement);

			Element bodyPart = m_schema.createBodyElement(msgDocument);
			msgElement.appendChild(bodyPart);

			setBodyType(bodyPart, ((TextMessage) msg).getText(), "text/plain");

		} else {
			// any other message: headers and properties only

			msgElement = m_schema.createMessageElement(msgDocument, MessageType.MESSAGE);
			configHeaderAndProperties(msg, msgDocument, msgElement);

		}

		return msgDocument;
		
	}
	
	private void configHeaderAndProperties(Message msg, Document msgDocument, Element msgElement) throws Exception {
		// The element must become the document root before setHeaders and setProperties, since
		// both append to msgDocument.getFirstChild().
		msgDocument.appendChild(msgElement);
		setHeaders(msgDocument, msg);
		
        setProperties(msgDocument,msg);

	}
	
	/**
	 * set header elements
	 */
	private void setHeaders(Document msgDocument,Message msg) throws Exception {
		//Add Headers
		Element msgElement = (Element)msgDocument.getFirstChild();
		Element newElementNode;
		
		// HashMap iteration order is unspecified, so header elements may appear in any order.
		HashMap<String,Object> jmsProperties = getJMSProperties(msg);
		Iterator<String> keys = jmsProperties.keySet().iterator();
		while (keys.hasNext()) {
			String hdrName = keys.next();
			Object obj = jmsProperties.get(hdrName);
			// Only destinations can be absent here; the other headers are always stored as
			// strings.
			if (obj == null) {
				continue;
			}
			String value = null;
			String destType = null;
			// Destinations get a destType so the header element records whether the name belongs
			// to a Queue or a Topic.
			if (obj instanceof Queue) {
					destType = "Queue";
					value = ((Queue)obj).getQueueName();
			} else if (obj instanceof Topic) {
					destType = "Topic";
					value = ((Topic)obj).getTopicName();
			} else {
				value = obj.toString();
			}
			newElementNode = m_schema.createHeaderElement(msgDocument,hdrName,value,destType);
			msgElement.appendChild(newElementNode);
		}
	}
	
	/**
	 * set property elements
	 */
	private void setProperties(Document msgDocument,Message msg) throws Exception {
    	//Add Properties
        Element msgElement = (Element)msgDocument.getFirstChild();
        Element newElementNode;
        Enumeration iter = msg.getPropertyNames();
        while (iter.hasMoreElements()) {
        	String propName = (String)iter.nextElement();
        	Object propObj =  msg.getObjectProperty(propName);
			String value = propObj == null ? null : propObj.toString();
			// Properties whose value is null or an empty string are left out entirely.
			if (value == null || value.length() == 0) {
				continue;
			}
        	String javaClassName = null;
        	// String values carry no class name; other types keep their Java class name, e.g. a
        	// property holding Integer 5 becomes value "5" with java.lang.Integer.
        	if (!(propObj instanceof String))
        	{
        		javaClassName = propObj.getClass().getName();
        	}
        	newElementNode = m_schema.createPropertyElement(msgDocument,propName,value,javaClassName);
        	msgElement.appendChild(newElementNode);
        }
    }


	
	/**
	 * set part content and sub elements for multi-part message
	 */
	private void setPartType(Element msgPart, Part part) throws Exception {

		Document document = msgPart.getOwnerDocument();
		
		// A part may have no content type; the null checks below allow for that.
		if ("text/plain".equals(part.getHeader().getContentType())) {
			
			// always handle text/plain as-is
			Node valueNode = document.createTextNode(coercePartContentToString(part));
			msgPart.appendChild(valueNode);
			
		} else if (m_schema.useCDATAForPartAndBodyContent()) {

			// handle as-is
			Node valueNode = document.createTextNode(coercePartContentToString(part));
			msgPart.appendChild(valueNode);

		} else {

			// handle as XML - just handle as text if not well-formed
			try {
				// Content is parsed as UTF-8; if it is not well-formed XML, the catch falls back
				// to plain text.
				Document inner = m_builder.parse(coercePartContentToUTF8InputStream(part));
				// The root element is imported; a leading comment or processing instruction is not.
				msgPart.appendChild(document.importNode(inner.getDocumentElement(), true));
			} catch (Exception e) {
				Node valueNode = document.createTextNode(coercePartContentToString(part));
				msgPart.appendChild(valueNode);
			}

		}
		
		
		//copy the part header fields onto the part element as attributes
		
		Header hdr = part.getHeader();
		Enumeration it = hdr.getHeaderFieldNames();
		// Content-ID and Content-Type are written as lower-case attributes here and skipped in the
		// loop below, so they are not written twice under both names.
		if (hdr.getContentId() != null) {
			msgPart.setAttribute("content-id",hdr.getContentId());
		}
		if (hdr.getContentType() != null) {
			msgPart.setAttribute("content-type",hdr.getContentType());
		}
		while (it.hasMoreElements()) {
			String headerName = it.nextElement().toString();
			String headerVal = hdr.getHeaderField(headerName);
			if (headerName != null && headerVal != null && !"Content-ID".equals(headerName) && !"Content-Type".equals(headerName)) {
				msgPart.setAttribute(headerName,headerVal);
			}
		}
		
		
}
	private String coercePartContentToString(Part part) {
		Object content = part.getContent();
		if (content instanceof String) {
			return (String)content;
		} else {
			// Bytes are decoded with the part's declared charset (UTF-8 when it names none).
			return new String(part.getContentBytes(), SerializeUtils.getCharset(part.getHeader().getContentType()));
		}
	}
	private InputStream coercePartContentToUTF8InputStream(Part part) throws Exception {
		Object content = part.getContent();
		if (content instanceof String) {
			return new ByteArrayInputStream(((String)content).getBytes("UTF-8"));
		} else {
			
			// Non-UTF-8 content is decoded with its declared charset and re-encoded as UTF-8, so
			// the parser always receives UTF-8 bytes.
			Charset ctCharset = SerializeUtils.getCharset(part.getHeader().getContentType());
			if (utf8CompatibleCharset(ctCharset)) {
				return part.getInputStream();
			} else {
				String decodedContent = new String(part.getContentBytes(), ctCharset.name());
				return new ByteArrayInputStream(decodedContent.getBytes("UTF-8"));
			}

		}
	}
	private boolean utf8CompatibleCharset(Charset charset) {
		// Charset comparison is by canonical name, so aliases such as "utf-8" and "UTF8" both
		// count as UTF-8.
		return (charset.compareTo(Charset.forName("utf-8")) == 0);
	}
	
	
	/**
	 * set message body content.
	 */
	private void setBodyType(Element msgBody,String content,String contentType) throws Exception {
		
		Document document = msgBody.getOwnerDocument();

		if (contentType.equals("text/plain")) {

			// always handle text/plain as-is
			Node valueNode = document.createTextNode(content);
			msgBody.appendChild(valueNode);

		} else {
			
			// handle as XML - just handle as text if not well-formed
			try {
				// The body string is encoded as UTF-8 before parsing; if it is not well-formed
				// XML, the catch below keeps the raw text instead.
				Document inner = m_builder.parse(new ByteArrayInputStream(content.getBytes("UTF-8")));
				msgBody.appendChild(document.importNode(inner.getDocumentElement(), true));
			} catch (Exception e) {
				Node valueNode = document.createTextNode(content);
				msgBody.appendChild(valueNode);
			}
				
		}

		msgBody.setAttribute("content-type",contentType);
	}
	
	
    private HashMap<String,Object> getJMSProperties(Message msg) throws JMSException {
        HashMap<String,Object> headers = new HashMap<String,Object>();
        if (msg.getJMSDestination() != null) {
        	headers.put("JMSDestination",msg.getJMSDestination());
        }
        // The numeric and boolean headers are always present, stored as strings, e.g. a priority
        // of 4 becomes "4".
        headers.put("JMSDeliveryMode",Integer.valueOf(msg.getJMSDeliveryMode()).toString());
        if (msg.getJMSMessageID() != null) {
        	headers.put("JMSMessageID",msg.getJMSMessageID());
        }
        headers.put("JMSTimestamp",Long.valueOf(msg.getJMSTimestamp()).toString());
        if (msg.getJMSCorrelationID() != null) {
        	headers.put("JMSCorrelationID",msg.getJMSCorrelationID());
        }
        if (msg.getJMSType() != null) {
        	headers.put("JMSType",msg.getJMSType());
        }
        if (msg.getJMSReplyTo() != null) {
        	headers.put("JMSReplyTo",msg.getJMSReplyTo());
        }
        headers.put("JMSRedelivered", Boolean.valueOf(msg.getJMSRedelivered()).toString());
        headers.put("JMSExpiration",Long.valueOf(msg.getJMSExpiration()).toString());
        headers.put("JMSPriority",Integer.valueOf(msg.getJMSPriority()).toString());
        return headers;
    }
	
}
