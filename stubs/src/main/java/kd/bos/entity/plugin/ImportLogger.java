package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform: the error log of one imported file.
 */
public class ImportLogger {

    private final List<String> messages = new ArrayList<>();

    /** Logs an error text; row is the sheet row it concerns (0 for the file). */
    public ImportLogger log(int row, String message) {
        messages.add(message);
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }
}
