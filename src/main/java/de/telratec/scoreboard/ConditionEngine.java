/*
 * Evaluates boolean condition strings such as `%a% >= 10 && !(b)` and records a readable trace
 * line for each atom it decides. evaluate runs a Parser that descends through or, and, not and
 * parentheses down to atoms. Each atom's operands go through the given placeholder function and
 * are unquoted, then tested for truthiness or compared. Parse and placeholder failures come back
 * as a false Result carrying an error message.
 */
package de.telratec.scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

final class ConditionEngine {

  /**
   * The lazy left group splits at the first operator in the atom. Two-character operators are
   * tried before > and <, so `a>=5` splits as a, >=, 5 rather than a, >, =5.
   */
  private static final Pattern COMPARISON = Pattern.compile("^(.+?)(==|!=|>=|<=|>|<)(.+)$");

  Result evaluate(String expression, Player player) {
    return evaluate(expression, value -> PlaceholderSupport.apply(player, value));
  }

  /**
   * Checks syntax only. Operands are used as written, so the value says nothing about any player,
   * but error reports parse failures.
   */
  Result validate(String expression) {
    return evaluate(expression, value -> value);
  }

  /**
   * Leftover text after parsing is an error. For example, `true)` stops before the bracket and
   * fails with Unexpected input at character 5. The trace is copied into an unmodifiable list.
   */
  Result evaluate(String expression, Function<String, String> placeholders) {
    if (expression == null || expression.isBlank()) {
      return new Result(false, List.of(), "Condition is empty");
    }
    List<String> decisions = new ArrayList<>();
    try {
      Parser parser = new Parser(expression, placeholders, decisions);
      boolean result = parser.parseExpression();
      parser.skipWhitespace();
      if (!parser.isAtEnd()) {
        throw parser.error("Unexpected input");
      }
      return new Result(result, List.copyOf(decisions), null);
    } catch (ConditionException exception) {
      return new Result(false, List.copyOf(decisions), exception.getMessage());
    }
  }

  /**
   * value is false whenever error is set. trace holds one line per evaluated atom, in order, and
   * may be partial after a failure.
   */
  record Result(boolean value, List<String> trace, String error) {
    boolean valid() {
      return error == null;
    }
  }

  private static final class Parser {

    private final String input;
    private final Function<String, String> placeholders;
    private final List<String> decisions;
    private int position;

    private Parser(
        String input,
        Function<String, String> placeholders,
        List<String> decisions
    ) {
      this.input = input;
      this.placeholders = placeholders;
      this.decisions = decisions;
    }

    private boolean parseExpression() {
      return parseOr();
    }

    /**
     * Or binds looser than and. parseAnd runs before value is used, so the right operand is always
     * parsed and traced; `value || parseAnd()` would skip its text and end in Unexpected input.
     */
    private boolean parseOr() {
      boolean value = parseAnd();
      while (true) {
        skipWhitespace();
        if (!consume("||")) {
          return value;
        }
        value = parseAnd() || value;
      }
    }

    private boolean parseAnd() {
      boolean value = parseUnary();
      while (true) {
        skipWhitespace();
        if (!consume("&&")) {
          return value;
        }
        value = parseUnary() && value;
      }
    }

    private boolean parseUnary() {
      skipWhitespace();
      // The != check keeps a leading comparison operator from being read as negation. Repeated !
      // nests, so !!x equals x.
      if (startsWith("!") && !startsWith("!=")) {
        position++;
        return !parseUnary();
      }
      return parsePrimary();
    }

    private boolean parsePrimary() {
      skipWhitespace();
      if (consume("(")) {
        boolean value = parseOr();
        skipWhitespace();
        if (!consume(")")) {
          throw error("Missing closing parenthesis");
        }
        return value;
      }
      // Otherwise the atom runs to &&, || or ) outside quotes, or to the end. A quote of one kind
      // is literal inside the other, so 'a && b' stays one atom.
      int start = position;
      boolean singleQuoted = false;
      boolean doubleQuoted = false;
      while (!isAtEnd()) {
        char current = input.charAt(position);
        if (current == '\'' && !doubleQuoted) {
          singleQuoted = !singleQuoted;
        } else if (current == '"' && !singleQuoted) {
          doubleQuoted = !doubleQuoted;
        }
        if (!singleQuoted && !doubleQuoted
            && (startsWith("&&") || startsWith("||") || current == ')')) {
          break;
        }
        position++;
      }
      String atom = input.substring(start, position).trim();
      // Reached for input such as `a && ` or `()`.
      if (atom.isEmpty()) {
        throw error("Expected a condition");
      }
      return evaluateAtom(atom);
    }

