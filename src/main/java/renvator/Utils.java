/*
 * Provides logging hooks that take either a message or a key and a message; both bodies are empty,
 * so calls output nothing.
 */
package renvator;

public class Utils {
    public static void LOGD(String msg)
    {
    }
    public static void LOGE(String key ,String msg)
    {
    }
}
