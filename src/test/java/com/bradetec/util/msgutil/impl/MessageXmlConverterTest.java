/*
 * Round-trips messages and message parts through the converter pair. JMSMessageToXmlConverterImpl
 * renders a message or part as an XML string or a DOM Document, and XmlToJMSMessageConverterImpl
 * rebuilds it from either form. Most tests build a message with withHeaders and pass it through
 * roundTrips, which asserts that headers and properties survive, then check the body. Other tests
 * feed hand-written XML in the message namespace to check file-ref loading, header-to-property
 * mapping, typed properties, how text and well-formed XML bodies are carried, and that malformed
 * or unsupported input raises ConverterException.
 */
package com.bradetec.util.msgutil.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import com.bradetec.util.msgutil.ConverterException;

import progress.message.jclient.DestinationFactory;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.Part;
import progress.message.jclient.XMLMessage;

public class MessageXmlConverterTest {

	/**
	 * Declaration binding the prefix m to the schema namespace; hand-written roots carry it, since
	 * a message root without it is not taken as a message.
	 */
	private static final String NS = "xmlns:m='" + Schema.NAMESPACE + "'";

	private final JMSMessageToXmlConverterImpl toXml = new JMSMessageToXmlConverterImpl();
	private final XmlToJMSMessageConverterImpl fromXml = new XmlToJMSMessageConverterImpl();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sets several headers and one property of each of five types, so roundTrips has values of
	 * every kind to compare; it returns the same message so it can wrap a constructor call.
	 */
	private static <T extends Message> T withHeaders(T msg, javax.jms.Destination dest) throws Exception {
		msg.setJMSDestination(dest);
		msg.setJMSReplyTo(DestinationFactory.createTopic("replies.app1"));
		msg.setJMSCorrelationID("corr-1");
		msg.setJMSType("order");
		msg.setJMSPriority(7);
		msg.setJMSExpiration(1700000000000L);
		msg.setStringProperty("s", "a text");
		msg.setIntProperty("i", 5);
		msg.setLongProperty("l", 6L);
		msg.setBooleanProperty("b", true);
		msg.setDoubleProperty("d", 1.5);
		return msg;
	}

	/** The message through the String form and through the Document form, headers checked. */
	private Message[] roundTrips(Message msg) throws Exception {
		// Both the string form and the DOM form are rebuilt, so every check below runs twice, once
		// per form.
		Message[] result = { fromXml.createMessage(toXml.getAsString(msg)),
				fromXml.createMessage(toXml.getAsDocument(msg)) };
		for (Message back : result) {
			assertEquals(msg.getJMSDestination(), back.getJMSDestination());
			assertEquals(msg.getJMSReplyTo(), back.getJMSReplyTo());
			assertEquals(msg.getJMSCorrelationID(), back.getJMSCorrelationID());
			assertEquals(msg.getJMSType(), back.getJMSType());
			assertEquals(msg.getJMSPriority(), back.getJMSPriority());
			assertEquals(msg.getJMSExpiration(), back.getJMSExpiration());
			// Delivery mode is compared although withHeaders never sets it, so its default must
			// also survive the trip.
			assertEquals(msg.getJMSDeliveryMode(), back.getJMSDeliveryMode());
			// getPropertyNames gives an Enumeration of untyped names, hence the cast; comparing
			// getObjectProperty results checks the value and the boxed type together.
			for (Object name : Collections.list(msg.getPropertyNames())) {
				assertEquals(msg.getObjectProperty((String) name), back.getObjectProperty((String) name));
			}
		}
		return result;
	}

	private static Part part(Object content, String type, String id) throws Exception {
		// A fresh multipart message serves only to create the part; the content id lets tests tell
		// the parts apart after the trip.
		Part part = new progress.message.jimpl.xmessage.MultipartMessage().createPart(content, type);
		part.getHeader().setContentId(id);
		return part;
	}

	@Test
	public void textMessageRoundTrip() throws Exception {
		TextMessage msg = withHeaders(new progress.message.jimpl.TextMessage(), DestinationFactory.createQueue("orders"));
		// Text with & and < checks that markup characters are escaped and restored, and that a
		// TextMessage does not come back as an XMLMessage.
		msg.setText("hello & <goodbye>");
		for (Message back : roundTrips(msg)) {
			assertFalse(back instanceof XMLMessage);
			assertEquals("hello & <goodbye>", ((TextMessage) back).getText());
		}
	}