    /**
     * Bare true and false match before any placeholder is resolved.
     */
    private boolean evaluateAtom(String atom) {
      if (atom.equalsIgnoreCase("true")) {
        decisions.add("true -> true");
        return true;
      }
      if (atom.equalsIgnoreCase("false")) {
        decisions.add("false -> false");
        return false;
      }

      Matcher comparison = COMPARISON.matcher(atom);
      if (!comparison.matches()) {
        // An atom with no operator is truthy only when its resolved value is, so `%flag%`
        // resolving to yes gives true.
        String value = unquote(resolve(atom).trim());
        boolean result = ConditionEngine.isTruthy(value);
        decisions.add(atom + " -> " + printable(value) + " -> " + result);
        return result;
      }

      String left = unquote(resolve(comparison.group(1).trim()).trim());
      String operator = comparison.group(2);
      String right = unquote(resolve(comparison.group(3).trim()).trim());
      boolean result = compare(left, operator, right);
      decisions.add(
          atom + " -> " + printable(left) + " " + operator + " "
              + printable(right) + " -> " + result
      );
      return result;
    }

    /**
     * A null from the placeholder function counts as empty text. Runtime failures become a
     * ConditionException, so evaluate reports them instead of throwing.
     */
    private String resolve(String value) {
      try {
        String resolved = placeholders.apply(value);
        return resolved == null ? "" : resolved;
      } catch (RuntimeException exception) {
        throw error("Placeholder resolution failed: " + exception.getMessage());
      }
    }

    /**
     * When both sides are numeric they compare as numbers, so 10 > 9 and 1,5 == 1.5 hold.
     * Otherwise case-insensitive text order applies: 10 against 9a compares '1' with '9' and is
     * smaller.
     */
    private boolean compare(String left, String operator, String right) {
      Double leftNumber = ConditionEngine.number(left);
      Double rightNumber = ConditionEngine.number(right);
      int comparison;
      if (leftNumber != null && rightNumber != null) {
        comparison = Double.compare(leftNumber, rightNumber);
      } else {
        comparison = left.compareToIgnoreCase(right);
      }
      return switch (operator) {
        case "==" -> comparison == 0;
        case "!=" -> comparison != 0;
        case ">=" -> comparison >= 0;
        case "<=" -> comparison <= 0;
        case ">" -> comparison > 0;
        case "<" -> comparison < 0;
        default -> throw error("Unknown operator " + operator);
      };
    }

    private boolean consume(String token) {
      if (!startsWith(token)) {
        return false;
      }
      position += token.length();
      return true;
    }

    private boolean startsWith(String token) {
      return input.startsWith(token, position);
    }

    private void skipWhitespace() {
      while (!isAtEnd() && Character.isWhitespace(input.charAt(position))) {
        position++;
      }
    }

    private boolean isAtEnd() {
      return position >= input.length();
    }

    private ConditionException error(String message) {
      return new ConditionException(
          message + " at character " + (position + 1)
              + " in '" + input + "'"
      );
    }
  }

  private static final class ConditionException extends RuntimeException {
    private ConditionException(String message) {
      super(message);
    }

  }

  /**
   * Accepts a comma as the decimal point, so 1,000 reads as 1.0. Returns null for anything
   * parseDouble rejects, which sends compare to text order.
   */
  private static Double number(String value) {
    try {
      return Double.parseDouble(value.replace(',', '.'));
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Only true, yes, on, enabled and 1 count, ignoring case. Empty text is false, and Locale.ROOT
   * keeps lowercasing independent of the server locale.
   */
  private static boolean isTruthy(String value) {
    String normalized = value.toLowerCase(Locale.ROOT);
    return normalized.equals("true") || normalized.equals("yes")
        || normalized.equals("on") || normalized.equals("enabled")
        || normalized.equals("1");
  }

  /**
   * Strips one pair of matching outer quotes. Mixed ends and single characters stay unchanged.
   */
  private static String unquote(String value) {
    if (value.length() >= 2) {
      char first = value.charAt(0);
      char last = value.charAt(value.length() - 1);
      if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
        return value.substring(1, value.length() - 1);
      }
    }
    return value;
  }

  /**
   * Quotes trace values so empty or space-padded results stay visible.
   */
  private static String printable(String value) {
    return "'" + value.replace("'","\\'") + "'";
  }

}
