/* Stand-in for the host platform: the channels a message can go out on. */
package kd.bos.message.api;

public enum MessageChannels {
    /** The in-app message center. */
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
