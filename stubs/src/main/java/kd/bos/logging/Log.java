/* Stand-in for the host platform's Log: writes to stderr; "{}" placeholders take the arguments in order. */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        print("INFO", msg, null);
    }

    /**
     * Arguments beyond the last {} are dropped, and a Throwable among them is printed only as
     * text, with no stack trace.
     */
    public void info(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        print("INFO", sb.append(format.substring(from)).toString(), null);
    }

    public void warn(String msg, Throwable t) {
        print("WARN", msg, t);
    }

    public void error(String msg) {
        print("ERROR", msg, null);
    }

    public void error(Throwable t) {
        print("ERROR", String.valueOf(t), t);
    }

    private void print(String level, String msg, Throwable t) {
        System.err.println(level + " " + name + " - " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
