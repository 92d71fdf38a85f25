/* Stand-in for the host platform: a text in the user's language (here one language). */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
