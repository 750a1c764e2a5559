package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform: texts are plain, so a text is returned as given.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
