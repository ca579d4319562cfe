/*
 * Gives the generic base factory the class name to use by default when it builds BytesMessage
 * objects.
 */
package progress.message.jclient.api.factory;

import progress.message.api.factory.BaseObjectFactoryByClassName;
import progress.message.jclient.BytesMessage;

public class BytesMessageObjectFactory extends BaseObjectFactoryByClassName<BytesMessage> {

    @Override
    public String getDefaultImplementationClassName() {
        return "progress.message.jimpl.BytesMessage";
    }
}