	@Test
	public void xmlMessageRoundTrip() throws Exception {
		XMLMessage msg = withHeaders(new progress.message.jimpl.xmessage.XMLMessage(), DestinationFactory.createTopic("news"));
		msg.setText("<order id=\"1\"><item>pen</item></order>");
		for (Message back : roundTrips(msg)) {
			assertEquals("<order id=\"1\"><item>pen</item></order>", ((XMLMessage) back).getText());
		}
	}

	@Test
	public void multipartMessageRoundTrip() throws Exception {
		MultipartMessage msg = withHeaders(new progress.message.jimpl.xmessage.MultipartMessage(), DestinationFactory.createQueue("parts"));
		msg.addPart(part("plain text", "text/plain", "p1"));
		msg.addPart(part("<doc><a>1</a></doc>", "text/xml", "p2"));
		// Binary content is given as bytes and read back with getContentBytes; its extra header
		// field must survive as well.
		Part binary = part("BINARY-42".getBytes(StandardCharsets.US_ASCII), "application/octet-stream", "p3");
		binary.getHeader().setHeaderField("X-Origin", "scanner");
		msg.addPart(binary);
		// A null content type checks that an untyped part still round-trips its string content.
		msg.addPart(part("untyped", null, "p4"));
		for (Message back : roundTrips(msg)) {
			MultipartMessage mpm = (MultipartMessage) back;
			assertEquals(4, mpm.getPartCount());
			assertEquals("plain text", mpm.getPart(0).getContent());
			assertEquals("<doc><a>1</a></doc>", mpm.getPart(1).getContent());
			assertEquals("text/xml", mpm.getPart(1).getHeader().getContentType());
			assertArrayEquals("BINARY-42".getBytes(StandardCharsets.US_ASCII), mpm.getPart(2).getContentBytes());
			assertEquals("p3", mpm.getPart(2).getHeader().getContentId());
			assertEquals("scanner", mpm.getPart(2).getHeader().getHeaderField("X-Origin"));
			assertEquals("untyped", mpm.getPart(3).getContent());
		}
	}

	@Test
	public void otherMessagesKeepHeadersAndPropertiesOnly() throws Exception {
		progress.message.jimpl.BytesMessage msg = withHeaders(new progress.message.jimpl.BytesMessage(), DestinationFactory.createQueue("raw"));
		msg.writeBytes(new byte[] { 1, 2 });
		// A BytesMessage body has no mapping: the root is written with type Message and comes back
		// as the plain base message class, carrying only headers and properties.
		Element root = toXml.getAsDocument(msg).getDocumentElement();
		assertEquals("message", root.getLocalName());
		assertEquals("Message", root.getAttribute("type"));
		for (Message back : roundTrips(msg)) {
			assertEquals(progress.message.jimpl.Message.class, back.getClass());
		}
	}

	@Test
	public void partRoundTrip() throws Exception {
		Part part = part("some text", "text/plain", "id-7");
		part.getHeader().setHeaderField("Content-Disposition", "inline");
		for (Part back : new Part[] { fromXml.createMessagePart(toXml.getAsString(part)),
				fromXml.createMessagePart(toXml.getAsDocument(part)) }) {
			assertEquals("some text", back.getContent());
			assertEquals("text/plain", back.getHeader().getContentType());
			assertEquals("id-7", back.getHeader().getContentId());
			assertEquals("inline", back.getHeader().getHeaderField("Content-Disposition"));
			// Header field names must come back in the same order, not only as the same set.
			assertEquals(Collections.list(part.getHeader().getHeaderFieldNames()),
					Collections.list(back.getHeader().getHeaderFieldNames()));
		}
	}

	@Test
	public void fileRefGivesTheFileContent() throws Exception {
		File text = tmp.newFile("a.txt");
		// The file is written in ISO-8859-1 and the content type names that charset, so the é
		// reads back correctly only if the charset is honoured.
		Files.write(text.toPath(), "café".getBytes(StandardCharsets.ISO_8859_1));
		File bin = tmp.newFile("a.bin");
		Files.write(bin.toPath(), new byte[] { 0, 1, (byte) 0xff });
		Part part = fromXml.createMessagePart("<part content-type='text/plain; charset=ISO-8859-1' file-ref='"
				+ text.toURI() + "'/>");
		assertEquals("café", part.getContent());
		MultipartMessage msg = (MultipartMessage) fromXml.createMessage("<m:message " + NS
				+ " type='MultipartMessage'><part content-type='image/png' file-ref='" + bin.toURI() + "'/></m:message>");
		// With image/png as the content type, the part's content is the referenced file's raw
		// bytes.
		assertArrayEquals(new byte[] { 0, 1, (byte) 0xff }, (byte[]) msg.getPart(0).getContent());
		try {
			// A file-ref to a file that does not exist must raise ConverterException rather than
			// give an empty part.
			fromXml.createMessagePart("<part content-type='text/plain' file-ref='" + new File(tmp.getRoot(), "none").toURI() + "'/>");
			fail();
		} catch (ConverterException expected) {
		}
	}

