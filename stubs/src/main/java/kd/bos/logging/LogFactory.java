/* Stand-in for the host platform's LogFactory. */
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }
}
