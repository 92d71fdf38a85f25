/* Stand-in for the host platform: the message center; messages are only logged. */
package kd.bos.servicehelper.workflow;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);

    private MessageCenterServiceHelper() {
    }

    public static void sendMessage(MessageInfo message) {
        LOG.info("sendMessage {}", message);
    }
}
