/*
 * Checks ConditionEngine's parsing and evaluation through validate and evaluate: comparisons,
 * boolean operators with their precedence, the per-comparison trace after placeholder replacement,
 * and the error texts that name a character position for malformed input.
 */
package de.telratec.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConditionEngineTest {
    final ConditionEngine engine = new ConditionEngine();

    /**
     * Each expression must be valid and yield the given value. Putting the value and the validity
     * or error text into one list lets a failure show both at once.
     */
    void expect(boolean value, String... expressions) {
        for (String expression : expressions) {
            ConditionEngine.Result result = engine.validate(expression);
            assertEquals(List.of(value, "valid"), List.of(result.value(), result.valid() ? "valid" : result.error()), expression);
        }
    }

    @Test
    void comparesNumbersAsNumbersAndOtherwiseAsTextIgnoringCase() {
        // '1,5 == 1.5' shows that a comma decimal is read as a number. '10 < 9x' holds because 9x
        // is no number, so the texts are compared and '1' sorts before '9'. Bare yes, ON and 1 are
        // true, while 1.0, empty text and maybe are false.
        expect(true, "10 > 9", "1,5 == 1.5", "2>=2", "1 <= 2", "3 != 4", "Abc == aBC", "10 < 9x", "b > a",
                "'a && b' == \"a && b\"", "'x)' == 'x)'", "yes", "ON", "1");
        expect(false, "9 > 10", "2 < 2", "a >= b", "3 != 3", "1.0", "''", "maybe", "!= a");
    }

    @Test
    void combinesWithNotAndOrParenthesesAndAndBeforeOr() {
        // 'true || false && false' being true shows that && binds tighter than ||.
        expect(true, "!false", "! 1 == 2", "!!true", "true || false && false", "false && true || true",
                "!(1 > 2 || false)", "false || (true && (2 > 1))");
        expect(false, "(true || false) && false", "!true || false", "true && !(true)");
        // The resolver replaces placeholders before each comparison. Each trace entry shows the
        // raw comparison, then the quoted resolved operands, then the result.
        ConditionEngine.Result traced = engine.evaluate("%w% == nether || %p% < 50",
                value -> value.replace("%w%", "world").replace("%p%", "'12'"));
        assertEquals(List.of("%w% == nether -> 'world' == 'nether' -> false", "%p% < 50 -> '12' < '50' -> true"), traced.trace());
        assertEquals(true, traced.value());
    }

    @Test
    void reportsWhereAConditionIsMalformed() {
        // Positions count from 1. '(true' fails at 6, just past its end, while 'true) ' fails at
        // 5, the stray parenthesis. Blank and null input both report an empty condition.
        for (String[] bad : new String[][] {
                {"(true", "Missing closing parenthesis at character 6 in '(true'"},
                {"true) ", "Unexpected input at character 5 in 'true) '"},
                {"true && ", "Expected a condition at character 9 in 'true && '"},
                {"( )", "Expected a condition at character 3 in '( )'"},
                {" ", "Condition is empty"}, {null, "Condition is empty"}}) {
            assertEquals(bad[1], engine.validate(bad[0]).error());
        }
        // An exception from the resolver becomes the error with its message, placed after the
        // whole 8-character expression at 9. A resolver that returns null acts like empty text, so
        // x == '' holds.
        ConditionEngine.Result failed = engine.evaluate("%x% == 1", value -> { throw new IllegalStateException("down"); });
        assertEquals("Placeholder resolution failed: down at character 9 in '%x% == 1'", failed.error());
        assertEquals(true, engine.evaluate("x == ''", value -> null).value());
    }
}
