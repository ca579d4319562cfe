/*
 * Converts an XML serialization of JMS messages into the provider's message objects, and can also
 * build a single message part from such XML. The parsing overloads feed a Document's root element
 * into createMessageInternal. That method picks an empty message class from the root's type
 * attribute and applies each parsed header through a name-keyed adapter: JMS header fields get
 * dedicated setters, and other names become typed properties. It then fills the text body or the
 * multipart parts from child part or body elements. Part content comes inline from the element's
 * text or child XML, or from a URL in a file-ref attribute, and empty content gets a default
 * chosen by content type.
 */
package com.bradetec.util.msgutil.impl;

import com.bradetec.util.msgutil.ConverterException;
import com.bradetec.util.msgutil.XmlToJMSMessageConverter;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.activation.MimeType;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

import progress.message.jclient.DestinationFactory;
import progress.message.jclient.Header;
import progress.message.jclient.Part;
import progress.message.jimpl.TextMessage;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.jimpl.xmessage.XMLMessage;

/**
 * Each instance holds one parser and one header-adapter table, both built in the constructor and
 * reused by the conversion calls.
 */
public class XmlToJMSMessageConverterImpl implements XmlToJMSMessageConverter {

	/**
	 * Used by every overload that takes a stream or a string; a JAXP DocumentBuilder is not
	 * guaranteed thread-safe, so concurrent parses on one converter need outside synchronization.
	 * It stays null if BuilderFactory throws, because the constructor only prints that error.
	 */
	private DocumentBuilder m_builder;

	/**
	 * Maps a header name, matched exactly and case-sensitively, to the adapter that applies it;
	 * setHeaders sends names absent here to defaultAdapter.
	 */
	private Map m_headerAdapterMap = new HashMap();

	public XmlToJMSMessageConverterImpl() {

		try {
			m_builder = BuilderFactory.newBuilder();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must run before any conversion, since setHeaders reads this table to decide which names
		// are JMS header fields rather than properties.
		setHeaderAdapterMap();
	}

	private void setHeaderAdapterMap() {
		// header map
		m_headerAdapterMap.put("JMSPriority",
				new JMSPriorityAdapter());
		m_headerAdapterMap.put("JMSDeliveryMode",
				new JMSDeliveryModeAdapter());
		m_headerAdapterMap.put("JMSReplyTo",
				new JMSReplyToAdapter());
		m_headerAdapterMap.put("JMSExpiration",
				new JMSExpirationAdapter());
		m_headerAdapterMap.put("JMSDestination",
				new JMSDestinationAdapter());
		m_headerAdapterMap.put("JMSRedelivered",
				new JMSRedeliveredAdapter());
		m_headerAdapterMap.put("JMSTimestamp",
				new JMSTimestampAdapter());
		m_headerAdapterMap.put("JMSType",
				new JMSTypeAdapter());
		m_headerAdapterMap.put("JMSCorrelationID",
				new JMSCorrelationIDAdapter());
		m_headerAdapterMap.put("JMSMessageID",
				new JMSMessageIDAdapter());

	}

	/**
	 * Applies one parsed header entry to a message; each implementation converts the string value
	 * to what its JMS setter expects and lets parse errors propagate.
	 */
	static interface JMSHeaderAdapter {
		public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception;
	}

	/**
	 * Stores the entry as a message property typed by its Java type name: name count, javaType
	 * java.lang.Integer (any letter case) and value 42 set an Integer 42, while a null or
	 * unrecognised type keeps the raw String. A malformed number throws NumberFormatException,
	 * which the public methods wrap in ConverterException; for Boolean, any value other than true
	 * gives false without error.
	 */
	static class PropertyAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {
			String jType = headerType.getJavaType();
			if (jType != null) {
				if ("java.lang.Boolean"
						.equalsIgnoreCase(jType)) {
					msg.setObjectProperty(headerType.getName(), Boolean
							.valueOf(headerType.getValue()));
				} else if ("java.lang.Byte"
						.equalsIgnoreCase(jType)) {
					msg.setObjectProperty(headerType.getName(), Byte
							.valueOf(headerType.getValue()));
				} else if ("java.lang.Short"
						.equalsIgnoreCase(jType)) {
					msg.setObjectProperty(headerType.getName(), Short
							.valueOf(headerType.getValue()));
				} else if ("java.lang.Integer"
						.equalsIgnoreCase(jType)) {
					msg.setObjectProperty(headerType.getName(), Integer
							.valueOf(headerType.getValue()));
				} else if ("java.lang.Long"
						.equalsIgnoreCase(jType)) {
					msg.setObjectProperty(headerType.getName(), Long
							.valueOf(headerType.getValue()));
				} else if ("java.lang.Float"
						.equalsIgnoreCase(jType)) {
					msg.setObjectProperty(headerType.getName(), Float
							.valueOf(headerType.getValue()));
				} else if ("java.lang.Double"
						.equalsIgnoreCase(jType)) {
					msg.setObjectProperty(headerType.getName(), Double
							.valueOf(headerType.getValue()));
				} else {
					msg.setObjectProperty(headerType.getName(), headerType
							.getValue());
				}
			} else {
				msg.setObjectProperty(headerType.getName(), headerType
						.getValue());
			}

		}
	}

