/* Stand-in for the host platform: a message to send to users through the message center. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
    private List<Long> userIds;
    private String notifyType;
    private String title;
    private String content;

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "MessageInfo{userIds=" + userIds + ", notifyType=" + notifyType + ", title=" + title
                + ", content=" + content + "}";
    }
}
