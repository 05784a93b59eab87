// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An expression text; its variables are the (dotted) names in it outside quoted text. */
public class BOSExpression {
    private static final Pattern NAME = Pattern.compile("'(?:[^']|'')*'|\"[^\"]*\"|([A-Za-z_$][A-Za-z0-9_$]*(?:\\.[A-Za-z_$][A-Za-z0-9_$]*)*)");
    private static final Set<String> WORDS = Set.of("and", "or", "not", "in", "like", "is", "null", "true", "false");
    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        Matcher m = NAME.matcher(expression == null ? "" : expression);
        while (m.find()) {
            if (m.group(1) != null && !WORDS.contains(m.group(1).toLowerCase())) {
                vars.add(m.group(1));
            }
        }
        return vars;
    }

    @Override
    public String toString() {
        return expression;
    }
}
