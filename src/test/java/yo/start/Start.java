package yo.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.util.ArrayList;
import java.util.List;

/**
 * The program's start under Robolectric, its host here (README). Options, each key=value, values in single quotes
 * where they hold spaces:
 * component=CLASS (an activity, service, provider or receiver; default the launcher activity),
 * action=, data=, extra.NAME=VALUE (a string; "int:", "long:", "bool:" prefixes give other types),
 * qualifiers= (e.g. w960dp-h540dp-land-television-mdpi), seconds= (how long the main looper runs, default 3),
 * png= (the window's picture, default target/start.png), steps= (what a user does then: StartRun.step),
 * options= (a JSON file the app's options start from, as an earlier run left them).
 */
public class Start {
    public static void main(String[] args) {
        List<String> options = new ArrayList<>();
        for (String arg : args) options.addAll(split(arg));
        for (String option : options) {
            int i = option.indexOf('=');
            if (i < 1) throw new IllegalArgumentException("Not key=value: " + option);
            System.setProperty("start." + option.substring(0, i), option.substring(i + 1));
        }
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : s.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) out.add(b.toString());
                b.setLength(0);
                any = false;
            } else {
                b.append(c);
                any = true;
            }
        }
        if (any) out.add(b.toString());
        return out;
    }
}
