package progress.message.jimpl.xmessage;

import progress.message.jimpl.TextMessage;

/**
 * A text message whose text is an XML document.
 */
public class XMLMessage extends TextMessage implements progress.message.jclient.XMLMessage {
}