	@Test
	public void isMessageTellsMessageDocuments() throws Exception {
		TextMessage msg = new progress.message.jimpl.TextMessage();
		msg.setText("x");
		assertTrue(fromXml.isMessage(toXml.getAsDocument(msg)));
		assertTrue(fromXml.isMessage(parse(toXml.getAsString(msg))));
		// A part document, a root without the namespace and a namespaced root with another local
		// name are all refused.
		assertFalse(fromXml.isMessage(toXml.getAsDocument(part("x", "text/plain", "p"))));
		assertFalse(fromXml.isMessage(parse("<message type='TextMessage'/>")));
		assertFalse(fromXml.isMessage(parse("<m:other " + NS + "/>")));
	}

	@Test
	public void badInputGivesConverterException() throws Exception {
		// Three failures: an unclosed root, a type with no mapping, and a JMSReplyTo header that
		// carries only a name and a value.
		String[] bad = { "<m:message " + NS + " type='TextMessage'>", // malformed
				"<m:message " + NS + " type='StreamMessage'/>", // unknown type
				"<m:message " + NS + " type='TextMessage'><header name='JMSReplyTo' value='r'/></m:message>" };
		for (String xml : bad) {
			try {
				fromXml.createMessage(xml);
				fail(xml);
			} catch (ConverterException expected) {
			}
		}
		try {
			fromXml.createMessagePart("<part>");
			fail();
		} catch (ConverterException expected) {
		}
	}

	@Test
	public void headerAdaptersSetHeadersAndUnknownNamesBecomeProperties() throws Exception {
		// JMS header names go to their setters with the value parsed to the right type, and
		// dest-type picks a topic for the destination; X-Route matches no header and becomes a
		// string property.
		Message msg = fromXml.createMessage("<m:message " + NS + " type='TextMessage'>"
				+ "<header name='JMSMessageID' value='ID:1'/><header name='JMSTimestamp' value='99'/>"
				+ "<header name='JMSType' value='order'/><header name='JMSRedelivered' value='true'/>"
				+ "<header name='JMSDeliveryMode' value='1'/><header name='JMSDestination' value='t' dest-type='topic'/>"
				+ "<header name='X-Route' value='east'/><body content-type='text/plain'>b</body></m:message>");
		assertEquals("ID:1", msg.getJMSMessageID());
		assertEquals(99L, msg.getJMSTimestamp());
		assertEquals("order", msg.getJMSType());
		assertTrue(msg.getJMSRedelivered());
		assertEquals(1, msg.getJMSDeliveryMode());
		assertEquals("t", ((javax.jms.Topic) msg.getJMSDestination()).getTopicName());
		assertEquals("east", msg.getObjectProperty("X-Route"));
		// The body's content type is kept as a Content-Type property, while the absent content id
		// adds no Content-ID property.
		assertEquals("text/plain", msg.getObjectProperty("Content-Type"));
		assertFalse(msg.propertyExists("Content-ID"));
	}

	@Test
	public void propertiesKeepTheirTypes() throws Exception {
		TextMessage msg = new progress.message.jimpl.TextMessage();
		msg.setByteProperty("byte", (byte) 3);
		msg.setShortProperty("short", (short) 4);
		msg.setFloatProperty("float", 2.5f);
		msg.setStringProperty("digits", "42");
		msg.setStringProperty("empty", "");
		// Only the string form is used here; byte, short and float must come back as those boxed
		// types, not widened.
		Message back = fromXml.createMessage(toXml.getAsString(msg));
		assertEquals((byte) 3, back.getObjectProperty("byte"));
		assertEquals((short) 4, back.getObjectProperty("short"));
		assertEquals(2.5f, back.getObjectProperty("float"));
		assertEquals("42", back.getObjectProperty("digits"));
		// The property 42 stays a string but converts on getIntProperty, as JMS property
		// conversion allows.
		assertEquals(42, back.getIntProperty("digits"));
		// An empty string property is not recreated at all.
		assertFalse(back.propertyExists("empty"));
	}

