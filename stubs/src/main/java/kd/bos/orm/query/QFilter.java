/* Stand-in of the host platform (kd.bos): a query condition, evaluated by the host on stored records. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.DataStore;

public class QFilter {

    private static final Pattern EXPRESSION = Pattern.compile("^\\s*(\\S+?)\\s*(!=|<>|>=|<=|=|>|<)\\s*(\\S+)\\s*$");

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    /** A condition on a property (dotted paths walk references and entries); the value is kept as passed. */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A condition written as {@code left op right}, e.g. "1!=1"; a "?" takes the next parameter. */
    public static QFilter of(String expr, Object... params) {
        Matcher m = EXPRESSION.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expr);
        }
        Object right = "?".equals(m.group(3)) && params != null && params.length > 0 ? params[0] : m.group(3);
        return new QFilter(m.group(1), m.group(2), right);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** ANDs the other filter into this one and returns this. */
    public QFilter and(QFilter other) {
        nests.add(new QFilterNest("and", other));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** ORs the other filter into this one and returns this. */
    public QFilter or(QFilter other) {
        nests.add(new QFilterNest("or", other));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Renames the property in place. */
    public void __setProperty(String property) {
        this.property = property;
    }

    /** The nested filters; deep adds the nests of the nested filters. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (deep) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null || !cp.startsWith("is")) {
            sb.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.op).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    /**
     * Host side: whether a record matches. Nests apply left to right ((a and b) or c). A path through an
     * entry matches when any entry row matches; a constant left side ("1") is compared as a value.
     */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (QFilterNest nest : nests) {
            if ("and".equals(nest.op)) {
                result = result && nest.getFilter().test(row);
            } else {
                result = result || nest.getFilter().test(row);
            }
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> candidates = isConstant(property) ? Collections.<Object>singletonList(property)
                : DataStore.values(row, property);
        String op = cp.trim().toLowerCase();
        for (Object candidate : candidates) {
            if (matches(candidate, op)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object candidate, String op) {
        if ("is null".equals(op)) {
            return candidate == null;
        } else if ("is not null".equals(op)) {
            return candidate != null;
        } else if (candidate == null || value == null && !"in".equals(op) && !"not in".equals(op)) {
            return false;
        }
        switch (op) {
            case "=":
                return same(candidate, value);
            case "!=":
            case "<>":
                return !same(candidate, value);
            case ">":
                return compare(candidate, value) > 0;
            case ">=":
                return compare(candidate, value) >= 0;
            case "<":
                return compare(candidate, value) < 0;
            case "<=":
                return compare(candidate, value) <= 0;
            case "in":
                return contains(candidate);
            case "not in":
                return !contains(candidate);
            case "like":
                return like(candidate.toString(), value.toString());
            default:
                throw new IllegalArgumentException("Unsupported compare operator: " + cp);
        }
    }

    private boolean contains(Object candidate) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            values = list;
        } else {
            values = Collections.singletonList(value);
        }
        for (Object v : values) {
            if (same(candidate, v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isConstant(String property) {
        return property == null || property.isEmpty() || !(Character.isLetter(property.charAt(0))
                || property.charAt(0) == '_');
    }

    private static Object normalize(Object o) {
        if (o instanceof DynamicObject) {
            return ((DynamicObject) o).getPkValue();
        } else if (o instanceof LocaleString) {
            return o.toString();
        } else if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        return o;
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        } else if (o instanceof Number) {
            return new BigDecimal(o.toString());
        } else if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof String && b instanceof String) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = o.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Host side: the order of two values (also for query sorting); null comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** A filter nested into another with and/or. */
    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