	/**
	 * Ignores the entry; no name in m_headerAdapterMap points to this adapter.
	 */
	static class NullAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {
			// do nothing

		}
	}

	/**
	 * The value must parse as a decimal long, otherwise NumberFormatException stops the whole
	 * conversion.
	 */
	static class JMSTimestampAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {
			msg.setJMSTimestamp(Long.parseLong(headerType.getValue()));
		}
	}

	static class JMSExpirationAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {
			msg.setJMSExpiration(Long.parseLong(headerType.getValue()));

		}
	}

	/**
	 * Parsed as an int, e.g. 4; no range check happens here.
	 */
	static class JMSPriorityAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {
			msg.setJMSPriority(Integer.parseInt(headerType.getValue()));
		}
	}

	static class JMSCorrelationIDAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {
			msg.setJMSCorrelationID(headerType.getValue());
		}
	}

	static class JMSMessageIDAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {
			msg.setJMSMessageID(headerType.getValue());

		}
	}

	/**
	 * Needs the entry's destination type as well as its value to build the destination.
	 */
	static class JMSDestinationAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {

			msg.setJMSDestination(toDestination(headerType));

		}

	}

	static class JMSReplyToAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {

			msg.setJMSReplyTo(toDestination(headerType));

		}

	}

	/**
	 * Takes the numeric JMS delivery-mode constant, 2 for persistent or 1 for non-persistent; a
	 * name such as PERSISTENT fails to parse.
	 */
	static class JMSDeliveryModeAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {
			msg.setJMSDeliveryMode(Integer.parseInt(headerType.getValue()));

		}
	}

	/**
	 * parseBoolean never throws: only true in any letter case gives true, and anything else gives
	 * false.
	 */
	static class JMSRedeliveredAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {
			msg.setJMSRedelivered(Boolean.parseBoolean(headerType.getValue()));

		}
	}

	static class JMSTypeAdapter implements JMSHeaderAdapter {
		@Override
        public void setJMSProperty(Message msg, HeaderType headerType)
				throws Exception {
			msg.setJMSType(headerType.getValue());

		}
	}

	/**
	 * Builds a topic or queue named by the value, choosing by destType compared
	 * case-insensitively; a null destType throws, and a destType that is neither Topic nor Queue
	 * yields null.
	 */
	private static Destination toDestination(HeaderType headerType)
			throws Exception {
		String value = headerType.getValue();
		String destType = headerType.getDestType();
		if (destType == null) {
			throw new Exception("Unknown Destination Type: " + value);
		} else {
			if ("Topic"
					.equalsIgnoreCase(destType)) {
				return DestinationFactory
						.createTopic(value);
			} else if ("Queue"
					.equalsIgnoreCase(destType)) {
				return DestinationFactory
						.createQueue(value);
			}
		}
		return null;
	}

	/**
	 * Fallback for header names missing from m_headerAdapterMap; setParts also uses it for the
	 * body's Content-ID and Content-Type properties.
	 */
	JMSHeaderAdapter defaultAdapter = new PropertyAdapter();

	/**
	 * True only when the root element's namespace maps to a schema and the root's local name
	 * equals that schema's message name; any exception along the way gives false instead of being
	 * thrown.
	 */
	@Override
    public boolean isMessage(Document document) {
		boolean result = false;
		Element documentElement = null;
		String nameSpace = null;
		String localName = null;
		try {
			documentElement = document.getDocumentElement();
			if (documentElement != null) {
				nameSpace = documentElement.getNamespaceURI();
				Schema schema = SchemaFactory.newSchema(nameSpace);

				if (schema != null) {
					localName = documentElement.getLocalName();
					if (schema.messageLocalName().equals(localName)) {
						result = true;
					}
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Uses the given DOM directly, so m_builder plays no part on this path; any failure, including
	 * an unsupported type, is wrapped in one ConverterException.
	 */
	@Override
    public Message createMessage(Document document) throws ConverterException {

		try {
			return createMessageInternal(document.getDocumentElement());
		} catch (Exception e) {
			throw new ConverterException(
					"Not able to create Message from Document", e);
		}
	}

	@Override
    public Message createMessage(InputStream inputStream)
			throws ConverterException {
		try {
			Document doc = m_builder.parse(inputStream);
			return createMessageInternal(doc.getDocumentElement());
		} catch (Exception e) {
			throw new ConverterException(
					"Not able to create Message from InputStream", e);
		}
	}

	@Override
    public Message createMessage(String xml) throws ConverterException {
		try {
			// A StringReader supplies characters, so the parser decodes no bytes, and an encoding
			// named in the XML declaration does not change how the text is read.
			InputSource is = new InputSource(new StringReader(xml));
			Document doc = m_builder.parse(is);
			return createMessageInternal(doc.getDocumentElement());
		} catch (Exception e) {
			throw new ConverterException("Not able to create Message String", e);
		}
	}

	/**
	 * A part built this way follows the same element rules as a multipart body: content-type,
	 * content-id and file-ref attributes, with the other attributes becoming header fields.
	 */
	@Override
    public Part createMessagePart(Document document) throws ConverterException {
		try {
			return createPartInternal(document.getDocumentElement());
		} catch (Exception e) {
			throw new ConverterException(
					"Not able to create Part Document", e);
		}
	}

	@Override
    public Part createMessagePart(InputStream inputStream)
			throws ConverterException {
		try {
			Document doc = m_builder.parse(inputStream);
			return createPartInternal(doc.getDocumentElement());
		} catch (Exception e) {
			throw new ConverterException(
					"Not able to create Part InputStream", e);
		}
	}

	@Override
    public Part createMessagePart(String xml) throws ConverterException {
		try {
			InputSource is = new InputSource(new StringReader(xml));
			Document doc = m_builder.parse(is);
			return createPartInternal(doc.getDocumentElement());
		} catch (Exception e) {
			throw new ConverterException("Not able to create Part String", e);
		}
	}

	/**
	 * The order matters: the type attribute picks the message class, headers come next, and body
	 * or parts come last. Body-derived Content-ID and Content-Type properties therefore replace
	 * same-named properties set from the header list.
	 */
	private Message createMessageInternal(Element documentElement)
			throws Exception {

		String messageTypeStr = documentElement
				.getAttribute("type");
		MessageType messageType = MessageType.lookup(messageTypeStr);
		if (messageType == null) {
			throw new ConverterException(
					"Unsupported serialization message type: " + messageTypeStr);
		}

		Message msg = getEmptyMsg(messageType);
		setHeaders(documentElement, msg);
		return setParts(messageType, documentElement, msg);

	}

	private Part createPartInternal(Element documentElement) throws Exception {
		// This message only serves as a factory for the part; the part is never added to it, and
		// the message is then discarded.
		MultipartMessage msg = new MultipartMessage();
		return populatePart(documentElement, msg);
	}

	private Part populatePart(Element partElement, Message msg)
			throws Exception {
		Part part = getNewMsgPart(msg, partElement);

		setPartHeaders(part, partElement);
		return part;
	}

	/**
	 * Copies every attribute except content-type and content-id into the part header as a field
	 * named after the attribute, so file-ref and any other attribute also become header fields.
	 * getNewMsgPart sets the content id itself, and the content type is set when the part is
	 * created.
	 */
	private void setPartHeaders(Part part, Element partElement)
			throws JMSException {
		Header newPartHeaders;

		newPartHeaders = part.getHeader();
		NamedNodeMap nnm = partElement.getAttributes();
		String headerName = null, headerVal = null;
		Attr at = null;
		for (int j = 0; j < nnm.getLength(); j++) {
			at = (Attr) nnm.item(j);
			headerName = at.getName();
			// content id & type never get set as headers
			if (!("content-type"
					.equals(headerName)) && !("content-id".equals(headerName))) {
				headerVal = at.getValue();
				newPartHeaders.setHeaderField(headerName, headerVal);
			}
		}
	}

	/**
	 * Maps each supported type to a fresh, empty message of the matching implementation class.
	 */
	private Message getEmptyMsg(MessageType mt) throws Exception {
		switch (mt) {
		case XML_MESSAGE:
			return new XMLMessage();
		case TEXT_MESSAGE:
			return new TextMessage();
		case MULTI_PART_MESSAGE:
			return new MultipartMessage();
		case MESSAGE:
			return new progress.message.jimpl.Message();
		default:
			throw new Exception("Unsupported serialization message type: "
					+ mt);
		}
	}

	/**
	 * text/plain; charset=UTF-8 has primary type text and gives true, while
	 * application/octet-stream gives false; an unparsable type also gives false, so that content
	 * is handled as binary.
	 */
	private static boolean isTextContent(String contentType) {
		String type;

		try {
			MimeType mimeType = new MimeType(contentType);
			type = mimeType.getPrimaryType();
			return ("text".equals(type));
		} catch (Exception e) {
			// Treat as binary if the content type cannot be parsed
			return false;
		}
	}

	/**
	 * Applies the headers in list order, looking each name up in m_headerAdapterMap: JMSPriority
	 * goes to setJMSPriority, while a name like orderId becomes a property through defaultAdapter.
	 * The first adapter exception aborts the remaining headers.
	 */
	private Message setHeaders(Element msgElement, Message msg)
			throws Exception {
		ArrayList<HeaderType> headerTypes = HeaderType.parse(msgElement);
		int hdrCount = headerTypes.size();
		HeaderType hdr;

		for (int i = 0; i < hdrCount; i++) {
			hdr = headerTypes.get(i);

			JMSHeaderAdapter adapterHdr = (JMSHeaderAdapter) m_headerAdapterMap
					.get(hdr.getName());
			if (adapterHdr == null) {
				// unknown headers are set as message properties
				adapterHdr = defaultAdapter;
			}
			adapterHdr.setJMSProperty(msg, hdr);
		}
		return msg;
	}

	private Message setParts(MessageType messageType, Element msgElement,
			Message msg) throws Exception {
		// Only direct child elements whose local name is part or body count, kept in document
		// order; other nodes and other element names are skipped.
		NodeList children = msgElement.getChildNodes();
		ArrayList parts = new ArrayList();
		Element child;
		int childrenCount = children.getLength();
		for (int i = 0; i < childrenCount; i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			child = (Element) children.item(i);
			if ("part".equals(child
					.getLocalName())
					|| "body"
							.equals(child.getLocalName())) {
				parts.add(child);
			}
		}
		int partCount = parts.size();
		switch (messageType) {
		case XML_MESSAGE:
		case TEXT_MESSAGE:
			// The body element may be absent.
			if (partCount > 0) {
				// Only the first collected element becomes the body, whether it is named body or
				// part; any further ones are ignored.
				Element bodyElement = (Element) parts.get(0);
				Object body = getPartContent(bodyElement);
				// a body without a text content type, empty or from a file, comes as bytes
				((TextMessage) msg).setText(body instanceof byte[] ? new String((byte[]) body,
						SerializeUtils.getCharset(bodyElement.getAttribute("content-type"))) : (String) body);

				String contentId = bodyElement
						.getAttribute("content-id");
				String contentType = bodyElement
						.getAttribute("content-type");

				// getAttribute returns an empty string for an absent attribute, so only non-empty
				// content-id and content-type values become String properties named Content-ID and
				// Content-Type.
				if (contentId.length() > 0) {
					HeaderType contentIdHdr = new HeaderType(
							"Content-ID",
							contentId, null, null);
					defaultAdapter.setJMSProperty(msg, contentIdHdr);
				}
				if (contentType.length() > 0) {
					HeaderType contentTypeHdr = new HeaderType(
							"Content-Type",
							contentType, null, null);
					defaultAdapter.setJMSProperty(msg, contentTypeHdr);
				}
			}
			break;
		case MESSAGE:
			// headers and properties only
			break;
		case MULTI_PART_MESSAGE:
			// Each collected element becomes one part, added in document order, with its content,
			// content id and remaining attributes as header fields.
			MultipartMessage mpm = (MultipartMessage) msg;
			Part newPart;
			for (int i = 0; i < partCount; i++) {
				Element partElement = (Element) parts.get(i);
				newPart = getNewMsgPart(mpm, partElement);
				setPartHeaders(newPart, partElement);
				mpm.addPart(newPart);
			}
			break;
		default:
			throw new Exception("Unsupported serialization message type: "
					+ messageType);
		}
		return msg;
	}

	/**
	 * Callers pass a MultipartMessage, which createPart needs; the content-type drives content
	 * loading and is also given to the part, and the content id is set even when empty.
	 */
	private Part getNewMsgPart(Message msg, Element partType) throws Exception {
		String contentId = partType
				.getAttribute("content-id");
		String contentType = partType
				.getAttribute("content-type");
		Object partContents = populatePartContents(partType, contentType);
		Part newPart = ((MultipartMessage) msg).createPart(partContents,
				contentType);
		newPart.getHeader().setContentId(contentId);

		return newPart;
	}

	/**
	 * Used for single-body messages and reads the content type from the element itself.
	 */
	private Object getPartContent(Element partElement) throws Exception {
		String contentType = partElement
				.getAttribute("content-type");
		return populatePartContents(partElement, contentType);
	}

	/**
	 * A non-blank file-ref attribute takes precedence over inline content, so a file: URL there is
	 * loaded and the element's children are ignored. In both cases resetPartContents replaces null
	 * content.
	 */
	private Object populatePartContents(Element partElement, String contentType)
			throws Exception {
		String fileRef = partElement
				.getAttribute("file-ref");
		Node childNode;
		Object partContents = null;

		if (fileRef == null || "".equals(fileRef.trim())) {
			childNode = partElement.getFirstChild();
			partContents = retrievePartContents(childNode, partContents);
		} else {
			partContents = getFileContents(fileRef, contentType);
		}
		return resetPartContents(contentType, partContents);
	}

	/**
	 * Turns missing content into an empty value of the kind the content type implies: an empty
	 * String for text types, an empty byte array otherwise, so callers never receive null.
	 */
	private static Object resetPartContents(String contentType,
			Object partContentsParam) {
		Object partContents = partContentsParam;
		if (partContents == null) {
			if (isTextContent(contentType)) {
				partContents = "";
			} else {
				partContents = new byte[0];
			}
		}
		return partContents;
	}

	/**
	 * Walks the children from the first one: text and CDATA nodes are joined, so ab followed by a
	 * CDATA section cd gives abcd. The first child element returns at once as serialized XML,
	 * dropping any text already gathered. Comments and other node kinds are skipped, and with no
	 * text at all the result stays null.
	 */
	private static Object retrievePartContents(Node childNode,
			Object partContentsParam) throws Exception {
		Object partContents = partContentsParam;
		// Text split over several nodes (text and CDATA) is joined; an element, such as indented
		// XML's root between white space, is the whole content.
		for (Node node = childNode; node != null; node = node.getNextSibling()) {
			if (node instanceof Text) {
				partContents = (partContents == null ? "" : partContents) + node.getNodeValue();
			} else if (node instanceof Element) {
				return SerializeUtils.serializeNodeAsXml(node);
			}
		}
		return partContents;
	}

	private Object getFileContents(String fileRef, String contentType)
			throws ConverterException {
		InputStream inputStream = null;
		try {
			// The reference must be an absolute URL with a scheme, such as file: or http:; a bare
			// path throws MalformedURLException, which is reported as ConverterException.
			URL url = new URL(fileRef);
			inputStream = url.openStream();
			// Text types are read as characters using the content type, and everything else comes
			// back as raw bytes.
			if (isTextContent(contentType)) {
				return SerializeUtils.getTextContent(inputStream, contentType);
			}
			return SerializeUtils.getBinaryContent(inputStream);
		} catch (Exception e) {
			throw new ConverterException("Not able to get part, file content", e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Throwable t) {
			}
		}
	}

}