	@Test
	public void textStaysTextAndOnlyWellFormedXmlBecomesElements() throws Exception {
		TextMessage text = new progress.message.jimpl.TextMessage();
		text.setText("<a/>");
		XMLMessage broken = new progress.message.jimpl.xmessage.XMLMessage();
		broken.setText("<a>unclosed");
		XMLMessage xml = new progress.message.jimpl.xmessage.XMLMessage();
		xml.setText("<a/>");
		// A TextMessage body stays a text node even when it looks like XML; an XMLMessage body
		// becomes an element only if its text parses, otherwise it falls back to a text node.
		assertTrue(bodyContent(text) instanceof Text);
		assertTrue(bodyContent(broken) instanceof Text);
		assertTrue(bodyContent(xml) instanceof Element);
		assertEquals("<a>unclosed", ((TextMessage) fromXml.createMessage(toXml.getAsString(broken))).getText());
		assertEquals("text/xml", fromXml.createMessage(toXml.getAsString(xml)).getStringProperty("Content-Type"));
		// the root element, not a comment before it, is the body
		xml.setText("<!-- c --><a>1</a>");
		assertEquals("<a>1</a>", ((TextMessage) fromXml.createMessage(toXml.getAsString(xml))).getText());
	}

	@Test
	public void bodyContentIsReadWhole() throws Exception {
		File file = tmp.newFile("body.xml");
		Files.write(file.toPath(), "<a>1</a>".getBytes(StandardCharsets.UTF_8));
		// Each case pairs a body element with the expected text: whitespace around an XML root is
		// dropped, CDATA joins the text around it, an empty body gives an empty string, and
		// file-ref reads the body from a file.
		String[][] cases = { { "<body content-type='text/xml'>\n  <a>1</a>\n</body>", "<a>1</a>" },
				{ "<body content-type='text/plain'>a<![CDATA[<b>]]>c</body>", "a<b>c" },
				{ "<body/>", "" },
				{ "<body content-type='application/xml' file-ref='" + file.toURI() + "'/>", "<a>1</a>" } };
		for (String[] c : cases) {
			Message msg = fromXml.createMessage("<m:message " + NS + " type='XMLMessage'>" + c[0] + "</m:message>");
			assertEquals(c[0], c[1], ((TextMessage) msg).getText());
		}
	}

	@Test
	public void partBytesAreReadWithTheirCharset() throws Exception {
		// The bytes are ISO-8859-1, so the string form must show the decoded accented text and the
		// rebuilt part must give back identical bytes.
		byte[] latin = "crème brûlée".getBytes(StandardCharsets.ISO_8859_1);
		Part text = part(latin, "text/plain; charset=ISO-8859-1", "t");
		assertTrue(toXml.getAsString(text).contains(">crème brûlée<"));
		assertArrayEquals(latin, fromXml.createMessagePart(toXml.getAsString(text)).getContentBytes());

		byte[] xml = "<n>crème</n>".getBytes(StandardCharsets.ISO_8859_1);
		Part xmlPart = part(xml, "application/xml; charset=ISO-8859-1", "x");
		Document doc = toXml.getAsDocument(xmlPart);
		// Well-formed XML bytes are put into the document as an element, here n, directly under
		// the part's root element.
		assertEquals("n", doc.getDocumentElement().getFirstChild().getNodeName());
		assertArrayEquals(xml, fromXml.createMessagePart(doc).getContentBytes());

		// not well-formed, so carried as text, decoded with the part's charset
		byte[] broken = "<n>crème".getBytes(StandardCharsets.ISO_8859_1);
		Part brokenPart = part(broken, "application/xml; charset=ISO-8859-1", "b");
		assertEquals("<n>crème", toXml.getAsDocument(brokenPart).getDocumentElement().getTextContent());
		// Comparing the bytes after the trip checks that the text was encoded again with
		// ISO-8859-1.
		assertArrayEquals(broken, fromXml.createMessagePart(toXml.getAsString(brokenPart)).getContentBytes());
	}

	private Node bodyContent(Message msg) throws Exception {
		// Gives the first child of the first body element; tests check whether it is Text or
		// Element to see how the body was carried.
		return toXml.getAsDocument(msg).getElementsByTagName("body").item(0).getFirstChild();
	}

	private static Document parse(String xml) throws Exception {
		// Parses XML text into a Document through the package's BuilderFactory, so isMessage can
		// be tested on documents that did not come from the converter.
		return BuilderFactory.newBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
